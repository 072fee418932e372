/*
 * Edits a linear gradient: a line from start to end carrying color stops placed by their fraction
 * f. onDown hit-tests every stop, onMove drags an endpoint with angle snapping, slides an interior
 * stop along the line or pans the whole line, and onUp removes a stop marked for removal, reports
 * a tapped stop to the listener or inserts an interpolated stop at a tapped spot on the line. The
 * list and endpoints are this object's own copies, but the ColorPoint objects are shared with the
 * caller, who reads results through getColorPoints and the endpoint getters.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.infinitestudio.color.ColorPoint;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;

import java.util.ArrayList;
import java.util.List;

public class GradientEditTool {

	private List<ColorPoint> colors = new ArrayList<>();

    public static final int START = 0;
    public static final int MID = 1;
    public static final int END = 2;

    private int adjustCase = START;
    private int adjustIndex;

    private Point start = new Point();
    private Point end = new Point();

    private ColorPoint adjust;
    public float downX;
    public float downY;
    public boolean move = false;
    public boolean removing = false;
    private boolean halfCase = false;
    private boolean set = false;

    private OnColorPointPressedListener listener;

    protected Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Copies the stop references into this list and the coordinates into its own points, so
     * adding, removing or sorting here leaves the caller's list and points alone, while changes to
     * a stop's f or color reach the caller's objects.
     */
    public GradientEditTool(Point start, Point end, List<ColorPoint> colors, OnColorPointPressedListener listener){
        this.colors.clear();
        for(int i = 0; i < colors.size(); i++) {
            this.colors.add(colors.get(i));
        }
        this.start.set(start);
        this.end.set(end);
		this.listener = listener;
    }

    public void onDown(float x, float y) {
		adjust = null;
        if(set){
            start.set(x, y);
            end.set(x, y);
            downX = x;
            downY = y;
            return;
        }
		// Searches every stop, the ends included. adjustIndex records the list position, which
		// decides whether the stop is START, MID or END.
		float radius = GuideLines.TOUCH_SIZE / Camera.getGlobalZoom();
		float smallestDist = 0;
		ColorPoint closest = null;
		for (int i = 0; i < colors.size(); i++) {
			ColorPoint cp = colors.get(i);
			// Stop position by linear interpolation between the two ends.
			float ix = start.x + (end.x - start.x) * cp.f;
			float iy = start.y + (end.y - start.y) * cp.f;
			float dist = Line.dist(ix, iy, x, y);
			if (closest == null || dist < smallestDist) {
				adjustIndex = i;
				closest = cp;
				smallestDist = dist;
			}

		}
		// Without a hit, adjust stays null and a later drag pans the line.
		if (closest != null && smallestDist < radius) {
			adjust = closest;
			if(adjustIndex == 0){
				adjustCase = START;
			} else if(adjustIndex == colors.size() - 1){
				adjustCase = END;
			} else {
				adjustCase = MID;
			}
		}
		move = false;
		removing = false;
		downX = x;
		downY = y;
	}

    public void onMove(float x, float y){
        float radius = GuideLines.TOUCH_SIZE / Camera.getGlobalZoom();
        if(set){
            float dist = Line.dist(downX, downY, x, y);
            float a = (float)Math.atan2(y - downY, x - downX);
            float d = Line.snapAngle((float)Math.toDegrees(a), 0.2f, 8, 0);
            a += (float)Math.toRadians(d);
            if(!halfCase){
                start.set(downX - (float)Math.cos(a) * dist, downY - (float)Math.sin(a) * dist);
            }
            end.set(downX + (float)Math.cos(a) * dist, downY + (float)Math.sin(a) * dist);
            return;
        }
        // Dragging begins only after the finger leaves the touch radius around the down point.
        if (!move && Line.dist(downX, downY, x, y) > radius) {
			move = true;
		}
        if (move) {
			if(adjust == null) {
				// Pans both ends by the delta since the last event, then makes this event the new
				// reference.
				float dx = x - downX;
				float dy = y - downY;
				start.x += dx;
				start.y += dy;
				end.x += dx;
				end.y += dy;
				downX = x;
				downY = y;
			} else {
				float lineX = x;
				float lineY = y;
				switch (adjustCase) {
					case START:
						start.x = lineX;
						start.y = lineY;
						break;
					case END:
						end.x = lineX;
						end.y = lineY;
						break;
					case MID:
						// Builds a very long line through the finger, perpendicular to the
						// gradient, so its intersection with the gradient line is the finger's
						// foot point. For a line from (0,0) to (100,0) and a finger at (30,15),
						// the intersection is (30,0), f is 30 / 100 = 0.3, and the finger is 15
						// from the line.
						float v = (float) (Math.PI / 2);
						float a = (float) Math.atan2(end.y - start.y, end.x - start.x);
						float b = a + v;
						Line line = new Line(start.x, start.y, end.x, end.y);
						Line line2 = new Line(x + 1000000f * (float) Math.cos(b),
								y + 1000000f * (float) Math.sin(b),
								x - 1000000f * (float) Math.cos(b),
								y - 1000000f * (float) Math.sin(b));
						Point intersection = line.intersectsAt(line2);
						float dist = closestPoint(start.x, start.y, end.x, end.y, x, y);
						// Moving the finger farther from the line than the touch radius marks the
						// stop for removal. onUp then removes that stop.
						removing = dist > GuideLines.TOUCH_SIZE / Camera.getZoom();
						float d1 = Line.dist(start.x, start.y, end.x, end.y);
						float d2 = Line.dist(start.x, start.y, intersection.x, intersection.y);
						// As a ratio of distances, f is never negative, and past end it is capped
						// at 1.
						float f = d2 / d1;
						if (f > 1) {
							f = 1;
						}
						adjust.f = f;
						if (removing) {
							break;
						}
						// Sorting keeps the list in order as the stop passes its neighbours.
						sortColors();
						break;
				}
				// After an endpoint moves, rotates it around the other end by the snapAngle
				// offset, keeping the line's length and changing only its direction.
				if (adjustCase == START || adjustCase == END) {
					Point start = this.start;
					Point end = this.end;
					// For END the roles swap, so start names the moved point and end the fixed
					// one.
					if (adjustCase != START) {
						start = end;
						end = this.start;
					}
					float dx = start.x - end.x;
					float dy = start.y - end.y;
					float angle = (float) Math.atan2(dy, dx);
					float deg = Line.snapAngle((float) Math.toDegrees(angle), 0.2f, 8, 0);
					float amount = (float) Math.toRadians(deg);
					// A zero offset means no snap, so the point stays under the finger.
					if (amount != 0) {
						float dist = Line.dist(end.x, end.y, start.x, start.y);
						start.x = end.x + dist * (float) Math.cos(angle + amount);
						start.y = end.y + dist * (float) Math.sin(angle + amount);
					}
				}
			}
        }
    }

    public void onUp() {
        if(set){
            set = false;
            return;
        }
		if(removing){
			colors.remove(adjust);
		}
        if(!move) {
            // A tap on a stop reports it to the listener and leaves the list unchanged.
            if(adjust != null){
                if(listener != null){
                    listener.onColorPointPressed(adjust);
                }
                return;
            }
			if(colors.isEmpty()){
				return;
			}
			float radius = GuideLines.TOUCH_SIZE / Camera.getZoom();
			// Finds the tap's foot point on the gradient line with the same perpendicular
			// construction as onMove.
			float v = (float) (Math.PI / 2);
			float a = (float) Math.atan2(end.y - start.y, end.x - start.x);
			float b = a + v;
			Line line = new Line(start.x, start.y, end.x, end.y);
			Line line2 = new Line(downX + 1000000f * (float) Math.cos(b),
					downY + 1000000f * (float) Math.sin(b),
					downX - 1000000f * (float) Math.cos(b),
					downY - 1000000f * (float) Math.sin(b));
			Point intersection = line.intersectsAt(line2);
			float length = (float) Math.sqrt((end.x - start.x) * (end.x - start.x) + (end.y - start.y) * (end.y - start.y));

			// Samples the line at one-unit steps and keeps the fraction nearest the foot point; a
			// 200-unit line gives 201 samples from 0 to 1.
			float closestF = -1;
			float maxD = 20;
			float i = 0;
			while(i <= length) {
				float f = i / length;
				float px = start.x + (end.x - start.x) * f;
				float py = start.y + (end.y - start.y) * f;
				float dist = Line.dist(intersection.x, intersection.y, px, py);
				if (closestF == -1 || dist < maxD) {
					closestF = f;
					maxD = dist;
				}
				i++;
			}
			if (Line.dist(downX, downY, intersection.x, intersection.y) < radius) {
				int a2 = 0;
				// If closestF is at or past the last f, a2 reaches the list size and no stop is
				// added. If closestF is below the first f, a2 - 1 is -1.
				while(a2 < colors.size() && colors.get(a2).f <= closestF){
					a2++;
				}
				if(a2 == colors.size()){
					return;
				}
				ColorPoint before = colors.get(a2 - 1);
				ColorPoint after = colors.get(a2);
				// rel is the tap's share of the gap between the neighbours: with fractions 0.4 and
				// 0.8 and closestF 0.5, rel is 0.25.
				float rel = (closestF - before.f) / (after.f - before.f);
				float r = before.color[0] + rel * (after.color[0] - before.color[0]);
				float gr = before.color[1] + rel * (after.color[1] - before.color[1]);
				float b2 = before.color[2] + rel * (after.color[2] - before.color[2]);
				float t = before.color[3] + rel * (after.color[3] - before.color[3]);
				ColorPoint newPoint = new ColorPoint();
				newPoint.f = closestF;
				newPoint.color[0] = r;
				newPoint.color[1] = gr;
				newPoint.color[2] = b2;
				newPoint.color[3] = t;
				adjust = newPoint;
				// Appending and then sorting puts the new stop between its neighbours.
				colors.add(adjust);
				sortColors();
			}
        }
    }

    /**
     * Sorts the live list, then returns a new list without the stop marked for removal, so a
     * caller reading mid-drag sees the gradient as it will be after release.
     */
    public List<ColorPoint> getColorPoints(){
		sortColors();
		List<ColorPoint> returnableColors = new ArrayList<>();
		for(ColorPoint cp: colors){
			if(removing && adjust == cp){
				continue;
			}
			returnableColors.add(cp);
		}
        return returnableColors;
    }

    public Point getStartPoint() {
        return start;
    }

    public Point getEndPoint() {
        return end;
    }

    public ColorPoint getAdjustPoint(){
    	return adjust;
    }
    
    /**
     * Replaces the selected stop's color array with one built from the packed color; with no stop
     * selected nothing changes.
     */
    public void setColor(int color){
    	if(adjust != null){
			adjust.color = ColorUtils.getARGBArray(color);
    	}
    }

	/**
	 * Works on copies so the screen transform leaves the world points unchanged.
	 */
	public void draw(Canvas canvas){
		Point start = this.start.copy();
		Point end = this.end.copy();

        Matrix matrix = new Matrix();
        matrix.postConcat(Camera.getGlobalMatrix());
        matrix.postConcat(Camera.getMatrix());
        start.transform(matrix);
        end.transform(matrix);

		Line line = new Line(start, end);
		canvas.drawLine(start.x, start.y, end.x, end.y, GuideLines.paint);
		for (ColorPoint cp : colors) {
			if(cp == adjust && removing){
				continue;
			}
			Point point = line.getPointAtT(cp.f);
			fillPaint.setColor(ColorUtils.getARGBInt(cp.color));
			canvas.drawCircle(point.x, point.y, 20, GuideLines.shadowPaint);
			canvas.drawCircle(point.x, point.y, 20, fillPaint);
		}
	}

	/**
	 * Selection sort by f: repeatedly takes the first stop with the smallest f into a new list,
	 * then refills the same list object, so stops with equal f keep their order and the list
	 * reference stays the same.
	 */
	public void sortColors(){
		List<ColorPoint> sorted = new ArrayList<ColorPoint>();
		while(!colors.isEmpty()){
			int minIndex = -1;
			float minF = 0;
			for(int i = 0; i < colors.size(); i++){
				ColorPoint cp = colors.get(i);
				if(minIndex == -1 || cp.f < minF){
					minF = cp.f;
					minIndex = i;
				}
			}
			ColorPoint cp = colors.get(minIndex);
			sorted.add(cp);
			colors.remove(minIndex);
		}
		for (int i = 0; i < sorted.size(); i++) {
			colors.add(sorted.get(i));
		}
	}

	/**
	 * Returns a distance, not a point: the perpendicular distance from (x3, y3) to the infinite
	 * line through the first two points, found by Pythagoras as the squared distance to the first
	 * point minus the squared projection length. For the line from (0,0) to (100,0) and the point
	 * (30,15), 1125 - 900 = 225, giving 15. The abs keeps rounding from producing a negative
	 * square root.
	 */
	float closestPoint(float x1, float y1, float x2, float y2, float x3, float y3) {
		float x = x2 - x1;
		float y = y2 - y1;

		float dab = (float)(Math.pow(x3 - x1, 2) + Math.pow(y3 - y1, 2));
		float dpro = (float)(Math.pow((x3 - x1) * x + (y3 - y1) * y, 2) / (Math.pow(x, 2) + Math.pow(y, 2)));
		return (float)Math.sqrt(Math.abs(dab - dpro));
	}

	/**
	 * Called from onUp when a stop is tapped without dragging.
	 */
	public interface OnColorPointPressedListener{
        void onColorPointPressed(ColorPoint cp);
    }
}
