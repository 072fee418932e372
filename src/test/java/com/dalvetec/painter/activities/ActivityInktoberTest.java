/*
 * Tests the Inktober prompt grid. A chosen prompt is passed to PainterLib as a new project
 * challenge, the static listener is notified and the screen closes. Reached from the main screen's
 * Options menu, the chosen prompt names the new project. Both tests build the activity directly
 * and click grid position 4, the fifth prompt.
 */
package com.dalvetec.painter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.painter.R;
import com.dalvetec.painter.ShadowPainterLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ActivityInktoberTest {

    @Test
    public void choosingAPromptStartsTheChallenge() {
        // A one-element array lets the lambda set a flag the test can read, since a captured local
        // must be effectively final.
        final boolean[] notified = new boolean[1];
        // Set before the activity is built, so the click below reaches this listener.
        ActivityInktober.listener = v -> notified[0] = true;
        ActivityInktober inktober = Robolectric.buildActivity(ActivityInktober.class).setup().get();
        GridView grid = inktober.findViewById(R.id.prompt_grid);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // 31 prompts, so positions run from 0 to 30, and position 4 is the fifth.
        assertEquals(31, grid.getAdapter().getCount());
        TextView fifth = grid.getAdapter().getView(4, null, grid).findViewById(R.id.text);
        // The label is the one-based number, a period and five spaces, then the prompt text:
        // position 4 reads "5." before the inktober_5 string.
        assertEquals("5.     " + inktober.getString(R.string.inktober_5), fifth.getText().toString());

        grid.performItemClick(null, 4, 4);

        // ShadowPainterLib records what the click passed on: challenge type 1 and the prompt's own
        // text, without the number.
        assertEquals(1, ShadowPainterLib.newProjectChallengeType);
        assertEquals(inktober.getString(R.string.inktober_5), ShadowPainterLib.newProjectChallenge);
        assertTrue(notified[0]);
        assertTrue(inktober.isFinishing());
    }

    @Test
    public void aPromptFromOptionsOpensANewProjectNamedAfterIt() {
        ActivityMain main = MainScreen.start();
        MainScreen.toolbar(main, "Options");
        MainScreen.menu("Inktober");
        ActivityInktober inktober = Robolectric.buildActivity(ActivityInktober.class).setup().get();
        ((GridView) inktober.findViewById(R.id.prompt_grid)).performItemClick(null, 4, 4);
        // The project name is not set at once after the click, so the test polls until
        // Main.projectName holds a value.
        MainScreen.waitUntil(() -> Main.projectName != null);

        // The name is "Inktober - " followed by the prompt text, and the main screen stays open
        // behind it.
        assertEquals("Inktober - " + inktober.getString(R.string.inktober_5), Main.projectName);
        assertFalse(main.isFinishing());
    }
}
