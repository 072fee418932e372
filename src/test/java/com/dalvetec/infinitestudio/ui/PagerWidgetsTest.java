/*
 * Checks two pager widgets under Robolectric with native graphics, so views really draw into
 * bitmaps. The help screen's page indicator is checked by rendering it and finding its most opaque
 * dot before and after the pager moves. The master activity's tab strip is checked by clicking a
 * tab in a small subclass that supplies a three-page pager. Each test builds its own activity, and
 * the help test sets the static ActivityHelp.type before building it.
 */
package com.dalvetec.infinitestudio.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.activities.ActivityMaster;
import com.dalvetec.painter.activities.ActivityHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagerWidgetsTest {

	/** Index of the brightest of the indicator's dots, read from its drawing. */
	private static int filledDot(View indicator, int count) {
		// Renders the indicator at its laid-out size into an ARGB bitmap so each pixel's alpha can
		// be read; a zero width or height would make createBitmap throw, so the view must already
		// be measured.
		Bitmap b = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
		indicator.draw(new Canvas(b));
		// Dots sit 4 radii apart, centred as a row: 8 px radius spacing at mdpi is 16 px.
		float step = 16, x0 = (indicator.getWidth() - step * count) / 2f + step / 2f;
		int best = -1, bestAlpha = -1;
		for (int i = 0; i < count; i++) {
			// The unsigned shift by 24 leaves only the alpha byte, 0 to 255.
			int alpha = b.getPixel((int) (x0 + step * i), indicator.getHeight() / 2) >>> 24;
			// The strict comparison keeps the first dot on a tie; with count 0 the loop never runs
			// and -1 is returned.
			if (alpha > bestAlpha) {
				bestAlpha = alpha;
				best = i;
			}
		}
		return best;
	}

	@Test
	public void helpIndicatorFollowsThePager() {
		ActivityHelp.type = ActivityHelp.PAINT;
		ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		ViewPager pager = help.findViewById(com.dalvetec.painter.R.id.viewPager);
		View indicator = help.findViewById(com.dalvetec.painter.R.id.page_indicator);
		int count = pager.getAdapter().getCount();
		assertEquals(0, filledDot(indicator, count));
		pager.setCurrentItem(3, false);
		// Running the main looper's queued work lets the page change reach the indicator before it
		// is drawn and sampled again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, filledDot(indicator, count));
	}

	/**
	 * Minimal ActivityMaster with the title strip on and a three-page ViewPager added to
	 * main_content; pager is package-visible so the test can read its current item.
	 */
	public static class TabbedActivity extends ActivityMaster {
		ViewPager pager;

		@Override
		protected String getTitleText() {
			return "Tabs";
		}

		@Override
		protected boolean hasTitleStrip() {
			return true;
		}

		@Override
		public void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			pager = new ViewPager(this);
			// The pager is built in code, not from a layout, so it is given a unique generated id.
			pager.setId(View.generateViewId());
			pager.setAdapter(new PagerAdapter() {
				public int getCount() {
					return 3;
				}
				public CharSequence getPageTitle(int position) {
					return "Page " + position;
				}
				// Each page is an empty TextView, and the view itself is the key object, which is
				// why isViewFromObject compares by identity.
				public Object instantiateItem(ViewGroup container, int position) {
					TextView t = new TextView(container.getContext());
					container.addView(t);
					return t;
				}
				public void destroyItem(ViewGroup container, int position, Object object) {
					container.removeView((View) object);
				}
				public boolean isViewFromObject(View view, Object object) {
					return view == object;
				}
			});
			((ViewGroup) findViewById(R.id.main_content)).addView(pager);
			// The strip is bound only after the adapter is set, so the pager it receives already
			// has its three titled pages.
			getTitleStrip().setViewPager(pager);
		}
	}

	@Test
	public void masterTabsSwitchPages() {
		TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class).setup().get();
		PagerSlidingTabStrip strip = activity.findViewById(R.id.pager_title_strip);
		assertEquals(View.VISIBLE, strip.getVisibility());
		// The tabs sit in the strip's first child, and tab 2 must show getPageTitle(2), "Page 2".
		ViewGroup tabs = (ViewGroup) strip.getChildAt(0);
		assertEquals("Page 2", ((TextView) tabs.getChildAt(2)).getText().toString());
		tabs.getChildAt(2).performClick();
		assertEquals(2, activity.pager.getCurrentItem());
	}
}
