/*
 * A circular seek control that draws its progress as an arc spreading from the bottom of a ring,
 * with the number in the middle, and changes that progress by dragging. On a press, onTouchEvent
 * records the start point and progress. A move past a threshold picks one drag mode for the whole
 * gesture: a sweep by angle around the touch-down point, horizontal, vertical, or a free drag
 * reported to an OnOutListener in window coordinates. Later moves turn the offset into a new
 * progress, which is clamped or wrapped and then sent to the SeekBar listener. A release without a
 * drag counts as a click, which by default toggles the active state or opens a number-entry
 * dialog. A long press on an active control opens the dialog too.
 */
package com.dalvetec.infinitestudio.ui;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.core.view.GestureDetectorCompat;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.PathTracer;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;

public class RadialSeek extends CustomSeekBar implements GestureDetector.OnGestureListener
{
	/**
	 * Drag modes stored in pullCase; one is chosen per gesture once the finger passes
	 * MIN_DISTANCE.
	 */
	private static final int VERTICAL = 0, HORIZONTAL = 1, SWEEP = 2, FREE = 3;
	private static final float MAX_DISTANCE = 500;
	private final float MIN_SCALE = 0.8f;//the amount this view scales down when pressed
	/**
	 * In pixels. onTouchEvent compares it with drag offsets scaled by getMax()/100, so with max
	 * 200 a drag triggers after half the on-screen distance needed with max 100.
	 */
	private final float MIN_DISTANCE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());//for detecting out cases
	private boolean mod = false;//wrap out-of-range progress instead of clamping it
	private Interpolator interp = new AccelInterpolator(0.6f);

	/**
	 * True from ACTION_DOWN until the drag passes the threshold or the gesture is cancelled;
	 * ACTION_UP fires the click only while it is still set.
	 */
	private boolean click;

	/**
	 * Filled by the overridden setters below, which do not pass the listeners on to View;
	 * onTouchEvent and onLongPress call them directly.
	 */
	private OnClickListener clickListener;
	private OnLongClickListener longClickListener;
	private int w;
	private int h;

	/**
	 * Last touch position in view coordinates, read by getThumbX and getThumbY.
	 */
	public int previousX;
	public int previousY;
	private int downX;
	private int downY;

	/**
	 * Set once a drag mode has been chosen in the current gesture; cleared on up and cancel.
	 */
	private boolean out;
	private int pullCase = 0;
	private float downAngle;

	private boolean longPressed = false;
	/**
	 * When false, drags change nothing and send no tracking callbacks, long presses are ignored
	 * and the number is drawn faint.
	 */
	private boolean active = true;
	private boolean toggable = false;
	private boolean verticalable = true;
	private boolean horizontalable = true;
	private boolean sweepable = false;

	private int minValue = 0;

	/**
	 * Set by setSweepable: centre angle in degrees, range factor, and the distance from touch-down
	 * beyond which a sweep becomes a free drag.
	 */
	private float sweepAngle;
	private float sweepRange;
	private float sweepRadius;
	/**
	 * Progress at touch-down. Vertical and horizontal drags add their total offset to it instead
	 * of adding a step on each move.
	 */
	private int startProgress;
	private float prevAngle;


	private SeekBar.OnSeekBarChangeListener listener;

	private Paint paint, textPaint;
	private Paint arrowPaint;
	private Paint backPaint;
	private Paint fadePaint, fadePaint2;
	private PathTracer arrow;
	private GestureDetectorCompat mDetector;

	private Paint trackPaint;
	private Paint notActivePaint;
	int trackColor = Color.GRAY;
	/**
	 * Starts at MIN_SCALE and changes only through setScaleValue's animation.
	 */
	float scaleValue = MIN_SCALE;
	private ValueAnimator animator;
	private boolean drawText = true;

	public RadialSeek(Context context, AttributeSet attr) {
		super(context, attr);
		setupListeners();
	}

	public RadialSeek(Context context) {
		super(context);
		setupListeners();
	}

	/**
	 * These go through the overridden setters, so they land in clickListener and longClickListener
	 * and any later call replaces them.
	 */
	private void setupListeners() {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toggable) {
					active = !active;
				} else {
					launchEditDialog();
				}
			}
		});

		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				launchEditDialog();
				return true;
			}
		});

		if (getContentDescription() != null) ToolTips.setup(this);
	}

	@Override
	public void draw(Canvas canvas) {
		w = getWidth();
		h = getHeight();

		// The paint is initialized here because the width
		// and height must be found before the radius is calculated
		if (paint == null) {
		    // init builds paint last, so a non-null paint means every paint exists; until the view
		    // has a size, drawing is retried every 50 ms.
		    if (w > 0 && h > 0) {
                init();
            } else {
		        // Not laid out yet, try again shortly
                postInvalidateDelayed((long) 50);
		        return;
            }
		}

		float percent = (float) getProgress() / (float) getMax();

		// The smaller side is used as a square, so a 200 by 300 view draws a ring centred at (100,
		// 100).
		int min = Math.min(w, h);
		w = min;
		h = min;
		// Integer halves are taken before scaling: with side 200, padding 20 and scale 0.8 the
		// radius is (100 - 10) * 0.8 = 72.
		float rad = (w / 2 - getPaddingLeft() / 2) * scaleValue;

		RectF frame = new RectF(w / 2 - rad, h / 2 - rad, w / 2 + rad, h / 2 + rad);
		canvas.drawOval(frame, backPaint);

		canvas.drawOval(frame, fadePaint2);

		// The arc starts at 90 + 180p degrees and sweeps back 360p, so it is centred on the bottom
		// and spreads both ways; p = 0.5 covers the lower half from 180 to 0 degrees.
		canvas.drawArc(frame, 90f + (percent * 180f), -(percent * 360f), false, fadePaint);//draw the track to show progress

		if (drawText) {
			if (active) textPaint.setAlpha(255);
			else textPaint.setAlpha(50);
			textPaint.setTextSize(min * 0.25f * scaleValue);
			// Subtracting half of descent plus ascent centres the glyphs vertically on h / 2.
			canvas.drawText("" + getProgress(), w / 2, h / 2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);//draw the current number
		}
	}

	@Override
	protected void init()
	{
		if (w <= 0) return; // CustomSeekBar's constructor calls this before the size and track colour exist
		Resources r = getResources();
		float lineSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,r.getDisplayMetrics());
		float lineSize2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,r.getDisplayMetrics());

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(trackColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(TypefaceManager.getTypeface(getContext(), "roboto.ttf"));

		arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arrowPaint.setColor(Color.rgb(20, 20, 20));
		float arrowSize = w / 18;
		arrow = new PathTracer();
		arrow.moveTo(-arrowSize, -arrowSize / 2f);
		arrow.lineTo(0f, arrowSize / 2f);
		arrow.lineTo(arrowSize, -arrowSize / 2f);
		arrow.close();

		backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backPaint.setColor(Color.GRAY);
		backPaint.setAlpha(0);

		notActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		notActivePaint.setStyle(Paint.Style.STROKE);
		notActivePaint.setStrokeWidth(lineSize2);
		notActivePaint.setColor(Color.GRAY);

		// Progress arc
		fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fadePaint.setStyle(Paint.Style.STROKE);
		fadePaint.setStrokeWidth(lineSize2);
		fadePaint.setColor(trackColor);

		// Background track
		fadePaint2 = new Paint(fadePaint);
		fadePaint2.setAlpha(40);

		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(lineSize);
		trackPaint.setColor(Color.rgb(20, 20, 20));

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineSize2);
		paint.setColor(Color.GRAY);
		paint.setShadowLayer(2f,0f,0f,Color.GRAY);
	}

	public void setToggable(boolean b){
		toggable = b;
	}

	public void setHorizontalable(boolean b){
		horizontalable = b;
	}

	public void setVerticalable(boolean b){
		verticalable = b;
	}

	public boolean getActive(){
		return active;
	}

	public void setActive(boolean b){
		active = b;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// onDown, onSingleTapUp, onScroll and onFling all return false, so the detector normally
		// reports false and the code below still runs, while onLongPress flags long presses.
		if (mDetector == null) {
			mDetector = new GestureDetectorCompat(getContext(), this);
			mDetector.setIsLongpressEnabled(true);
		}
		if (mDetector.onTouchEvent(e)) return true;

		int x = (int)e.getX();
		int y = (int)e.getY();

		previousX = x;
		previousY = y;

		int[] pos = new int[2];
		getLocationInWindow(pos);
		// OnOutListener gets window coordinates: the event position plus this view's location in
		// the window.
		int x2 = (int) (e.getX() + pos[0]);
		int y2 = (int) (e.getY() + pos[1]);

		// Uses the down point stored before this event, so on ACTION_MOVE it runs from the anchor
		// to the finger; its angle is in radians, hence Math.toDegrees.
		Line line = new Line(downX, downY, x, y);

		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				click = true;
				downX = x;
				downY = y;
				startProgress = getProgress();
				break;
			case MotionEvent.ACTION_MOVE:
				int dY = (downY - y);
				// The scaled offsets serve only the threshold test; with max 100 a 50-pixel
				// sideways drag gives dX = 50.
				int dX = (int) Math.abs(((x - downX) * getMax() / 100f));
				int dZ = (int) Math.abs((((downY - y)) * getMax() / 100f));

				if (!out) {
					if (dX > MIN_DISTANCE || dZ > MIN_DISTANCE) {
						downAngle = (float) Math.toDegrees(line.getAngle());
						click = false;
						// Checked in order: sweep wins when enabled, horizontal beats vertical
						// when both pass, and free needs an outListener. If none applies, out
						// stays false and the next move tests again.
						if (sweepable) {
							pullCase = SWEEP;
							out = true;
						} else if (horizontalable && dX > MIN_DISTANCE) {
							pullCase = HORIZONTAL;
							out = true;
							// Re-anchoring where the mode is chosen keeps the threshold distance
							// itself from jumping the progress.
							downX = x;
							downY = y;
						} else if (verticalable && dZ > MIN_DISTANCE) {
							pullCase = VERTICAL;
							downX = x;
							downY = y;
							out = true;
						} else if (outListener != null) {
							pullCase = FREE;
							out = true;
							outListener.onOutStarted(x2, y2);
						}
						if (active && pullCase != FREE && listener != null) listener.onStartTrackingTouch(this);
					}
				}

				if (active && out) {
					dY = (downY - y);
					dX = (x - downX);
					int progress = startProgress;
					if (pullCase == FREE) {
						outListener.onOutMove(x2, y2);
					} else {
						if (pullCase == SWEEP) {
							// Beyond sweepRadius the gesture turns into a free drag; progress is
							// still startProgress here, so the touch-down value is set again
							// below.
							if (outListener != null && line.getLength() > sweepRadius) {
								if (listener != null) listener.onStopTrackingTouch(this);
								outListener.onOutStarted(x2, y2);
								pullCase = FREE;
							} else {
								// The difference lies in -180..180. With max 100, range 1,
								// sweepAngle 90 and the finger at 135 degrees, 45 gives 50 + 45 *
								// 100 / 180 = 75; the ends lie 90 * sweepRange degrees either
								// side.
								float angle = line.getAngle();
								float difference = getDifferenceAngle(sweepAngle, (float) Math.toDegrees(angle));
								if (difference > 180.0f) {
									difference = 360f - difference;
								}
								progress = (int) ((getMax() / 2) + difference * getMax() / (180 * sweepRange));
							}
						} else if (pullCase == VERTICAL) {
							// Integer division by 5: a 12-pixel upward drag adds 2. Horizontal
							// drags raise the value to the right at the same rate.
							progress += (dY / 5);
						} else if (pullCase == HORIZONTAL) {
							progress += (dX / 5);
						}

						if (progress < 0) {
							if (mod) {
								// With wrapping, a negative result counts down from the top. For
								// example, -10 with max 100 becomes 90. getMax() must be nonzero
								// here.
								progress = getMax() + progress % getMax();
							} else {
								progress = 0;
							}
						}
						if (progress > getMax()) {
							if (mod) {
								// Above max only the remainder is kept: 130 with max 100 becomes
								// 30. Exactly max is left as it is.
								progress = (int) (Math.abs(progress) % getMax());
							} else {
								progress = getMax();
							}
						}
						setProgress(progress);

						// Reported on every move, even when the value did not change.
						if (listener != null) listener.onProgressChanged(this, progress, true);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				setPressed(false);
				if (pullCase == FREE) {
					outListener.onOutEnded();
				} else {
					if (active && listener != null) listener.onStopTrackingTouch(this);
				}

				// Only a press that never passed the drag threshold and did not trigger
				// onLongPress counts as a click.
				if (click && clickListener != null && !longPressed) {
					playSoundEffect(SoundEffectConstants.CLICK);
					clickListener.onClick(this);
				}
				longPressed = false;

				out = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				// Cancel notifies only when a drag mode was entered, and never fires a click.
				if (out && pullCase == FREE) {
					outListener.onOutEnded();
				} else if (out && active && listener != null) {
					listener.onStopTrackingTouch(this);
				}
				click = false;
				longPressed = false;
				out = false;
				break;
		}
		invalidate();
		return true;
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener s){
		listener = s;
	}

	public void setOnClickListener(OnClickListener l){
		clickListener = l;
	}

	public void setOnLongClickListener(OnLongClickListener l){
		longClickListener = l;
	}

	public void launchEditDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		final EditText	input = new EditText(getContext());
		input.setText("" + String.format("%d", getProgress()));
		input.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// Only digits can be typed, so no sign or decimal point reaches the parser.
		input.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		input.selectAll();
		alert.setView(input);
		alert.setMessage("Input a number between " + 0 + " and " + getMax() + ":");
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String s = input.getText().toString().trim();
				try {
					// An empty field makes Float.valueOf throw, and the empty catch then leaves
					// the progress unchanged. The listener is given getProgress(), the value the
					// superclass actually stored.
					float value = Float.valueOf(s);
					setProgress((int) value);
					if (listener != null){
						listener.onProgressChanged(RadialSeek.this, getProgress(), true);
						listener.onStopTrackingTouch(RadialSeek.this);
					}
				} catch (Exception e){

				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int whichButton) {
				// Canceled.
			}
		});
		alert.setCancelable(true);
		alert.show();
	}

	@Override
	public boolean onDown(MotionEvent motionEvent) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent motionEvent) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent motionEvent) {
		// Marks the gesture so that ACTION_UP skips its click; up and cancel clear the flag.
		longPressed = true;
		if (active && longClickListener != null) {
			longClickListener.onLongClick(this);
		}
	}

	@Override
	public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
		return false;
	}

	public void setMod(boolean b){
		mod = b;
	}

	public void setMinValue(int minValue){
		this.minValue = minValue;
	}

	public SeekBar.OnSeekBarChangeListener getOnSeekBarChangeListener(){
		return listener;
	}

	public void setColorFilter(int filter){
		Drawable background = getBackground();
		// SRC_IN keeps the background's shape and replaces its colours with filter.
		if(background != null) background.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
	}

	public void setSweepable(boolean b, float angle, float range, float radius){
		sweepable = b;
		sweepAngle = angle;
		sweepRange = range;
		sweepRadius = radius;
	}

	/**
	 * Receives window coordinates for free drags, including sweeps that leave sweepRadius;
	 * onOutEnded comes on release, or on cancel once a free drag has started.
	 */
	public static interface OnOutListener
	{
		void onOutStarted(float x, float y);
		void onOutMove(float x, float y);
		void onOutEnded();
	}
	private OnOutListener outListener;
	public void setOnOutListener(OnOutListener listener){
		outListener = listener;
	}

	public void setTrackColor(int color) {
		trackColor = color;
		// Paints that already exist take the colour now; otherwise init reads trackColor when it
		// builds them.
		if (fadePaint != null) fadePaint.setColor(trackColor);
		if (textPaint != null) textPaint.setColor(trackColor);
	}

	public int getThumbX()
	{
		float sz = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, Main.res.getDisplayMetrics());
		return previousX;
	}

	public int getThumbY()
	{
		// Lifts the point by half of 28 dp: at density 2 that is 28 pixels above the last touch.
		int offset = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, Main.res.getDisplayMetrics()) / 2);
		return previousY - offset;
	}

	public void setStartProgress(int value) {
		super.setProgress(value);
		// Also moves the drag base, so a drag still in progress continues from value.
		startProgress = value;
	}

	public void setScaleValue(float percent) {
		// Cancelling first makes the new animation start from the scale shown now.
		if (animator != null) animator.cancel();

		int min = Math.min(getWidth(), getHeight());
		// The target runs from MIN_SCALE at percent 0 to min / (min - padding/2) at percent 1.
		// With side 200 and padding 20 that is about 1.053, a radius of about 94.7 instead of 72.
		float scale = min / (min - getPaddingLeft() * 0.5f);
		animator = ValueAnimator.ofObject(new FloatEvaluator(), scaleValue, MIN_SCALE + (scale - MIN_SCALE) * percent);
		animator.setDuration(100);
		animator.setInterpolator(new DecelerateInterpolator(1f));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scaleValue = (float) animation.getAnimatedValue();
				postInvalidate();
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				animator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animator.start();
	}

	public void setDrawText(boolean b) {
		drawText = b;
	}

	//This function is used to handle cases where it goes from 360 to 0
	private static float getDifferenceAngle(double angle1, double angle2)
	{
		// Keeps the signed step within -180..180 so crossing 0 degrees stays small: from 350 to 10
		// gives -340 + 360 = 20.
		double angleDistance = angle2 - angle1;

		// Adjust the delta angle's range to be between -180.0 and 180.0
		while (angleDistance < -180.0) angleDistance += 360.0;
		while (angleDistance > 180.0) angleDistance -= 360.0;
		return (float) angleDistance;
	}
}
