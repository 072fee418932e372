/*
 * Preview for straightening or re-projecting the current layer. In LINE mode the user places two
 * points, and the layer is rotated so that the line between them becomes horizontal. In PLANE mode
 * four corners drive a four-point warp. onDown places points in order and afterwards grabs the
 * nearest one, onMove drags it by relative deltas, and onUp turns the preview on once every point
 * is placed. init must run before draw, because it supplies the matrix that puts the layer on the
 * canvas and the reverse matrix that maps canvas points into layer space.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

public class PlaneCorrectionTool {

    public static final int LINE = 0;
    public static final int PLANE = 1;

    private static int mode = LINE;

    static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    static Paint cursor = new Paint(Paint.ANTI_ALIAS_FLAG);
    static boolean set = true;
    private static Paint filter = new Paint();

    /**
     * Placed points in canvas coordinates, filled in order and null until placed; LINE mode uses
     * only the first two.
     */
    private static Point firstPoint;
    private static Point secondPoint;
    private static Point thirdPoint;
    private static Point fourthPoint;

    /**
     * matrix draws the layer bitmap onto the canvas, and reverseMatrix maps canvas points into the
     * layer's pixel space, where the warp is computed.
     */
    private static Matrix matrix;
    private static Matrix reverseMatrix;

    /**
     * While false, draw shows guide lines between the points; once true, it shows the warped layer
     * instead.
     */
    private static boolean show;

    public static void init(RectF region, Matrix canvasAdjust, Matrix pointTransform) {
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(Color.BLACK);
        stroke.setStrokeWidth(2);
        stroke.setAlpha(200);
        set = true;
        filter.setFilterBitmap(true);
        matrix = canvasAdjust;
        reverseMatrix = pointTransform;
    }

    public static void draw(Canvas canvas) {
        if(mode == LINE) {
            if(firstPoint != null && secondPoint != null && show) {
                Point adjusted1 = new Point(firstPoint.x, firstPoint.y);
                Point adjusted2 = new Point(secondPoint.x, secondPoint.y);
                adjusted1.transform(reverseMatrix);
                adjusted2.transform(reverseMatrix);
                Matrix matrix = new Matrix();
                // Two point pairs give setPolyToPoly a rotation, uniform scale and translation
                // that takes the drawn line onto the horizontal one from getAdjustedLine; both
                // lines are in layer space.
                matrix.setPolyToPoly(new float[] { adjusted1.x, adjusted1.y, adjusted2.x, adjusted2.y }, 0, getAdjustedLine(), 0, 2);
                // On every frame the layer is redrawn through the warp into a fresh bitmap the
                // size of the layer, then placed with the same canvas matrix as the unwarped
                // layer.
                Bitmap temp = Bitmap.createBitmap(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight(), Bitmap.Config.ARGB_8888);
                Canvas tempCanvas = new Canvas(temp);
                tempCanvas.save();
                tempCanvas.setMatrix(matrix);
                tempCanvas.drawBitmap(BitmapManager.getCurrentLayerBitmap(), 0, 0, filter);
                tempCanvas.restore();
                canvas.drawBitmap(temp, PlaneCorrectionTool.matrix, filter);
            } else {
                canvas.drawBitmap(BitmapManager.getCurrentLayerBitmap(), PlaneCorrectionTool.matrix, filter);
            }
            if(firstPoint != null && secondPoint != null && !show) canvas.drawLine(firstPoint.x, firstPoint.y, secondPoint.x, secondPoint.y, stroke);
            // Point markers are drawn straight in canvas coordinates, outside the layer matrix.
            if(firstPoint != null) canvas.drawCircle(firstPoint.x, firstPoint.y, 10, stroke);
            if(secondPoint != null) canvas.drawCircle(secondPoint.x, secondPoint.y, 10, stroke);
        } else {
            if(firstPoint != null && secondPoint != null && thirdPoint != null && fourthPoint != null && show) {
                Matrix matrix = new Matrix();
                // As in the line mode, the plane corners and their targets are mapped through
                // reverseMatrix, so the warp works in the same space as the layer bitmap.
                float[] src = new float[] { firstPoint.x, firstPoint.y, secondPoint.x, secondPoint.y, thirdPoint.x, thirdPoint.y, fourthPoint.x, fourthPoint.y };
                float[] dst = getAdjustedPlane();
                reverseMatrix.mapPoints(src);
                reverseMatrix.mapPoints(dst);
                // Four point pairs give setPolyToPoly a full perspective mapping from the placed
                // corners to the adjusted ones.
                matrix.setPolyToPoly(src, 0, dst, 0, 4);
                Bitmap temp = Bitmap.createBitmap(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight(), Bitmap.Config.ARGB_8888);
                Canvas tempCanvas = new Canvas(temp);
                tempCanvas.save();
                tempCanvas.setMatrix(matrix);
                tempCanvas.drawBitmap(BitmapManager.getCurrentLayerBitmap(), 0, 0, filter);
                tempCanvas.restore();
                canvas.drawBitmap(temp, PlaneCorrectionTool.matrix, filter);
            } else {
                canvas.drawBitmap(BitmapManager.getCurrentLayerBitmap(), PlaneCorrectionTool.matrix, filter);
            }
            if(firstPoint != null) canvas.drawCircle(firstPoint.x, firstPoint.y, 10, stroke);
            if(secondPoint != null) canvas.drawCircle(secondPoint.x, secondPoint.y, 10, stroke);
            if(thirdPoint != null) canvas.drawCircle(thirdPoint.x, thirdPoint.y, 10, stroke);
            if(fourthPoint != null) canvas.drawCircle(fourthPoint.x, fourthPoint.y, 10, stroke);
            if(!show) {
                if(firstPoint != null && secondPoint != null) canvas.drawLine(firstPoint.x, firstPoint.y, secondPoint.x, secondPoint.y, stroke);
                if(secondPoint != null && thirdPoint != null) canvas.drawLine(secondPoint.x, secondPoint.y, thirdPoint.x, thirdPoint.y, stroke);
                if(thirdPoint != null && fourthPoint != null) canvas.drawLine(thirdPoint.x, thirdPoint.y, fourthPoint.x, fourthPoint.y, stroke);
                if(fourthPoint != null && firstPoint != null) canvas.drawLine(firstPoint.x, firstPoint.y, fourthPoint.x, fourthPoint.y, stroke);
            }
        }

        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(BitmapManager.getCurrentLayerBitmap().getWidth(), 0);
        path.lineTo(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight());
        path.lineTo(0, BitmapManager.getCurrentLayerBitmap().getHeight());
        path.close();
        // No local matrix is in scope here, so this is the static canvas matrix, and the path
        // outlines the layer's bounds as drawn on the canvas.
        path.transform(matrix);
        canvas.drawPath(path, stroke);
    }

    private static float[] getAdjustedPlane() {
        return new float[] { firstPoint.x, firstPoint.y, secondPoint.x, secondPoint.y + 10, thirdPoint.x + 10, thirdPoint.y - 5, fourthPoint.x, fourthPoint.y - 5 };
    }

    private static float[] getAdjustedLine() {
        Line line = new Line(firstPoint, secondPoint);
        // Half the length of the placed line; the target line reaches this far on each side of the
        // same centre at angle 0, so it is horizontal and as long as the original.
        float length = line.getLength() / 2;
        double angle = 0;
        Point center = line.getCenter();
        float newStartX = (float) (center.x - length * Math.cos(angle));
        float newStartY = (float) (center.y - length * Math.sin(angle));
        float newEndX = (float) (center.x + length * Math.cos(angle));
        float newEndY = (float) (center.y + length * Math.sin(angle));
        float dist1 = UsefulMethods.dist(firstPoint.x, firstPoint.y, newStartX, newStartY);
        float dist2 = UsefulMethods.dist(secondPoint.x, secondPoint.y, newStartX, newStartY);
        Point point1 = new Point(newStartX, newStartY);
        Point point2 = new Point(newEndX, newEndY);
        point1.transform(reverseMatrix);
        point2.transform(reverseMatrix);
        // Pairs each target end with the nearer placed point, so the warp keeps the points' order
        // instead of rotating the layer a half turn. For first (0, 0) and second (30, 40): the
        // centre is (15, 20), the half length is 25, and the ends are (-10, 20) and (40, 20).
        // first lies about 22.4 from (-10, 20) and second about 44.7, so first maps to the left
        // end.
        if(dist1 < dist2) {
            return new float[] { point1.x, point1.y, point2.x, point2.y };
        } else {

            return new float[] { point2.x, point2.y, point1.x, point1.y };
        }
    }

    public static void apply(final Matrix matrix) {
    }

    public static void onDown(float x, float y) {
        if(mode == LINE) {
            // Each touch fills the next empty slot until the mode's points are placed; after that,
            // touches pick the nearest existing point.
            if(firstPoint == null) {
                firstPoint = new Point(x, y);
                activePoint = firstPoint;
            } else if(secondPoint == null) {
                secondPoint = new Point(x, y);
                activePoint = secondPoint;
            } else {
                activePoint = getClosestPoint(x, y);
            }
        } else {
            if(firstPoint == null) {
                firstPoint = new Point(x, y);
                activePoint = firstPoint;
            } else if(secondPoint == null) {
                secondPoint = new Point(x, y);
                activePoint = secondPoint;
            } else if(thirdPoint == null) {
                thirdPoint = new Point(x, y);
                activePoint = thirdPoint;
            } else if(fourthPoint == null) {
                fourthPoint = new Point(x, y);
                activePoint = fourthPoint;
            } else {
                // In PLANE mode the chosen corner also jumps to the touch, while in LINE mode it
                // stays where it is and moves only with the drag.
                activePoint = getClosestPoint(x, y);
                activePoint.x = x;
                activePoint.y = y;
            }
        }
        // The touch position becomes the origin for the first onMove delta.
        downX = x;
        downY = y;
    }

    private static Point activePoint;
    private static float downX;
    private static float downY;
    /**
     * Linear scan over the placed points using UsefulMethods.dist. On a tie the earlier point in
     * first-to-fourth order is kept, because the comparison is strict. Returns null only when no
     * point is placed.
     */
    private static Point getClosestPoint(float x, float y) {
        List<Point> list = new ArrayList<Point>();
        if(firstPoint != null) list.add(firstPoint);
        if(secondPoint != null) list.add(secondPoint);
        if(thirdPoint != null) list.add(thirdPoint);
        if(fourthPoint != null) list.add(fourthPoint);
        Point result = null;
        float tempdist = 0;
        for(Point point : list) {
            float dist = UsefulMethods.dist(x, y, point.x, point.y);
            if(result == null || dist < tempdist) {
                result = point;
                tempdist = dist;
            }
        }
        return result;
    }

    public static void onMove(float x, float y) {
        // Moves the point by the change since the previous event, then resets the origin; a finger
        // going from (100, 100) to (110, 95) moves the point by (10, -5). activePoint is set by
        // onDown, which must come first.
        activePoint.x = activePoint.x + (x - downX);
        activePoint.y = activePoint.y + (y - downY);
        downX = x;
        downY = y;
    }

    /** Once every point of the mode is placed, a lift shows the corrected preview. */
    public static void onUp() {
        show = mode == LINE ? secondPoint != null : fourthPoint != null;
    }


}
