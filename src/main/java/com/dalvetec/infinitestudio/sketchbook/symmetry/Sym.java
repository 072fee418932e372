/*
 * Base class for a movable, rotatable symmetry guide drawn over the sketch. Each gesture goes
 * through close(), which subclasses implement to report which control a point hits. onDown stores
 * the hit control in touchCase and the pointer position. onMove turns the pointer motion into a
 * translate or rotate Matrix and passes it to the subclass's transform(). onUp ends the gesture;
 * releasing on the lock control sets adjust to false, which hides the controls until onLongpress
 * turns it back on. onTap snaps the guide instead: the move control centres it on screen and the
 * rotate control squares its angle to the nearest multiple of 90 degrees.
 */
package com.dalvetec.infinitestudio.sketchbook.symmetry;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.ui.CornerCircleDrawable;
import com.dalvetec.infinitestudio.ui.ThemeManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Sym {

	/**
	 * Hit codes returned by close() and stored in touchCase; NONE means no control was hit.
	 */
	public static final int NONE = 0;
    public static final int MOVE = 1;
    public static final int ROTATE = 2;
    public static final int LOCK = 3;

    protected static final float STROKE_SIZE = 4f;

    /**
     * Pointer position from the previous onDown or onMove, so each onMove translates by the delta
     * since the last event rather than since the gesture began.
     */
    protected float prevX;
    protected float prevY;
    /**
     * Control grabbed by the last onDown; onMove and onUp act on it, and onUp resets it to NONE.
     */
    protected int touchCase = 0;
    protected boolean adjust = true;//Whether to show controls or not

    /**
     * Half the side of every icon's bounds; bounds are centred on the origin so drawControl can
     * translate the canvas to a control's centre.
     */
    protected int knobSize = (int)Main.res.getDimension(R.dimen.knob_size);
    protected Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected CornerCircleDrawable control;
    protected CornerCircleDrawable controlPressed;
    protected Drawable moveDrawable;
    protected Drawable lockDrawable;
    protected Drawable rotateDrawable;

    public Sym() {
        fill.setColor(Color.GRAY);
        // Alpha 100 of 255; drawControl later calls setColor on this paint, which replaces the
        // alpha along with the colour.
        fill.setAlpha(100);

        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(STROKE_SIZE);
        stroke.setColor(Color.GRAY);
        stroke.setAlpha(100);

        control = new CornerCircleDrawable();
        control.setBounds(-knobSize, -knobSize, knobSize, knobSize);
        control.setColor(-1);

        controlPressed = new CornerCircleDrawable();
        controlPressed.setBounds(-knobSize, -knobSize, knobSize, knobSize);
        controlPressed.setColor(Color.LTGRAY);

        moveDrawable = Main.res.getDrawable(R.drawable.transform);
        moveDrawable.setBounds(-knobSize, -knobSize, knobSize, knobSize);
        rotateDrawable = Main.res.getDrawable(R.drawable.guide_rotate);
        rotateDrawable.setBounds(-knobSize, -knobSize, knobSize, knobSize);
        lockDrawable = Main.res.getDrawable(R.drawable.pen_lock);
        lockDrawable.setBounds(-knobSize, -knobSize, knobSize, knobSize);

        // SRC_IN keeps each icon's shape but paints its opaque pixels white, so they stand out on
        // the dark control disc.
        moveDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        lockDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        rotateDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
    }

    public abstract void draw(Canvas canvas);

    /**
     * Draws a grey ring and a filled disc around (x, y), then the icon centred on top; pressed
     * controls are 1.5 times larger and use the theme highlight colour.
     */
    public void drawControl(Canvas canvas, Drawable drawable, float x, float y, boolean pressed){
        float size = GuideLines.TOUCH_SIZE;
        float mult = 1;
        if(pressed){
            mult = 1.5f;
            fill.setColor(ThemeManager.getHighlightColor());
        }else{
            fill.setColor(Color.DKGRAY);
        }
        // The stroke paint is shared, so its width and colour are reset here before each ring.
        stroke.setStrokeWidth(STROKE_SIZE);
        stroke.setColor(Color.GRAY);
        // Ring radius is 0.6 of the touch size, or 0.9 when pressed; the disc drawn next is 0.5,
        // or 0.75 when pressed.
        canvas.drawCircle(x, y, 0.6f*size*mult, stroke);
        canvas.drawCircle(x, y, size*0.5f*mult, fill);
        // Save and restore keep the translation from shifting anything drawn after this control.
        canvas.save();
        canvas.translate(x, y);
        drawable.draw(canvas);
        canvas.restore();
    }

    /**
     * TRUE if they touched the symmetry object, else FALSE if they did not touch it
     */
    public boolean onLongpress(float x, float y){
        // Only acts while the controls are hidden, so a long press on a hidden guide brings its
        // controls back.
        if(!adjust && close(x, y) != NONE) {
            adjust = true;
            return true;
        }else{
            return false;
        }
    }

    /**
     * TRUE if tapped on control point, else FALSE
     */
    public boolean onTap(float x, float y) {
        int touchDetection = close(x, y);
        if (touchDetection == MOVE) {
            Point point = getCenterPoint();
            Matrix flip = new Matrix();
            // Translates the centre point to the middle of the Camera view.
            flip.setTranslate(Camera.w / 2f - point.x, Camera.h / 2f - point.y);
            transform(flip);
            Main.handler.sendEmptyMessage(2);
            return true;
        }else if(touchDetection == ROTATE){
            Point point = getCenterPoint();
            float angle = getAngle();
            while(angle < 0)angle += 360;
            while(angle > 360)angle -= 360;

            float diff0 = Line.getDifferenceAngle(angle, 0);
            float diff90 = Line.getDifferenceAngle(angle, 90);
            float diff180 = Line.getDifferenceAngle(angle, 180);
            float diff270 = Line.getDifferenceAngle(angle, 270);
            Matrix flip = new Matrix();
            // Each branch fires only when one difference is strictly the smallest, so an exact tie
            // leaves flip as the identity matrix.
            if (Math.abs(diff0) < Math.min(Math.abs(diff90), Math.min(Math.abs(diff180), Math.abs(diff270)))) {
                flip.setRotate(diff0, point.x, point.y);
            } else if (Math.abs(diff90) < Math.min(Math.abs(diff0), Math.min(Math.abs(diff180), Math.abs(diff270)))) {
                flip.setRotate(diff90, point.x, point.y);
            } else if (Math.abs(diff180) < Math.min(Math.abs(diff90), Math.min(Math.abs(diff0), Math.abs(diff270)))) {
                flip.setRotate(diff180, point.x, point.y);
            } else if (Math.abs(diff270) < Math.min(Math.abs(diff90), Math.min(Math.abs(diff180), Math.abs(diff0)))) {
                flip.setRotate(diff270, point.x, point.y);
            }
            transform(flip);
            Main.handler.sendEmptyMessage(2);
            return true;
        }
        return false;
    }

    /**
     * TRUE if they touched the symmetry object, else FALSE if they did not touch it
     */
    public boolean onDown(float x, float y) {
        // While locked, the guide ignores touches, so drawing can start anywhere, even over it.
        if(!adjust) return false;
        touchCase = close(x, y);
        prevX = x;
        prevY = y;
        // Returns true only when a control was hit, so the caller knows the gesture belongs to the
        // guide.
        return touchCase != NONE;
    }

    /**
     * TRUE if they moved the symmetry object, else FALSE if they missed it
     */
    public boolean onMove(float x, float y) {
        if(!adjust || touchCase == NONE) return false;
        // A drag that starts on the lock control is consumed, but it does not move the guide.
        if(touchCase == LOCK) return true;
        Matrix transform = new Matrix();
        if (touchCase == MOVE) {
            transform.setTranslate(x-prevX, y-prevY);
        }else if(touchCase == ROTATE){
            Point center = getCenterPoint();
            // Rotates about the centre by the difference between the guide's current angle and the
            // direction from the centre to the finger, so the guide follows the finger.
            transform.setRotate(Line.getDifferenceAngle(getAngle(), (float) Math.toDegrees(Line.angle(center.x, center.y, x, y))), center.x, center.y);
        }
        transform(transform);
        prevX = x;
        prevY = y;
        return true;
    }

    /**
     * TRUE if they lifted a touch from the symmetry object, else FALSE if the click missed it
     */
    public boolean onUp() {
        // Releasing on the lock control locks the guide, which makes onDown, onMove and close
        // ignore the controls.
        if(!adjust || touchCase == NONE) return false;
        if(touchCase == LOCK){
            adjust = false;
        }
        touchCase = NONE;
        return true;
    }

    public float getTouchSize(){
        // Converts the on-screen touch radius into canvas units; at global zoom 2 the radius is
        // half of TOUCH_SIZE.
        return GuideLines.TOUCH_SIZE / Camera.getGlobalZoom();
    }

    public abstract float getAngle();

    public abstract void transform(Matrix transform);

    public abstract List<Matrix> getMatrices();

    public abstract int close(float x, float y);

    public abstract Point getCenterPoint();

    public abstract Sym copy();

    public abstract int getType();

    /**
     * The default puts every point in plane 0; subclasses that split the canvas override this.
     */
    public int getClippingPlane(float x, float y){
        return 0;
    }

    /**
     * Returns null here; subclasses that can be saved override this.
     */
    public JSONObject getJSON() throws JSONException{
        return null;
    }

    /**
     * Hides the plane and fan slider rows; subclasses override this to show and bind the sliders
     * they use.
     */
    public void bindSettings(Activity activity, View parent, View.OnClickListener onClickListener){
        View plane_text_row = parent.findViewById(R.id.plane_seek_text_row);
        View plane_seek_row = parent.findViewById(R.id.plane_seek_row);
        View fan_text_row = parent.findViewById(R.id.fan_seek_text_row);
        View fan_seek_row = parent.findViewById(R.id.fan_seek_row);
        plane_text_row.setVisibility(View.GONE);
        plane_seek_row.setVisibility(View.GONE);
        fan_text_row.setVisibility(View.GONE);
        fan_seek_row.setVisibility(View.GONE);
    }

}
