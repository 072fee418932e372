/*
 * Redraws itself every animation frame while it is visible, and takes the arc's start and length
 * from the uptime clock rather than from stored state.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/** Busy spinner: an arc of the set colour that turns while the view is shown. */
public class CircleProgress extends View {

	private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public CircleProgress(Context context) {
		this(context, null);
	}

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		arc.setStyle(Paint.Style.STROKE);
		arc.setStrokeCap(Paint.Cap.ROUND);
		// 3 dp converted to pixels for this screen's density.
		arc.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
		arc.setColor(0xFF33B5E5);
	}

	public void setColor(int color) {
		arc.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Inset a full stroke width inside the padding so the stroke and its round caps are not
		// clipped.
		float inset = arc.getStrokeWidth();
		oval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
				getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
		// One turn a second; the arc's length swells and shrinks every two seconds.
		long t = SystemClock.uptimeMillis();
		// E.g. at t = 1500 ms: start = 500 × 0.36 = 180 degrees, and sweep = 40 + 240 × |1.5 − 1|
		// = 160 degrees; the sweep runs between 40 and 280.
		float start = (t % 1000) * 0.36f;
		float sweep = 40 + 240 * Math.abs((t % 2000) / 1000f - 1);
		canvas.drawArc(oval, start, sweep, false, arc);
		// Each frame schedules the next only while visible, so the loop stops once hidden and
		// starts again on the next draw.
		if (getVisibility() == VISIBLE) postInvalidateOnAnimation();
	}
}
