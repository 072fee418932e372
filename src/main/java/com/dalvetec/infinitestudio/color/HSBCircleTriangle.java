/*
 * Color picker drawn as a hue ring with a saturation/brightness triangle inside, working on state
 * inherited from ColorPickerView such as hsv, downHSV, listener and the knob controls. onDraw
 * recomputes the triangle's corners from the view size on every pass and draws the knobs where hsv
 * puts them. onTouchEvent maps touches back into hsv through the same corners and reports each
 * change to the listener. updatePaints must follow any change to hsv so that the hue corner and
 * the knob color are refreshed.
 */
package com.dalvetec.infinitestudio.color;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

/**
 * Hue ring around a saturation/brightness triangle: the pure hue at the right corner, white at the
 * lower left and black at the upper left. A point's weights on the corners (hue a, white b, black
 * c) give brightness a + b and saturation a / (a + b).
 */
public class HSBCircleTriangle extends ColorPickerView {

    /**
     * Which part a drag started in, held in in: the triangle, the hue ring, or NONE between
     * gestures.
     */
    private static final int CENTER = 0;
    private static final int HUE = 1;
    private static final int NONE = -1;
    private Paint mTrianglePaint;
    private Paint mMarkerPaint;
    private Paint prevPaint;
    private Paint mPaint;
    private Drawable wheel;

    // corners: hue, white, black
    private final float[] corners = new float[6];
    /**
     * Vertex colors in the same order as corners. updatePaints fills the first one with the
     * current hue's pure color.
     */
    private final int[] cornerColors = new int[]{0, Color.WHITE, Color.BLACK};
    /**
     * Reset to NONE on ACTION_UP, so a second finger restores the color only while a drag is under
     * way.
     */
    private int in = NONE;

    public HSBCircleTriangle(Context context) {
        super(context);
    }

    public HSBCircleTriangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init() {
        wheel = getResources().getDrawable(R.drawable.color_wheel);
        mTrianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setStyle(Paint.Style.FILL);
        mMarkerPaint.setColor(0xFF000000);
        // The marker is black at alpha 100 of 255, a translucent shadow.
        mMarkerPaint.setAlpha(100);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);

        prevPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        prevPaint.setStyle(Paint.Style.STROKE);
        // The preview ring's stroke is 4 dp, e.g. 8 px at density 2.
        prevPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));

        setFocusable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        w = getWidth();
        h = getHeight();

        int posX = w / 2;
        int posY = h / 2;
        int radius = Math.min(posX, posY);
        // The corners sit on the circle of 0.7 times the wheel radius, inside the hue ring.
        float r = radius * 0.7f;
        // Corner i sits at i * 120 degrees. With y growing downward, 0 degrees is right (hue), 120
        // is lower left (white) and 240 is upper left (black).
        for (int i = 0; i < 3; i++) {
            corners[i * 2] = (float) (posX + r * Math.cos(Math.toRadians(i * 120)));
            corners[i * 2 + 1] = (float) (posY + r * Math.sin(Math.toRadians(i * 120)));
        }

        // updatePaints runs once, on the first draw with a real size, so the hue corner has its
        // color before the triangle is shown.
        if (!set && w > 0 && h > 0) {
            set = true;
            updatePaints();
        }

        wheel.setBounds(posX - radius, posY - radius, posX + radius, posY + radius);
        wheel.draw(canvas);

        // Colors are blended across the triangle by the corner weights, as in the touch mapping.
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, corners, 0, null, 0, cornerColors, 0, null, 0, 0, mTrianglePaint);

        // Hue is mirrored as on the sibling wheels: hue 90 is straight up.
        float angle = 360 - hsv[0];
        float hueRadius = radius * 0.82857144f;
        float hueX = (float) (posX + hueRadius * Math.cos(Math.toRadians(angle)));
        float hueY = (float) (posY + hueRadius * Math.sin(Math.toRadians(angle)));

        // The marker is a diamond of half-width size and half-height 0.8 size, where size is w/64,
        // e.g. 10 px for a 640 px wide view.
        int size = (int) (w / 64f);
        Path path = new Path();
        path.moveTo(size, 0);
        path.lineTo(0, size * .8f);
        path.lineTo(-size, 0);
        path.lineTo(0, -size * .8f);
        path.close();
        canvas.save();
        canvas.translate(posX, posY);
        // After rotating by angle + 180 and moving out by hueRadius, the marker lands opposite the
        // hue knob across the ring.
        canvas.rotate(angle + 180);
        canvas.translate(hueRadius, 0);
        canvas.drawPath(path, mMarkerPaint);
        canvas.restore();

        Point xy = getXY();

        canvas.save();
        canvas.translate(hueX, hueY);
        hueControl.draw(canvas);
        canvas.restore();

        // The knob is filled with mPaint's color, which updatePaints sets from the toneLock color.
        control.setColor(mPaint.getColor());
        canvas.save();
        canvas.translate(xy.x, xy.y);
        control.draw(canvas);
        canvas.restore();
        // The previous color is shown as a ring inside the knob, e.g. knobSize 40 with an 8 px
        // stroke gives a radius of 28.
        canvas.drawCircle(xy.x, xy.y, knobSize - prevPaint.getStrokeWidth() * 1.5f, prevPaint);
    }

    /**
     * Turns hsv into corner weights that always sum to 1 (a = s·v, b = v − a, c = 1 − v) and mixes
     * the corners with them. Example: s 0.5 and v 0.8 give a 0.4, b 0.4, c 0.2; s 1 and v 1 land
     * on the hue corner.
     */
    private Point getXY() {
        float a = hsv[1] * hsv[2];
        float b = hsv[2] - a;
        float c = 1 - hsv[2];
        return new Point(a * corners[0] + b * corners[2] + c * corners[4], a * corners[1] + b * corners[3] + c * corners[5]);
    }

    @Override
    public void updatePaints() {
        // Only hue sets the triangle's corner color; saturation and brightness pick the point
        // inside it.
        cornerColors[0] = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        mPaint.setColor(toneLock(getColor()));
        prevPaint.setColor(prevColor);
        postInvalidate();
    }

    /** Sets saturation and brightness from the corner weights of (x, y), held inside the triangle. */
    private void setFromTriangle(float x, float y) {
        // a and b are the barycentric weights of the hue and white corners, and d is twice the
        // triangle's signed area. Negative weights are clamped and all three renormalised, so a
        // touch outside snaps into the triangle. Past the hue corner, for example, a exceeds 1 and
        // b goes negative, giving b 0, c 0 and a 1, so s is 1 and v is 1.
        float x0 = corners[0], y0 = corners[1], x1 = corners[2], y1 = corners[3], x2 = corners[4], y2 = corners[5];
        float d = (y1 - y2) * (x0 - x2) + (x2 - x1) * (y0 - y2);
        float a = ((y1 - y2) * (x - x2) + (x2 - x1) * (y - y2)) / d;
        float b = ((y2 - y0) * (x - x2) + (x0 - x2) * (y - y2)) / d;
        a = Math.max(0, a);
        b = Math.max(0, b);
        float c = Math.max(0, 1 - a - b);
        float sum = a + b + c;
        a /= sum;
        b /= sum;
        hsv[2] = a + b;
        // At the black corner saturation is undefined; it keeps its last value.
        if (hsv[2] > 0) hsv[1] = a / hsv[2];
    }

    /**
     * The gesture detector sees each event first, and handling ends if it consumes the event.
     * Events with two or more pointers never reach the ring and triangle mapping below.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDetector == null) {
            mDetector = new GestureDetectorCompat(getContext(), this);
        }
        if (mDetector.onTouchEvent(event)) {
            return true;
        }
        // A second finger restores the color from the down event and reports the pointers' mean
        // position.
        if (event.getPointerCount() >= 2) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (twoDownListener != null && action == MotionEvent.ACTION_POINTER_DOWN) {
                // The color is rolled back only while a drag is active.
                if (in != NONE) {
                    hsv[0] = downHSV[0];
                    hsv[1] = downHSV[1];
                    hsv[2] = downHSV[2];
                    setGamma(getColor());
                    invalidate();
                    if (listener != null) {
                        listener.colorChanging(toneLock(getColor()));
                    }
                }
                // The reported point is the mean of all pointers, e.g. fingers at (100, 200) and
                // (300, 400) report (200, 300).
                float x = 0;
                float y = 0;
                int count = event.getPointerCount();
                for (int i = 0; i < count; i++) {
                    x += event.getX(i);
                    y += event.getY(i);
                }
                twoDownListener.onTwoDown(x / count, y / count);
            }
            return true;
        }
        float x = event.getX();
        float y = event.getY();

        // Distance and angle are measured from the view's centre.
        Line line = new Line(w / 2, h / 2, x, y);
        float radius = line.getLength();
        float angle = (float) Math.toDegrees(line.getAngle());
        switch (event.getAction()) {
            // A touch at or beyond w / 2.8 from the centre grabs the hue ring, and a nearer one
            // grabs the triangle, e.g. the boundary is 250 px for a 700 px wide view. The color at
            // touch-down is saved so that a second finger can restore it.
            case MotionEvent.ACTION_DOWN:
                in = radius >= w / 2.8f ? HUE : CENTER;
                requestFocus();
                downX = x;
                downY = y;
                moving = false;
                downHSV[0] = hsv[0];
                downHSV[1] = hsv[1];
                downHSV[2] = hsv[2];
                // fall through
            case MotionEvent.ACTION_MOVE:
                // moving becomes true once the touch strays more than 10 px from the down point,
                // and stays true for the rest of the gesture.
                if (!moving) {
                    moving = (UsefulMethods.dist(downX, downY, x, y) > 10);
                }
                // Example: angle -90 gives hue 90 and angle 90 gives 270. A hue change keeps
                // saturation and brightness and does not call setGamma, while a triangle change
                // does.
                if (in == HUE) {
                    // atan2 gives -180..180; the hue is kept in 0..360
                    hsv[0] = (360 - angle) % 360;
                    invalidate();
                } else if (in == CENTER) {
                    setFromTriangle(x, y);
                    setGamma(getColor());
                    invalidate();
                }
                // The listener gets the toneLock color on every down and move; colorChanged comes
                // only on up.
                if (listener != null) {
                    listener.colorChanging(toneLock(getColor()));
                }
                break;
            case MotionEvent.ACTION_UP:
                this.clearFocus();
                in = NONE;
                if (listener != null) {
                    listener.colorChanged(toneLock(getColor()));
                }
                break;
        }
        // Runs for every event, so the hue corner and knob colors follow each change.
        updatePaints();
        invalidate();
        return true;
    }
}
