package com.dalvetec.infinitestudio.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagerWidgetsTest {

	private Activity activity;
	private ViewPager pager;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		pager = new ViewPager(activity);
		pager.setId(View.generateViewId());
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return "Page " + position;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView t = new TextView(container.getContext());
				container.addView(t);
				return t;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
	}

	private void show(View strip) {
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(strip, new LinearLayout.LayoutParams(300, 60));
		root.addView(pager, new LinearLayout.LayoutParams(300, 300));
		activity.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Index of the brightest dot along the indicator's middle row. */
	private int filledDot(PageIndicator indicator) {
		Bitmap b = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
		indicator.draw(new Canvas(b));
		float step = (indicator.getWidth() - 0f) / 3;
		int best = -1, bestAlpha = -1;
		for (int i = 0; i < 3; i++) {
			int alpha = b.getPixel((int) (step * i + step / 2), indicator.getHeight() / 2) >>> 24;
			if (alpha > bestAlpha) {
				bestAlpha = alpha;
				best = i;
			}
		}
		return best;
	}

	@Test
	public void indicatorFollowsPagerAndPassesPageChangesOn() {
		PageIndicator indicator = new PageIndicator(activity);
		show(indicator);
		indicator.setViewPager(pager);
		final int[] selected = {-1};
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selected[0] = position;
			}
		});
		indicator.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		indicator.layout(0, 0, indicator.getMeasuredWidth(), indicator.getMeasuredHeight());
		assertEquals(0, filledDot(indicator));
		pager.setCurrentItem(2, false);
		assertEquals(2, selected[0]);
		assertEquals(2, filledDot(indicator));
	}

	@Test
	public void tappingATabShowsItsPage() {
		PagerSlidingTabStrip strip = new PagerSlidingTabStrip(activity);
		show(strip);
		strip.setViewPager(pager);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup tabs = (ViewGroup) strip.getChildAt(0);
		assertEquals("Page 1", ((TextView) tabs.getChildAt(1)).getText().toString());
		tabs.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
	}
}
