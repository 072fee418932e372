/*
 * setViewPager builds one child per adapter page inside a horizontal LinearLayout and subscribes
 * to the pager. After that, the pager's callbacks set the position and fraction that onDraw uses
 * to slide the underline from one tab towards the next. onPageScrolled also scrolls the strip so
 * the current tab stays in view. textColor is kept so tabs built later get the colour that was set
 * last.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * One tab per page of a ViewPager, in a row that scrolls sideways; tapping a tab shows its page
 * and a line under the tabs follows the pager. Adapters that are IconTabProviders get icon tabs,
 * others get their page titles.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	/**
	 * An adapter implementing this gives a drawable resource id for each page, and the strip shows
	 * that icon instead of the page title.
	 */
	public interface IconTabProvider {
		int getPageIconResId(int position);
	}

	private final LinearLayout tabs;
	private final Paint indicator = new Paint();
	private final int indicatorHeight, tabPadding;
	private ViewPager pager;
	private int textColor = 0xFF666666;
	/**
	 * position is the tab the underline starts at; offset is the fraction of the way to the next
	 * tab.
	 */
	private int position;
	private float offset;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Filling the viewport stretches the LinearLayout to this view's width, so the weighted
		// tabs share that width when they fit.
		setFillViewport(true);
		// A ViewGroup skips onDraw by default; without this the underline drawn in onDraw would
		// not appear.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		indicator.setColor(0xFF666666);
		tabs = new LinearLayout(context);
		tabs.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager viewPager) {
		// Detaches from the earlier pager so its page changes no longer move this strip.
		if (pager != null) pager.removeOnPageChangeListener(this);
		pager = viewPager;
		pager.addOnPageChangeListener(this);
		position = pager.getCurrentItem();
		offset = 0;
		// Tabs are rebuilt from scratch; the pager must already have an adapter, since getCount is
		// called on it without a check.
		tabs.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View tab;
			if (adapter instanceof IconTabProvider) {
				ImageButton icon = new ImageButton(getContext());
				// Removing the button background leaves only the tinted icon on the tab.
				icon.setBackground(null);
				icon.setImageResource(((IconTabProvider) adapter).getPageIconResId(i));
				icon.setColorFilter(textColor);
				tab = icon;
			} else {
				TextView text = new TextView(getContext());
				text.setText(adapter.getPageTitle(i));
				text.setTextColor(textColor);
				text.setGravity(Gravity.CENTER);
				tab = text;
			}
			// Each tab's click listener keeps its own page index through this final copy of i.
			final int page = i;
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(page);
				}
			});
			// Width 0 with weight 1 makes all tabs split the row's width equally.
			tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		}
		invalidate();
	}

	public void setIndicatorColor(int color) {
		indicator.setColor(color);
		invalidate();
	}

	/**
	 * Stores the colour for tabs built later and applies it now: text tabs get a text colour, icon
	 * tabs a colour filter, the only two kinds setViewPager creates.
	 */
	public void setTextColor(int color) {
		textColor = color;
		for (int i = 0; i < tabs.getChildCount(); i++) {
			View tab = tabs.getChildAt(i);
			if (tab instanceof TextView) ((TextView) tab).setTextColor(color);
			else ((ImageButton) tab).setColorFilter(color);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Null when there are no tabs or position is past them, and then no underline is drawn.
		View tab = tabs.getChildAt(position);
		if (tab == null) return;
		float left = tab.getLeft(), right = tab.getRight();
		View next = tabs.getChildAt(position + 1);
		// Interpolates both edges towards the next tab; with tab 0 at 0–100, tab 1 at 100–250 and
		// offset 0.4, the line runs from 40 to 160.
		if (next != null && offset > 0) {
			left += (next.getLeft() - left) * offset;
			right += (next.getRight() - right) * offset;
		}
		// The underline fills the bottom indicatorHeight pixels of the strip.
		canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicator);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		this.position = position;
		offset = positionOffset;
		View tab = tabs.getChildAt(position);
		// Scrolls so the current tab's left edge sits one tab padding in from the strip's left
		// edge.
		if (tab != null) smoothScrollTo(tab.getLeft() - tabPadding, 0);
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		this.position = position;
		offset = 0;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
