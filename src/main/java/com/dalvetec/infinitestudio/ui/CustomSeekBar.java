/*
 * A SeekBar that paints its own track, highlight line and knob, and handles touches itself instead
 * of relying on the platform thumb. The view is horizontal when wider than tall and vertical
 * otherwise. draw turns the progress into a knob centre and stores it in knobX/knobY, and
 * onTouchEvent later uses those stored values to decide whether a touch grabbed the knob. Dragging
 * the knob sets progress from the touch position, while a tap without dragging moves one step
 * toward the touch. The listener is kept in a field so the touch code can fire start, change and
 * stop callbacks directly.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;

public class CustomSeekBar extends SeekBar {
	
	/**
	 * Cached by draw and onWindowFocusChanged and read by the touch and thumb-position code, so
	 * they are zero until one of those has run.
	 */
	protected int w;
	protected int h;
	
	/**
	 * Static, so every instance shares it; init overwrites it with 5dp converted to pixels.
	 */
	private static float MIN_DISTANCE = 5;
	private int downX, downY;
	private boolean onKnob, move;
	
	private int color_2 = getResources().getColor(R.color.highlight);
	
	protected KnobDrawable knob = new KnobDrawable();
	protected RippleDrawable ripple = new RippleDrawable();
	
	private Paint track;
	private Paint highlight;
	private Paint thumb;
	
	protected float knobX, knobY;
	
	/**
	 * In middle-pivot mode the neutral point is half progress, so the highlight runs from the
	 * centre to the knob instead of from the start.
	 */
	private boolean mid = false;
	
	private int knobSize;
	protected int strokeSize;
	
	public CustomSeekBar(Context context) {
		super(context);
		
		// Both sizes must be read before init, which uses strokeSize for the paint widths.
		knobSize = (int) getResources().getDimension(R.dimen.slider_knob_size);
		strokeSize = (int) getResources().getDimension(R.dimen.stroke_size);
		
		init();
	}
	
	public CustomSeekBar(Context context, AttributeSet attr) { 
		super(context, attr);
		
		knobSize = (int) getResources().getDimension(R.dimen.slider_knob_size);
		strokeSize = (int) getResources().getDimension(R.dimen.stroke_size);
		
		init();
	}
	
	protected void init() {
		MIN_DISTANCE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		
		track = new Paint(Paint.ANTI_ALIAS_FLAG);
		track.setStyle(Paint.Style.STROKE);
		track.setStrokeWidth(strokeSize);
		track.setStrokeCap(Paint.Cap.ROUND);
		
		track.setColor(ThemeManager.getInactiveColor());
		
		highlight = new Paint(Paint.ANTI_ALIAS_FLAG);
		highlight.setColor(Color.GRAY);
		highlight.setStyle(Paint.Style.STROKE);
		highlight.setStrokeWidth(strokeSize);
		highlight.setStrokeCap(Paint.Cap.ROUND);
		
		thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Copies the highlight settings, then switches to fill so the thumb paints as a solid
		// shape.
		thumb.set(highlight);
		thumb.setStyle(Paint.Style.FILL);
		
		color_2 = ThemeManager.getActiveColor();
		
		setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Keyboard focus shows the same pressed look as a touch, with the ripple
					// centred on the knob.
					ripple.setHotSpot(knob.getBounds().centerX(), 
							knob.getBounds().centerY());
            		ripple.setState(new int[] {android.R.attr.state_pressed});
            		knob.setState(new int[] {android.R.attr.state_pressed});
				} else {
					ripple.setState(new int[] {});
            		knob.setState(new int[] {});
				}
			}
		});
		
	}
	
	@Override
	public void draw(Canvas c) {

		w = getWidth();
		h = getHeight();
		
		// These locals shadow the fields with the same values for the rest of this method.
		int w = getWidth();
		int h = getHeight();
		
		int midX = w / 2;
		int midY = h / 2;
		
		// The knob centre is inset by knobSize at both ends; for w=300 and knobSize=20, progress
		// runs from x=20 to 280, so ratio 0.5 gives knobX = 0.5*260+20 = 150.
		int sx0 = knobSize;
		int sy0 = knobSize;
		
		float fx1 = w - sx0;
		float fy1 = h - sy0;
		
		float ratio = getProgress() / (float) getMax();
		
		float alphaMultiplier = 1;
		// The thumb becomes fully transparent at the neutral point: ratio 0 normally, ratio 0.5 in
		// middle-pivot mode.
		if (mid ? ratio == 0.5 : ratio == 0) alphaMultiplier = 0;
		
		highlight.setColor(color_2);
		thumb.setColor(getThumbColor());
		
		if (w > h) {
			// Horizontal
			thumb.setAlpha((int)(255 * alphaMultiplier));
			knobY = midY;
			float sx1 = ratio * (fx1 - sx0) + sx0;
			knobX = sx1;
			// The track is drawn as two segments that leave a gap of knobSize around the knob.
			if (sx1 - knobSize / 2f > sx0) c.drawLine(sx0, midY, knobX - knobSize / 2f, midY, track);
			if (knobX + knobSize / 2f < fx1) c.drawLine(knobX + knobSize / 2f, midY, fx1, midY, track);
			
			if (mid){
				if (ratio < 0.5 && knobX + knobSize / 2f < midX) 
					c.drawLine(knobX + knobSize / 2f, midY, midX, midY, highlight);
				else if (ratio > 0 && knobX - knobSize / 2f > midX)
					c.drawLine(midX, midY, knobX - knobSize / 2f, midY, highlight);
			} else {
				if (knobX - knobSize / 2f > sx0) c.drawLine(sx0, midY, knobX - knobSize / 2f, midY, highlight);
			}
		} else {
			// Vertical
			thumb.setAlpha((int)(255 * alphaMultiplier));
			knobX = midX;
			// Vertical progress is inverted so 0 sits at the bottom; for h=300 and knobSize=20,
			// ratio 0.25 gives 0.25*(20-280)+280 = 215.
			float sy1 = ratio * (sy0 - fy1) + fy1;
			knobY = sy1;
			if (sy1 - knobSize / 2f > sy0) c.drawLine(midX, sy0, midX, knobY - knobSize / 2f, track);
			if (knobY + knobSize / 2f < fy1) c.drawLine(midX, knobY + knobSize / 2f, midX, fy1, track);
			

			if (mid){
				// Ratio above 0.5 puts the knob above the centre, so the highlight spans from its
				// lower edge down to midY.
				if (ratio > 0.5 && knobY + knobSize / 2f < midY) 
					c.drawLine(midX, knobY + knobSize / 2f, midX, midY, highlight);
				else if (ratio > 0 && knobY - knobSize / 2f > midY)
					c.drawLine(midX, midY, midX, knobY - knobSize / 2f, highlight);
			} else {
				if (knobY + knobSize / 2f < fy1) c.drawLine(midX, fy1, midX, knobY + knobSize / 2f, highlight);
			}
		}
		
		// Queried before this draw; when true, postInvalidate below asks for another draw.
		boolean rippleRedraw = ripple.needsRedraw();
		// Ripple and knob share a square of side 2*knobSize centred on the knob.
		ripple.setBounds((int)(knobX - knobSize), (int)(knobY - knobSize), 
				(int)(knobX + knobSize), (int)(knobY + knobSize));
		ripple.draw(c);
		
		knob.setBounds((int)(knobX - knobSize), (int)(knobY - knobSize), 
				(int)(knobX + knobSize), (int)(knobY + knobSize));
		knob.draw(c);
		
		if (rippleRedraw) postInvalidate();
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		w = getWidth();
		h = getHeight();
		
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int x = (int)e.getX();
		int y = (int)e.getY();
		
		switch (e.getAction()){
		case MotionEvent.ACTION_DOWN:
			move = false;
			if (listener != null) listener.onStartTrackingTouch(this);
			
			downX = (int) x;
			downY = (int) y;
			
			// Hit test against the knob centre from the last draw, within 1.4 times TOUCH_SIZE on
			// each axis.
			onKnob = ((Math.abs(knobX - x) < GuideLines.TOUCH_SIZE * 1.4f) && (Math.abs(knobY - downY) < GuideLines.TOUCH_SIZE * 1.4f));
			
			if (onKnob){
				setPressed(true);
				ripple.setHotSpot(downX, downY);
            	ripple.setState(new int[] {android.R.attr.state_pressed});
            	knob.setState(new int[] {android.R.attr.state_pressed});
			}
			
			break;
		case MotionEvent.ACTION_MOVE:
			
			// Only motion along the long axis counts; a square view matches neither branch, so
			// move stays false and a release acts as a tap.
			if (w > h){
				if (Math.abs(x - downX) > MIN_DISTANCE) {
					
					// stop the parent scroll view from intercepting
					move = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			} else if (h > w) {
				if (Math.abs(y - downY) > MIN_DISTANCE) {
					// stop the parent scroll view from intercepting
					move = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
				
			if (move){	
				if (onKnob) {
					int sx0 = knobSize;
					int sy0 = knobSize;
					int fy1 = h - knobSize;
					float sxf, syf;
					float perc;
					// Both axes are computed and orientation picks one; for w=300, knobSize=20 and
					// x=85, perc = 65/260 = 0.25, which is progress 25 of a max of 100.
					perc = (float)(x - sx0) / (float)(w - sx0 - sx0);
					sxf = perc;
					perc = (float)(y - fy1) / (float)(sy0 - fy1);
					syf = perc;
					if (h > w) perc = syf;
					else perc = sxf;
					
					// Clamps touches beyond the track ends to the first or last value.
					if (perc < 0) perc = 0;
					if (perc > 1) perc = 1;
					
					setProgress((int) (perc * getMax()));
					
					if (listener != null) {
						listener.onProgressChanged(this, getProgress(), true);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			setPressed(false);
			// Lets a parent scroll view intercept touches again after the gesture.
			getParent().requestDisallowInterceptTouchEvent(false);
			
			ripple.setState(new int[] {});
    		knob.setState(new int[] {});
    		
    		// a tap without dragging steps one increment toward the touch point
    		if (!move){
    			float ratio = (float)getProgress() / (float)getMax();
    			float perc;
    			
    			float ratioIncrement = 1.0f / (float)getMax();
    			
    			int sx0 = knobSize;
				int sy0 = knobSize;
				int fy1 = h - knobSize;
				float syf;
				float perc2;
				perc2 = (float)(x - sx0) / (float)(w - sx0 - sx0);
				perc = perc2;
				perc2 = (float)(y - fy1) / (float)(sy0 - fy1);
				syf = perc2;
				if (h > w) perc2 = syf;
				else perc2 = perc;
				
				// Below the current ratio steps down one increment; above steps up by 1.1
				// increments so float rounding before the int cast cannot land back on the same
				// value. With max 10 and progress 3, stepping up gives 0.41, which becomes 4.
				if (perc2 < ratio) perc2 = ratio - ratioIncrement;
				else if (perc2 > ratio) perc2 = ratio + ratioIncrement * 1.1f;
				
    			if (perc2 < 0) perc2 = 0;
				if (perc2 > 1) perc2 = 1;
				
				setProgress((int) (perc2 * getMax()));
				
				if (listener != null) {
					listener.onProgressChanged(this, getProgress(), true);
				}
    		}
    		
			if (listener != null) listener.onStopTrackingTouch(this);
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			getParent().requestDisallowInterceptTouchEvent(false);
			// A cancel resets move and, unlike a release, applies no tap step.
			move = false;
			
			ripple.setState(new int[] {});
    		knob.setState(new int[] {});
    		
			if (listener != null) listener.onStopTrackingTouch(this);
			break;
		}
		// Every event redraws and is consumed, including those outside the knob.
		invalidate();
		
		return true;
	}
	
	public OnSeekBarChangeListener listener;
	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		// The listener is also passed to the superclass so its own notifications still reach it.
		super.setOnSeekBarChangeListener(l);
		listener = l;
	}
	
	public void setMiddlePivot(boolean middle){
		mid = middle;
		postInvalidate();
	}
	
	public boolean isMiddlePivot() {
		return mid;
	}
	
	public int getThumbX(){
		// The position is based on strokeSize plus half of 28dp, not on knobSize as in draw.
		int pad = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, 
				getResources().getDisplayMetrics()) / 2f);
		
		int sx0 = strokeSize + pad;
		
		float fx1 = w - sx0;
		
		float ratio = getProgress() / (float) getMax();
		
		float pixel = ratio * (fx1 - sx0) + sx0;
		
		if (w > h) {
			return (int) pixel;
		} else {
			return w / 2;
		}
	}

	public int getThumbY(){
		int pad = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, 
				getResources().getDisplayMetrics()) / 2f);
		
		int sy0 = strokeSize + pad;
		int fy1 = h - sy0;
		
		float ratio = getProgress() / (float) getMax();
		// Inverted like draw: progress 0 maps to fy1 near the bottom.
		float pixel = ratio * (sy0 - fy1) + fy1;
		
		if (w > h) {
			return h / 2;
		} else {
			return (int) pixel;
		}
	}

	/**
	 * The shader goes only to the track and highlight paints; the thumb keeps its plain colour.
	 */
	public void setShader(Shader shape) {
		track.setShader(shape);
		highlight.setShader(shape);
	}
	
	/**
	 * The same active colour paints both the highlight and the thumb.
	 */
	public int getThumbColor() {
		return color_2;
	}
}
