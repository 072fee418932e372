/*
 * Shows a preview rectangle with the proportions of the new project's width and height held in
 * PainterLib, and lets the user resize those dimensions by dragging. draw() reads the current size
 * each frame. onTouchEvent() picks an axis once a drag passes a threshold and pushes new values
 * through getAdjustedWidth/getAdjustedHeight, which write straight to PainterLib. Those methods
 * clamp to a minimum of 64, to cached per-axis caps, to an optional width-to-height lock and to an
 * area limit. Touches are handled only once a Handler is set; it gets message 0 after each drag
 * step and 1 on release.
 */
package com.dalvetec.painter.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.paper.PaperSizes;

public class AspectRatioView extends View {

    private static final int WIDTH = 0;
    private static final int HEIGHT = 1;
    /**
     * Pixels a finger must travel from the down point on one axis before a drag starts; shorter
     * gestures end as clicks.
     */
    private static final int MOVE_DISTANCE = 10;

    private Paint backgroundPaint;
    private Paint shadowPaint;
    private Paint paperPaint;
    private Bitmap image;

    private boolean down;
    private float downX;
    private float downY;
    private boolean move;
    /**
     * Width-to-height ratio to keep, as height = width / lock; 0 or less leaves the axes
     * independent. Set it through lock() so the cached caps are recomputed.
     */
    public float lock = 0f;

    private Handler handler;
    /**
     * Per-axis caps derived from maxSize, lock and the texture limit; refreshed only on
     * ACTION_DOWN and in lock().
     */
    private int maxWidth;
    private int maxHeight;
    /**
     * Compared against width × height in greaterThanMaxSize(), so it acts as a pixel-area limit
     * there.
     */
    private int maxSize;
    private OnClickListener listener;

    /**
     * Creates the view in code, with the same layer type and paints as the XML constructor.
     */
    public AspectRatioView(Context context) {
        super(context);
        // Hardware-accelerated canvases on older Android versions do not draw shadow layers on
        // shapes, so this view renders in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        init();
    }

    public AspectRatioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        init();
    }

    private void init() {
        paperPaint = null;
        image = null;

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(0xffffffff);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Blur radius of 4dp in pixels, centred with no offset, in opaque black; draw() paints it
        // beneath the fill.
        shadowPaint.setShadowLayer(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, Main.res.getDisplayMetrics()), 0, 0, 0xff000000);
    }

    public void draw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Longest side of the preview, leaving 20 px of room in the smaller view dimension.
        int size = Math.min(width, height) - 20;

        // Short side over long side, applied to whichever axis is shorter so the long side spans
        // size. Example: view 400×300, project 1000×500 gives size 280, ratio 0.5, xRatio 1,
        // yRatio 0.5, and a rectangle from (60,80) to (340,220).
        float ratio = ((float) Math.min(PainterLib.getNewProjectWidth(), PainterLib.getNewProjectHeight()) / (float) Math.max(PainterLib.getNewProjectWidth(), PainterLib.getNewProjectHeight()));
        float xRatio;
        float yRatio;
        if (PainterLib.getNewProjectWidth() < PainterLib.getNewProjectHeight()) {
            xRatio = ratio;
            yRatio = 1.0f;
        } else {
            xRatio = 1.0f;
            yRatio = ratio;
        }

        RectF rect = new RectF(width / 2 - (float) (size / 2 * xRatio), height / 2 - (float) (size / 2 * yRatio),
                width / 2 + (float) (size / 2 * xRatio), height / 2 + (float) (size / 2 * yRatio));

        // While pressed but not dragging, the fills fade slightly as feedback; otherwise full
        // opacity returns and the paper goes back to alpha 100.
        if (down) {
            shadowPaint.setAlpha(240);
            backgroundPaint.setAlpha(240);
            if (paperPaint != null)
                paperPaint.setAlpha(85);
        } else {
            shadowPaint.setAlpha(255);
            backgroundPaint.setAlpha(255);
            if (paperPaint != null)
                paperPaint.setAlpha(100);
        }

        // Shadow first, then the fill over it, then the tiled paper, and last the image stretched
        // to the rectangle regardless of the image's own aspect.
        canvas.drawRect(rect, shadowPaint);
        canvas.drawRect(rect, backgroundPaint);
        if (paperPaint != null) canvas.drawRect(rect, paperPaint);

        if (image != null) {
            Rect source = new Rect(0, 0, image.getWidth(), image.getHeight());
            canvas.drawBitmap(image, source, rect, null);
        }
    }

    float direction = 1.0f;

    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here means the gesture is not taken, so its later events are not
        // delivered to this view.
        if (handler == null) return false;
        float x = event.getX();
        float y = event.getY();
        int w = getWidth();
        int h = getHeight();
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                down = true;
                move = false;
                // Caps are captured at the start of each gesture so the whole drag uses the same
                // limits.
                maxWidth = getMaxWidth();
                maxHeight = getMaxHeight();
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                // The axis is chosen once per gesture, horizontal first; direction is -1 on the
                // left or lower half so that dragging away from the centre always grows the
                // dimension.
                if (!move)
                    if (Math.abs(downX - x) > MOVE_DISTANCE) {
                        //Move horizontally
                        direction = (x < w / 2 ? -1.0f : 1.0f);
                        // Resetting the anchor keeps the threshold distance from being applied as
                        // a jump; the block below then re-applies the current size through the
                        // clamps.
                        downX = x;
                        adjustCase = WIDTH;
                        move = true;
                    } else if (Math.abs(downY - y) > MOVE_DISTANCE) {
                        //Move vertically
                        direction = (y > h / 2 ? -1.0f : 1.0f);
                        downY = y;
                        adjustCase = HEIGHT;
                        move = true;
                    }
                if (move) {
                    int dimension;
                    switch (adjustCase) {
                        case WIDTH:
                            // Doubled because the rectangle is centred, so each edge moves half
                            // the change. Example on the right half: width 1000, downX 200, x 215
                            // gives 1000 - (-15 × 2 × 1) = 1030.
                            dimension = (int) (PainterLib.getNewProjectWidth() - (downX - x) * 2.0f * direction);
                            // The return value is ignored; the adjust method writes the result
                            // into PainterLib itself.
                            getAdjustedWidth(dimension);
                            downX = x;
                            break;
                        case HEIGHT:
                            // Example on the lower half (direction -1): downY 300, y 310 gives
                            // height + (-10 × 2 × -1) = height + 20.
                            dimension = (int) (PainterLib.getNewProjectHeight() + (downY - y) * 2.0f * direction);
                            getAdjustedHeight(dimension);
                            downY = y;
                            break;
                    }
                    handler.sendEmptyMessage(0);
                }
                // Once a drag has started, the pressed feedback is dropped.
                down = !move;
                invalidate();

                break;

            case MotionEvent.ACTION_UP:
                // A gesture that never passed the threshold counts as a click.
                if (!move)
                    if (listener != null)
                        listener.onClick(this);

                down = false;
                move = false;
                invalidate();
                // Sent on every release, dragged or not.
                handler.sendEmptyMessage(1);

                break;
        }
        return true;
    }

    /**
     * Axis of the current drag, WIDTH or HEIGHT; read only while move is true.
     */
    private int adjustCase;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Overrides View's method: it recolours only the preview rectangle's fill, not the view's own
     * background, exactly as setPaperBackgroundColor does.
     */
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        postInvalidate();
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        postInvalidate();
    }

    public void setPaperBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        postInvalidate();
    }

    public void setImage(Bitmap image) {
        this.image = image;
        postInvalidate();
    }

    public void setPaper(Bitmap paper) {
        if (paper == null) {
            paperPaint = null;
        } else {
            paperPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Tiles the paper bitmap in both directions at half its pixel size; draw() later
            // resets its alpha to 100 or 85 depending on press state.
            Shader shader = new BitmapShader(paper, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            Matrix m = new Matrix();
            m.setScale(0.5f, 0.5f);
            shader.setLocalMatrix(m);
            paperPaint.setShader(shader);
            paperPaint.setAlpha(100);
        }
        postInvalidate();
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    //Applies the width, clamped and kept within the locked ratio and max size, and returns the resulting width
    public int getAdjustedWidth(int w) {
        return getAdjustedWidth(w, 0);
    }

    //Applies the height, clamped and kept within the locked ratio and max size, and returns the resulting height
    public int getAdjustedHeight(int h) {
        return getAdjustedHeight(h, 0);
    }

    public int getAdjustedWidth(int w, int count) {
        // Minimum of 64 px. Over the cap, a locked height is scaled by the same factor first:
        // maxWidth 2000, w 4000, height 3000 gives height 1500 and width 2000.
        if (w < 64)
            w = 64;
        if (w > maxWidth) {
            if (lock > 0)
                PainterLib.setNewProjectHeight((int) (PainterLib.getNewProjectHeight() * ((float) maxWidth / w)));
            w = maxWidth;
        }

        PainterLib.setNewProjectWidth(w);

        //Maintain lock
        if (lock > 0) {
            // Lock 1.5 with w 300 needs height 200. The width and height methods call each other
            // at most four levels deep; past that the lock is not enforced. On this corrective
            // path the call returns without the area check, which the innermost call performs.
            if (PainterLib.getNewProjectHeight() != (int) (w / lock)) {
                if (count < 4) {
                    int oldH = PainterLib.getNewProjectHeight();
                    int newH = getAdjustedHeight((int) (w / lock), count + 1);
                    if (oldH != newH)
                        PainterLib.setNewProjectHeight(newH);
                    return PainterLib.getNewProjectWidth();
                }
            }
        }

        if (greaterThanMaxSize()) {
            // The ratio is scaled by 10000 into integers for PaperSizes, so lock 1.5 gives {15000,
            // 10000}; unlocked, the current width/height ratio is used, and the returned pair
            // replaces both dimensions.
            float tLock = (lock == 0f ? (PainterLib.getNewProjectWidth() / (float) PainterLib.getNewProjectHeight()) : lock);
            tLock *= 10000f;
            int tSize = 10000;
            int[] size = PaperSizes.getSizeFromRatio(new int[]{(int) tLock, tSize}, maxSize);
            PainterLib.setNewProjectWidth(size[0]);
            PainterLib.setNewProjectHeight(size[1]);
        }

        return PainterLib.getNewProjectWidth();
    }

    public int getAdjustedHeight(int h, int count) {
        if (h < 64)
            h = 64;
        // Mirror of the width case: over the cap, a locked width is scaled by maxHeight/h before
        // clamping.
        if (h > maxHeight) {
            if (lock > 0)
                PainterLib.setNewProjectWidth((int) (PainterLib.getNewProjectWidth() * ((float) maxHeight / h)));
            h = maxHeight;
        }

        PainterLib.setNewProjectHeight(h);

        //Maintain lock
        if (lock > 0) {
            // A locked width must equal h × lock; the correction recurses through getAdjustedWidth
            // under the same depth limit.
            if (PainterLib.getNewProjectWidth() != (int) (h * lock)) {
                if (count < 4) {
                    int oldW = PainterLib.getNewProjectWidth();
                    int newW = getAdjustedWidth((int) (h * lock), count + 1);
                    if (oldW != newW)
                        PainterLib.setNewProjectWidth(newW);
                    return PainterLib.getNewProjectHeight();
                }
            }
        }

        // Same area fallback as in getAdjustedWidth, keeping the locked or current ratio.
        if (greaterThanMaxSize()) {
            float tLock = (lock == 0f ? (PainterLib.getNewProjectWidth() / (float) PainterLib.getNewProjectHeight()) : lock);
            tLock *= 10000f;
            int tSize = 10000;
            int[] size = PaperSizes.getSizeFromRatio(new int[]{(int) tLock, tSize}, maxSize);
            PainterLib.setNewProjectWidth(size[0]);
            PainterLib.setNewProjectHeight(size[1]);
        }

        return PainterLib.getNewProjectHeight();
    }

    private int getMaxWidth() {
        int value = maxSize;
        // Example: maxSize 4096, lock 2 gives 2048, then capped by PainterLib's texture limit.
        if (lock > 0) value = (int) (value / lock);
        int max = PainterLib.getMaxTextureSize();
        return (value > max ? max : value);
    }

    private int getMaxHeight() {
        int value = maxSize;
        // Multiplies where getMaxWidth divides: maxSize 4096, lock 2 gives 8192 before the texture
        // cap.
        if (lock > 0) value = (int) (value * lock);
        int max = PainterLib.getMaxTextureSize();
        return (value > max ? max : value);
    }

    public boolean greaterThanMaxSize() {
        int w = PainterLib.getNewProjectWidth();
        int h = PainterLib.getNewProjectHeight();
        // Compares the pixel area, e.g. 3000 × 2000 = 6,000,000, against maxSize.
        return w * h > maxSize;
    }

    /**
     * Pass 0 to unlock. The caps are recomputed at once so adjust calls made before the next touch
     * use the new ratio.
     */
    public void lock(float lock) {
        this.lock = lock;
        maxWidth = getMaxWidth();
        maxHeight = getMaxHeight();
    }

}
