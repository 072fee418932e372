/*
 * Edits a linear gradient drawn as a line from start to end, with color stops placed along it by
 * their fraction f, plus three free handles arcA, arcB and arcC. A touch runs onDown, then any
 * number of onMove calls, then onUp. onDown stores what was hit in adjust and adjustCase, onMove
 * drags that target or the whole line, and onUp removes a stop dropped onto a neighbour or inserts
 * an interpolated stop where the line was tapped. The stop list and all five points belong to the
 * caller, so every edit shows up there directly, and draw renders the current state through the
 * camera matrices.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.infinitestudio.color.ColorPoint;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GradientArcEditTool {

	/**
	 * Kept ordered by f, through the sort in onMove and the ordered insert in onUp; the first stop
	 * is tied to start and the last to end.
	 */
	private List<ColorPoint> colors = new ArrayList<>();

    /**
     * START, MID and END tell which kind of stop adjust is, while the ARC_ values name a handle
     * and are set only when adjust is null, so adjustCase >= ARC_START means a handle drag.
     */
    public static final int START = 0;
    public static final int MID = 1;
    public static final int END = 2;

    public static final int ARC_START = 3;
    public static final int ARC_MID = 4;
    public static final int ARC_END = 5;

    private int adjustCase = START;

    private Point start;
    private Point end;

    private Point arcA;
    private Point arcB;
    private Point arcC;

    /**
     * The stop being edited, or null when the touch hit no stop, in which case onMove moves a
     * handle or the whole line.
     */
    private ColorPoint adjust;
    /**
     * Reference touch position; a pan moves it on each event, so every delta is measured from the
     * previous event.
     */
    public float downX;
    public float downY;
    public boolean move = false;
    public boolean removing = false;

    /**
     * Hit radius in screen pixels, divided by the camera zoom to get world units, so at zoom 2 it
     * covers 20 units.
     */
    public final int TOUCH_SIZE = 40;

    protected Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Keeps every argument by reference, so the caller's points and list are what get moved,
     * inserted into and removed from.
     */
    public GradientArcEditTool(Point start, Point end, Point arcA, Point arcB, Point arcC, List<ColorPoint> colors){
    	this.start = start;
        this.end = end;
        this.arcA = arcA;
        this.arcB = arcB;
        this.arcC = arcC;
        this.colors = colors;
    }

    public void onDown(float x, float y) {
		adjust = null;
		adjustCase = START;
		// Endpoints are tested before interior stops, so a touch near both start and an interior
		// stop grabs the first stop.
		if (UsefulMethods.dist(start.x, start.y, x, y) < TOUCH_SIZE / Camera.getZoom()) {
			adjust = colors.get(0);
			adjustCase = START;
		} else if (UsefulMethods.dist(end.x, end.y, x, y) < TOUCH_SIZE / Camera.getZoom()) {
			adjust = colors.get(colors.size() - 1);
			adjustCase = END;
		} else {
			Point start = this.start.copy();
			Point end = this.end.copy();
			Line line = new Line(start, end);
			float smallestDist = 0;
			ColorPoint closest = null;
			// Searches interior stops only, and the nearest projected position wins. With no
			// interior stops, closest stays null and smallestDist stays 0, which passes the check
			// below, so adjust stays null and adjustCase becomes MID.
			for (int i = 1; i < colors.size() - 1; i++) {
				ColorPoint cp = colors.get(i);
				Point point = line.getPointAtT(cp.f);
				float dist = UsefulMethods.dist(point.x, point.y, x, y);
				if (closest == null || dist < smallestDist) {
					closest = cp;
					smallestDist = dist;
				}

			}
			if (smallestDist < TOUCH_SIZE / Camera.getZoom()) {
				adjust = closest;
				adjustCase = MID;
			}
		}

		//Move arcs
        if (adjust == null) {
            if (UsefulMethods.dist(arcA.x, arcA.y, x, y) < TOUCH_SIZE / Camera.getZoom()) {
                adjustCase = ARC_START;
            } else if (UsefulMethods.dist(arcB.x, arcB.y, x, y) < TOUCH_SIZE / Camera.getZoom()) {
                adjustCase = ARC_MID;
            } else if (UsefulMethods.dist(arcC.x, arcC.y, x, y) < TOUCH_SIZE / Camera.getZoom()) {
                adjustCase = ARC_END;
            }
        }

        //Check to see if you're still modifying arc
        if(adjustCase < ARC_START){
            move = false;
        }

		removing = false;
		downX = x;
		downY = y;
	}

    public void onMove(float x, float y){
        // A drag starts once the finger is more than one touch radius from the down point; smaller
        // jitter still counts as a tap.
        if(!move && UsefulMethods.dist(downX, downY, x, y) > TOUCH_SIZE / Camera.getZoom()){
            move = true;
        }
        if (move) {
            // With no stop grabbed, the delta goes to the chosen handle, or to both ends in any
            // other case, which pans the line without changing its length or angle.
            if(adjust == null) {
                float dx = x - downX;
                float dy = y - downY;
                switch (adjustCase) {
                    case ARC_START:
                        arcA.x += dx;
                        arcA.y += dy;
                        break;
                    case ARC_MID:
                        arcB.x += dx;
                        arcB.y += dy;
                        break;
                    case ARC_END:
                        arcC.x += dx;
                        arcC.y += dy;
                        break;
                    default:
                        start.x += dx;
                        start.y += dy;
                        end.x += dx;
                        end.y += dy;
                }
                downX = x;
                downY = y;
            } else {
                switch (adjustCase) {
                    case START:
                        start.x = x;
                        start.y = y;
                        break;
                    case END:
                        end.x = x;
                        end.y = y;
                        break;
                    case MID:
                        // f is the projection's distance from start over the line length: on a
                        // 100-unit line, a projection 25 units along gives f = 0.25. Being a
                        // distance, it reaches 0 only when the projection lands on start.
                        Line line = new Line(start, end);
                        Point closest = line.getClosestPoint(new Point(x, y));
                        float dist = UsefulMethods.dist(start.x, start.y, closest.x, closest.y);
                        float len = line.getLength();
                        float f = dist / len;
                        // Reaching either end marks the stop for removal and skips the neighbour
                        // test below.
                        if (f <= 0) {
                            f = 0;
                            removing = true;
                        } else if (f >= 1) {
                            f = 1;
                            removing = true;
                        } else {
                            removing = false;
                        }
                        adjust.f = f;
                        if (removing) {
                            break;
                        }
                        // Sorting after the change to f finds the stop's new neighbours; index - 1
                        // and index + 1 must both exist, so the stop must not sort to either end
                        // of the list.
                        Collections.sort(colors);
                        int index = colors.indexOf(adjust);
                        ColorPoint prev = colors.get(index - 1);
                        ColorPoint next = colors.get(index + 1);
                        Point prevP = line.getPointAtT(prev.f);
                        Point nextP = line.getPointAtT(next.f);
                        // Holding the finger within one touch radius of a neighbour's position
                        // also marks the stop for removal, and moving away clears the mark again.
                        removing = UsefulMethods.dist(prevP.x, prevP.y, x, y) < TOUCH_SIZE / Camera.getZoom() ||
                                UsefulMethods.dist(nextP.x, nextP.y, x, y) < TOUCH_SIZE / Camera.getZoom();
                        break;
                }
            }
        }
    }

    public void onUp() {
		// Removal happens only on release; until then draw just hides the marked stop.
		if(removing){
			colors.remove(adjust);
		}
        if(!move) {
            if(adjust == null){
                Point start = this.start.copy();
                Point end = this.end.copy();
                Line line = new Line(start, end);
                Point point = line.getClosestPoint(new Point(downX, downY));
                Point close = null;
                // Samples the line at one-unit steps and keeps the t nearest the projected tap, so
                // g ends as that point's fraction along the line.
                float g = 1;
                float maxD = 20;
                float length = line.getLength();
                float i = 0;
                while(i <= length) {
                    float t = i / length;
                    Point step = line.getPointAtT(t);
                    float dist = UsefulMethods.dist(point.x, point.y, step.x, step.y);
                    if (close == null || dist < maxD) {
                        g = t;
                        close = step;
                        maxD = dist;
                    }
                    i++;
                }
                // A stop is added only when the tap was within one touch radius of the line.
                if (UsefulMethods.dist(downX, downY, point.x, point.y) < TOUCH_SIZE / Camera.getZoom()) {
                    int a = 0;
                    // Finds the first stop whose f is greater than g. A g at or beyond the last
                    // stop's f makes a == colors.size(), and no stop is added. The blend weight
                    // rel is 0.5 when g lies halfway between the two neighbours.
                    while(a < colors.size() && colors.get(a).f <= g){
                        a++;
                    }
                    if(a == colors.size()){
                        return;
                    }
                    ColorPoint before = colors.get(a - 1);
                    ColorPoint after = colors.get(a);
                    // Blends each channel linearly: with before.f 0.2, after.f 0.6 and g 0.3, rel
                    // is 0.25 and every channel moves a quarter of the way from before to after.
                    float rel = (g - before.f) / (after.f - before.f);
                    float r = before.color[0] + rel * (after.color[0] - before.color[0]);
                    float gr = before.color[1] + rel * (after.color[1] - before.color[1]);
                    float b = before.color[2] + rel * (after.color[2] - before.color[2]);
                    float t = before.color[3] + rel * (after.color[3] - before.color[3]);
                    // The new stop becomes adjust, so a following setColor recolors it.
                    adjust = new ColorPoint(g, new float[]{r, gr, b, t});
                    // The new stop is inserted before the first stop with a greater f, so the
                    // list stays in order.
                    colors.add(a, adjust);
                }
            }
        }
    }

    public List<ColorPoint> getColorPoints(){
        return colors;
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
     * Converts the packed Android color to 0 to 1 floats in the order red, green, blue, alpha;
     * 0x80FF0000 gives about {1, 0, 0, 0.502}.
     */
    public void setColor(int color){
    	if(adjust != null){
    		adjust.color[0] = Color.red(color) / 255f;
    		adjust.color[1] = Color.green(color) / 255f;
    		adjust.color[2] = Color.blue(color) / 255f;
    		adjust.color[3] = Color.alpha(color) / 255f;
    	}
    }

	/**
	 * Works on copies so the screen transform does not move the stored world points; the global
	 * camera matrix is applied first, then the camera matrix.
	 */
	public void draw(Canvas canvas){
		Point start = this.start.copy();
		Point end = this.end.copy();

        Point a = arcA.copy();
        Point b = arcB.copy();
        Point c = arcC.copy();

        Matrix matrix = new Matrix();
        matrix.postConcat(Camera.getGlobalMatrix());
        matrix.postConcat(Camera.getMatrix());
        start.transform(matrix);
        end.transform(matrix);

        a.transform(matrix);
        b.transform(matrix);
        c.transform(matrix);

        fillPaint.setColor(Color.WHITE);
        canvas.drawCircle(a.x, a.y, 10, GuideLines.shadowPaint);
        canvas.drawCircle(a.x, a.y, 10, fillPaint);
        canvas.drawCircle(b.x, b.y, 10, GuideLines.shadowPaint);
        canvas.drawCircle(b.x, b.y, 10, fillPaint);
        canvas.drawCircle(c.x, c.y, 10, GuideLines.shadowPaint);
        canvas.drawCircle(c.x, c.y, 10, fillPaint);

		Line line = new Line(start, end);
		canvas.drawLine(start.x, start.y, end.x, end.y, GuideLines.paint);
		for (ColorPoint cp : colors) {
			// The stop marked for removal is hidden while the finger is down, previewing the
			// result before onUp deletes it.
			if(cp == adjust && removing){
				continue;
			}
			Point point = line.getPointAtT(cp.f);
            // Scales the 0 to 1 channels back to 0 to 255 for Color.argb.
            fillPaint.setColor(Color.argb((int)(cp.color[3] * 255), (int)(cp.color[0] * 255), (int)(cp.color[1] * 255), (int)(cp.color[2] * 255)));
            canvas.drawCircle(point.x, point.y, 20, GuideLines.shadowPaint);
            canvas.drawCircle(point.x, point.y, 20, fillPaint);
		}

	}
}
