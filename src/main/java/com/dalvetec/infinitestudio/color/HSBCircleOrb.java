/*
 * Draws a hue wheel drawable with a round saturation/brightness orb inside it, turned 45 degrees,
 * and edits the inherited hsv array from touches. onDraw lays out rect from the view size and
 * builds the gradients through updatePaints once the size is first known. It then draws the wheel,
 * the orb, any enabled harmony markers on the hue ring, and the two knobs. onTouchEvent picks a
 * region on ACTION_DOWN and saves downHSV. It then sets hue from the angle, or saturation and
 * brightness from the unrotated touch point, and reports each change to listener before rebuilding
 * the paints.
 */
package com.dalvetec.infinitestudio.color;

import android.annotation.SuppressLint;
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
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

public class HSBCircleOrb extends ColorPickerView {

    /**
     * Values held in `in`: a drag on the orb, a drag on the hue ring, or no drag in progress.
     */
    private static final int CENTER = 0;
    private static final int HUE = 1;
    private static final int NONE = -1;
    private Paint mBrightPaint;
    private Paint mColorPaint;
    private Paint mMarkerPaint;
    private Paint prevPaint;
    private Paint mPaint;
    private Drawable wheel;

    /**
     * The square that the orb circle fills, in unrotated view coordinates; onDraw sets it before
     * updatePaints and getXY read it.
     */
    Rect rect = new Rect();
    /**
     * Harmony marker switches read by onDraw; only the complementary marker starts enabled.
     */
    private boolean inCenter, drawComplimentary = true, drawSplitComplimentary, drawTriadic, drawSquare, drawSplitAnalogous;

    public HSBCircleOrb(Context context) {
        super(context);
    }

    public HSBCircleOrb(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init() {
        wheel = getResources().getDrawable(R.drawable.color_wheel_circle);
        mBrightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBrightPaint.setStyle(Paint.Style.FILL);

        mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorPaint.setStyle(Paint.Style.FILL);

        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setStyle(Paint.Style.FILL);
        mMarkerPaint.setColor(Color.BLACK);
        // Markers are black at alpha 100 of 255, so the wheel colors show through them.
        mMarkerPaint.setAlpha(100);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);

        prevPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        prevPaint.setStyle(Paint.Style.STROKE);
        // A 4 dp stroke converted to pixels for the screen density; onDraw shrinks the preview
        // ring by 1.5 of these widths from knobSize.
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
        // The orb half-size is radius / 1.4. For a 560 x 700 view: posX 280, posY 350, radius 280,
        // square 200, so rect spans 80..480 by 150..550.
        int square = (int) ((radius / 2.8f) * 2);
        rect.set(posX - square, posY - square, posX + square, posY + square);

        // The gradients depend on rect, so they are first built on the frame where the size is
        // nonzero; set keeps this from repeating on every draw.
        if (!set && w > 0 && h > 0) {
            set = true;
            updatePaints();
        }

        wheel.setBounds(posX - radius, posY - radius, posX + radius, posY + radius);
        wheel.draw(canvas);

        canvas.save();
        // Both fills are circles of radius square inscribed in rect; rotating about the center
        // turns both gradients 45 degrees, which the touch code undoes.
        canvas.rotate(45, posX, posY);
        canvas.drawCircle(w / 2, h / 2, square, mColorPaint);
        canvas.drawCircle(w / 2, h / 2, square, mBrightPaint);
        canvas.restore();

        // Hue runs counterclockwise on screen: hue 90 gives angle 270, which puts the hue knob
        // hueRadius (about 232 px for radius 280) straight above the center.
        float angle = 360 - hsv[0];
        float hueRadius = radius * 0.82857144f;
        float hueX = (float) (posX + hueRadius * Math.cos(Math.toRadians(angle)));
        float hueY = (float) (posY + hueRadius * Math.sin(Math.toRadians(angle)));

        // Marker half-extent scales with width, e.g. 8 px for a 560 px wide view.
        int size = (int) (w / 64f);

        // Each marker block moves the origin to the center, rotates to the marker angle and steps
        // out hueRadius, so the shape lands on the hue ring; save/restore keeps each rotation
        // local.
        if (drawSplitAnalogous) {
            Path path = new Path();
            // Half-disc markers sit 30 degrees either side of the hue, and the second one is
            // flipped 180 degrees about its own position.
            path.addArc(new RectF(-size, -size, size, size), 0, -180);
            canvas.save();
            canvas.translate(posX, posY);
            canvas.save();
            canvas.rotate(angle - 30);
            canvas.translate(hueRadius, 0);
            canvas.drawPath(path, mMarkerPaint);
            canvas.restore();
            canvas.rotate(angle + 30);
            canvas.translate(hueRadius, 0);
            canvas.save();
            canvas.rotate(180);
            canvas.drawPath(path, mMarkerPaint);
            canvas.restore();
            canvas.restore();
        }

        // A diamond directly opposite the hue, at angle + 180.
        if (drawComplimentary) {
            Path path = new Path();
            path.moveTo(size, 0);
            path.lineTo(0, size * .8f);
            path.lineTo(-size, 0);
            path.lineTo(0, -size * .8f);
            path.close();
            canvas.save();
            canvas.translate(posX, posY);
            canvas.rotate(angle + 180);
            canvas.translate(hueRadius, 0);
            canvas.drawPath(path, mMarkerPaint);
            canvas.restore();
        }

        // Half-triangles at 150 and 210 degrees from the hue; the second is flipped 180 degrees
        // like the split analogous pair.
        if (drawSplitComplimentary) {
            Path path = new Path();
            path.moveTo(size, 0);
            path.lineTo(0, -size * .8f);
            path.lineTo(-size, 0);
            path.close();
            canvas.save();
            canvas.translate(posX, posY);
            canvas.save();
            canvas.rotate(angle + 180 - 30);
            canvas.translate(hueRadius, 0);
            canvas.drawPath(path, mMarkerPaint);
            canvas.restore();
            canvas.rotate(angle + 180 + 30);
            canvas.translate(hueRadius, 0);
            canvas.save();
            canvas.rotate(180);
            canvas.drawPath(path, mMarkerPaint);
            canvas.restore();
            canvas.restore();
        }

        if (drawTriadic) {
            Path path = new Path();
            path.moveTo(size, 0);
            path.lineTo(-size, -size);
            path.lineTo(-size, size);
            path.close();

            // Starting at i = 1 places triangles at +120 and +240 only, leaving the hue position
            // itself to the hue knob.
            for (int i = 1; i < 3; i++) {
                canvas.save();
                canvas.translate(posX, posY);
                canvas.rotate(angle + i * 120);
                canvas.translate(hueRadius, 0);
                canvas.drawPath(path, mMarkerPaint);
                canvas.restore();
            }
        }

        if (drawSquare) {
            Path path = new Path();
            path.addRect(-size, -size, size, size, Path.Direction.CW);

            // Squares at +90, +180 and +270, again skipping the hue position.
            for (int i = 1; i < 4; i++) {
                canvas.save();
                canvas.translate(posX, posY);
                canvas.rotate(angle + i * 90);
                canvas.translate(hueRadius, 0);
                canvas.drawPath(path, mMarkerPaint);
                canvas.restore();
            }
        }

        Point xy = getXY();

        // control is white while hueControl draws, then takes mPaint's toned color for the orb
        // knob.
        control.setColor(Color.WHITE);
        canvas.save();
        canvas.translate(hueX, hueY);
        hueControl.draw(canvas);
        canvas.restore();

        control.setColor(mPaint.getColor());
        canvas.save();
        // getXY returns a point in unrotated coordinates, so the orb knob and its ring are drawn
        // under the same 45 degree rotation as the orb.
        canvas.rotate(45, w / 2, h / 2);
        canvas.save();
        canvas.translate(xy.x, xy.y);
        control.draw(canvas);
        canvas.restore();
        // A ring stroked in prevColor, its radius shrunk by 1.5 stroke widths from knobSize.
        canvas.drawCircle(xy.x, xy.y, knobSize - prevPaint.getStrokeWidth() * 1.5f, prevPaint);
        canvas.restore();
    }

    /**
     * Maps saturation to x and inverted brightness to y across rect, then pulls the point toward
     * the center to at most half the rect width. Example: saturation 1 and brightness 1 give
     * corner (480, 150), about 283 px from (280, 350), which is cut to 200 px on the orb edge.
     */
    private Point getXY() {
        Point xy = new Point(rect.left + rect.width() * hsv[1], rect.top + rect.height() * (1f - hsv[2]));
        float length = rect.width() / 2f;
        Line line = new Line(w / 2, h / 2, xy.x, xy.y);
        float dist = line.getLength();
        float ang = line.getAngle();
        // keep the knob inside the orb
        if (dist > length) {
            dist = length;
        }
        return Line.project(new Point(w / 2f, h / 2f), dist, ang);
    }

    /**
     * Rebuilds the orb gradients from the current hue and rect. A vertical layer goes from clear
     * to black toward rect.bottom, over a horizontal layer from white at rect.left to the full hue
     * at rect.right. It also refreshes the knob and ring colors.
     */
    @Override
    public void updatePaints() {
        int color = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});

        LinearGradient b = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, new int[]{0x00000000, 0xFF000000}, new float[]{0f, 1f}, Shader.TileMode.CLAMP);
        mBrightPaint.setShader(b);

        LinearGradient s = new LinearGradient(rect.right, rect.top, rect.left, rect.top, color, 0xFFFFFFFF, Shader.TileMode.CLAMP);
        mColorPaint.setShader(s);

        mPaint.setColor(toneLock(getColor()));
        prevPaint.setColor(prevColor);
        postInvalidate();
    }

    /**
     * Set on ACTION_DOWN and reset to NONE on ACTION_UP, so a second finger rolls the color back
     * only while a drag is active.
     */
    private int in = NONE;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Built on the first touch; any event the detector consumes skips the drag handling below.
        if (mDetector == null) {
            mDetector = new GestureDetectorCompat(getContext(), this);
        }
        if (mDetector.onTouchEvent(event)) {
            return true;
        }
        // Every multi-pointer event returns here, so single-finger dragging stops; only
        // ACTION_POINTER_DOWN with a listener does anything.
        if (event.getPointerCount() >= 2) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (twoDownListener != null && action == MotionEvent.ACTION_POINTER_DOWN) {
                // Restores the color saved at ACTION_DOWN and reports it as an in-progress change.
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
                float x = 0;
                float y = 0;
                int count = event.getPointerCount();
                for (int i = 0; i < count; i++) {
                    x += event.getX(i);
                    y += event.getY(i);
                }
                // Centroid of all pointers, e.g. (100, 200) and (300, 400) give (200, 300).
                x = x / count;
                y = y / count;
                twoDownListener.onTwoDown(x, y);
            }
            return true;
        }
        float x = event.getX();
        float y = event.getY();

        Line line = new Line(w / 2, h / 2, x, y);
        float radius = line.getLength();
        float angle = (float) Math.toDegrees(line.getAngle());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch at least w / 2.8 from the center drags hue, and a closer touch drags the
                // orb; with w 560 the threshold is 200 px.
                if (radius >= w / 2.8f) {
                    in = HUE;
                } else {
                    in = CENTER;
                }
                requestFocus();
                downX = x;
                downY = y;
                moving = false;
                // Saved so a second finger can restore the color from before this drag.
                downHSV[0] = hsv[0];
                downHSV[1] = hsv[1];
                downHSV[2] = hsv[2];
                // fall through
            case MotionEvent.ACTION_MOVE:
                // moving latches true once the finger is more than 10 px from the down point,
                // until the next ACTION_DOWN.
                if (!moving) {
                    moving = (UsefulMethods.dist(downX, downY, x, y) > 10);
                }
                if (in == HUE) {
                    // Uses the same 360 - angle form as onDraw; the modulo turns 360 into 0.
                    hsv[0] = (360 - angle) % 360;
                    invalidate();
                } else if (in == CENTER) {
                    // undo the 45 degree rotation of the orb
                    Point xy = new Point(x, y);
                    // Rotating by -45 about the center puts the touch in rect's frame, undoing the
                    // orb's draw rotation.
                    Matrix mx = new Matrix();
                    mx.setRotate(-45, w / 2, h / 2);
                    xy.transform(mx);
                    x = xy.x;
                    y = xy.y;
                    // Clamped against rect rather than the circle, so a touch past the orb edge
                    // still gives 0 or 1, and getXY then pins the knob to the edge.
                    hsv[1] = (x - rect.left) / rect.width();
                    if (hsv[1] < 0) {
                        hsv[1] = 0;
                    }
                    if (hsv[1] > 1) {
                        hsv[1] = 1;
                    }
                    hsv[2] = (y - rect.top) / rect.height();
                    if (hsv[2] < 0) {
                        hsv[2] = 0;
                    }
                    if (hsv[2] > 1) {
                        hsv[2] = 1;
                    }
                    // Flipped so the top of rect is brightness 1; a touch a quarter of the way
                    // down gives 0.75.
                    hsv[2] = 1 - hsv[2];
                    setGamma(getColor());
                    invalidate();
                }

                if (listener != null) {
                    listener.colorChanging(toneLock(getColor()));
                }

                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger ends the drag and sends the final color through colorChanged
                // instead of colorChanging.
                this.clearFocus();
                inCenter = false;
                in = NONE;
                if (listener != null) {
                    listener.colorChanged(toneLock(getColor()));
                }

                break;
        }
        // Runs after every event that reaches the switch, so the orb gradient follows any hue
        // change.
        updatePaints();
        invalidate();
        return true;
    }
}
