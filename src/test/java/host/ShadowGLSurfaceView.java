/*
 * The host's part for a GL surface: under Robolectric a GLSurfaceView has no surface, EGL or GPU,
 * so its renderer would never be called. This shadow of android.opengl.GLSurfaceView, registered
 * in robolectric.properties, calls the renderer on the main thread instead. Once the view is laid
 * out it gets onSurfaceCreated and onSurfaceChanged (through the view's own surfaceCreated and
 * surfaceChanged); requestRender draws one frame, the continuous mode one frame every 16 ms of
 * the looper's clock, and queueEvent runs its task in turn with the frames. Nothing is drawn:
 * the GL calls have no context behind them.
 */
package host;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {

    /**
     * This is the GLSurfaceView the shadow belongs to; Robolectric sets it.
     */
    @RealObject
    private GLSurfaceView view;

    /**
     * Every renderer call is posted to the main looper, so the test's control of that looper
     * decides when frames run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GLSurfaceView.Renderer renderer;
    /**
     * It starts in continuous mode, like a real GLSurfaceView.
     */
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    /**
     * created is true from surfaceCreated until surfaceDestroyed; framePending keeps at most one
     * frame queued at a time.
     */
    private boolean created, framePending;
    /**
     * This is the last size passed to onSurfaceChanged, kept so that a layout pass with no size
     * change is not reported again.
     */
    private int width, height;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared first so that a requestRender made from inside onDrawFrame can
            // queue the next frame.
            framePending = false;
            // After surfaceDestroyed a queued frame draws nothing, which also ends the continuous
            // loop.
            if (!created) return;
            renderer.onDrawFrame(null);
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                framePending = true;
                // In continuous mode the frame posts itself again 16 ms later on the looper's
                // clock, and it stays marked pending so that requestRender adds nothing in
                // between.
                handler.postDelayed(this, 16);
            }
        }
    };

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        // The listener runs on every layout pass for as long as the view lives; the checks inside
        // skip the passes that change nothing.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int w = view.getWidth(), h = view.getHeight();
                // A zero size means the view is not laid out yet. For example, a first layout at
                // 1080×1920 creates the surface and then changes it, a second layout at 1080×1920
                // returns here, and a rotation to 1920×1080 calls only surfaceChanged.
                if (w == 0 || h == 0 || (created && w == width && h == height)) return;
                // Calling through the view reaches this shadow's surfaceCreated and surfaceChanged
                // below, which keep created, width and height up to date.
                if (!created) view.surfaceCreated(view.getHolder());
                view.surfaceChanged(view.getHolder(), PixelFormat.OPAQUE, w, h);
            }
        });
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        created = true;
        renderer.onSurfaceCreated(null, null);
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        width = w;
        height = h;
        renderer.onSurfaceChanged(null, w, h);
        // A first frame follows every size change.
        requestRender();
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes; the renderer is not told, and any queued frame stops at its
        // check.
        created = false;
    }

    @Implementation
    protected void surfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        // The callback runs at once, because nothing is drawn and the redraw can count as
        // finished.
        finishDrawing.run();
    }

    @Implementation
    protected void setRenderMode(int mode) {
        renderMode = mode;
        // Switching to continuous starts the loop. Switching away leaves a running loop to stop
        // after its next frame, when the frame sees the new mode.
        if (mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) requestRender();
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        // A request made while a frame is pending is merged into that frame.
        if (framePending) return;
        framePending = true;
        handler.post(frame);
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        // Events go on the same main-looper queue as the frames, so they run in turn with them.
        handler.post(r);
    }

    /**
     * Pause and resume do nothing here, so a continuous loop keeps going whatever state the
     * activity is in.
     */
    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }
}
