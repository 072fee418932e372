/*
 * Draws a preview of a painting profile inside the view's padded area: a border, the profile's
 * shapes, then faint guide lines at the thirds plus one diagonal. The shapes come from PainterLib
 * as a flat float array, which drawPath reads as a sequence of records, each an opcode followed by
 * its arguments. Nothing is drawn until setProfileID supplies an ID other than -1. setProfileID
 * then requests a redraw.
 */
package com.dalvetec.painter.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.painter.PainterLib;

public class ProfileView extends View{

    /**
     * Shared stroke paint; each draw pass changes its color, alpha and width, so draw sets them
     * again at the start. setColor also replaces the alpha of 60 left from the previous pass.
     */
    private Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int profileID = -1;
    private OnClickListener listener;

    /**
     * Two dip converted to pixels, e.g. 4 px on a display with density 2; the guide lines use a
     * quarter of this.
     */
    private float strokeSize = 2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, Main.res.getDisplayMetrics());

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeSize);
    }

    @Override
    public void draw(Canvas canvas) {
        if(profileID == -1) {
            return;
        }

        p.setColor(ThemeManager.getIconColor());
        p.setStrokeWidth(strokeSize);

        int left = getPaddingLeft();
        int top = getPaddingTop();
        // w and h are the right and bottom edges of the content box, not sizes; the sizes are
        // taken as w - left and h - top.
        int w = getWidth() - getPaddingRight();
        int h = getHeight() - getPaddingBottom();

        canvas.save();
        // Clipping keeps every stroke inside the padding, so the outer half of the border stroke
        // is cut away.
        canvas.clipRect(left, top, w, h);

        canvas.drawRect(left, top, w, h, p);
        // PainterLib gets the content origin and size, e.g. padding 8 in a 100 x 100 view gives
        // origin (8, 8) and size 84 x 84.
        float[] data = PainterLib.getProfilePathData(profileID, left, top, w - left, h - top);
        drawPath(canvas, data, p);

        // Guides are drawn after the profile, at alpha 60 of 255 and a quarter of the stroke
        // width.
        p.setAlpha(60);
        p.setStrokeWidth(strokeSize * 0.25f);


        int width = w - left;
        int height = h - top;
        Path path = new Path();

        // Vertical guides at one and two thirds of the width, e.g. x = 35.72 and 64.28 for left 8
        // and width 84.
        path.moveTo(left + width * 0.33f, top);
        path.lineTo(left + width * 0.33f, h);
        path.moveTo(left + width * 0.67f, top);
        path.lineTo(left + width * 0.67f, h);
        path.moveTo(left, top + height * 0.33f);
        path.lineTo(w, top + height * 0.33f);
        path.moveTo(left, top + height * 0.67f);
        path.lineTo(w, top + height * 0.67f);

        //Diagonal
        path.moveTo(left, h);
        path.lineTo(w, top);

        canvas.drawPath(path, p);

        // Removes the clip set above.
        canvas.restore();
    }

    /**
     * Reads records by casting the float at i to an int code and advancing i by that record's
     * length. Codes 1 to 6 add to a pending Path and set onJoin, code 10 draws and clears it, and
     * circles and ovals are drawn at once. A circle or oval therefore lands beneath shapes still
     * pending in the path.
     */
    void drawPath(Canvas canvas, float [] data, Paint paint) {
        if(data == null || data.length == 0) {
            return;
        }
        Path p = new Path();
        boolean onJoin = false;
        float x1, y1, x2, y2;
        int i = 0;
        while(i < data.length) {
            // Unknown codes advance one slot, so reading goes on at the next value.
            int code = (int) data[i];
            switch(code) {
                default:
                    i += 1;
                    break;
                case 1:
                    // A record must hold all its arguments; a truncated one throws
                    // ArrayIndexOutOfBoundsException.
                    p.moveTo(data[i+1], data[i+2]);
                    i += 3;
                    onJoin = true;
                    break;
                case 2:
                    p.lineTo(data[i+1], data[i+2]);
                    i += 3;
                    onJoin = true;
                    break;
                case 3:
                    p.quadTo(data[i+1], data[i+2], data[i+3], data[i+4]);
                    i += 5;
                    onJoin = true;
                    break;
                case 4:
                    p.cubicTo(data[i+1], data[i+2], data[i+3], data[i+4], data[i+5], data[i+6]);
                    i += 7;
                    onJoin = true;
                    break;
                case 5:
                    //Rectangle
                    p.moveTo(data[i+1], data[i+2]);
                    // Corners are (data[i+1], data[i+2]) and (data[i+3], data[i+4]); the record is
                    // six slots long, so its last value is not read.
                    p.lineTo(data[i+3], data[i+2]);
                    p.lineTo(data[i+3], data[i+4]);
                    p.lineTo(data[i+1], data[i+4]);
                    p.lineTo(data[i+1], data[i+2]);
                    p.close();
                    i += 6;
                    onJoin = true;
                    break;
                // Flushes the pending path only when it holds segments, and steps over a six-slot
                // record, reading only its code.
                case 10:
                    if(onJoin) {
                        canvas.drawPath(p, paint);
                        p.reset();
                    }
                    i += 6;
                    onJoin = false;
                    break;
                // Takes seven slots and adds no segment, but still marks the path as pending.
                case 6:
                    //Skipped
                    i += 7;
                    onJoin = true;
                    break;

                // Closes the current subpath and leaves onJoin unchanged.
                case 0:
                    p.close();
                    i += 1;
                    break;
                case 7:
                    // The circle's center is at i+1 and i+2 and its radius at i+3, in a five-slot
                    // record.
                    float r = data[i + 3];
                    canvas.drawCircle(data[i + 1], data[i + 2], r, paint);
                    i += 5;
                    break;
                case 8:
                    x1 = data[i + 1];
                    y1 = data[i + 2];
                    x2 = data[i + 3];
                    y2 = data[i + 4];
                    // The oval fits the box spanned by the two points, e.g. (10, 20) and (30, 60)
                    // give a 20 x 40 oval centered at (20, 40).
                    float width = Math.abs(x1-x2);
                    float height = Math.abs(y1-y2);
                    float cx = (data[i + 1] + data[i + 3]) / 2;
                    float cy = (data[i + 2] + data[i + 4]) / 2;
                    float ang = data[i + 5];
                    // The angle is in radians; translating to the center, rotating and translating
                    // back turns the oval about its own center.
                    if(ang != 0) {
                        canvas.save();

                        canvas.translate(cx, cy);
                        float degreeAngle = (float) Math.toDegrees(ang);
                        canvas.rotate(degreeAngle);
                        canvas.translate(-cx, -cy);
                        canvas.drawOval(new RectF(cx - width / 2f, cy - height / 2f, cx + width / 2, cy + height / 2f), paint);

                        canvas.restore();
                    } else {
                        canvas.drawOval(new RectF(cx - width / 2f, cy - height / 2f, cx + width / 2, cy + height / 2f), paint);
                    }
                    i += 6;
                    break;
                case 9:
                    //Skipped
                    i += 7;
                    break;

            }
        }
        // Draws whatever the last record left pending.
        if(onJoin) {
            canvas.drawPath(p, paint);
        }
    }

    /**
     * postInvalidate may be called from any thread.
     */
    public void setProfileID(int profileID){
        this.profileID = profileID;
        postInvalidate();
    }

}
