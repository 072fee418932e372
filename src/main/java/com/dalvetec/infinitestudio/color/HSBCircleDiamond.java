/*
 * Draws a color picker: a hue wheel drawable with a square turned 45 degrees into a diamond in its
 * middle, and turns touches into hue, saturation and lightness. Touches that start far enough from
 * the center set hue from their angle. Touches that start nearer set lightness from height and
 * saturation from horizontal position within the diamond's row. onDraw maps the inherited hsl
 * array back to the hue marker's angle and, through getXY, to the knob's spot, and adds optional
 * harmony markers around the wheel. updatePaints builds the diamond gradients from rect, which
 * onDraw lays out first.
 */
package com.dalvetec.infinitestudio.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

public class HSBCircleDiamond extends ColorPickerView {

    private Drawable wheel;
    private Paint mPaint;
    private Paint prevPaint;

    /**
     * Flags choosing which harmony markers onDraw adds around the wheel; only the complementary
     * marker is on by default.
     */
    private boolean inCenter, drawComplimentary = true, drawTriadic, drawSquare, drawSplitComplimentary, drawSplitAnalogous;

    /**
     * rect is the square that onDraw draws turned 45 degrees to form the diamond; touchRect is the
     * axis-aligned box around that diamond. Both are recomputed on every draw.
     */
    Rect rect = new Rect();
    Rect touchRect = new Rect();

    private Paint mColorPaint, mBrightPaint, mMarkerPaint;

    private static final int HUE = 1, CENTER = 0, NONE = -1;

    /**
     * Region the current single-finger gesture began in, HUE or CENTER; NONE between gestures.
     */
    private int in = NONE;

    public HSBCircleDiamond(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HSBCircleDiamond(Context context) {
        super(context);
    }

    @Override
    public void init() {
        // Given bounds on every draw, as a square whose side is twice the shorter half-dimension
        // of the view.
        wheel = getResources().getDrawable(R.drawable.color_wheel_diamond);

        mBrightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBrightPaint.setStyle(Paint.Style.FILL);

        mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorPaint.setStyle(Paint.Style.FILL);

        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setStyle(Paint.Style.FILL);
        mMarkerPaint.setColor(Color.BLACK);
        // Black at alpha 100 of 255, so harmony markers darken the wheel without hiding it.
        mMarkerPaint.setAlpha(100);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);

        prevPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        prevPaint.setStyle(Paint.Style.STROKE);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The previous-color ring's 4dp width is converted to pixels for the screen density.
        prevPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm));

        this.setFocusable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        w = getWidth();
        h = getHeight();

        int cx = w / 2;
        int cy = h / 2;
        int base = Math.min(cx, cy);
        int half = (int) (base * 0.5);
        rect.set(cx - half, cy - half, cx + half, cy + half);
        // Replaces half with rect's center-to-corner distance, which becomes each diamond vertex's
        // distance once rect is turned, so touchRect is the diamond's bounding box. For a 400x600
        // view: base 200, rect (100,200)-(300,400), half becomes 141, touchRect
        // (59,159)-(341,441).
        half = (int) UsefulMethods.dist(rect.centerX(), rect.centerY(), rect.left, rect.top);
        touchRect.set(cx - half, cy - half, cx + half, cy + half);

        // The gradients in updatePaints depend on rect, which is empty until the view has a size,
        // so the first sized draw builds them.
        if (!set && w > 0 && h > 0) {
            set = true;
            updatePaints();
        }

        wheel.setBounds(cx - base, cy - base, cx + base, cy + base);
        wheel.draw(canvas);

        canvas.save();
        // Turning the canvas 45 degrees clockwise about the center makes rect a diamond; the
        // gradient ends set in updatePaints then land on its top, bottom, right and left vertices.
        canvas.rotate(45, cx, cy);
        canvas.drawRect(rect, mColorPaint);
        canvas.drawRect(rect, mBrightPaint);
        canvas.restore();

        // Screen y points down, so the (1 - hue) flip makes hue grow counterclockwise; hue 0.25
        // gives 270 degrees, straight above the center.
        float degree = (1 - hsl[0]) * 360;
        // Radius of the track on which the hue marker and every harmony marker sit, as a fraction
        // of the wheel's half-size.
        float r = base * 0.82857144f;

        float hx = (float) (cx + r * Math.cos(Math.toRadians(degree)));
        float hy = (float) (cy + r * Math.sin(Math.toRadians(degree)));

        // Marker half-size, one sixty-fourth of the width truncated; 400 px wide gives 6.
        int k = (int) (0.125f * w * 0.125f);
        {
            // Each marker is drawn by moving to the center, rotating to its angle and stepping r
            // along the rotated x axis, so the path's +x points outward. Split-analogous marks are
            // half discs 30 degrees either side of the current hue, the second turned 180 degrees
            // to mirror the first.
            if (drawSplitAnalogous) {
                Path mk = new Path();
                mk.addArc(new RectF(-k, -k, k, k), 0, -180);
                //Left
                canvas.save();
                canvas.translate(cx, cy);
                canvas.save();
                canvas.rotate(degree - 30);
                canvas.translate(r, 0);
                canvas.drawPath(mk, mMarkerPaint);
                canvas.restore();
                //Right
                canvas.rotate(degree + 30);
                canvas.translate(r, 0);
                canvas.save();
                canvas.rotate(180);
                canvas.drawPath(mk, mMarkerPaint);
                canvas.restore();
                canvas.restore();
            }
            if (drawComplimentary) {
                Path mk = new Path();
                mk.moveTo(k, 0);
                mk.lineTo(0, k * 0.8f);
                mk.lineTo(-k, 0);
                mk.lineTo(0, -k * 0.8f);
                mk.close();
                //Show complimentary color
                canvas.save();
                canvas.translate(cx, cy);
                canvas.rotate(degree + 180);
                canvas.translate(r, 0);
                canvas.drawPath(mk, mMarkerPaint);
                canvas.restore();
            }
            // Triangles 30 degrees either side of the complementary angle, the second mirrored by
            // the 180 degree turn.
            if (drawSplitComplimentary) {
                Path mk = new Path();
                mk.moveTo(k, 0);
                mk.lineTo(0, -k * 0.8f);
                mk.lineTo(-k, 0);
                mk.close();
                //Show split complimentary colors
                canvas.save();
                canvas.translate(cx, cy);
                //Left
                canvas.save();
                canvas.rotate(degree + 180 - 30);
                canvas.translate(r, 0);
                canvas.drawPath(mk, mMarkerPaint);
                canvas.restore();
                //Right
                canvas.rotate(degree + 180 + 30);
                canvas.translate(r, 0);
                canvas.save();
                canvas.rotate(180);
                canvas.drawPath(mk, mMarkerPaint);
                canvas.restore();
                canvas.restore();
            }
            if (drawTriadic) {
                Path mk = new Path();
                mk.moveTo(k, 0);
                mk.lineTo(-k, -k);
                mk.lineTo(-k, k);
                mk.close();
                // Starting at 1 skips the current hue itself, leaving the hues 120 and 240 degrees
                // away.
                for (int i = 1; i < 3; i++) {
                    canvas.save();
                    canvas.translate(cx, cy);
                    canvas.rotate(i * 120 + degree);
                    canvas.translate(r, 0);
                    canvas.drawPath(mk, mMarkerPaint);
                    canvas.restore();
                }
            }
            if (drawSquare) {
                Path mk = new Path();
                mk.addRect(-k, -k, k, k, Path.Direction.CW);
                // Likewise, squares at 90, 180 and 270 degrees from the current hue.
                for (int i = 1; i < 4; i++) {
                    canvas.save();
                    canvas.translate(cx, cy);
                    canvas.rotate(i * 90 + degree);
                    canvas.translate(r, 0);
                    canvas.drawPath(mk, mMarkerPaint);
                    canvas.restore();
                }
            }
        }

        Point point = getXY();


        //Show hue.
        control.setColor(Color.WHITE);
        canvas.save();
        canvas.translate(hx, hy);
        hueControl.draw(canvas);
        canvas.restore();

        //Show current color
        control.setColor(mPaint.getColor());
        canvas.save();
        canvas.translate(point.x, point.y);
        control.draw(canvas);
        canvas.restore();

        // The previous color is a ring inset by one and a half stroke widths from knobSize.
        canvas.drawCircle(point.x, point.y, knobSize - (prevPaint.getStrokeWidth() * 1.5f), prevPaint);
    }

    private Point getXY() {
        // l is the diamond's half-width on the row for lightness hsl[2]: full at 0.5, zero at 0
        // and 1 where the row is a vertex. Saturation 0 maps to the row's left edge, 1 to its
        // right; lightness 1 maps to the top.
        float l = (1 - Math.abs(hsl[2] - 0.5f) * 2) * touchRect.width() * 0.5f;
        Point point = new Point(
                touchRect.centerX() + ((hsl[1] - 0.5f) * 2) * l,
                (touchRect.top + (touchRect.height() * (1 - hsl[2]))));

        // A 45 degree turn lines the diamond up with rect, clamping keeps the point inside, and
        // turning back by -45 returns it to screen space. In the example, saturation 1 and
        // lightness 0.5 give (341,300), inside rect after the turn.
        Matrix m = new Matrix();
        m.setRotate(45, w / 2, h / 2);
        point.transform(m);
        if (point.x < rect.left) point.x = rect.left;
        if (point.y < rect.top) point.y = rect.top;
        if (point.x > rect.left + rect.width()) point.x = rect.left + rect.width();
        if (point.y > rect.top + rect.height()) point.y = rect.top + rect.height();
        m.setRotate(-45, w / 2, h / 2);
        point.transform(m);

        return point;
    }

    @Override
    public void updatePaints() {
        int color = Color.HSVToColor(new float[]{hsv[0], 1, 1});
        // White to black from rect's top-left to bottom-right, which the draw rotation makes top
        // to bottom; the transparent midpoint lets the hue gradient show at lightness 0.5.
        LinearGradient rr = new LinearGradient(rect.left, rect.top, rect.right, rect.bottom, new int[]{Color.WHITE, Color.argb(0, 128, 128, 128), Color.BLACK}, new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP);
        mBrightPaint.setShader(rr);
        // Pure hue at the right vertex fading to gray at the left, matching saturation 1 to 0.
        LinearGradient gr = new LinearGradient(rect.right, rect.top, rect.left, rect.bottom, color, Color.GRAY, Shader.TileMode.CLAMP);
        mColorPaint.setShader(gr);
        mPaint.setColor(toneLock(getColor()));
        prevPaint.setColor(prevColor);
        this.postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Created on first touch with this view as listener; events it consumes skip all handling
        // below.
        if(mDetector == null){
            mDetector = new GestureDetectorCompat(getContext(), this);
        }
        if(mDetector.onTouchEvent(event)){
            return true;
        }

        // Every event with two or more pointers returns here, so the single-finger code never sees
        // them.
        if(event.getPointerCount() >= 2){
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if(twoDownListener != null) {
                if(action == MotionEvent.ACTION_POINTER_DOWN) {
                    // A second finger landing mid-drag reverts to the color saved on ACTION_DOWN
                    // and reports it, before the pointers' centroid goes to twoDownListener.
                    if(in != NONE) {
                        hsv[0] = downHSV[0];
                        hsv[1] = downHSV[1];
                        hsv[2] = downHSV[2];
                        setGamma(getColor());
                        invalidate();
                        if (listener != null)
                            listener.colorChanging(toneLock(getColor()));
                    }
                    float centerX = 0;
                    float centerY = 0;
                    int count = event.getPointerCount();
                    for(int i = 0; i < count; i++){
                        centerX += event.getX(i);
                        centerY += event.getY(i);
                    }
                    twoDownListener.onTwoDown(centerX / count, centerY / count);
                }
            }
            return true;
        }

        float x = event.getX();
        float y = event.getY();
        Line line = new Line(w / 2, h / 2, x, y);
        float dist = line.getLength();
        float degree = (float) Math.toDegrees(line.getAngle());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touches at least w/2.8 from the center (about 143 px on a 400 px wide view)
                // start a hue drag; nearer ones edit the diamond.
                if (dist >= w / 2.8f) in = HUE;
                else in = CENTER;
                this.requestFocus();
                // Start point and color are saved for move detection and for the two-finger
                // revert. With no break, ACTION_DOWN falls through and applies its own position at
                // once.
                downX = x;
                downY = y;
                moving = false;
                downHSV[0] = hsv[0];
                downHSV[1] = hsv[1];
                downHSV[2] = hsv[2];
            case MotionEvent.ACTION_MOVE:
                if(!moving){
                    // Turns on past 10 px from the start point and stays on until the next down.
                    moving = UsefulMethods.dist(downX, downY, x, y) > 10;
                }
                if (in == HUE) {
                    //[0,1]
                    hsl[0] = (1 - (degree / 360)) % 1;
                    invalidate();
                    Color.colorToHSV(HSLColor.toRGB(hsl), hsv);
                } else if (in == CENTER) {
                    // The touch is pulled into the diamond with the same rotate, clamp and
                    // rotate-back steps as getXY.
                    Matrix m = new Matrix();
                    Point point = new Point(x, y);
                    m.setRotate(45, w / 2, h / 2);
                    point.transform(m);
                    if (point.x < rect.left) point.x = rect.left;
                    if (point.y < rect.top) point.y = rect.top;
                    if (point.x > rect.left + rect.width()) point.x = rect.left + rect.width();
                    if (point.y > rect.top + rect.height()) point.y = rect.top + rect.height();
                    m.setRotate(-45, w / 2, h / 2);
                    point.transform(m);
                    x = point.x;
                    y = point.y;
                    hsl[2] = (y - touchRect.top) / touchRect.height();
                    if (hsl[2] < 0) hsl[2] = 0;
                    if (hsl[2] > 1) hsl[2] = 1;
                    hsl[2] = 1 - hsl[2];
                    // Here l is the full row width, so (x - centerX) / l spans -0.5 to 0.5 and
                    // adding 0.5 gives saturation 0 to 1. At a vertex the row has no width, so
                    // saturation becomes 0.5 instead of dividing by zero.
                    float l = (1 - Math.abs(hsl[2] - 0.5f) * 2) * touchRect.width();
                    if (l > 0) {
                        hsl[1] = (x - touchRect.centerX()) / l + 0.5f;
                    } else {
                        hsl[1] = 0.5f;
                    }
                    if (hsl[1] < 0) hsl[1] = 0;
                    if (hsl[1] > 1) hsl[1] = 1;
                    Color.colorToHSV(HSLColor.toRGB(hsl), hsv);
                    // The RGB round trip cannot carry a hue for gray, so the hue is copied back
                    // from hsl.
                    hsv[0] = hsl[0] * 360;
                    setGamma(getColor());
                    invalidate();
                }
                if (listener != null) listener.colorChanging(toneLock(getColor()));
                break;
            case MotionEvent.ACTION_UP:
                this.clearFocus();
                inCenter = false;
                in = NONE;
                if (listener != null) listener.colorChanged(toneLock(getColor()));
                break;
            default:
                break;
        }

        // Every single-finger event, default branch included, rebuilds the gradients and redraws.
        updatePaints();
        invalidate();

        return true;
    }
}
