/*
 * Editor for a pattern guide line set by two points, with drag handles at both ends and at the
 * midpoint. onDown picks a handle, onMove reshapes the line, and draw maps it to screen space. The
 * constructor keeps the caller's Point objects and onMove changes them in place, so the caller and
 * getStartPoint/getEndPoint see every edit.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

public class PatternEditTool {

    public static final int NONE = 0;
    public static final int START = 1;
    public static final int MID = 2;
    public static final int END = 3;

    protected Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Point startPoint;
    private Point endPoint;
    public float downX;
    public float downY;

    /**
     * NONE means the touch missed every handle; onMove then leaves both points alone, since its
     * switch has no case for it.
     */
    private int adjustCase = START;

    public PatternEditTool(Point startPoint, Point endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    public void onDown(float down_x, float down_y) {
        adjustCase = NONE;
        // Dividing by the global zoom keeps the grab radius the same size on screen at any zoom.
        float touchSize = GuideLines.TOUCH_SIZE / Camera.getGlobalZoom();
        Line line = new Line(startPoint, endPoint);
        Point mid = line.getCenter();
        // Handles are tested in the order start point, end point, midpoint, and the first one
        // within reach wins, so on a very short line the endpoints take priority over the
        // midpoint.
        if(UsefulMethods.dist(startPoint.x, startPoint.y, down_x, down_y) < touchSize) {
            adjustCase = END;
        } else if(UsefulMethods.dist(endPoint.x, endPoint.y, down_x, down_y) < touchSize) {
            adjustCase = START;
        } else if(UsefulMethods.dist(mid.x, mid.y, down_x, down_y) < touchSize){
            adjustCase = MID;
        }
        downX = down_x;
        downY = down_y;
    }

    public void onMove(float move_x, float move_y) {
        Line line = new Line(startPoint, endPoint);
        // mid is taken before any point moves, so both endpoint cases pivot on the midpoint the
        // line had at the start of this event.
        Point mid = line.getCenter();
        switch(adjustCase) {
            case START:
                startPoint.x = move_x;
                startPoint.y = move_y;
                line = new Line(startPoint, mid);
                float lineAngle = line.getAngle();
                float lineLength = line.getLength();
                // The value returned by Line.snapAngle is in degrees, so it is converted to
                // radians and added to the raw angle.
                lineAngle += Math.toRadians(Line.snapAngle((float) Math.toDegrees(lineAngle), 0.2f, 8, 0));
                // Both ends are placed lineLength from mid in opposite directions, so the line
                // stays centred on mid; with mid at (100, 100) and the finger 50 away, the two
                // ends end up 100 apart.
                startPoint.x = (float) (mid.x + lineLength * Math.cos(lineAngle));
                startPoint.y = (float) (mid.y + lineLength * Math.sin(lineAngle));
                endPoint.x = (float) (mid.x - lineLength * Math.cos(lineAngle));
                endPoint.y = (float) (mid.y - lineLength * Math.sin(lineAngle));
                break;
            case END:
                endPoint.x = move_x;
                endPoint.y = move_y;
                line = new Line(endPoint, mid);
                lineAngle = line.getAngle();
                lineLength = line.getLength();
                lineAngle += Math.toRadians(Line.snapAngle((float) Math.toDegrees(lineAngle), 0.2f, 8, 0));
                endPoint.x = (float) (mid.x + lineLength * Math.cos(lineAngle));
                endPoint.y = (float) (mid.y + lineLength * Math.sin(lineAngle));
                startPoint.x = (float) (mid.x - lineLength * Math.cos(lineAngle));
                startPoint.y = (float) (mid.y - lineLength * Math.sin(lineAngle));
                break;
            case MID:
                // Shifts both points by the offset from the current centre to the finger, which
                // puts the centre under the finger; a centre at (50, 50) and a finger at (60, 45)
                // give a shift of (10, -5).
                float dx = move_x - mid.x;
                float dy = move_y - mid.y;
                startPoint.x += dx;
                startPoint.y += dy;
                endPoint.x += dx;
                endPoint.y += dy;
                break;
        }
    }

    public void onUp() {}

    public Point getStartPoint() {
        return startPoint;
    }

    public Point getEndPoint() {
        return endPoint;
    }

    public void draw(Canvas canvas) {
        Point start = startPoint.copy();
        Point end = endPoint.copy();

        // postConcat applies the global camera matrix first and Camera.getMatrix() second, which
        // maps the points into screen space.
        Matrix matrix = new Matrix();
        matrix.postConcat(Camera.getGlobalMatrix());
        matrix.postConcat(Camera.getMatrix());
        start.transform(matrix);
        end.transform(matrix);
        Line line = new Line(start, end);
        Point mid = line.getCenter();

        canvas.drawLine(start.x, start.y, end.x, end.y, GuideLines.paint);

        fillPaint.setColor(Color.WHITE);
        // Handles are 20-pixel circles in screen space, and the shadow is drawn first so the white
        // fill sits on top of it.
        canvas.drawCircle(start.x, start.y, 20, GuideLines.shadowPaint);
        canvas.drawCircle(start.x, start.y, 20, fillPaint);
        fillPaint.setColor(Color.WHITE);
        canvas.drawCircle(mid.x, mid.y, 20, GuideLines.shadowPaint);
        canvas.drawCircle(mid.x, mid.y, 20, fillPaint);
        fillPaint.setColor(Color.WHITE);
        canvas.drawCircle(end.x, end.y, 20, GuideLines.shadowPaint);
        canvas.drawCircle(end.x, end.y, 20, fillPaint);
    }

}
