/*
 * Shows a saturation/value square over a background drawable, with a hue strip below it. The
 * current color is marked by a crosshair and knob, and faint lines mark the color from the first
 * sized draw. onDraw computes the square's rect from the view size and updatePaints anchors its
 * gradients to that rect, so the rect must be laid out before the paints mean anything. Touches
 * starting inside the square write hsv[1] and hsv[2] from the point; touches starting below it
 * write hsv[0]. After each change the gradients are rebuilt, the view redrawn and the listener
 * told.
 */
package com.dalvetec.infinitestudio.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

public class SVSquare extends ColorPickerView{

    /**
     * Bounds of the saturation/value square in view pixels, recomputed on every draw.
     */
    RectF rect = new RectF();
    /**
     * startX/startY hold the marker position from the first sized draw; x/y hold the last clamped
     * touch point.
     */
    private float startX, startY, x, y;

    private Paint mBrightPaint, mColorPaint, mMarkerPaint, mPaint, prevPaint, strokePaint, softStrokePaint;

    private Drawable wheel;

    private boolean drawComplimentary = true;
    private boolean drawSplitComplimentary, drawSquare, drawTriadic, drawSplitAnalogous;

    private static final int CENTER = 0;
    private static final int HUE = 1;
    private static final int NONE = -1;
    private int in = NONE;
    private boolean inCenter;

    public SVSquare(Context c){
        super(c);
    }

    public SVSquare(Context c, AttributeSet attrs){
        super(c,attrs);
    }

    @Override
    public void init() {
        wheel = getResources().getDrawable(R.drawable.color_wheel_square);

        mBrightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBrightPaint.setStyle(Paint.Style.FILL);

        mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorPaint.setStyle(Paint.Style.FILL);

        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setStyle(Paint.Style.FILL);
        mMarkerPaint.setColor(Color.BLACK);
        mMarkerPaint.setAlpha(100);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);

        prevPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        prevPaint.setStyle(Paint.Style.STROKE);
        prevPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources().getDisplayMetrics()));

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(1);

        softStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        softStrokePaint.setColor(Color.BLACK);
        softStrokePaint.setStyle(Paint.Style.STROKE);
        softStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        softStrokePaint.setStrokeWidth(1);
        softStrokePaint.setAlpha(60);

        this.setFocusable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        w = getWidth();
        h = getHeight();

        int cX = w / 2;
        int cY = h / 2;
        int r = Math.min(cX, cY);
        float scale = 280f/280f;
        float rscale = r * 2 * scale;
        // Reference size is 280 units, and with scale 1 rscale is the full diameter 2r. For r =
        // 140 the square is inset 13 px on the left, top and right, and its bottom is 232 px below
        // the wheel top, leaving the hue strip beneath.
        rect.set(cX - r + (int)(13 * rscale / 280),
                cY - r + (int)(13 * rscale / 280),
                cX + r - (int)(13 * rscale / 280),
                cY - r + (int)(232 * rscale / 280));
        Point point = getXY();

        float x = point.x, y = point.y;
        // Only the first sized draw records the starting marker position; with no size yet it
        // retries in 100 ms and draws nothing.
        if(!set) {
            if(w <= 0 || h <= 0){
                postInvalidateDelayed(100);
                return;
            }
            set = true;
            startX = x;
            startY = y;
            // Runs after rect is set above, because the gradients take their coordinates from
            // rect.
            updatePaints();
        }

        wheel.setBounds(cX - r,
                cY - r,
                cX + r,
                cY + r);

        wheel.draw(canvas);

        canvas.drawRect(rect, mColorPaint);
        canvas.drawRect(rect, mBrightPaint);

        //lines
        canvas.drawLine(rect.left, startY, rect.right, startY, softStrokePaint);
        canvas.drawLine(startX, rect.top, startX, rect.bottom, softStrokePaint);
        canvas.drawLine(rect.left, y, rect.right, y, strokePaint);
        canvas.drawLine(x, rect.top, x, rect.bottom, strokePaint);
        // The knob is tinted with the current color held by mPaint.
        control.setColor(mPaint.getColor());
        canvas.save();
        canvas.translate(x, y);
        control.draw(canvas);
        canvas.restore();
        // The previous-color ring sits inside the knob, 1.5 stroke widths in from knobSize.
        canvas.drawCircle(point.x, point.y, knobSize - 1.5f * prevPaint.getStrokeWidth(), prevPaint);

        // Hue runs right to left, 0 at the right edge and 360 at the left; for example hue 90 is a
        // quarter of the width in from the right.
        float hueX = rect.right - (rect.width() * (hsv[0] / 360));
        control.setColor(Color.WHITE);
        canvas.save();
        // The hue marker's y is 259/280 of the diameter down from the canvas top.
        canvas.translate(hueX, rscale * (280 - 21)  / 280);
        hueControl.draw(canvas);
        canvas.restore();

    }

    /**
     * Maps saturation to x (0 at left, 1 at right) and value to y (1 at top, 0 at bottom),
     * clamping to the rect so out-of-range hsv values still draw inside it.
     */
    private Point getXY(){
        Point point = new Point(rect.left + rect.width() * (hsv[1]),
                rect.top + rect.height() * (1 - hsv[2]));
        point.x = point.x < rect.left ? rect.left : point.x;
        point.y = point.y < rect.top ? rect.top : point.y;
        point.x = point.x > rect.left + rect.width() ? rect.left + rect.width() : point.x;
        point.y = point.y > rect.top + rect.height() ? rect.top + rect.height() : point.y;
        return point;
    }

    @Override
    public void updatePaints() {
        // Current hue at full saturation and value, used as the right-hand color of the square.
        int color = Color.HSVToColor(new float[]{(hsv)[0], 1, 1});

        //brightness
        LinearGradient mGradient = new LinearGradient(rect.left, rect.top,
                rect.left, rect.bottom, new int[]{Color.TRANSPARENT, Color.BLACK}, new float[]{0,1}, Shader.TileMode.CLAMP);
        mBrightPaint.setShader(mGradient);

        // Horizontal gradient from the pure hue at the right edge to white at the left, matching
        // saturation 1 at the right in getXY.
        mGradient = new LinearGradient(rect.right, rect.top,
                rect.left, rect.top, color, Color.WHITE, Shader.TileMode.CLAMP);

        mColorPaint.setShader(mGradient);

        mPaint.setColor(getColor());
        prevPaint.setColor(prevColor);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Created lazily on the first touch; events the detector consumes skip everything below.
        if(mDetector == null)mDetector = new GestureDetectorCompat(getContext(), this);

        if(mDetector.onTouchEvent(event)) {
            return true;
        }

        // A second finger restores the down color if a drag is in progress and reports the average
        // position of all pointers.
        if(event.getPointerCount() >= 2) {
            final int action = event.getAction() & MotionEvent.ACTION_MASK;
            if(twoDownListener != null && action == MotionEvent.ACTION_POINTER_DOWN){

                if(in != NONE){
                    //if dragging color, reset to the color it was
                    hsv[0] = downHSV[0];
                    hsv[1] = downHSV[1];
                    hsv[2] = downHSV[2];
                    setGamma(getColor());
                    invalidate();
                    if(listener != null)listener.colorChanging(toneLock(getColor()));

                }

                //get center of pressure
                float totalX = 0;
                float totalY = 0;
                int numPointers = event.getPointerCount();

                for (int i = 0; i < numPointers; i++) {
                    totalX += event.getX(i);
                    totalY += event.getY(i);
                }

                twoDownListener.onTwoDown(totalX/numPointers, totalY/numPointers);

            }
            return true;
        }

        // x is held inside the square horizontally; y is held below the square's top but clamped
        // only at the view bottom, so the hue strip under the square stays reachable.
        x = event.getX();
        y = event.getY();
        x = x < rect.left ? rect.left : x;
        y = y < rect.top ? rect.top : y;
        x = x > rect.right ? rect.right : x;
        y = y > getHeight() ? getHeight() : y;

        Line line = new Line(w/2,h/2,x,y);
        float dist = line.getLength();
        float angle = (float)Math.toDegrees(line.getAngle());

        switch(event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Region is fixed on ACTION_DOWN: below the square's bottom is the hue strip, and
                // anywhere else drags in the square.
                if(y > rect.bottom){
                    in = HUE;
                } else {
                    in = CENTER;
                }
                requestFocus();
                downX = x; downY = y; moving = false;
                downHSV[0] = hsv[0]; downHSV[1] = hsv[1]; downHSV[2] = hsv[2];
            // ACTION_DOWN falls through without a break, so the pressed point applies at once.
            case MotionEvent.ACTION_MOVE:
                if(!moving)moving = UsefulMethods.dist(downX,downY,x,y) > 10;

                if(in == CENTER){
                    // For example, a touch a quarter across and halfway down gives saturation 0.25
                    // and value 0.5; y is inverted because value is 1 at the top.
                    hsv[1] = (x - rect.left) / rect.width();
                    hsv[1] = hsv[1] < 0 ? 0 : hsv[1];
                    hsv[1] = hsv[1] > 1 ? 1 : hsv[1];

                    hsv[2] = (y - rect.top)/rect.height();
                    hsv[2] = hsv[2] < 0 ? 0 : hsv[2];
                    hsv[2] = hsv[2] > 1 ? 1 : hsv[2];
                    hsv[2] = 1 - hsv[2];

                    setGamma(getColor());

                    invalidate();

                } else if(in == HUE){
                    // Inverse of the marker placement in onDraw: the left edge gives 360 and the
                    // right edge 0.
                    hsv[0] = (1 - (x - rect.left) / rect.width()) * 360;
                    hsv[0] = hsv[0] < 0 ? 0 : hsv[0];
                    hsv[0] = hsv[0] > 360 ? 360 : hsv[0];
                    invalidate();
                }

                if(listener != null)listener.colorChanging(toneLock(getColor()));
                // A hue change alters the square's gradient, so paints are rebuilt on every move,
                // not just redrawn.
                updatePaints();
                invalidate();
                break;
            // Release clears the region and reports the final color through colorChanged.
            case MotionEvent.ACTION_UP:
                clearFocus();
                inCenter = false;
                in = NONE;
                if(listener != null)listener.colorChanged(toneLock(getColor()));
                updatePaints();
                invalidate();
                break;
            // Other actions only rebuild the paints and redraw, leaving the region and color
            // unchanged.
            default:
                updatePaints();
                invalidate();
                break;
        }
        return true;
    }

}
