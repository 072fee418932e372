/*
 * Shows a chosen canvas size as a white page with a soft shadow, scaled to fit the view at the
 * same aspect ratio. setWidthHeight sets the size, writes it to a label and installs a click
 * handler. The handler passes the size to PainterLib and then calls the caller's listener.
 */
package com.dalvetec.painter.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.painter.PainterLib;

public class TemplateView extends View {

    /**
     * Default 100 x 100 draws a square page until setWidthHeight is called.
     */
    protected int width = 100, height = 100;

    private Paint backgroundPaint;
    private Paint shadowPaint;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A software layer is used so the shadow layer set on shadowPaint is rendered for the
        // rectangle.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        init();
    }

    protected void init() {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.WHITE);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setShadowLayer(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, Main.res.getDisplayMetrics()), 0, 0, Color.BLACK);
    }

    @Override
    public void draw(Canvas canvas) {

        // Keeps a 10 px margin. A 1920 x 1080 page in a 300 x 200 view gives size 180 and ratio
        // 0.5625, so the frame runs from (10, 10) to (190, 111.25).
        int size = Math.min(getWidth(), getHeight()) - 20;
        float ratio = Math.min(width, height) / (float) Math.max(width, height);
        float scaleX = 1, scaleY = 1;
        if(width >= height) {
            scaleY = ratio;
        } else {
            scaleX = ratio;
        }
        drawFrame(canvas, new RectF(10,10, 10 + scaleX * size, 10 + scaleY * size));
    }

    protected void drawFrame(Canvas canvas, RectF frame) {
        // The shadow rectangle goes first and the white one covers it, so only the blurred edge
        // shows.
        canvas.drawRect(frame, shadowPaint);
        canvas.drawRect(frame, backgroundPaint);
    }

    public void setWidthHeight(int[] wh, boolean landscape, final TextView view, final OnClickListener positiveListener) {
        // A landscape request swaps wh's entries only when Camera reports a screen taller than
        // wide, e.g. {1080, 1920} becomes 1920 x 1080.
        if(landscape && Camera.screen_h > Camera.screen_w) {
            width = wh[1];
            height = wh[0];
        } else {
            width = wh[0];
            height = wh[1];
        }

        view.setText(width + " x " + height);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // width and height are read at click time, and each call replaces the previous
                // handler.
                PainterLib.setNewProjectWidth(width);
                PainterLib.setNewProjectHeight(height);
                positiveListener.onClick(v);

            }
        });
    }

}
