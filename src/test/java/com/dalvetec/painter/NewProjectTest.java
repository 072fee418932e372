/*
 * Tests the new-project flow from the size form through to the engine. Robolectric drives the
 * form's views, and the positive button or a template pick calls the create listener. The test
 * then reads the chosen size back from PainterLib and the pattern flag from ShadowPainterLib.
 * Before each test builds any view, setUp fills the shared statics Strings, Main.res and
 * Main.prefs from a fresh activity.
 */
package com.dalvetec.painter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.painter.paper.PaperSizes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewProjectTest {

    private Activity activity;
    /**
     * Counts the calls to the create listener. JUnit makes a new test instance for each test, so
     * the count starts at 0 every time.
     */
    private int created;

    @Before
    public void setUp() {
        // setup() takes the activity through its lifecycle to the resumed state, so its resources
        // and window exist before the statics below copy from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Strings.init(activity);
        Main.res = activity.getResources();
        Main.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private final View.OnClickListener create = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            created++;
        }
    };

    /**
     * Reads a view's text as a String. The cast throws ClassCastException if the id does not name
     * a TextView.
     */
    private String text(View frame, int id) {
        return ((TextView) frame.findViewById(id)).getText().toString();
    }

    @Test
    public void blankProjectSizeFollowsTheLockedRatioAndRotates() {
        // The third argument is false here and true in the oversized test, and each test's closing
        // newProjectIsPattern check matches that flag.
        View frame = new NewProjectManagerOld().getView(activity, create, false);
        EditText width = frame.findViewById(R.id.edit_width);
        EditText height = frame.findViewById(R.id.edit_height);

        width.setText("2000");
        height.setText("1000");
        // Locking the ratio after typing 2000 x 1000 fixes it at 2:1. Setting the width to 1600
        // then sets the height to 1600 / 2 = 800.
        frame.findViewById(R.id.ratio_lock).performClick();
        width.setText("1600");
        assertEquals("800", text(frame, R.id.edit_height));

        // Rotate swaps the two fields, so 1600 x 800 becomes 800 x 1600.
        frame.findViewById(R.id.rotate_dimensions).performClick();
        assertEquals("800", text(frame, R.id.edit_width));
        assertEquals("1600", text(frame, R.id.edit_height));

        // The positive button is the only step that calls the listener, and the engine receives
        // the form's size as shown.
        frame.findViewById(R.id.positive_button).performClick();
        assertEquals(1, created);
        assertEquals(800, PainterLib.getNewProjectWidth());
        assertEquals(1600, PainterLib.getNewProjectHeight());
        assertFalse(ShadowPainterLib.newProjectIsPattern);
    }

    @Test
    public void oversizedProjectIsShrunkToTheMaximumAreaKeepingItsShape() {
        // Passing true starts the form as a pattern, filled at 2048 x 2048.
        View frame = new NewProjectManagerOld().getView(activity, create, true);
        // a pattern starts at 2048 x 2048; Robolectric's small screen allows 2048 x 2048 pixels
        assertEquals("2048", text(frame, R.id.edit_width));
        ((EditText) frame.findViewById(R.id.edit_width)).setText("8000");
        ((EditText) frame.findViewById(R.id.edit_height)).setText("4000");
        // At 8000 x 4000 the form shows a text that starts with the max_size string.
        assertTrue(text(frame, R.id.max_canvas_text).startsWith(Strings.get(R.string.max_size)));

        frame.findViewById(R.id.positive_button).performClick();
        int w = PainterLib.getNewProjectWidth(), h = PainterLib.getNewProjectHeight();
        // The 32,000,000-pixel request is scaled down to no more than 2048 x 2048 but stays above
        // 2040 x 2040 in area, and the 2:1 shape holds within 0.001. For example, 2896 x 1448 =
        // 4,193,408 pixels fits these bounds.
        assertTrue(w * h <= 2048 * 2048);
        assertTrue(w * h > 2040 * 2040);
        assertEquals(2.0, w / (double) h, 0.001);
        assertTrue(ShadowPainterLib.newProjectIsPattern);
    }

    @Test
    public void paperSizePickedFromTheListKeepsTheOrientation() {
        View frame = new NewProjectManagerOld().getView(activity, create, false);
        ((EditText) frame.findViewById(R.id.edit_width)).setText("3000");
        ((EditText) frame.findViewById(R.id.edit_height)).setText("1000");

        // The negative button opens the paper-size popup instead of creating anything. The second
        // entry is the one picked below.
        frame.findViewById(R.id.negative_button).performClick();
        ViewGroup items = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.container);
        items.getChildAt(1).performClick();
        // Runs the work the pick posted, so the size fields are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        // A4, turned landscape like the size it replaces
        assertEquals("3508", text(frame, R.id.edit_width));
        // The size being replaced, 3000 x 1000, is wider than it is tall, so the paper comes out
        // with the longer side as the width. created stays 0 because picking a paper size never
        // creates a project.
        assertEquals("2480", text(frame, R.id.edit_height));
        assertEquals(0, created);
    }

    @Test
    public void templatePickSetsSizeAndPattern() {
        // Opens the template dialog. Any pick in its grids creates the project at once through the
        // listener.
        NewProjectManager.show(activity, null, create);
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        GridView standard = dialog.findViewById(R.id.standard_grid);
        // Item 2 of the standard grid is the Pattern template. The pick sets the size and pattern
        // flag, calls the listener once and closes the dialog.
        standard.performItemClick(null, 2, 2);

        // the Pattern template is made at twice its size
        assertEquals(1, created);
        assertEquals(2048, PainterLib.getNewProjectWidth());
        assertTrue(ShadowPainterLib.newProjectIsPattern);
        assertFalse(dialog.isShowing());

        NewProjectManager.show(activity, null, create);
        dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        GridView video = dialog.findViewById(R.id.video_grid);
        // Item 1 of the video grid gives 1920 x 1080. The pattern flag is false again after the
        // earlier pattern pick, so each pick sets the flag rather than keeping it.
        video.performItemClick(null, 1, 1);
        assertEquals(1920, PainterLib.getNewProjectWidth());
        assertEquals(1080, PainterLib.getNewProjectHeight());
        assertFalse(ShadowPainterLib.newProjectIsPattern);
    }

    @Test
    public void screenSizeCurrentSizeAndATypedCustomSizeReachTheListener() {
        // Holds the width, the height and the pattern flag (1 or 0) copied at the moment the
        // listener runs, so later engine changes do not alter what is checked.
        int[] got = new int[3];
        View.OnClickListener record = v -> {
            got[0] = PainterLib.getNewProjectWidth();
            got[1] = PainterLib.getNewProjectHeight();
            got[2] = ShadowPainterLib.newProjectIsPattern ? 1 : 0;
        };
        NewProjectManager.show(activity, null, record);
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.imported_grid)).performItemClick(null, 1, 1);
        // Item 1 of the imported grid is the screen size, and only its height is compared, against
        // the display height.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, got[1]);
        // after the Pattern template, a size typed in the custom dialog and sent with the keyboard's Done
        NewProjectManager.show(activity, null, record);
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.standard_grid)).performItemClick(null, 2, 2);
        NewProjectManager.show(activity, null, record);
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        // Add opens the custom size dialog. Done on the height field submits it without a button,
        // and the 0 in the expected array shows that the pattern from the pick before was cleared.
        dialog.findViewById(R.id.add).performClick();
        ((EditText) dialog.findViewById(R.id.edit_width)).setText("1200");
        EditText height = dialog.findViewById(R.id.edit_height);
        height.setText("1600");
        height.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertArrayEquals(new int[]{1200, 1600, 0}, got);

        // Current Size hands on the canvas as it is, not turned for the portrait screen
        PainterLib.resize(1600, 1200, false);
        NewProjectManager.show(activity, null, record);
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.imported_grid)).performItemClick(null, 0, 0);
        assertArrayEquals(new int[]{1600, 1200, 0}, got);
    }

    @Test
    public void aClearedSideFallsBackToTheLastSizeInsteadOfCrashing() {
        int[] got = new int[2];
        NewProjectManager.show(activity, null, v -> {
            got[0] = PainterLib.getNewProjectWidth();
            got[1] = PainterLib.getNewProjectHeight();
        });
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.add).performClick();
        EditText width = dialog.findViewById(R.id.edit_width);
        EditText height = dialog.findViewById(R.id.edit_height);
        // An empty width on Done does not fail. The width falls back to the display width, and the
        // field is refilled with that number.
        width.setText("");
        height.setText("1600");
        height.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, got[0]);
        assertEquals("" + got[0], width.getText().toString());
        assertEquals(1600, got[1]);
    }

    @Test
    public void sizeFromRatioStaysWithinTheArea() {
        // A 15000:10000 ratio is 3:2. 948 x 632 = 599,136 fits under 600,000, while 949 x 633 =
        // 600,717 would not.
        int[] size = PaperSizes.getSizeFromRatio(new int[]{15000, 10000}, 600000);
        assertEquals(948, size[0]);
        assertEquals(632, size[1]);
        assertTrue(size[0] * size[1] <= 600000);
    }
}
