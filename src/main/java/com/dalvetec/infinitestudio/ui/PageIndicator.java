/*
 * Draws the dots only from the attached pager's page count, the current page and the scroll
 * fraction; the page-change callbacks update the last two and redraw. setViewPager registers this
 * view as the pager's listener and removes it from any pager it had before, so only one pager
 * moves the dot. Each callback updates the indicator first and then passes the same event on to
 * the listener given to setOnPageChangeListener.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots, one per page of a ViewPager, with a filled dot that follows the pager as it
 * scrolls. The pager's page changes are passed on to the listener set here.
 */
public class PageIndicator extends View implements ViewPager.OnPageChangeListener {

	private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint current = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener listener;
	private int page;
	private float offset;

	public PageIndicator(Context context) {
		this(context, null);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The 4dp radius also sets the spacing: each dot gets a cell of four radii, that is two
		// diameters.
		radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		dot.setColor(0x66FFFFFF);
		current.setColor(0xFFFFFFFF);
	}

	public void setViewPager(ViewPager viewPager) {
		if (pager != null) pager.removeOnPageChangeListener(this);
		pager = viewPager;
		pager.addOnPageChangeListener(this);
		// Starting from the pager's current item lets the first draw be right before any scroll
		// event arrives.
		page = pager.getCurrentItem();
		offset = 0;
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener l) {
		listener = l;
	}

	/**
	 * Zero when there is no pager or no adapter, so onMeasure asks only for the padding and onDraw
	 * draws nothing.
	 */
	private int getCount() {
		return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each page takes 4 * radius; for example 5 pages at an 8px radius need 160px plus the
		// side padding.
		int w = (int) (getCount() * radius * 4 + getPaddingLeft() + getPaddingRight());
		int h = (int) (radius * 4 + getPaddingTop() + getPaddingBottom());
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getCount();
		if (count == 0) return;
		float step = radius * 4;
		// Centres the row of cells and moves to the middle of the first one; width 200, 5 pages
		// and a step of 16 give (200 - 80) / 2 + 8 = 68.
		float x0 = (getWidth() - step * count) / 2f + step / 2f;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) canvas.drawCircle(x0 + i * step, y, radius, dot);
		// The filled dot slides between page and page + 1 by the offset; page 1 with offset 0.5
		// sits at x0 + 1.5 * step.
		canvas.drawCircle(x0 + (page + offset) * step, y, radius, current);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		page = position;
		// positionOffset is the fraction of the way to the next page, from 0 up to but not
		// including 1.
		offset = positionOffset;
		invalidate();
		if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		page = position;
		// Clearing the offset snaps the filled dot onto the selected page.
		offset = 0;
		invalidate();
		if (listener != null) listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) listener.onPageScrollStateChanged(state);
	}
}
