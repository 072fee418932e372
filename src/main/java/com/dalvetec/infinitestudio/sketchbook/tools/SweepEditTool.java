/*
 * Lets touch input edit a sweep gradient shown as a ring around the start point, with a radius
 * equal to the distance to the end point. A stop with value f sits at angle f * spread past the
 * start-to-end direction. onDown picks what a gesture edits: the nearest stop if it lies within
 * the zoom-scaled touch radius, otherwise the inside or outside of the ring. onMove applies drags
 * only after the finger has left that radius. onUp deletes a stop dropped on a neighbour, or
 * inserts an interpolated stop for a plain tap near the rim. The stop list, the adjusted stop and
 * the move and removing flags are state shared by these calls, which onDown resets, and draw uses
 * the same projection.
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

/**
 * Edits the color stops and the spread of a sweep gradient.
 */
public class SweepEditTool {

    /**
     * START, MID and END are chosen from a grabbed stop's index; INSIDE and OUTSIDE mark a touch
     * that grabbed no stop.
     */
    public static final int START = 0;
    public static final int MID = 1;
    public static final int END = 2;
    private static final int INSIDE = 4;
    private static final int OUTSIDE = 5;

    /**
     * Touch radius in screen pixels; every check divides it by the camera zoom so it keeps its
     * on-screen size, e.g. 40 at zoom 2 gives 20 canvas units.
     */
    public final int TOUCH_SIZE = 40;

    private Point startPoint;
    private Point endPoint;
    /**
     * Angle in radians covered by f from 0 to 1; the constructor always replaces this full-turn
     * default.
     */
    private float spread = (float) Math.PI * 2.0F;

    /**
     * Stop being edited; null after a touch that grabbed no stop, and set by onUp to a newly
     * inserted stop so setColor recolors it.
     */
    private ColorPoint adjust;
    private List<ColorPoint> colors = new ArrayList<ColorPoint>();

    protected Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Chosen in onDown and read by onMove's switch.
     */
    private int adjustCase = START;
    /**
     * Last touch point; the INSIDE, START and OUTSIDE drags advance it on each move so every delta
     * is incremental.
     */
    public float downX;
    public float downY;
    /**
     * True once the finger has travelled past the touch radius since onDown.
     */
    public boolean move = false;
    /**
     * True while a middle stop is held within the touch radius of a neighbour; onUp then deletes
     * it and draw hides it.
     */
    public boolean removing = false;

    /**
     *
     * @param startPoint point to initialize start position
     * @param endPoint point to initialize end position
     * @param spread spread value
     */
    public SweepEditTool(Point startPoint, Point endPoint, List<ColorPoint> colors, float spread) {
        // Keeps references to the given points and list, so edits made by the tool change the
        // caller's objects.
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.colors = colors;
        this.spread = spread;
    }

    public void onDown(float x, float y){
        // Cleared first so a stop from the previous gesture is not edited again.
        adjust = null;
        adjustCase = START;

        Point start = startPoint.copy();
        Point end = endPoint.copy();

        Line line = new Line(start, end);
        float length = line.getLength();
        float angle = line.getAngle();

        float dist = 0.0F;
        ColorPoint closest = null;

        // Linear scan for the stop whose rim point is nearest the touch; with a strict comparison,
        // a tie keeps the earlier stop.
        for(int i = 0; i < colors.size(); i++){
            ColorPoint color = colors.get(i);

            //project the points onto line
            float degrees = color.f * spread + angle;
            Point p = Line.project(start, length, degrees);

            float d = UsefulMethods.dist(p.x, p.y, x, y);

            if(closest == null || d < dist){
                closest = color;
                dist = d;
            }
        }

        // A stop is grabbed only within the zoom-scaled radius, e.g. 40 / 2 = 20 units at zoom 2.
        if(dist < (TOUCH_SIZE / Camera.getZoom())){

            adjust = closest;
            // The first stop gives START, the last gives END and any other stop gives MID.
            int index = colors.indexOf(closest);
            if(index == 0){
                adjustCase = START;
            }else if(index == colors.size() - 1){
                adjustCase = END;
            }else{
                adjustCase = MID;
            }

        }else{
            // A miss is classed by the touch's distance from the centre compared with the ring
            // radius.
            float d = UsefulMethods.dist(start.x, start.y, x, y);
            if(d < length){
                adjustCase = INSIDE;
            }else{
                adjustCase = OUTSIDE;
            }
        }

        removing = false;
        move = false;

        downX = x;
        downY = y;
    }

    public void onMove(float x, float y){

        Point start = startPoint.copy();
        Point end = endPoint.copy();

        Line line = new Line(start, end);
        float length = line.getLength();
        float angle = line.getAngle();

        // Short drags are ignored so a tap does nothing here. The deltas below still start from
        // the onDown point, so the first real move covers the full distance travelled.
        if(!move){
            float dist = UsefulMethods.dist(downX, downY, x, y);
            if(dist > (TOUCH_SIZE / Camera.getZoom())){
                move = true;
            }
        }

        if(move){

            float deltaX = x - downX;
            float deltaY = y - downY;

            switch(adjustCase) {
                case MID:
                    if(adjust == null) return;

                    // MID moves the stop to the finger's angle around the centre.
                    Line l = new Line(start.x, start.y, x, y);
                    // The angle is measured relative to the line's direction. A negative result is
                    // wrapped by adding a full turn, so f stays positive.
                    float angle1 = l.getAngle() - angle;
                    if (angle1 < 0.0f) angle1 += (float) (Math.PI * 2);
                    adjust.f = angle1 / spread;

                    // Re-sorts in ColorPoint's natural order after f changes, before the
                    // neighbours are found by index.
                    Collections.sort(colors);
                    int index = colors.indexOf(adjust);
                    // Neighbours wrap: the first stop's previous neighbour is the last stop, and
                    // the last stop's next neighbour is the first.
                    ColorPoint adjust1 = colors.get(index == 0 ? colors.size() - 1 : index - 1);
                    ColorPoint adjust2 = colors.get(index == colors.size() - 1 ? 0 : index + 1);

                    //project the neighbouring points onto the circle
                    float degrees1 = adjust1.f * spread + angle;
                    Point p1 = Line.project(start, length, degrees1);
                    float degrees2 = adjust2.f * spread + angle;
                    Point p2 = Line.project(start, length, degrees2);

                    float dist1 = UsefulMethods.dist(p1.x, p1.y, x, y);
                    float dist2 = UsefulMethods.dist(p2.x, p2.y, x, y);

                    removing = (dist1 < (TOUCH_SIZE / Camera.getZoom())) || (dist2 < (TOUCH_SIZE / Camera.getZoom()));

                    break;
                // END sets the spread to the angle between the line direction and the finger, e.g.
                // 30° and 120° give 90°, so π/2; the modulo turns exactly 360° into 0.
                case END:
                    float a1 = (float)Math.toDegrees(angle);

                    Line l1 = new Line(start, new Point(x, y));
                    float a2 = (float)Math.toDegrees(l1.getAngle());

                    float startA = Math.min(a1, a2);
                    float endA = Math.max(a1, a2);

                    float spread1 = (float)Math.toRadians(Math.abs(endA - startA) % 360.0f);
                    spread = spread1;

                    break;
                // INSIDE translates both points and so the whole ring; downX and downY move on so
                // the next delta is incremental.
                case INSIDE:
                    startPoint.x += deltaX;
                    startPoint.y += deltaY;
                    endPoint.x += deltaX;
                    endPoint.y += deltaY;
                    downX = x;
                    downY = y;
                    break;
                case START:
                case OUTSIDE:
                    end.x += deltaX;
                    end.y += deltaY;
                    downX = x;
                    downY = y;
                    break;
            }

        }



    }

    public void onUp(){

        // Deletes the stop that was dropped onto a neighbour.
        if(removing){
            colors.remove(adjust);
        }

        // Only a tap that neither moved nor grabbed a stop inserts a new one.
        if(!move && adjust == null){

            Point start = startPoint.copy();
            Point end = endPoint.copy();

            Line line = new Line(start, end);
            float angle = line.getAngle();
            float length = line.getLength();

            Line l = new Line(start, new Point(downX, downY));
            float dist = l.getLength();
            // The tap counts when its distance from the centre is within the touch radius of the
            // ring radius, from inside or outside.
            float def = Math.abs(dist - length);
            if(def < TOUCH_SIZE / Camera.getZoom()){
                //grab appropriate color
                float rad = l.getAngle() - angle;
                if (rad < 0) rad += (float) (Math.PI * 2);
                // Converts the tap's angle to stop units; a tap beyond the spread arc gives f
                // above 1, e.g. 3π/2 at a spread of π gives 1.5.
                float f = rad / spread;

                // Finds the first stop past the tap. A tap before every stop or past the last one
                // pairs the last stop with the first one, wrapping around the circle.
                int i = 0;
                for(; i < colors.size(); i++){
                    if(colors.get(i).f > f) break;
                }

                ColorPoint p1 = null;
                ColorPoint p2 = null;
                if(i == 0 || i == colors.size()){
                    p1 = colors.get(colors.size() - 1);
                    p2 = colors.get(0);
                }else{
                    p1 = colors.get(i - 1);
                    p2 = colors.get(i);
                }

                // The interpolation weight between the two stops, a wrapped pair measured across the
                // whole turn, 2π / spread in f's units. For example, stops at 0.2 and 0.6 at a spread
                // of 2π with a tap at 0.3 give r = 0.25, at 0.1 r = 0.5 / 0.6.
                float turn = (float) (Math.PI * 2) / spread;
                float r = (f < p1.f ? f + turn - p1.f : f - p1.f) / (p2.f > p1.f ? p2.f - p1.f : p2.f + turn - p1.f);

                // Each RGBA channel is blended linearly with the same weight r.
                float r1 = p1.color[0] + r * (p2.color[0] - p1.color[0]);
                float g1 = p1.color[1] + r * (p2.color[1] - p1.color[1]);
                float b1 = p1.color[2] + r * (p2.color[2] - p1.color[2]);
                float a1 = p1.color[3] + r * (p2.color[3] - p1.color[3]);

                ColorPoint temp = new ColorPoint(f, new float[]{r1, g1, b1, a1});
                adjust = temp;

                // The new stop goes in before the first stop past the tap, keeping the list sorted,
                // and becomes the adjusted stop, so a following setColor recolors it.
                colors.add(i, temp);
            }
        }

    }

    /**
     * Returns the tool's own list, so changes made through it reach the tool.
     */
    public List<ColorPoint> getColorPoints(){
        return colors;
    }

    public Point getStartPoint(){
        return startPoint;
    }

    public Point getEndPoint(){
        return endPoint;
    }

    public float getSpread(){
        return spread;
    }

    public ColorPoint getAdjustPoint(){
        return adjust;
    }

    /**
     * Splits an ARGB int into floats from 0 to 1, e.g. alpha 128 gives about 0.502; does nothing
     * when no stop is selected.
     */
    public void setColor(int color){
        if(adjust != null) {
            adjust.color[0] = Color.red(color) / 255.0f;
            adjust.color[1] = Color.green(color) / 255.0f;
            adjust.color[2] = Color.blue(color) / 255.0f;
            adjust.color[3] = Color.alpha(color) / 255.0f;
        }
    }

    public void draw(Canvas canvas){
        Point start = startPoint.copy();
        Point end = endPoint.copy();

        // Global matrix first, then camera matrix, mapping canvas points to screen points.
        Matrix transform = new Matrix();
        transform.postConcat(Camera.getGlobalMatrix());
        transform.postConcat(Camera.getMatrix());

        Line line = new Line(start, end);
        float length = line.getLength();

        Point s = new Point(start.x, start.y);
        s.transform(transform);
        Point e = new Point(end.x, end.y);
        e.transform(transform);

        // Only points pass through the matrix, so the ring radius below is scaled by zoom by hand.
        float angle = line.getAngle();

        //draw the circle
        canvas.drawCircle(s.x, s.y, Camera.getZoom() * length, GuideLines.paint);

        for(ColorPoint color : colors){
            // A stop about to be removed is hidden before the finger lifts.
            if(color == adjust && removing) continue;

            //project the points onto the circle
            float degrees = color.f * spread + angle;
            Point p = Line.project(start, length, degrees);
            p.transform(transform);

            // Floats are scaled back to 0..255 in ARGB order; the cast truncates, so 0.5 gives
            // 127.
            fillPaint.setColor(Color.argb((int)(color.color[3] * 255.0F),
                    (int)(color.color[0] * 255.0F),
                    (int)(color.color[1] * 255.0F),
                    (int)(color.color[2] * 255.0F)));
            // Each stop is drawn as a fixed 20-pixel dot, with the shadow first so the fill sits
            // on top.
            canvas.drawCircle(p.x, p.y, 20.0F, GuideLines.shadowPaint);
            canvas.drawCircle(p.x, p.y, 20.0F, fillPaint);
        }
    }

}
