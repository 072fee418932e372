/*
 * Checks that the help screen of type PAINT has eight pages and closes itself only when the pager
 * reaches the last page, index 7. The static type is set before the activity is built, so its
 * setup sees PAINT.
 */
package com.dalvetec.painter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.dalvetec.painter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ActivityHelpTest {

    @Test
    public void paintHelpPagesThroughAndClosesOnTheEmptyLastPage() {
        ActivityHelp.type = ActivityHelp.PAINT;
        ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
        ViewPager pager = help.findViewById(R.id.viewPager);

        // Eight pages means indices 0 to 7, so 6 is the last page that must keep the screen open.
        assertEquals(8, pager.getAdapter().getCount());
        pager.setCurrentItem(6);
        // Runs what the page change posted on the main looper, so isFinishing is read after the
        // screen has reacted.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(help.isFinishing());

        pager.setCurrentItem(7);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(help.isFinishing());
    }
}
