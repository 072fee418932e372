/*
 * Renders a rotational symmetry effect and an on-screen guide for it, using static state shared by
 * all callers. init must run first: it sets the centre, the number of planes, the angle and the
 * mask width, styles the paints, and stores the render bounds and two matrices that draw needs.
 * draw copies the filter bitmap into each wedge, rotated by that wedge's multiple of the plane
 * angle, then overlays a translucent mask, divider lines and a centre handle. onDown decides
 * whether a touch grabs the centre to move it or the first mask line to rotate it, and onMove
 * applies that edit.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

public class SymmetryTool {

    /**
     * These paints get their styles only in init.
     */
    static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    static Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    static Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static Paint normal = new Paint(Paint.ANTI_ALIAS_FLAG);
    static Paint srcIn = new Paint(Paint.ANTI_ALIAS_FLAG);

    //mask settings
    private static float mask;
    /**
     * Used as a loop bound; init's 6 gives wedges of 2π/6. mask is a fraction of π: the mask lines
     * sit at ±mask·π, so 1/6 gives ±30°.
     */
    private static float planes;
    /**
     * Rotation in radians; onMove sets it when the ROTATE edit is active.
     */
    private static float angle;
    /**
     * Centre in screen coordinates; init places it at the middle of the camera view.
     */
    private static float px, py;

    //reference to bounds of render
    private static RectF bounds;
    /**
     * draw maps the centre through reverseMatrix into the bitmap's space, then draws each wedge
     * layer to the canvas through matrix.
     */
    private static Matrix matrix;
    private static Matrix reverseMatrix;


    /**
     * Last touch point while moving the centre, advanced on each move.
     */
    private static float downX, downY; //initial touch
    private static float downPx, downPy;
    private static float downAngle;
    private static boolean reflect;

    public static final int NONE = 0;
    public static final int MOVE = 1;
    public static final int ROTATE = 2;
    public static final int MASK = 3;

    /**
     * Set only by onDown; NONE makes onMove do nothing.
     */
    private static int editCase;

    public static void init(RectF bounds, Matrix matrix, Matrix reverseMatrix){
        px = Camera.w / 2;
        py = Camera.h / 2;
        planes = 6.0F;
        angle = 0.2f;
        mask = 1.0F / 6.0F;
        reflect = true;

        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(0xFF000000);
        stroke.setStrokeWidth(2.0F);
        stroke.setAlpha(200);

        normal.setStyle(Paint.Style.STROKE);
        normal.setColor(0xFF888888);
        normal.setStrokeWidth(2.0F);
        normal.setAlpha(200);

        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xFFFFFFFF);

        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(0xFFFFFFFF);
        maskPaint.setAlpha(100);

        srcIn.setStyle(Paint.Style.FILL);
        srcIn.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        SymmetryTool.bounds = bounds;
        SymmetryTool.matrix = matrix;
        SymmetryTool.reverseMatrix = reverseMatrix;

    }

    public static void draw(Canvas canvas, Bitmap filter){

        //temporary bitmap for holding mask layers
        Bitmap b = Bitmap.createBitmap((int)bounds.width(), (int)bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        Path temp = new Path();

        float a1 = (float)(Math.PI * 2.0 / planes);

        // Centres the first wedge on angle, e.g. 0.2 − π/6 with 6 planes.
        float startAngle = angle - a1 / 2.0F;
        // Rays twice the bitmap's longer side make each triangle reach far beyond the centre.
        float radius = 2 * Math.max(bounds.width(), bounds.height());

        //draw each segment of rotational symmetry
        for(int i = 0; i < planes; i++) {

            Point p = new Point(px, py);
            p.transform(reverseMatrix);

            float cx = p.x;
            float cy = p.y;

            // Wedge i spans startAngle + i·a1 to startAngle + (i+1)·a1, and its content is rotated
            // by i·a1.
            float p1 = i * a1;
            float p2 = (i + 1) * a1 + startAngle;

            temp.rewind();
            temp.moveTo(cx, cy);
            temp.lineTo((float)(cx + Math.cos(startAngle + p1) * radius), (float)(cy + Math.sin(startAngle + p1) * radius));
            temp.lineTo((float)(cx + Math.cos(p2) * radius), (float)(cy + Math.sin(p2) * radius));
            temp.close();

            // Cleared so the previous wedge's pixels are not drawn again.
            b.eraseColor(Color.TRANSPARENT);

            Matrix m = new Matrix();

            // The filter is rotated about the centre and then clipped to this wedge, so each wedge
            // shows the same content turned by its own multiple of a1.
            m.postRotate((float)Math.toDegrees(p1), cx, cy);

            c.save();
            c.clipPath(temp);
            c.drawBitmap(filter, m, null);
            c.restore();

            canvas.drawBitmap(b, matrix, null);

        }

        // b must not be used after this.
        b.recycle();

        Point p1 = new Point(px, py);
        double d = Camera.w * 2;
        p1.x += d * Math.cos(0.0);
        p1.y += d * Math.sin(0.0);
        // The mask lines are built unrotated, at 0 and ±mask·π; the canvas rotation below turns
        // them by angle.
        Line maskLine1 = new Line(px, py, p1.x, p1.y);

        Point p2 = new Point(px, py);
        p2.x += (Camera.w * 4) * Math.cos(mask * Math.PI);
        p2.y += (Camera.w * 4) * Math.sin(mask * Math.PI);
        Line maskLine2 = new Line(px, py, p2.x, p2.y);

        Point p3 = new Point(px, py);
        p3.x += (Camera.w * 4) * Math.cos(-mask * Math.PI);
        p3.y += (Camera.w * 4) * Math.sin(-mask * Math.PI);
        Line maskLine3 = new Line(px, py, p3.x, p3.y);

        canvas.save();
        // Everything drawn until restore is turned by angle around the centre.
        canvas.rotate((float)Math.toDegrees(angle), px, py);
        //draw mask
        temp.rewind();
        temp.addRect(new RectF(-Camera.w, -Camera.h, 2 * Camera.w, 2 * Camera.h), Path.Direction.CW);
        temp.moveTo(px, py);
        // With mask up to 0.5, both mask lines lie within 90° of the zero direction, so the
        // polygon passes only the right-hand corners; wider masks also pass the left-hand ones.
        if(mask <= 0.5F) {
            temp.lineTo(maskLine2.x2, maskLine2.y2);
            temp.lineTo(2 * Camera.w, 2 * Camera.h);
            temp.lineTo(2 * Camera.w, -Camera.h);
            temp.lineTo(maskLine3.x2, maskLine3.y2);
        }else{
            temp.lineTo(maskLine2.x2, maskLine2.y2);
            temp.lineTo(-Camera.w, 2 * Camera.h);
            temp.lineTo(2 * Camera.w, 2 * Camera.h);
            temp.lineTo(2 * Camera.w, -Camera.h);
            temp.lineTo(-Camera.w, -Camera.h);
            temp.lineTo(maskLine3.x2, maskLine3.y2);
        }
        temp.lineTo(px, py);
        canvas.drawPath(temp, maskPaint);

        // This zero-direction line is the one onDown accepts as the rotate handle.
        canvas.drawLine(maskLine1.x1, maskLine1.y1, maskLine1.x2, maskLine1.y2, stroke);

        float a2 = (float)(Math.PI * 2.0 / planes);
        // Dividers sit half a wedge off zero, e.g. at −30°, 30°, 90° and so on for 6 planes.
        float startAngle2 = -a2 / 2.0f;
        for(int i = 0; i < planes; i++){
            float x = (float)(px + (Camera.w * 2) * Math.cos(i * a2 + startAngle2));
            float y = (float)(py + (Camera.w * 2) * Math.sin(i * a2 + startAngle2));
            canvas.drawLine(px, py, x, y, stroke);
        }

        // The handle uses fixed pixel sizes: a 100-pixel circle and two 150-pixel arcs.
        canvas.drawCircle(px, py, 100.0F, stroke);
        canvas.drawArc(new RectF(px - 150, py - 150,
                px + 150, py + 150), 120.0F, 120.0F, true, stroke);
        canvas.drawArc(new RectF(px - 150, py - 150,
                px + 150, py + 150), -40.0F, 80.0F, true, stroke);

        canvas.restore();
    }

    public static void onDown(float x, float y){

        editCase = NONE;

        // A touch within 20 pixels of the centre moves it; otherwise the three mask lines are
        // rebuilt with angle added so they match the rotated drawing.
        if(UsefulMethods.dist(x, y, px, py) < 20.0F){
            editCase = MOVE;
            downX = x;
            downY = y;
        }else{
            Line maskLine1 = new Line(px, py, (float)(px + (Camera.w * 2) * Math.cos(angle)), (float)(py + (Camera.w * 2) * Math.sin(angle)));
            Line maskLine2 = new Line(px, py, (float)(px + (Camera.w * 4) * Math.cos(angle + mask * Math.PI)), (float)(py + (Camera.w * 4) * Math.sin(angle + mask * Math.PI)));
            Line maskLine3 = new Line(px, py, (float)(px + (Camera.w * 4) * Math.cos(angle - mask * Math.PI)), (float)(py + (Camera.w * 4) * Math.sin(angle - mask * Math.PI)));

            Point i = new Point(x, y);

            Point m1 = maskLine1.getClosestPoint(i, 5.0f);
            Point m2 = maskLine2.getClosestPoint(i, 5.0f);
            Point m3 = maskLine3.getClosestPoint(i, 5.0f);

            float distm1 = UsefulMethods.dist(x, y, m1.x, m1.y);
            float distm2 = UsefulMethods.dist(x, y, m2.x, m2.y);
            float distm3 = UsefulMethods.dist(x, y, m3.x, m3.y);

            // ROTATE only when the first line is strictly closest and within 20 pixels; ties leave
            // NONE.
            if(distm1 < distm2 && distm1 < distm3 && distm1 < 20.0f){
                editCase = ROTATE;
            }
        }

    }

    public static void onMove(float x, float y){

        // The finger's direction from the centre, used by ROTATE so the first mask line points at
        // the finger.
        float a = new Line(px, py, x, y).getAngle();

        switch (editCase){
            case MOVE:
                px += x - downX;
                py += y - downY;
                downX = x;
                downY = y;
                break;
            case ROTATE:
                angle = a;
                break;
        }

    }

    /**
     * Does nothing; editCase stays as it is until the next onDown.
     */
    public static void onUp(){

    }

}
