/*
 * Draws a circular color picker over a wheel drawable: an inner hue ring, a saturation arc across
 * the upper half and a lightness arc across the lower half. The current color fills the middle,
 * with the previous color as a ring around it. On ACTION_DOWN a touch is assigned to a region by
 * its distance and angle from the view center. Each later move rewrites one component of the
 * inherited hsl array, recomputes hsv from it and notifies the listener. updatePaints rebuilds the
 * gradient shaders from hsl and hsv, and onDraw places three thumbs from the same values, so both
 * read the state the touch handler writes.
 */
package com.dalvetec.infinitestudio.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

public class RGBWheel extends ColorPickerView{

    /**
     * Angles are in degrees, measured clockwise from the positive x axis because screen y grows
     * downward; each arc leaves a 26° gap at both ends of the horizontal axis.
     */
    private float startAngle = 26;//degrees
    /**
     * Both arcs share this span: 180 - 2*26 = 128°, so the saturation arc runs 206°..334° and the
     * lightness arc 26°..154°.
     */
    private float sweep = 180 - startAngle * 2;//degrees
    /**
     * Wheel radius from the last onDraw, kept for hit testing in onTouchEvent; it stays 0 until
     * the first draw.
     */
    private float r;

    private Paint mColorPaint, mCenterPaint, mSatPaint, mBWPaint, prevPaint;
    private int satColor;

    private Drawable wheel;

    private int[] mSatColors = new int[2];
    private int[] mWheelColors = new int[7];
    private int[] mBWColors = new int[3];

    /**
     * SweepGradient stop positions as fractions of a full turn from 0°: times 360 they are 250°
     * and 320°, both inside the 206°..334° saturation arc, with the end colors held beyond them.
     */
    private final float[] satPeriods = new float[]{0.69444f, 0.88889f};//start and end
    /**
     * White, hue and black stops at 0°, 70° and 140°; the lightness arc spans 26°..154°, so its
     * far end shows the black held past 140°.
     */
    private final float[] bwPeriods = new float[]{0f, 0.19444f, 0.38889f};

    private Line line = new Line(0,0,0,0);
    /**
     * Touch region chosen on ACTION_DOWN and kept in the field in until ACTION_UP; NONE means no
     * region.
     */
    private static final int CENTER = 0;
    private static final int COLORS = 1;
    private static final int SATURATES = 2;
    private static final int BRIGHTNESS = 3;
    private static final int NONE = -1;
    private int in = NONE;
    private boolean inCenter;

    public RGBWheel(Context c){
        super(c);
    }

    public RGBWheel(Context c, AttributeSet attrs){
        super(c,attrs);
    }

    @Override
    public void init() {
        wheel = getResources().getDrawable(R.drawable.color_wheel_hsb);

        mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorPaint.setStyle(Paint.Style.STROKE);

        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterPaint.setStrokeWidth(5);

        mSatPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSatPaint.setStyle(Paint.Style.STROKE);

        mBWPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBWPaint.setStyle(Paint.Style.STROKE);

        prevPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        prevPaint.setStyle(Paint.Style.STROKE);
        // Converted from 4dp, so the previous-color ring keeps the same physical thickness on
        // every screen density.
        prevPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources().getDisplayMetrics()));

        this.setFocusable(true);
    }

  @Override
    protected void onDraw(Canvas canvas) {

        // w and h are inherited fields; onTouchEvent takes the wheel center from them, so touch
        // handling relies on a draw having run.
        w = getWidth();
        h = getHeight();

        //draw waiting
        if(w <= 0 || h <= 0)postInvalidateDelayed(50);

        mColorPaint.setStrokeWidth(w/8);
        updatePaints();

        int cX = w / 2;
        int cY = h / 2;
        int r = Math.min(cX, cY);
        // Sizes scale from a 280-unit reference diameter: the arc stroke is 34/280 of the
        // diameter, the arcs sit at 230/280 of the radius, the hue thumb at 156/280 and the center
        // circle at 74/280.
        int ctrlSize = (int)(r * 2 * 34f / 280);
        this.r = r;

        if(!set && w > 0 && h > 0){
            set = true;
            updatePaints();
        }

        wheel.setBounds(cX - r,
                cY - r,
                cX + r,
                cY + r);

        wheel.draw(canvas);

        mSatPaint.setStrokeWidth(ctrlSize);
        mBWPaint.setStrokeWidth(ctrlSize);

        canvas.save();
        // From here on the origin is the view center, which is also where the SweepGradient
        // shaders are centered, since they are built around (0,0).
        canvas.translate(getWidth()/2, getHeight()/2);
        float scale = 230f/280f;
        float arcR = r * scale;

        Path path = new Path();
        path.arcTo(new RectF(-arcR,-arcR,arcR,arcR), startAngle + 180, sweep, true);
        canvas.drawPath(path, mSatPaint);
        path.reset();
        path.arcTo(new RectF(-arcR,-arcR,arcR,arcR), startAngle, sweep, true);
        canvas.drawPath(path, mBWPaint);

        // Saturation 0 puts the thumb at 206° (left end of the upper arc) and 1 at 334°; for
        // example 0.5 gives 206 + 64 = 270°, straight above the center.
        float satAngle = startAngle + 180 + sweep * hsl[1];

        //draw the slider thumb
        canvas.save();
        canvas.translate((float)(arcR * Math.cos(Math.toRadians(satAngle))), (float)(arcR * Math.sin(Math.toRadians(satAngle))));
        hueControl.draw(canvas);
        canvas.restore();
        // Lightness is inverted along the lower arc: 1 puts the thumb at 26° and 0 at 154°, so
        // hsl[2] = 0.25 gives 26 + 96 = 122°.
        float bwAngle = startAngle + sweep * (1 - hsl[2]);
        canvas.save();
        canvas.translate((float)(arcR * Math.cos(Math.toRadians(bwAngle))), (float)(arcR * Math.sin(Math.toRadians(bwAngle))));
        hueControl.draw(canvas);
        canvas.restore();
        canvas.save();
        // Hue runs counterclockwise on screen: hsl[0] = 0.25 gives 0.75 of a turn, or 270°,
        // straight up. This matches the inverse mapping hsl[0] = 1 - angle/360 in onTouchEvent.
        double hueAngle = (float)((2*Math.PI) * (1 - hsl[0]));
        float colorR = r * .55714285f;
        canvas.translate((float)(colorR * Math.cos(hueAngle)), (float)(colorR * Math.sin(hueAngle)));
        hueControl.draw(canvas);
        canvas.restore();
        float cr = r * .2642857f;
        canvas.drawCircle(0, 0, cr, mCenterPaint);
        // Shrinking the radius by half the stroke width puts the outer edge of the previous-color
        // ring on the edge of the current-color disc.
        canvas.drawCircle(0, 0, cr - .5f * prevPaint.getStrokeWidth(), prevPaint);

        canvas.restore();

    }

    @Override
    public void updatePaints() {

        // Current hue at full saturation and value, used as the middle stop of both arc gradients.
        float[] colors = new float[]{hsv[0], 1, 1};
        int color = Color.HSVToColor(colors);
        satColor = interpColor(mWheelColors, 1 - hsl[0]);

        //saturation
        mSatColors[0] = Color.argb(255, 127, 127, 127);
        mSatColors[1] = color;
        SweepGradient satGradient = new SweepGradient(0, 0, mSatColors, satPeriods);
        mSatPaint.setShader(satGradient);

        //color
        int r = (int)(-128 * hsl[1] + 255 * (1 - hsl[2]) + hsl[1] * (1 - hsl[2]) * 255 + 128 * hsl[1]);
        int b = (int)(-128 * hsl[1] + 255 * (1 - hsl[2]) + hsl[1] * (1 - hsl[2]) * 255 - 127 * hsl[1]);
        // Only the top of r and the bottom of b are clamped; for example s = 1, l = 0 yields r =
        // 510, clamped to 255, and b = 255.
        if(r > 255)r = 255; if(b < 0)b = 0;
        // Seven stops run red, yellow, green, cyan, blue, magenta and back to red, with r as the
        // strong channel and b as the weak one; repeating the first stop closes the ring with no
        // seam at 0°.
        mWheelColors[0] = Color.argb(255, r, b, b);
        mWheelColors[0] = toneLock(mWheelColors[0]);
        mWheelColors[1] = Color.argb(255, r, r, b);
        mWheelColors[1] = toneLock(mWheelColors[1]);
        mWheelColors[2] = Color.argb(255, b, r, b);
        mWheelColors[2] = toneLock(mWheelColors[2]);
        mWheelColors[3] = Color.argb(255, b, r, r);
        mWheelColors[3] = toneLock(mWheelColors[3]);
        mWheelColors[4] = Color.argb(255, b, b, r);
        mWheelColors[4] = toneLock(mWheelColors[4]);
        mWheelColors[5] = Color.argb(255, r, b, r);
        mWheelColors[5] = toneLock(mWheelColors[5]);
        mWheelColors[6] = Color.argb(255, r, b, b);
        mWheelColors[6] = toneLock(mWheelColors[6]);

        // Null positions space the seven stops evenly, 60° apart.
        SweepGradient mGradient = new SweepGradient(0, 0, mWheelColors, null);
        mColorPaint.setShader(mGradient);

        //brightness & shadow
        mBWColors[0] = Color.argb(255, 255, 255, 255);
        mBWColors[1] = color;
        mBWColors[2] = Color.argb(255, 0, 0, 0);
        SweepGradient bwGradient = new SweepGradient(0, 0, mBWColors, bwPeriods);
        mBWPaint.setShader(bwGradient);

        // The center disc shows getColor() and the ring around it prevColor.
        mCenterPaint.setColor(getColor());
        prevPaint.setColor(prevColor);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The detector is created lazily on the first touch, with this view as its listener; any
        // event it consumes skips all handling below.
        if(mDetector == null)mDetector = new GestureDetectorCompat(getContext(), this);

        if(mDetector.onTouchEvent(event)) {
            return true;
        }

        float x,y;

        // Any event with two or more pointers is consumed here and never reaches the region logic.
        if(event.getPointerCount() >= 2) {
            final int action = event.getAction() & MotionEvent.ACTION_MASK;
            if(twoDownListener != null && action == MotionEvent.ACTION_POINTER_DOWN){

                // A second finger cancels a drag in progress: hsv goes back to its ACTION_DOWN
                // value, and the listener hears the restored color before the two-finger callback.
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

                // Averages all pointer positions; for example fingers at (100,200) and (300,400)
                // report (200,300).
                for (int i = 0; i < numPointers; i++) {
                    totalX += event.getX(i);
                    totalY += event.getY(i);
                }

                twoDownListener.onTwoDown(totalX/numPointers, totalY/numPointers);

            }
            return true;
        } else {
            x = event.getX(); y = event.getY();
        }

        // Distance and angle are measured from the view center, using w and h from the last draw.
        line.init(w/2,h/2,x,y);
        float dist = line.getLength();
        float angle = (float)Math.toDegrees(line.getAngle());
        // Negative angles are shifted by 360 into 0..360; for example -90 becomes 270.
        angle = angle < 0 ? 360 + angle : angle;

        switch(event.getAction()){

            case MotionEvent.ACTION_DOWN:
                requestFocus();
                // Regions by radius: up to 100/280 of r is the center and up to 200/280 the hue
                // ring. Beyond that, 10°..170° is lightness and 190°..350° saturation. A press
                // outside all of these leaves in unchanged.
                if(dist <= r * .35714287f){
                    in = CENTER;
                    inCenter = true;
                } else if(dist <= r * .71428573f){
                    in = COLORS;
                } else if(angle >= 10 && angle < 170){
                    in = BRIGHTNESS;
                } else if(angle >= 190 && angle < 350){
                    in = SATURATES;
                }
                // Down position and color are saved, so move distance can be measured and a
                // two-finger press can restore the color.
                downX = x; downY = y; moving = false;
                downHSV[0] = hsv[0]; downHSV[1] = hsv[1]; downHSV[2] = hsv[2];
            // ACTION_DOWN has no break and falls through, so the pressed point is applied at once,
            // as a move would be.
            case MotionEvent.ACTION_MOVE:
                // moving latches once the finger has gone more than 10 px from the down point.
                if(!moving)moving = UsefulMethods.dist(downX,downY,x,y) > 10;

                if(
                        in == BRIGHTNESS){
                    // Clamp to the lightness arc: angles in (154°, 270°) snap to 154°, and angles
                    // below 26° or from 270° up snap to 26°. Then, for example, 90° gives hsl[2] =
                    // 1 - 64/128 = 0.5.
                    angle = angle > 180 - startAngle && angle < 270 ? 180 - startAngle : angle;
                    angle = angle >= startAngle && angle < 270 ? angle : startAngle;

                    angle -= startAngle;
                    hsl[2] = angle / sweep;
                    hsl[2] = 1 -  hsl[2];

                } else if(
                        in == SATURATES){
                    // Clamp to the saturation arc: above 334° or below 90° snaps to 334°, and
                    // 90°..206° snaps to 206°. Then, for example, 270° gives hsl[1] = 64/128 =
                    // 0.5.
                    angle = angle > 360 - startAngle || angle < 90 ? 360 -  startAngle : angle;
                    angle = (angle < ((startAngle) + 180) && angle >= 90) ? (startAngle) + 180 : angle;

                    angle -= (startAngle + 180);
                    hsl[1] =  angle / sweep;
                } else if(
                        in == COLORS){
                    // Inverse of the hue thumb placement: 90° gives hsl[0] = 0.75 and 270° gives
                    // 0.25.
                    hsl[0] = 1 - angle / 360f;
                }

                invalidate();
                // hsv is recomputed from hsl and then takes hsl's hue, because colorToHSV reports
                // hue 0 for grays, which would lose the hue at zero saturation.
                Color.colorToHSV(HSLColor.toRGB(hsl), hsv);
                hsv[0] = hsl[0] * 360;

                // Dragging the hue ring skips setGamma; every other region, including the center,
                // calls it.
                if(in != COLORS)setGamma(getColor());
                if(listener != null)listener.colorChanging(toneLock(getColor()));
                break;
            // Release clears the region and reports the final color once through colorChanged.
            case MotionEvent.ACTION_UP:
                clearFocus();
                if(listener != null)listener.colorChanged(toneLock(getColor()));
                inCenter = false;
                in = NONE;
                break;
        }

        return true;
    }

}
