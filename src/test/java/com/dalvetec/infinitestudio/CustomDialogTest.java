package com.dalvetec.infinitestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvetec.painter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

    @Test
    public void aMenuOfOptionsRunsTheChosenOption() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Strings.init(activity);
        final List<String> ran = new ArrayList<>();
        List<MenuOption> options = new ArrayList<>();
        options.add(new MenuOption("Camera", 2, R.drawable.camera_2) {
            @Override
            public void onClicked() {
                ran.add(name);
            }
        });
        options.add(new MenuOption("Gallery", 1, R.drawable.gallery) {
            @Override
            public void onClicked() {
                ran.add(name);
            }
        });
        options.add(new InktoberLegalMenuOption(3));
        Collections.sort(options);

        CustomDialog dialog = new CustomDialog(activity);
        dialog.show();
        dialog.setOptions(options);

        ViewGroup body = dialog.findViewById(R.id.container);
        ViewGroup rows = ((ViewGroup) body.getChildAt(0)).findViewById(R.id.container);
        assertEquals(3, rows.getChildCount());
        assertEquals("Gallery", ((TextView) rows.getChildAt(0).findViewById(R.id.text)).getText().toString());
        rows.getChildAt(1).performClick();
        assertEquals(Collections.singletonList("Camera"), ran);
        assertFalse(rows.getChildAt(2).hasOnClickListeners());
    }
}
