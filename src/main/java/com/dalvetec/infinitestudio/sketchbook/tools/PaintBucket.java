/*
 * Paint-bucket tool whose state lives in static fields. A touch samples the current layer's pixel
 * under the finger, and while the finger is down a ring in that colour is drawn at the touch
 * point. Lifting the finger passes the last point to the registered OnFillListener. onUp fires
 * only after onDown has set down, and cancel clears down so the pending fill is dropped. load and
 * save read and write tolerance and opacity in Main.prefs, defaulting to 60 and 255.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;

public class PaintBucket {

    private static Paint newFullPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static int tolerance = 60;
    public static int opacity = 255;
    public static final String PREF_PAINTBUCKET_TOLERENCE = "PREF_PAINTBUCKET_TOLERENCE";
    public static final String PREF_PAINTBUCKET_OPACITY = "PREF_PAINTBUCKET_OPACITY";

    private static int prevX;
    private static int prevY;
    /**
     * Set by onDown and cleared by onUp or cancel; it gates both draw and the listener call.
     */
    private static boolean down;
    private static boolean filling;

    public static int color = Color.BLACK;

    private static int circleSize = 100;

    public static float smooth = 0.5f;

    private static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static void init() {
        newFullPaint.setColor(color);
        newFullPaint.setAlpha(255);
        newFullPaint.setStyle(Paint.Style.FILL);

        stroke.setColor(Color.LTGRAY);
        stroke.setDither(true);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeCap(Paint.Cap.ROUND);
        stroke.setStrokeWidth(3);
        stroke.setShadowLayer(2, 1, 1, Color.DKGRAY);

        // Leaves circleSize as the smallest of the screen width, the screen height and 460; a
        // 1080x1920 screen gives 460, a 400x800 screen gives 400.
        circleSize = Camera.screen_w;
        if(circleSize > 854) circleSize = 854;
        if(circleSize > 480) circleSize = 480;
        if(circleSize > Camera.screen_h) circleSize = Camera.screen_h;
        if(circleSize > 460) circleSize = 460;
    }

    public static void onDown(int x, int y){
        Point point = new Point(x, y);
        prevX = (int) point.x;
        prevY = (int) point.y;

        Bitmap bitmap = BitmapManager.getCurrentLayerBitmap();
        // The sampled colour becomes the preview fill, with alpha forced to 255 so a translucent
        // source pixel still shows as a solid swatch.
        color = getColor(x, y, bitmap, null);
        newFullPaint.setColor(color);
        newFullPaint.setAlpha(255);

        down = true;
    }

    public static void onMove(int x, int y) {
        Point point = new Point(x, y);
        prevX = (int) point.x;
        prevY = (int) point.y;

        Bitmap bitmap = BitmapManager.getCurrentLayerBitmap();
        color = getColor(x, y, bitmap, null);
        newFullPaint.setColor(color);
        newFullPaint.setAlpha(255);
    }

    public static void onUp(){
        if(!down) return;
        down = false;
        // The listener gets the last point stored by onDown or onMove, so it must be set before a
        // touch ends.
        listener.onFill(prevX, prevY);
    }

    public interface OnFillListener {
        public void onFill(int x, int y);
    }

    public static OnFillListener listener;

    public static void draw(Canvas canvas) {
        if(!down) return;
        Point point = new Point(prevX, prevY);
        // prevX and prevY are stored untransformed, and Camera.getMatrix() maps them to where the
        // ring is drawn.
        point.transform(Camera.getMatrix());
        int x = (int) point.x;
        int y = (int) point.y;
        Path path = new Path();
        // The inner circle is counter-clockwise and the outer clockwise, so under the default
        // non-zero fill their windings cancel inside the inner circle and the fill is a ring. With
        // circleSize 460 the radii are 57 and 115 after integer division.
        path.addCircle(x, y, circleSize / 8, Path.Direction.CCW);
        path.addCircle(x, y, circleSize / 4, Path.Direction.CW);
        canvas.save();
        canvas.drawPath(path, newFullPaint);
        canvas.drawPath(path, stroke);
        canvas.restore();
    }

    public static Point getPoint() {
        return new Point(prevX, prevY);
    }

    public static int getColor(int x, int y, Bitmap layer, Bitmap underlay) {
        // Drawing at (-x, -y) onto a 1x1 bitmap leaves only pixel (x, y) at (0, 0). When there is
        // an underlay, the layer is composited over it first, so the result is the blended colour.
        // A point outside the layer leaves the pixel transparent, which returns 0.
        Bitmap composite = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(composite);
        if(underlay != null) canvas.drawBitmap(underlay, -x, -y, null);
        canvas.drawBitmap(layer, -x, -y, null);
        return composite.getPixel(0, 0);
    }

    public static void cancel() {
        down = false;
    }

    public static void load() {
        tolerance = Main.prefs.getInt(PREF_PAINTBUCKET_TOLERENCE, 60);
        opacity = Main.prefs.getInt(PREF_PAINTBUCKET_OPACITY, 255);
    }

    public static void save() {
        SharedPreferences.Editor editor = Main.prefs.edit();
        editor.putInt(PREF_PAINTBUCKET_TOLERENCE, tolerance);
        editor.putInt(PREF_PAINTBUCKET_OPACITY, opacity);
        editor.commit();
    }

}
