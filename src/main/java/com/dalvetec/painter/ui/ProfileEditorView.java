/*
 * Draws an editable profile curve whose geometry and control points live in PainterLib, and
 * forwards touches to PainterLib to edit them. Each draw() first syncs the padded drawing area
 * into PainterLib. It then decodes PainterLib's float-encoded path commands onto a clipped canvas
 * and draws a knob for each control point outside the clip. Every touch event goes to the matching
 * PainterLib profile call, posts message 2 on Main.handler, requests a redraw and then calls the
 * update listener.
 */
package com.dalvetec.painter.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.ui.KnobDrawable;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;

public class ProfileEditorView extends View {

    private static final float SHADOW_SIZE = 4f;
    private Paint paint;
    private Paint shadow;
    private float shadowSize;
    private OnClickListener listener;

    private KnobDrawable knob;

    public ProfileEditorView(Context context, AttributeSet attr) {
        super(context, attr);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is 4dp in pixels, truncated to whole pixels; drawPath() may change this
        // paint's style, width and colour, and those changes carry into later frames.
        paint.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHADOW_SIZE, Main.res.getDisplayMetrics()));

        shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setStyle(Paint.Style.FILL);
        shadow.setColor(Color.argb(100, 0, 0, 0));
        // Half of SHADOW_SIZE, converted from dp to pixels.
        shadowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHADOW_SIZE / 2, Main.res.getDisplayMetrics());

        knob = new KnobDrawable();

    }

    public void draw(Canvas canvas) {

        int x1 = getPaddingLeft();
        int y1 = getPaddingTop();
        // x2 and y2 are the view size minus both paddings, not offset by the left or top padding.
        int x2 = getWidth() - (getPaddingLeft() + getPaddingRight());
        int y2 = getHeight() - (getPaddingTop() + getPaddingBottom());

        // Setup runs again only when any of the four values differ from what PainterLib reports,
        // so an unchanged layout is not set up anew each frame.
        if (x1 != PainterLib.getEditProfileLeft() || y1 != PainterLib.getEditProfileTop() || x2 != PainterLib.getEditProfileRight() || y2 != PainterLib.getEditProfileBottom()) {
            PainterLib.setupEditProfile(x1, y1, x2, y2);
        }

        //Draw the profile curve line
        canvas.save();
        // Only the curve is clipped to the padded area; knobs are drawn after restore and may
        // extend into the padding.
        canvas.clipRect(x1, y1, x2, y2);
        float[] pathData = PainterLib.getEditProfilePathData();
        drawPath(canvas, pathData, paint);
        canvas.restore();

        //Draw control points
        int numControls = PainterLib.getNumberOfEditProfileControls();
        if (numControls > 0) {
            int activeIndex = PainterLib.getEditProfileAdjustIndex();
            ControlPoint[] controls = new ControlPoint[numControls];
            for (int i = 0; i < numControls; i++) {
                float x = PainterLib.getEditProfileControlPointX(i);
                float y = PainterLib.getEditProfileControlPointY(i);
                controls[i] = new ControlPoint();
                controls[i].x = x;
                controls[i].y = y;
                controls[i].active = PainterLib.getEditProfileControlPointActive(i);

                // When the adjusted point is interior, its two neighbours get a cancel overlay:
                // with 5 points and index 2, points 1 and 3 are marked. An index of 0, the last
                // index or anything below 0 marks none.
                if (activeIndex > 0 && activeIndex < numControls - 1) {
                    if (i == activeIndex - 1 || i == activeIndex + 1)
                        controls[i].cancel = true;
                    else
                        controls[i].cancel = false;
                } else {
                    controls[i].cancel = false;
                }
                drawControl(canvas, controls[i], x, y);
            }
        }

    }

    void drawControl(Canvas canvas, ControlPoint control, float x, float y) {
        // The knob is a square of side 2 × size centred on the point, highlighted when active and
        // white otherwise.
        float size = PainterLib.getUIControlSize();
        knob.setColor(control.active ? ThemeManager.getHighlightColor() : Color.WHITE);
        knob.setBounds((int) (x - size), (int) (y - size), (int) (x + size), (int) (y + size));
        knob.draw(canvas);
        if (control.cancel) {
            // The cancel icon is fetched on each call and stretched over the knob bounds.
            Drawable cancel = getResources().getDrawable(R.drawable.cancel);
            cancel.setBounds(knob.getBounds());
            cancel.draw(canvas);
        }
    }

    /**
     * Decodes a stream in which each command value is followed by its operands. Segment commands
     * collect into one Path that is drawn when a style command arrives or at the end. Circles and
     * ovals are drawn at once with the current paint. Unknown commands consume only their own
     * entry.
     */
    void drawPath(Canvas canvas, float[] path, Paint paint) {
        if (path != null) {
            if (path.length != 0) {
                Path oPath = new Path();
                boolean draw = false;
                for (int i = 0; i < path.length; i++) {
                    int type = (int) path[i];
                    switch (type) {
                        case 0:
                            oPath.close();
                            break;
                        case 1://PAINTER_LIB.PATHDATA.MOVE:
                            // path[(i++) + 1] reads the entry after the index and then advances,
                            // so two reads take path[i+1] and path[i+2] and leave i on the last
                            // operand; the loop's i++ then reaches the next command.
                            oPath.moveTo(path[(i++) + 1], path[(i++) + 1]);
                            draw = true;
                            break;
                        case 2://PAINTER_LIB.PATHDATA.LINE:
                            oPath.lineTo(path[(i++) + 1], path[(i++) + 1]);
                            draw = true;
                            break;
                        case 3://PAINTER_LIB.PATHDATA.QUAD:
                            oPath.quadTo(path[(i++) + 1], path[(i++) + 1], path[(i++) + 1], path[(i++) + 1]);
                            draw = true;
                            break;
                        case 4://PAINTER_LIB.PATHDATA.CUBIC:
                            oPath.cubicTo(path[(i++) + 1], path[(i++) + 1], path[(i++) + 1], path[(i++) + 1], path[(i++) + 1], path[(i++) + 1]);
                            draw = true;
                            break;
                        case 5://PAINTER_LIB.PATHDATA.SQUARE:
                            // Rectangle from corners (path[i+1], path[i+2]) and (path[i+3],
                            // path[i+4]) as a closed contour; five entries are skipped, the fifth
                            // unread.
                            oPath.moveTo(path[i + 1], path[i + 2]);
                            oPath.lineTo(path[i + 3], path[i + 2]);
                            oPath.lineTo(path[i + 3], path[i + 4]);
                            oPath.lineTo(path[i + 1], path[i + 4]);
                            oPath.lineTo(path[i + 1], path[i + 2]);
                            oPath.close();
                            i += 5;
                            draw = true;
                            break;
                        case 6:
                            // Skips six operands without adding geometry, yet still marks the path
                            // for drawing.
                            i += 6;
                            draw = true;
                            break;
                        case 7:
                            // Centre and radius come from three operands; four are skipped, the
                            // fourth unread.
                            canvas.drawCircle(path[i + 1], path[i + 2], path[i + 3], paint);
                            i += 4;
                            break;
                        case 8:
                            // Oval bounded by two corners, rotated about its centre by the radians
                            // at path[i+5]. Example: (10,20) and (50,40) give centre (30,30), size
                            // 40×20 and bounds 10,20,50,40.
                            float dX = Math.abs(path[i + 1] - path[i + 3]);
                            float dY = Math.abs(path[i + 2] - path[i + 4]);
                            float cX = (path[i + 1] + path[i + 3]) / 2;
                            float cY = (path[i + 2] + path[i + 4]) / 2;
                            i += 5;
                            if (path[i] != 0.0f) {
                                canvas.save();
                                canvas.translate(cX, cY);
                                canvas.rotate((float) Math.toDegrees(path[i]));
                                canvas.translate(-cX, -cY);
                                canvas.drawOval(new RectF(cX - dX / 2, cY - dY / 2, cX + dX / 2, cY + dY / 2), paint);
                                canvas.restore();
                            } else {
                                canvas.drawOval(new RectF(cX - dX / 2, cY - dY / 2, cX + dX / 2, cY + dY / 2), paint);
                            }
                            break;
                        case 9:
                            i += 6;
                            break;
                        case 10:
                            // Pending segments are drawn first so they keep the style they were
                            // built under.
                            if (draw) {
                                canvas.drawPath(oPath, paint);
                                oPath.reset();
                                draw = false;
                            }
                            // Width 0 means fill; otherwise stroke at that width.
                            if (path[i + 5] == 0)
                                paint.setStyle(Paint.Style.FILL);
                            else {
                                paint.setStyle(Paint.Style.STROKE);
                                paint.setStrokeWidth(path[i + 5]);
                            }
                            // Colour is the theme icon colour with alpha from path[i+4] as a 0–1
                            // fraction, so 0.5 gives 127.
                            paint.setColor(Color.argb((int) (path[i + 4] * 255), Color.red(ThemeManager.getIconColor()),
                                    Color.green(ThemeManager.getIconColor()), Color.blue(ThemeManager.getIconColor())));
                            // Five operands are consumed, of which only the last two are read.
                            i += 5;
                            break;
                    }
                }
                // Draws whatever segments remain after the last command.
                if (draw)
                    canvas.drawPath(oPath, paint);
            }
        }
    }

    /**
     * A Point plus the two flags drawControl needs: active picks the knob colour, cancel adds the
     * overlay.
     */
    private class ControlPoint extends Point {
        boolean active;
        boolean cancel;
    }

    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                PainterLib.profileDown(x, y);
                Main.handler.sendEmptyMessage(2);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                PainterLib.profileMove(x, y);
                Main.handler.sendEmptyMessage(2);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                PainterLib.profileUp(x, y);
                Main.handler.sendEmptyMessage(2);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                PainterLib.profileCancel();
                Main.handler.sendEmptyMessage(2);
                invalidate();
                break;
        }
        // Runs after every event, including actions not handled above, not only on a click.
        if (listener != null)
            listener.onClick(this);
        // Always consumes the gesture so MOVE and UP keep arriving.
        return true;
    }

    /**
     * Separate from View.setOnClickListener; this listener fires on each touch event.
     */
    public void setUpdateListener(OnClickListener listener) {
        this.listener = listener;
    }

}
