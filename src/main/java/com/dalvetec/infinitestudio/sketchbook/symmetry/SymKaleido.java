/*
 * Kaleidoscope symmetry with a centre (px, py), a base angle in radians and a number of planes.
 * getMatrices builds one rotation matrix per plane about the centre, plus the same number of
 * mirrored and rotated copies, so each stroke can be replayed into every wedge. draw maps the
 * centre through the camera matrices and draws the wedge rays and the move, rotate and lock
 * controls. The inherited gesture code edits px, py and angle through transform(), and
 * bindSettings lets a slider change the plane count.
 */
package com.dalvetec.infinitestudio.sketchbook.symmetry;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SymKaleido extends Sym{

	/**
	 * Centre in canvas coordinates; the angle below is in radians, and getAngle converts it to
	 * degrees.
	 */
	float px;
	float py;
	float sweep = (float) (Math.PI * 2);
	int planes = 2;
	float angle;
	
	public SymKaleido(float x, float y, int planes, float angle) {
		super();
		this.px = x;
		this.py = y;
		this.planes = planes;
		this.angle = angle;
	}

	/**
	 * Returns 2 * planes matrices: the first planes rotate about the centre by i * inc
	 * degrees-converted, with i = 0 being the identity, and the rest mirror horizontally about the
	 * centre and then rotate.
	 */
	public List<Matrix> getMatrices(){
		List<Matrix> matrices = new ArrayList<Matrix> (2);
		Line l = null;
		float rotateAngle = angle;
		float inc = sweep / planes;
		// For an even count the mirror axis is offset by a quarter wedge; for example, planes 4
		// gives inc of 90 degrees, so the offset is 22.5 degrees.
		if(planes % 2 == 0){
			rotateAngle += inc / 4;
		}
		//Rotating planes are the same each way so we just do one
		float start = 0;
		// The rotations do not depend on angle, because any rotation about the centre maps the set
		// of wedges onto itself; planes 3 gives 0, 120 and 240 degrees.
		for(int i = 0; i < planes; i++){
			Matrix rotate = new Matrix();
			rotate.setRotate((float) Math.toDegrees(start + (i)*inc + 0), px, py);
			matrices.add(rotate);
		}
		//Reflecting planes are offset so we need to do two operations
		for(int i = 0; i < planes+1; i++){
			float wedge = 0 - i * inc;
			float mirror = inc / 2f;
			// The first pass already satisfies this test, since wedge is 0 and lies within plus or
			// minus half a wedge; the line is therefore built at rotateAngle + inc.
			if(wedge >= 0 - mirror && wedge < 0 + mirror){
				//Left line
				l = new Line(px, py, (float) (px + 1000*Math.cos(rotateAngle + inc)), (float) (py + 1000*Math.sin(rotateAngle + inc)));
				break;
			}
		}
		//Flip and rotate
		float gap = inc / 2;
		if(l != null){
			float diff = rotateAngle + l.getAngle() - 0;
			for(int i = planes; i < planes*2; i++){
				Matrix flip = new Matrix();
				flip.setScale(-1, 1, px, py);
				// Each mirror is rotated by the axis terms plus half a wedge plus i wedges, with i
				// running from planes to 2 * planes - 1.
				flip.postRotate((float) Math.toDegrees(start + diff + gap + (i)*inc), px, py);
				matrices.add(flip);
			}
		}
		return matrices;
	}

	public void draw(Canvas canvas){
		float ang = angle;
		// A flipped camera mirrors the view, so the ray angle is negated to match.
		if(Camera.isFlipped()) ang = -ang;
		float[] cen = {px, py};
		Camera.getGlobalMatrix().mapPoints(cen);
		// Maps the centre through the global matrix and then the camera matrix to get the screen
		// position where the rays and controls are drawn.
		Camera.getMatrix().mapPoints(cen);
		float mx = cen[0];
		float my = cen[1];
		float rotate = Camera.getRotationInRadians();
		float sweep = (float) ((Math.PI*2)/(double)planes);
		// Draws 2 * planes rays, a boundary ray and a mid-wedge ray per plane, each 2 * screen_h
		// long so it reaches past the screen; planes 3 gives rays every 60 degrees.
		for(int i = 0; i < planes; i++){

			float x = (float) (mx + Camera.screen_h*2 * Math.cos(sweep*i + ang + rotate));
			float y = (float) (my + Camera.screen_h*2 * Math.sin(sweep*i + ang + rotate));
			// The shadow under each ray is drawn only while the controls are shown.
			if(adjust) canvas.drawLine(mx, my, x, y, GuideLines.shadowPaint);
			canvas.drawLine(mx, my, x, y, GuideLines.paint);
			x = (float) (mx + Camera.screen_h*2 * Math.cos(sweep*i + sweep/2f + ang + rotate));
			y = (float) (my + Camera.screen_h*2 * Math.sin(sweep*i + sweep/2f + ang + rotate));
			if(adjust) canvas.drawLine(mx, my, x, y, GuideLines.shadowPaint);
			canvas.drawLine(mx, my, x, y, GuideLines.paint);
		}
		if(adjust){
			drawControl(canvas, moveDrawable, mx, my, touchCase == MOVE);
			Point rotate_control = getRotateControl();
			{
				rotate_control.transform(Camera.getGlobalMatrix());
				rotate_control.transform(Camera.getMatrix());
			}
			drawControl(canvas, rotateDrawable, rotate_control.x, rotate_control.y, touchCase == ROTATE);

			Point control = getLockControl();
			{
				control.transform(Camera.getGlobalMatrix());
				control.transform(Camera.getMatrix());
			}
			drawControl(canvas, lockDrawable, control.x, control.y, touchCase == LOCK);
		}
	}
	
	/**
	 * Maps the centre and a point 10000 units to its right, then moves the centre and adds the
	 * mapped segment's direction to angle; a pure translation keeps the segment horizontal, so
	 * only rotation changes the angle.
	 */
	public void transform(Matrix transform){
		float[] pts = new float[4];
		pts[0] = px;
		pts[1] = py;
		pts[2] = px + 10000;
		pts[3] = py;
		transform.mapPoints(pts);
		px = pts[0];
		py = pts[1];
		angle += Line.angle(pts[0], pts[1], pts[2], pts[3]);
	}
	
	public int close(float x, float y){
		float touch = getTouchSize();
		// While locked, only the centre is checked, so a long press there can unlock the guide.
		if(!adjust){
			//Adjusting it would snap to the controls so we only want to look for it if we're not adjusting
			if(Line.length(x, y, px, py) < touch) return MOVE;
			return NONE;
		}
		Point rotate_control = getRotateControl();
		Point lock_control = getLockControl();
		// Checks the centre first, then the rotate and lock controls; these lie 4 and 3 touch
		// radii out, so no two hit circles overlap.
		if(Line.length(x, y, px, py) < touch){
			return MOVE;
		}else if(Line.length(x, y, rotate_control.x, rotate_control.y) < touch){
			return ROTATE;
		}else if(Line.length(x, y, lock_control.x, lock_control.y) < touch){
			return LOCK;
		}else{
			return NONE;
		}
	}
	
	@Override
	public Sym copy() {
		// Only the centre, plane count and angle are copied; the copy starts with its controls
		// shown and no control grabbed.
		return new SymKaleido(px, py, planes, angle);
	}
	
	/**
	 * Undoes the guide's rotation about the centre, then divides the point's absolute direction by
	 * the half-wedge size; with planes 3, each half-wedge is 60 degrees and a point at 130 degrees
	 * gives plane 2.
	 */
	public int getClippingPlane(float x, float y){
		Matrix m = new Matrix();
		m.setRotate((float) -Math.toDegrees(angle), px, py);
		Point cp = new Point(x, y);
		cp.transform(m);
		x = cp.x;
		y = cp.y;
		float inc = (float) ((Math.PI * 2)/(planes*2f));
		float deg = (float) (Math.abs(Math.toDegrees(new Line(px, py, x, y).getAngle())) % 360);
		int plane = (int) (deg / Math.toDegrees(inc));
		return plane;
	}
	
	public JSONObject getJSON() throws JSONException{
		JSONObject symmetry = new JSONObject();
		JSONArray data = new JSONArray();
		data.put(px);
		data.put(py);
		// Type 5 matches getType(); the angle is stored in radians.
		symmetry.put("type", 5);
		symmetry.put("data", data);
		symmetry.put("planes", planes);
		symmetry.put("angle", angle);
		return symmetry;
	}

    /**
     * The rotate control sits 4 touch radii from the centre along the guide's angle, and the lock
     * control sits 3 radii out at a right angle to it.
     */
    public Point getRotateControl(){
        return Line.project(new Point(px, py),
                4 * getTouchSize(),
                angle);
    }

    public Point getLockControl(){
        Point ep = new Point(px, py);
        return Line.project(ep, getTouchSize() * 3f, (float) (angle + Math.PI / 2));
    }

    @Override
    public Point getCenterPoint() {
        return new Point(px, py);
    }

    @Override
    public float getAngle() {
        return (float)Math.toDegrees(angle);
    }

    public int getType(){
        return 5;
    }

    @Override
    public void bindSettings(final Activity activity, View parent, final View.OnClickListener onClickListener) {
        final TextView planes_seek_value = (TextView)parent.findViewById(R.id.planes_seek_value);
        CustomSeekBar planes_seek = (CustomSeekBar)parent.findViewById(R.id.planes_seek);
        // Progress 0 to 8 maps to planes 2 to 10; the display callback adds the same offset of 2.
        planes_seek.setMax(8);
        UIManager.setSliderControl(activity, planes_seek,
                new UI.OnDisplayProgressValue() {
                    @Override
                    public String getDisplayValue(float value) {
                        int v = (int)(value + 2);
                        return "" + v;
                    }
                },
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        planes = i + 2;
                        planes_seek_value.setText("" + planes);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The listener is told only when the drag ends, not on every progress
                        // step.
                        if(onClickListener != null){
                            onClickListener.onClick(seekBar);
                        }
                    }
                });
        // Loads the current count into the slider before the fan rows are hidden; the plane rows
        // are left as they are.
        planes_seek.setProgress(planes - 2);
        planes_seek_value.setText("" + planes);

        View fan_text_row = parent.findViewById(R.id.fan_seek_text_row);
        View fan_seek_row = parent.findViewById(R.id.fan_seek_row);
        fan_text_row.setVisibility(View.GONE);
        fan_seek_row.setVisibility(View.GONE);
    }
}
