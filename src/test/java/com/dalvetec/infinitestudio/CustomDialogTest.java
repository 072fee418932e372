/*
 * Drives CustomDialog on a Robolectric activity. The first test checks the message, the option
 * rows built from MenuOption objects and the two buttons. Every click is logged by name into
 * calls, so the order of listener runs can be asserted. The second test sorts options by their
 * order number and checks that an InktoberLegalMenuOption row gets no click listener.
 */
package com.dalvetec.infinitestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

	private final List<String> calls = new ArrayList<>();

	/**
	 * Each option appends its name to calls when clicked, so the log shows which rows ran.
	 */
	private MenuOption option(final String name, int order) {
		return new MenuOption(name, order) {
			@Override
			public void onClicked() {
				calls.add(name);
			}
		};
	}

	private View.OnClickListener listener(final String name) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calls.add(name);
			}
		};
	}

	/**
	 * Content is set after show(), then the main looper is idled so anything the dialog posted
	 * runs before the test reads its views.
	 */
	private CustomDialog open(Activity activity) {
		CustomDialog dialog = new CustomDialog(activity);
		dialog.show();
		dialog.setMessage("Delete this brush?");
		dialog.setPositiveButton("Yes", listener("yes"));
		dialog.setNegativeButton("No", listener("no"));
		dialog.setOptions(Arrays.asList(option("Rename", 0), option("Share", 1)));
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void showsMessageOptionsAndButtonsAndRunsTheirListeners() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomDialog dialog = open(activity);
		assertEquals("Delete this brush?", ((TextView) dialog.findViewById(R.id.message_text)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.message_text).getVisibility());
		// The dialog's body holds the options view, a scroll view around its own container.
		ViewGroup body = dialog.findViewById(R.id.container);
		ViewGroup options = (ViewGroup) ((ViewGroup) body.getChildAt(0)).getChildAt(0);
		assertEquals(2, options.getChildCount());
		assertEquals("Share", ((TextView) options.getChildAt(1).findViewById(R.id.text)).getText().toString());
		// Clicking an option runs its onClicked but leaves the dialog open, unlike the buttons.
		options.getChildAt(1).performClick();
		assertTrue(dialog.isShowing());

		final boolean[] cancelled = {false};
		dialog.setOnCancelListener(d -> cancelled[0] = true);
		// The negative button dismisses the dialog and also counts as a cancel; the listener sees
		// this once the looper runs.
		dialog.findViewById(R.id.negative_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(cancelled[0]);

		CustomDialog second = open(activity);
		second.performPositiveClick();
		assertFalse(second.isShowing());
		// "Share" came from the option click, "no" from the first dialog's negative button and
		// "yes" from the second dialog's positive click.
		assertEquals(Arrays.asList("Share", "no", "yes"), calls);
	}

	@Test
	public void menuRowsFollowTheOptionOrderAndTheLegalRowTakesNoClick() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Strings.init(activity);
		List<MenuOption> options = new ArrayList<>(Arrays.asList(option("Camera", 2), option("Gallery", 1), new InktoberLegalMenuOption(3)));
		// Sorting by order number puts Gallery (1) first, then Camera (2), with the legal row (3)
		// last.
		Collections.sort(options);
		CustomDialog dialog = new CustomDialog(activity);
		dialog.show();
		dialog.setOptions(options);

		ViewGroup body = dialog.findViewById(R.id.container);
		// Here the row container is found by id inside the scroll view, not by child position.
		ViewGroup rows = ((ViewGroup) body.getChildAt(0)).findViewById(R.id.container);
		assertEquals(3, rows.getChildCount());
		assertEquals("Gallery", ((TextView) rows.getChildAt(0).findViewById(R.id.text)).getText().toString());
		assertFalse(rows.getChildAt(2).hasOnClickListeners());
	}
}
