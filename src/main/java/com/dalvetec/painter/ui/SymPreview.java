/*
 * Draws a schematic of PainterLib's current symmetry setting around the view's center. It uses
 * dashed grey lines for axes and copies of the sym_stroke drawable for the mirrored strokes. Mode
 * 5 is shown as mode 4 or 3, depending on the mirror flag. Other values outside 0 to 4 draw only
 * the translucent background. All sizes scale from half the larger view side.
 */
package com.dalvetec.painter.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;

public class SymPreview extends View{

    /**
     * Cached by draw so drawCenterImage can size shapes without taking the view size again.
     */
    private int width, height;

    public SymPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {

        width = getWidth();
        height = getHeight();

        // Before layout the size is zero, so drawing is retried every 50 ms until it is known.
        if(width == 0 || height == 0) {
            postInvalidateDelayed(50);
            return;
        }

        canvas.drawColor(Color.argb(50, 255, 255, 255));

        canvas.save();

        // Moves the origin to the center so every mode draws around (0, 0); integer division drops
        // half a pixel on odd sizes.
        canvas.translate(width / 2, height / 2);

        drawCenterImage(canvas);

        canvas.restore();

    }

    private void drawCenterImage(Canvas canvas) {
        int mode = PainterLib.getSymmetryType();
        Resources res = getResources();

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xffcccccc);
        p.setDither(true);
        // Dashes of 5 px on and 5 px off, shifted by a phase of 1.
        p.setPathEffect(new DashPathEffect(new float[] {5, 5, 5, 5}, 1));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(2);

        //Type 5 is previewed as type 4 when mirrored, otherwise as type 3
        if(mode == 5) {
            if(PainterLib.getSymmetryMirror()) {
                mode = 4;
            } else {
                mode = 3;
            }
        }

        // For a 200 x 120 view, s = 100: each axis line is 100 long and each stroke drawable is 20
        // wide by 100 tall.
        float s = 0.5f * Math.max(width, height);
        switch(mode) {
            case 1:
                //Paths
                canvas.drawLine(0, -s / 2f, 0, s / 2f, p);

                //Mirrors
                Drawable path = res.getDrawable(R.drawable.sym_stroke);
                // The stroke is drawn twice: once moved s/4 left, once mirrored so it appears s/4
                // right and flipped.
                path.setBounds((int) (-s / 10f), (int) (-s / 2f), (int) (s / 10f), (int) (s / 2f));

                canvas.save();
                canvas.translate(-s / 4f, 0);
                path.draw(canvas);
                canvas.restore();
                canvas.save();
                // After flipping x, translating by -s/4 lands at +s/4 on screen.
                canvas.scale(-1, 1);
                canvas.translate(-s / 4f, 0);
                path.draw(canvas);
                canvas.restore();
                break;
            case 2:
                canvas.save();
                // Same as mode 1 turned a quarter turn, so the axis is horizontal and the strokes
                // sit on either side of it.
                canvas.rotate(90);

                //Paths
                canvas.drawLine(0, -s / 2f, 0, s / 2f, p);

                //Mirrors
                path = res.getDrawable(R.drawable.sym_stroke);
                path.setBounds((int) (-s / 10f), (int) (-s / 2f), (int) (s / 10f), (int) (s / 2f));

                canvas.save();
                canvas.translate(-s / 4f, 0);
                path.draw(canvas);
                canvas.restore();
                canvas.save();
                canvas.scale(-1, 1);
                canvas.translate(-s / 4f, 0);
                path.draw(canvas);
                canvas.restore();

                canvas.restore();
                break;
            case 4:
                int planes = PainterLib.getSymmetryPlanes();
                canvas.save();
                // The half turn makes translate(0, s/4) move the strokes toward the top.
                canvas.rotate(180);
                // Lines step 180/planes degrees and each passes through the center, so each turn
                // and its 180 degree partner coincide. planes = 3 gives six lines drawn over three
                // distinct axes.
                for (int i = 0; i < planes * 2; i++) {
                    canvas.save();
                    canvas.rotate(360f / (planes * 2) * i);
                    canvas.drawLine(0, -s / 2f, 0, s / 2f, p);
                    canvas.restore();
                }
                // One mirrored stroke pair per plane, turned 360/planes degrees apart and pushed
                // s/4 from the center.
                for (int i = 0; i < planes; i++) {
                    canvas.save();

                    canvas.rotate(360f/planes * i);


                    canvas.translate(0, s / 4f);
                    path = res.getDrawable(R.drawable.sym_stroke);
                    path.setBounds((int) (-s / 10f), (int) (-s / 2f), (int) (s / 10f), (int) (s / 2f));

                    canvas.save();
                    canvas.translate(-s / 4f, 0);
                    path.draw(canvas);
                    canvas.restore();

                    canvas.save();
                    canvas.scale(-1, 1);
                    canvas.translate(-s / 4f, 0);
                    path.draw(canvas);
                    canvas.restore();

                    canvas.restore();

                }
                canvas.restore();

                break;
            case 3:
                planes = PainterLib.getSymmetryPlanes();
                canvas.save();
                canvas.rotate(180);
                float fan = PainterLib.getSymmetryFan();
                // Indices are centered on zero, e.g. planes 4 gives -2 to 1 and planes 5 gives -2
                // to 2. With fan 0.5 and 4 planes, the strokes sit at -90, -45, 0 and 45 degrees.
                for(int i = -(int)Math.floor(0.5f * planes); i < (int)Math.ceil(0.5f * planes); i++) {
                    canvas.save();
                    canvas.rotate(360f/planes * i * fan);

                    canvas.translate(0, s / 4f);
                    path = res.getDrawable(R.drawable.sym_stroke);
                    path.setBounds((int) (-s / 10f), (int) (-s / 2f), (int) (s / 10f), (int) (s / 2f));

                    path.draw(canvas);
                    canvas.restore();
                }
                canvas.restore();
                break;
            case 0:
                // One unmirrored stroke at the center.
                path = res.getDrawable(R.drawable.sym_stroke);
                path.setBounds((int) (-s / 10f), (int) (-s / 2f), (int) (s / 10f), (int) (s / 2f));
                path.draw(canvas);

                break;
        }
    }

}
