/*
 * Turns finger, stylus, mouse-wheel, hover and multi-finger gestures on a GL surface into
 * painting, navigation and brush-setting calls on PainterLib, Camera and Hand, while
 * PainterGraphicsRenderer draws the frames. Gesture callbacks arrive on the UI thread, copy their
 * pointers and queue runnables onto the GL thread. There, screen coordinates are mapped into
 * canvas coordinates through Camera.getReverseMatrix before they reach PainterLib. A stroke runs
 * down, then move, then up or cancel, and these share fields such as the smoothed pressure, the
 * pan start point, the stylus flag and a saved colour. UI updates go out as numbered messages to
 * Main.handler, and init picks an EGL config that decides the zero-latency mode.
 */
package com.dalvetec.painter.ui;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.dalvetec.infinitestudio.ChromebookUtils;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GestureGLSurfaceView;
import com.dalvetec.infinitestudio.sketchbook.GestureViewController;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.sketchbook.Pointer;
import com.dalvetec.infinitestudio.sketchbook.PressureCooker;
import com.dalvetec.infinitestudio.sketchbook.tools.Hand;
import com.dalvetec.infinitestudio.utils.Debugger;
import com.dalvetec.infinitestudio.utils.UsefulMethods;
import com.dalvetec.painter.PainterColorPickerDialog;
import com.dalvetec.painter.PainterGraphicsRenderer;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.PainterZeroLatency;
import com.dalvetec.painter.PlaybackManager;
import com.dalvetec.painter.R;
import com.dalvetec.painter.zeroLatency.InkPoint;
import com.dalvetec.painter.zeroLatency.InkPredictor;
import com.dalvetec.painter.zeroLatency.ZeroLatencyCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Both constructors go through init, which registers one listener per gesture kind with the
 * GestureGLSurfaceView base. The static mode fields below are read each time a gesture fires, so a
 * change takes effect on the next gesture without rebuilding the view.
 */
public class MainView extends GestureGLSurfaceView {

    /**
     * Created with this view as its owner and installed by setRenderer in init. requestRender
     * calls its startAnimation, and up and cancel set its needsUpdate flag from the GL thread.
     */
    private PainterGraphicsRenderer renderer = new PainterGraphicsRenderer(this);

    /**
     * Mirrors the GLSurfaceView render mode so requestRender and requestRenderFromSuper can tell
     * whether an explicit super.requestRender is needed. It starts at RENDERMODE_CONTINUOUSLY to
     * match the mode set in init.
     */
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    /**
     * Per-input pressure adjusters. getPressure runs stylus pointers through stylusCooker and
     * every other pointer through fingerCooker before the value reaches PainterLib.
     */
    private PressureCooker stylusCooker, fingerCooker, tiltCooker;

    /**
     * Ten density-independent pixels converted to screen pixels, e.g. 20 px at a density of 2.
     * move uses it as the distance a pointer must travel before drawing resumes after a popup was
     * dismissed.
     */
    float dp10 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
            .getDisplayMetrics());

    private float prevX, prevY;

    /**
     * Last pressure returned by getPressure. A forced call replaces it outright; otherwise it is
     * eased toward the new reading.
     */
    private float pressure;

    /**
     * Chooses a stencil size of 8 or 0 in both EGL config specs and in the plain
     * setEGLConfigChooser call. With false, no stencil buffer is requested.
     */
    private boolean usesStencil = false;

    private boolean safeToUnbuffer = false;

    /**
     * Display rotation in quarter turns, set through setScreenRotation.
     * getTiltOrientationFromPointer subtracts PI/2 per quarter turn so stylus orientation follows
     * the screen.
     */
    private float screenRotation;
    /**
     * Read once in init. surfaceChanged sets the zero-latency buffer rotation only when this is
     * true.
     */
    private boolean mHasRotationSupport;

    /**
     * The interface fade now running, or null. showInterface and hideInterface cancel it before
     * building a new one, and each fade clears it when it ends.
     */
    private ValueAnimator animator;
    /**
     * When true, a stroke in single-buffer mode fades the interface container out, and most other
     * gestures and stroke ends fade it back in. init sets it to false.
     */
    private boolean hideInterface;

    /**
     * Static settings shared by every MainView. doubleTapMode picks the double-tap action (1
     * reset, 2 flip), and longPressMode picks the long-press action (1 eyedropper stroke, 2 reset
     * while held, 3 flip). stylusButton1 and stylusButton2 each choose the handleStylusButton case
     * for one barrel button.
     */
    public static int volumeMode, stylusButton1, stylusButton2, longPressMode, doubleTapMode, expressKeysMode;

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MainView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Order matters here. GLSurfaceView requires the EGL client version and the config chooser to
     * be set before setRenderer, which starts the GL thread; calling them afterwards throws an
     * IllegalStateException.
     */
    private void init(final Context context) {
        mHasRotationSupport = ZeroLatencyCompat.hasZeroLatencyWithRotationSupport(context);
        hideInterface = false;
        stylusCooker = new PressureCooker(context, "STYLUS-COOKER");
        fingerCooker = new PressureCooker(context, "FINGER-COOKER");
        tiltCooker = new PressureCooker(context, "TILT-COOKER");
        setEGLContextClientVersion(2);
        // With zero-latency support, the custom chooser tries a mutable render buffer config and
        // sets PainterZeroLatency's mode once it knows which config it took. Without support, a
        // plain RGB 888 config with no alpha or depth is requested and the mode is set to 0 at
        // once.
        if (ZeroLatencyCompat.hasZeroLatencySupport(getContext())) {
            setEGLConfigChooser(new MutableRenderBufferConfigChooser(context));
        } else {
            setEGLConfigChooser(8, 8, 8, 0, 0, usesStencil ? 8 : 0);
            PainterZeroLatency.setMode(0);
        }
        // The opaque format matches the alpha size of 0 requested in every config path.
        getHolder().setFormat(PixelFormat.OPAQUE);
        setRenderer(renderer);
        // Goes through the override below. Because the cached renderMode already equals
        // RENDERMODE_CONTINUOUSLY, super.setRenderMode is skipped, and the GLSurfaceView default,
        // which is also continuous, stays in effect.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Asks the view to keep the EGL context, and the GL resources in it, across onPause
        // instead of recreating them on resume.
        setPreserveEGLContextOnPause(true);
        requestRender();
        setTopEdgePullListener(new GestureViewController.OnPullListener() {

            @Override
            public void onPullStart() {
            }

            @Override
            public void onPull(float dx, float dy, float screenWidth, float screenHeight, float pushDistance) {
            }

            @Override
            public void onPullFinish() {
            }

        });

        // Mouse wheel input. Horizontal scroll zooms the camera about the screen centre, while
        // vertical scroll only marks that a frame is needed.
        setMouseScrollListener(new GestureViewController.OnMouseScrollListener() {

            @Override
            public void onScroll(Pointer screenPoint, float scrollX, final float scrollY) {
                if(scrollX != 0) {
                    // The zoom factor grows linearly with scroll and is applied after the existing
                    // camera transform. For example, scrollX 8 gives 1.125 (zoom in) and scrollX
                    // -8 gives 0.875 (zoom out).
                    float factor = 1 + scrollX / 64f;
                    float cx = 0.5f * Camera.screen_w;
                    float cy = 0.5f * Camera.screen_h;
                    Camera.matrix.postScale(factor, factor, cx, cy);
                    requestRender();
                }
                // Set for every scroll event, even when scrollX is zero and the camera is not
                // touched.
                PlaybackManager.needsFrame = true;
            }

            @Override
            public void onPan(Pointer screenPoint, float scrollX, float scrollY) {}

        });

        // Finger strokes are dropped entirely when the finger mode is FINGER_DISABLE. Any other
        // mode forwards to the shared down, move, up and cancel handlers, which choose between
        // painting, panning and eyedropping.
        setFingerListener(new GestureViewController.OnFingerListener() {

            @Override
            public void onDown(Pointer screenPoint) {
                if (PainterLib.getFingerMode() != PainterLib.FINGER_DISABLE) {
                    down(screenPoint);
                }
            }

            @Override
            public void onMove(Pointer screenPoint, int pMove, int pActionIndex) {
                if (PainterLib.getFingerMode() != PainterLib.FINGER_DISABLE) {
                    move(screenPoint);
                }
            }

            @Override
            public void onUp(Pointer pointer) {
                if (PainterLib.getFingerMode() != PainterLib.FINGER_DISABLE) {
                    up(pointer);
                }
            }

            @Override
            public void onCancel() {
                if (PainterLib.getFingerMode() != PainterLib.FINGER_DISABLE) {
                    cancel();
                }
            }

        });

        // Stylus events reach the stroke handlers whatever the finger mode is, and the hovering
        // flag is ignored. The two barrel buttons map to actions through the static stylusButton1
        // and stylusButton2 settings.
        setStylusListener(new GestureViewController.OnStylusListener() {

            @Override
            public void onDown(Pointer pointer, boolean hovering) {
                down(pointer);
            }

            @Override
            public void onMove(Pointer pointer, boolean hovering, int pMove, int pActionIndex) {
                move(pointer);
            }

            @Override
            public void onUp(Pointer pointer, boolean hovering) {
                up(pointer);
            }

            @Override
            public void onCancel() {
                cancel();
            }

            @Override
            public void onButton1Click() {
                handleStylusButton(stylusButton1);
            }

            @Override
            public void onButton2Click() {
                handleStylusButton(stylusButton2);
            }

        });

        setTwoFingerListener(new GestureViewController.OnTwoFingerListener() {
            // Written on the GL thread by the onDown runnable and read by later onMove and onUp
            // runnables. queueEvent runs runnables in order, so a gesture's moves see the decision
            // its down made. onCancel reads it on the delivering thread.
            private boolean overrideTwoFingerGesture;

            @Override
            public void onDown(List<Pointer> screenPoints) {
                // Gestures that start while the camera is animating are ignored, as are reports
                // with fewer than two pointers.
                if (Camera.isAnimating()) {
                    return;
                }
                if (screenPoints.size() < 2) {
                    return;
                }
                PlaybackManager.needsFrame = true;
                // Copies are taken so the queued runnable works on the coordinates as they were at
                // this call.
                final Pointer p1 = screenPoints.get(0).copy(), p2 = screenPoints.get(1).copy();
                // Ends any single-finger stroke that the first finger started before the second
                // one landed.
                cancel();
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Both points are mapped into canvas space for PainterLib.twoDown. A true
                        // result means the painter handles the gesture itself; otherwise Hand
                        // navigates the camera using the raw screen coordinates.
                        Matrix m = Camera.getReverseMatrix();
                        Point s1 = new Point(p1.x, p1.y);
                        Point s2 = new Point(p2.x, p2.y);
                        s1.transform(m);
                        s2.transform(m);
                        overrideTwoFingerGesture = PainterLib.twoDown(
                                s1.x, s1.y, s2.x, s2.y);
                        if (!overrideTwoFingerGesture) {
                            Hand.onMultiDown(p1.x, p1.y, p2.x, p2.y);
                        }
                        // Navigation stays flagged until onUp or onCancel clears it.
                        PainterLib.setNavigating(true);
                    }
                });
                requestRender();
                // Fades the interface back in when hiding is enabled and either a fade is running
                // or the container is not fully visible. The same guard appears in most handlers
                // below.
                if (hideInterface && (animator != null || interfaceContainer.getVisibility() != View.VISIBLE)) {
                    showInterface();
                }
            }

            @Override
            public void onMove(List<Pointer> screenPoints) {
                if (screenPoints.size() < 2) {
                    return;
                }
                if (Camera.isAnimating()) {
                    return;
                }
                PlaybackManager.needsFrame = true;
                final Pointer p1 = screenPoints.get(0).copy(), p2 = screenPoints.get(1).copy();
                final float prevX1 = p1.x, prevX2 = p2.x, prevY1 = p1.y,
                        prevY2 = p2.y;
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Follows whichever path onDown chose: canvas-space twoMove for gestures
                        // the painter handles, or screen-space Hand navigation followed by message
                        // 249.
                        if (overrideTwoFingerGesture) {
                            Matrix m = Camera.getReverseMatrix();
                            Point s1 = new Point(p1.x, p1.y);
                            Point s2 = new Point(p2.x, p2.y);
                            s1.transform(m);
                            s2.transform(m);
                            PainterLib.twoMove(s1.x, s1.y, s2.x, s2.y);
                        } else {
                            Hand.onMultiMove(p1.x, p1.y, p2.x, p2.y);
                            Main.handler.sendEmptyMessage(249);
                        }
                    }
                });
                requestRender();
            }

            @Override
            public void onUp(List<Pointer> screenPoints) {
                if (screenPoints.size() < 2) {
                    return;
                }
                if (Camera.isAnimating()) {
                    return;
                }
                PlaybackManager.needsFrame = true;
                // Runs on the GL thread. The Hand release is posted to Main.handler so it runs on
                // that handler's thread, while the painter path calls twoUp directly.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (overrideTwoFingerGesture) {
                            PainterLib.twoUp();
                        } else {
                            Main.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Hand.onMultiUp(null);
                                    Main.handler.sendEmptyMessage(249);
                                }
                            });
                            Main.handler.sendEmptyMessage(9);
                        }
                        // Both paths clear navigation and then send messages 10 and 2 once the
                        // gesture ends.
                        PainterLib.setNavigating(false);
                        Main.handler.sendEmptyMessage(10);
                        Main.handler.sendEmptyMessage(2);
                    }
                });
                requestRender();
                if (hideInterface && (animator != null || interfaceContainer.getVisibility() != View.VISIBLE)) {
                    showInterface();
                }
            }

            // Unlike the other two-finger callbacks, this one is not queued, so its PainterLib
            // calls run on the thread that delivers the gesture.
            @Override
            public void onCancel() {
                Main.handler.sendEmptyMessage(9);
                if (overrideTwoFingerGesture) {
                    PainterLib.cancel();
                }
                PainterLib.setNavigating(false);
                Main.handler.sendEmptyMessage(10);
                Main.handler.sendEmptyMessage(2);
                if (hideInterface && (animator != null || interfaceContainer.getVisibility() != View.VISIBLE)) {
                    showInterface();
                }
            }

            // A two-finger tap undoes one step. When challenge corrections are disabled, a toast
            // string goes out as message 8 instead, and nothing happens when there is nothing to
            // undo.
            @Override
            public void onClick(List<Pointer> screenPoints) {
                if (PainterLib.getChallengeCorrectionsDisabled()) {
                    Message msg = Main.handler.obtainMessage(8);
                    msg.obj = Strings.get(R.string.inktober_undo_toast);
                    Main.handler.sendMessage(msg);
                } else if (PainterLib.canUndo()) {
                    PainterLib.setUndo();
                    Main.handler.sendEmptyMessage(2);
                }
            }

        });

        // A three-finger vertical slide edits brush size, or liquify intensity when the liquify
        // tool is active. PainterLib's changing-value flag stays set from down until up or cancel.
        setThreeFingerSlideVerticalListener(new GestureViewController.OnThreeFingerSlideVerticalListener() {

            private Point startPoint = new Point();

            private Point midPoint = new Point();

            private Point endPoint = new Point();

            @Override
            public void onDown(float x, float y) {
                // startY is MainView's field, shared with finger panning in down and move. Each
                // onMove reads its step from it and then advances it.
                startY = y;
                PainterLib.setChangingValue(true);
                requestRender();
                if (hideInterface && (animator != null || interfaceContainer.getVisibility() != View.VISIBLE)) {
                    showInterface();
                }
            }

            @Override
            public void onMove(float x, float y) {
                // Half the upward travel since the last event, so sliding up grows the value and
                // sliding down shrinks it.
                float delta = startY - y;
                delta /= 2;
                startY = y;
                boolean liquify = PainterLib.getToolType() == PainterLib.TOOL_LIQUIFY;
                // Brush size is divided by 100 to share liquify intensity's scale, since both are
                // written back as the square of a slider value between 0.01 and 1.
                float prevTarget = liquify ? PainterLib.getLiquifyIntensity() : PainterLib.getBrushSize() / 100f;
                // Scales finger travel to the shorter screen side, e.g. 400 / 1000 = 0.4 slider
                // units per pixel. A slide over the same fraction of the screen therefore changes
                // the value equally on any display.
                float amountDelta = 400f / Math.min(Camera.screen_w, Camera.screen_h);
                int graphLength = 100;
                // The slider works on the square root of the stored value
                final float target = (float) (Math.pow(prevTarget, 0.5) * 100 + delta * amountDelta);
                // With no clip zone, the upper clamp is the full graph length of 100.
                float bottomClipZone = 0;
                float limiter = (graphLength - bottomClipZone);
                // Worked example: a brush size of 25 gives prevTarget 0.25 and a slider value of
                // 50. Sliding up 100 px on a 1000 px screen adds 50 × 0.4 = 20, giving 70, which
                // lies inside [1, 100], so the new size is 0.7² × 100 = 49.
                float value = target;
                if (value > limiter) {
                    value = limiter;
                } else if (value < 1) {
                    value = 1;
                }
                // Squaring undoes the square root, so the written value lies between 0.0001 and 1
                // for liquify, or between 0.01 and 100 for brush size.
                if (liquify)
                    PainterLib.setLiquifyIntensity((float) Math.pow(value / 100, 2));
                else
                    PainterLib.setBrushSize((float) (Math.pow(value / 100, 2) * 100));
                requestRender();
                int sizePercent = (int) (prevTarget * 100);
                // Message 8 carries a toast string in obj, and message 10 follows it.
                Message msg = Main.handler.obtainMessage(8);
                msg.obj = Strings.get(R.string.size) + ": " + sizePercent + "%";
                Main.handler.sendMessage(msg);
                Main.handler.sendEmptyMessage(10);
            }

            @Override
            public void onUp() {
                // On release, the renderer is flagged to save a brush preview and value editing
                // ends. onCancel below clears editing without setting the preview flag.
                PainterGraphicsRenderer.saveBrushPreview = true;
                PainterLib.setChangingValue(false);
                requestRender();
                Main.handler.sendEmptyMessage(9);
                Main.handler.sendEmptyMessage(10);
                if (hideInterface && (animator != null || interfaceContainer.getVisibility() != View.VISIBLE)) {
                    showInterface();
                }
            }

            @Override
            public void onCancel() {
                PainterLib.setChangingValue(false);
                requestRender();
                Main.handler.sendEmptyMessage(9);
            }

            private Point getStartPoint() {
                startPoint.x = -0.1f * Camera.screen_w;
                startPoint.y = 0.3f * Camera.screen_h;
                return startPoint;
            }

            private Point getMidPoint() {
                midPoint.x = 0.5f * Camera.screen_w;
                midPoint.y = 0.2f * Camera.screen_h;
                return midPoint;
            }

            private Point getEndPoint() {
                endPoint.x = 1.1f * Camera.screen_w;
                endPoint.y = 0.3f * Camera.screen_h;
                return endPoint;
            }

            private Point getScalePivot() {
                return midPoint;
            }

        });

        // Static hook on Hand. A pinch animates the camera back to the crop rectangle and sends
        // message 2 on each animation frame. Assigning it here replaces any listener set earlier.
        Hand.pinchListener = new Hand.OnPinchListener() {
            @Override
            public void onPinch() {
                Camera.reset(PainterLib.getCropLeft(), PainterLib.getCropTop(),
                        PainterLib.getCropRight(), PainterLib.getCropBottom(),
                        false, new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                Main.handler.sendEmptyMessage(2);
                            }
                        });
            }
        };

        // A three-finger horizontal slide edits opacity, flow or softness, as picked by
        // SimpleUI.opacityControl. Any other value leaves prevTarget and stringID at 0 and writes
        // no setting.
        setThreeFingerSlideHorizontalListener(new GestureViewController.OnThreeFingerSlideHorizontalListener() {

            private Point startPoint = new Point();

            private Point midPoint = new Point();

            private Point endPoint = new Point();

            @Override
            public void onDown(float x, float y) {
                startX = x;
                PainterLib.setChangingValue(true);
                requestRender();
                if (hideInterface && (animator != null || interfaceContainer.getVisibility() != View.VISIBLE)) {
                    showInterface();
                }
            }

            @Override
            public void onMove(float x, float y) {
                // Half the leftward travel. target subtracts it, so sliding right raises the
                // value.
                float delta = startX - x;
                delta /= 2;
                startX = x;
                float prevTarget = 0;
                switch (SimpleUI.opacityControl) {
                    case 0:
                        prevTarget = PainterLib.getBrushOpacity() * 100;
                        break;
                    case 1:
                        prevTarget = PainterLib.getBrushFlow() * 100;
                        break;
                    case 2:
                        prevTarget = PainterLib.getBrushSoftness() * 100;
                        break;
                }
                float amountDelta = 400f / Math.min(Camera.screen_w, Camera.screen_h);
                // A lower clamp of 1 keeps the written value at 0.01 or more.
                int min = 1;
                int graphLength = 100;
                // Example: opacity 0.5 starts at 50. Sliding right 100 px on a 1000 px screen
                // gives delta -50 and amountDelta 0.4, so target is 70 and opacity becomes 0.7.
                // Unlike the vertical slide, this scale is linear.
                final float target = (float) (prevTarget - delta * amountDelta);
                float bottomClipZone = 0;
                float limiter = (graphLength - bottomClipZone);
                float value = target;
                if (value > limiter) {
                    value = limiter;
                } else if (value < min) {
                    value = min;
                }
                // Back to the 0.01-to-1 range the setters take, and the toast shows the new value
                // as a percentage.
                value /= 100;
                int stringID = 0;
                switch (SimpleUI.opacityControl) {
                    case 0:
                        stringID = R.string.opacity;
                        PainterLib.setBrushOpacity(value);
                        break;
                    case 1:
                        stringID = R.string.flow;
                        PainterLib.setBrushFlow(value);
                        break;
                    case 2:
                        stringID = R.string.softness;
                        PainterLib.setBrushSoftness(value);
                        break;
                }
                requestRender();
                Message msg = Main.handler.obtainMessage(8);
                msg.obj = Strings.get(stringID) + ": " + ((int) (value * 100)) + "%";
                Main.handler.sendMessage(msg);
                Main.handler.sendEmptyMessage(10);
            }

            @Override
            public void onUp() {
                PainterGraphicsRenderer.saveBrushPreview = true;
                PainterLib.setChangingValue(false);
                requestRender();
                Main.handler.sendEmptyMessage(9);
                Main.handler.sendEmptyMessage(10);
                if (hideInterface && (animator != null || interfaceContainer.getVisibility() != View.VISIBLE)) {
                    showInterface();
                }
            }

            @Override
            public void onCancel() {
                PainterLib.setChangingValue(false);
                requestRender();
                Main.handler.sendEmptyMessage(9);
            }

            private Point getStartPoint() {
                startPoint.x = -0.1f * Camera.screen_w;
                startPoint.y = 0.3f * Camera.screen_h;
                return startPoint;
            }

            private Point getMidPoint() {
                midPoint.x = 0.5f * Camera.screen_w;
                midPoint.y = 0.2f * Camera.screen_h;
                return midPoint;
            }

            private Point getEndPoint() {
                endPoint.x = 1.1f * Camera.screen_w;
                endPoint.y = 0.3f * Camera.screen_h;
                return endPoint;
            }

            private Point getScalePivot() {
                return midPoint;
            }

        });

        // A three-finger touch first ends any guide-line drag, and a three-finger tap redoes one
        // step when possible. Moves are ignored.
        setThreeFingerListener(new GestureViewController.OnThreeFingerListener() {

            @Override
            public void onDown(List<Pointer> standardPoints) {
                GuideLines.onUp(null);
                if (hideInterface && (animator != null || interfaceContainer.getVisibility() != View.VISIBLE)) {
                    showInterface();
                }
            }

            @Override
            public void onMove(List<Pointer> standardPoints) {
            }

            @Override
            public void onUp(List<Pointer> standardPoints, boolean click) {
                if (hideInterface && (animator != null || interfaceContainer.getVisibility() != View.VISIBLE)) {
                    showInterface();
                }
                if (click && PainterLib.canRedo()) {
                    PainterLib.setRedo();
                    Main.handler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onCancel() {
            }

        });

        // A four-finger tap sends message 3, the same message that stylus button setting 2 sends.
        setFourFingerListener(new GestureViewController.OnFourFingerListener() {

            @Override
            public void onDown(List<Pointer> finger) {
                if (hideInterface && (animator != null || interfaceContainer.getVisibility() != View.VISIBLE)) {
                    showInterface();
                }
            }

            @Override
            public void onMove(List<Pointer> finger) {
            }

            @Override
            public void onUp(List<Pointer> finger, boolean click) {
                if (hideInterface && (animator != null || interfaceContainer.getVisibility() != View.VISIBLE)) {
                    showInterface();
                }
                if (click)
                    Main.handler.sendEmptyMessage(3);
            }

            @Override
            public void onCancel() {
            }

        });

        // Hover gives PainterLib a canvas-space hover point when guides or perspective are active,
        // for tool type 5, or for tool type 0 while erasing or drawing a cursor. Frames are
        // requested from the GL thread only in those cases.
        setHoverListener(new GestureViewController.HoverListener() {

            @Override
            public void onEnter(final Pointer coords) {
                // The copy is taken before coords is transformed in place below, so the queued
                // runnable receives screen coordinates and maps them itself on the GL thread.
                final Pointer fp = coords.copy();
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        boolean couldChangeDisplay = false;
                        if (PainterLib.getGuideType() != PainterLib.GUIDE_NONE || PainterLib.getPerspectiveType() != 0) {
                            Pointer p = fp.copy();
                            p.transform(Camera.getReverseMatrix());
                            PainterLib.hover(p.x, p.y);
                            couldChangeDisplay = true;
                        }
                        int toolType = PainterLib.getToolType();
                        if (toolType == 5 ||
                                (toolType == 0 && (PainterLib.isErasing() || PainterLib.getBrushDrawCursor()))) {
                            Pointer p = fp.copy();
                            p.transform(Camera.getReverseMatrix());
                            PainterLib.hover(p.x, p.y);
                            couldChangeDisplay = true;
                        }
                        if (couldChangeDisplay)
                            requestRender();
                    }
                });
                // The brush cursor is placed on the calling thread using coords, which is now in
                // canvas space. onEnter passes true as the last argument and onMove passes false.
                if (PainterLib.getBrushDrawCursor()) {
                    coords.transform(Camera.getReverseMatrix());
                    PainterLib.setBrushCursorPosition(coords.x, coords.y, true);
                }
                requestRender();
            }

            @Override
            public void onMove(final Pointer coords) {
                final Pointer fp = coords.copy();
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        boolean couldChangeDisplay = false;
                        if (PainterLib.getGuideType() != PainterLib.GUIDE_NONE || PainterLib.getPerspectiveType() != 0) {
                            Pointer p = fp.copy();
                            p.transform(Camera.getReverseMatrix());
                            PainterLib.hover(p.x, p.y);
                            couldChangeDisplay = true;
                        }
                        int toolType = PainterLib.getToolType();
                        if (toolType == 5 ||
                                (toolType == 0 && (PainterLib.isErasing() || PainterLib.getBrushDrawCursor()))) {
                            Pointer p = fp.copy();
                            p.transform(Camera.getReverseMatrix());
                            PainterLib.hover(p.x, p.y);
                            couldChangeDisplay = true;
                        }
                        if (couldChangeDisplay)
                            requestRender();
                    }
                });
                if (PainterLib.getBrushDrawCursor()) {
                    coords.transform(Camera.getReverseMatrix());
                    PainterLib.setBrushCursorPosition(coords.x, coords.y, false);
                }
                requestRender();
            }

            // Leaving hover range cancels PainterLib's hover state under the same conditions that
            // created it, and a frame is requested either way.
            @Override
            public void onExit() {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        boolean couldChangeDisplay = false;
                        if (PainterLib.getGuideType() != PainterLib.GUIDE_NONE || PainterLib.getPerspectiveType() != 0) {
                            PainterLib.cancel();
                            couldChangeDisplay = true;
                        }
                        int toolType = PainterLib.getToolType();
                        if (toolType == 5 ||
                                toolType == 0 && (PainterLib.isErasing() || PainterLib.getBrushDrawCursor())) {
                            PainterLib.cancel();
                            couldChangeDisplay = true;
                        }
                        if (couldChangeDisplay)
                            requestRender();
                    }
                });
                requestRender();
            }
        });

        // PainterLib.doubleTap gets the canvas-space tap first and consumes it by returning true.
        // Otherwise doubleTapMode 1 resets the camera to the crop rectangle, mode 2 flips it about
        // the tap point, and any other mode returns false.
        setOnDoubleTapListener(new GestureViewController.OnDoubleTapListener() {

            @Override
            public boolean doubleTap(MotionEvent event) {
                Point position = new Point(event.getX(), event.getY());
                position.transform(Camera.getReverseMatrix());
                if (PainterLib.doubleTap(position.x, position.y))
                    return true;
                switch (doubleTapMode) {
                    case 1:
                        // Cancels any stroke state left by the taps before the camera starts
                        // animating.
                        cancel();
                        Camera.reset(PainterLib.getCropLeft(), PainterLib.getCropTop(),
                                PainterLib.getCropRight(), PainterLib.getCropBottom(),
                                false, new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        Main.handler.sendEmptyMessage(2);
                                    }
                                });
                        return true;
                    case 2:
                        cancel();
                        Camera.flip(event.getX(), event.getY(), true, new ValueAnimator.AnimatorUpdateListener() {

                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                Main.handler.sendEmptyMessage(10);
                                Main.handler.sendEmptyMessage(2);
                            }

                        });
                        Main.handler.sendEmptyMessage(2);
                        return true;
                }
                return false;
            }

        });

        // Only longPressMode 3 acts here, flipping the camera about the press point. Modes 1 and 2
        // are handled by the long-press-move listener below.
        setOnLongpressListener(new GestureViewController.OnLongpressListener() {

            @Override
            public void longpress(MotionEvent event) {
                Point position = new Point(event.getX(), event.getY());
                position.transform(Camera.getReverseMatrix());
                if (longPressMode == 3) {
                    cancel();
                    Camera.flip(event.getX(), event.getY(), true, new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Main.handler.sendEmptyMessage(10);
                            Main.handler.sendEmptyMessage(2);
                        }

                    });
                    Main.handler.sendEmptyMessage(2);
                }
            }

        });

        // A long press followed by movement, for fingers only; stylus and mouse pointers return
        // false. Mode 1 runs an eyedropper stroke through down, move and up. Mode 2 zooms out to
        // the crop rectangle while held and animates back on release.
        setOnLongpressMoveListener(new GestureViewController.OnLongpressMoveListener() {

            @Override
            public boolean onDown(Pointer point) {
                if (!point.isFinger())
                    return false;
                Point position = new Point(point.x, point.y);
                position.transform(Camera.getReverseMatrix());
                switch (longPressMode) {
                    case 1:
                        // The eyedropper flag is set before down, so the stroke that follows runs
                        // with the eyedropper on.
                        PainterLib.setEyedropper(true);
                        down(point);
                        return true;
                    case 2:
                        cancel();
                        // Saves the view from before the reset so onUp can animate back to it.
                        // prevNewResetMatrix records each frame of the reset animation, so it
                        // holds the last frame reached before release.
                        prevOldResetMatrix.set(Camera.getMatrix());
                        Camera.reset(PainterLib.getCropLeft(), PainterLib.getCropTop(),
                                PainterLib.getCropRight(), PainterLib.getCropBottom(),
                                false, new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        prevNewResetMatrix.set(Camera.getMatrix());
                                        Main.handler.sendEmptyMessage(2);
                                    }
                                });
                        return true;
                }
                return false;
            }

            @Override
            public void onMove(Pointer point) {
                if (longPressMode == 1) move(point);
            }

            @Override
            public void onUp(final Pointer point) {
                switch (longPressMode) {
                    case 1:
                        up(point);
                        // Refreshes the floating colour wheel after the eyedropper stroke ends.
                        PainterColorPickerDialog.updateFloatingWheel();
                        break;
                    case 2:
                        // Maps the four image corners through the last recorded reset view and
                        // through the saved old view, then animates the camera from the first set
                        // of corners to the second. This returns the view to where the press
                        // began. If no reset frame ran, prevNewResetMatrix is still the identity
                        // from its last reset.
                        Matrix newResetMatrix = prevNewResetMatrix;
                        int imageWidth = PainterLib.getImageWidth();
                        int imageHeight = PainterLib.getImageHeight();
                        Point p1 = new Point(0, 0);
                        Point p2 = new Point(imageWidth, 0);
                        Point p3 = new Point(imageWidth, imageHeight);
                        Point p4 = new Point(0, imageHeight);
                        Point point2;
                        Point point3;
                        Point point4;
                        Point point5;
                        point2 = p1.copy();
                        point3 = p2.copy();
                        point4 = p3.copy();
                        point5 = p4.copy();
                        p1.transform(newResetMatrix);
                        p2.transform(newResetMatrix);
                        p3.transform(newResetMatrix);
                        p4.transform(newResetMatrix);
                        // Cleared so the next long press does not start from this gesture's frame.
                        prevNewResetMatrix.reset();
                        Matrix oldResetMatrix = prevOldResetMatrix;
                        point2.transform(oldResetMatrix);
                        point3.transform(oldResetMatrix);
                        point4.transform(oldResetMatrix);
                        point5.transform(oldResetMatrix);
                        Camera.animate(
                                new float[]{
                                        p1.x, p1.y, p2.x, p2.y,
                                        p3.x, p3.y, p4.x, p4.y
                                },
                                new float[]{
                                        point2.x, point2.y, point3.x, point3.y,
                                        point4.x, point4.y, point5.x, point5.y
                                },
                                new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        Main.handler.sendEmptyMessage(2);
                                    }
                                });
                        break;
                }
            }

        });

    }

    /**
     * Static, so shared by every instance. Together with prevNewResetMatrix, it carries the camera
     * matrices from a long-press down to its up.
     */
    private static Matrix prevOldResetMatrix = new Matrix();

    private static Matrix prevNewResetMatrix = new Matrix();

    /**
     * Maps a button setting to an action: 1 toggles blend, 2 sends message 3, 3 redoes if possible
     * and otherwise undoes, 4 toggles erase, and 5 turns on the eyedropper. Any other value does
     * nothing.
     */
    public void handleStylusButton(int button) {
        switch (button) {
            case 1:
                PainterLib.setBlend(!PainterLib.isBlending());
                Main.handler.sendEmptyMessage(10);
                break;
            case 2:
                Main.handler.sendEmptyMessage(3);
                break;
            case 3:
                if (PainterLib.canRedo())
                    PainterLib.setRedo();
                else if (PainterLib.canUndo())
                    PainterLib.setUndo();
                break;
            case 4:
                PainterLib.setErase(!PainterLib.isErasing());
                Main.handler.sendEmptyMessage(10);
                Main.handler.sendEmptyMessage(2);
                break;
            case 5:
                PainterLib.setEyedropper(true);
                Main.handler.sendEmptyMessage(10);
                Main.handler.sendEmptyMessage(2);
                break;
        }
    }

    /**
     * Set from the pointer in down's GL runnable and read by cancel's runnable, which restores the
     * eyedropper colour only for non-stylus strokes.
     */
    private boolean isStylus;

    private float startX;

    private float startY;

    /**
     * The colour saved when a finger touch switches the paint tool into eyedropper mode. cancel
     * unpacks it to restore that colour.
     */
    private int downColor;

    /**
     * Starts a stroke. On the calling thread it clears popup tracking, prepares single-buffer mode
     * when the zero-latency mode is 2, and places the brush cursor. The GL runnable then seeds the
     * ink predictor and either sends a stylus down with tilt or handles the finger by finger mode.
     */
    public void down(Pointer standardPoint) {
        // A new down ends any popup tracking. The suppression in move, up and cancel therefore
        // applies only to a pointer that was already down when trackAfterDismissingPopup was
        // called.
        trackingAfterDismissingPopup = false;
        PlaybackManager.needsFrame = true;
        final Pointer p = standardPoint.copy();
        // Called before the down is queued, so single-buffer preparation happens ahead of the
        // stroke's first GL work.
        if (PainterZeroLatency.mode == 2)
            PainterLib.prepareSingleBufferMode();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                PainterLib.setChangingValue(false);
                // Screen coordinates are kept before the transform because finger panning works in
                // screen space.
                float x = p.x;
                float y = p.y;
                p.transform(Camera.getReverseMatrix());
                isStylus = p.isStylus();
                // When predicted segments are shown, each stroke gets a fresh predictor state
                // seeded with the canvas-space down point.
                if (PainterLib.getPreviewSegmentsStyle() >= PainterLib.PREVIEW_PREDICTED_SEGMENTS) {
                    InkPredictor predictor = PainterZeroLatency.getPredictor();
                    predictor.reset();
                    List<InkPoint> inkPoints = new ArrayList<>(1);
                    inkPoints.add(new InkPoint(p.eventTime, p.x, p.y, p.pressure, null));
                    predictor.addPoints(inkPoints);
                }
                if (p.isStylus()) {
                    float tilt_angle = getTiltAngleFromPointer(p);
                    float tilt_orientation = getTiltOrientationFromPointer(p);
                    // Stylus downs carry normalised tilt and canvas-relative orientation. Finger
                    // downs pass zero for both, with true as the last argument.
                    PainterLib.down(p.x, p.y, getPressure(p, true), tilt_angle, tilt_orientation, p.eventTime, false);
                } else {
                    if (PainterLib.getToolType() == PainterLib.TOOL_PAINT && PainterLib.getFingerMode() == PainterLib.FINGER_EYEDROPPER) {
                        downColor = PainterLib.getColor();
                        PainterLib.setEyedropper(true);
                    }
                    // In FINGER_MOVE mode no down reaches PainterLib; the screen point only
                    // anchors camera panning in move.
                    if (PainterLib.getFingerMode() == PainterLib.FINGER_MOVE) {
                        startX = x;
                        startY = y;
                    } else {
                        PainterLib.down(p.x, p.y, getPressure(p, true), 0, 0, p.eventTime, true);
                    }
                }
                downX = x;
                downY = y;
            }

        });
        // Runs after the copy was queued, so transforming standardPoint in place does not affect
        // the runnable.
        if (PainterLib.getBrushDrawCursor()) {
            standardPoint.transform(Camera.getReverseMatrix());
            PainterLib.setBrushCursorPosition(standardPoint.x, standardPoint.y, true);
        }
        requestRender();
        // Fades the interface out only when hiding is enabled, single-buffer mode is in use, and
        // either a fade is running or the container is not already GONE.
        if (hideInterface && PainterLib.useSingleBufferMode() && (animator != null || interfaceContainer.getVisibility() != View.GONE)) {
            hideInterface();
        }
    }

    private float downX;
    private float downY;

    /**
     * Continues a stroke. While popup tracking is armed, the first move records a start point, and
     * later moves are dropped until the pointer is more than dp10 away. For example, with dp10 at
     * 20 px, a move 15 px away is ignored and a move 25 px away resumes drawing.
     */
    private void move(Pointer standardPoint) {
        if (trackingAfterDismissingPopup) {
            if (startTracking) {
                startTracking = false;
                trackingStartX = standardPoint.x;
                trackingStartY = standardPoint.y;
            }
            if (UsefulMethods.dist(trackingStartX, trackingStartY, standardPoint.x, standardPoint.y) > dp10) {
                trackingAfterDismissingPopup = false;
            } else {
                return;
            }
        }
        PlaybackManager.needsFrame = true;
        final Pointer p = standardPoint.copy();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Matrix reverse = Camera.getReverseMatrix();
                float x = p.x;
                float y = p.y;
                p.transform(reverse);
                // Unlike down, the predictor is not reset here; each move adds one point to the
                // stroke's history.
                if (PainterLib.getPreviewSegmentsStyle() >= PainterLib.PREVIEW_PREDICTED_SEGMENTS) {
                    List<InkPoint> inkPoints = new ArrayList<>(1);
                    inkPoints.add(new InkPoint(p.eventTime, p.x, p.y, p.pressure, null));
                    InkPredictor predictor = PainterZeroLatency.getPredictor();
                    predictor.addPoints(inkPoints);
                }
                if (p.isStylus()) {
                    float tilt_angle = getTiltAngleFromPointer(p);
                    float tilt_orientation = getTiltOrientationFromPointer(p);
                    PainterLib.move(p.x, p.y, getPressure(p, true), tilt_angle, tilt_orientation, p.eventTime, false);
                } else {
                    // Panning works in screen coordinates. The camera is translated by the
                    // finger's delta since the last point and the anchor advances. While Hand.lock
                    // is set, neither the camera nor the anchor changes.
                    if (PainterLib.getFingerMode() == PainterLib.FINGER_MOVE) {
                        if (!Hand.lock) {
                            Matrix m = new Matrix();
                            m.setTranslate(x - startX, y - startY);
                            Camera.matrix.postConcat(m);
                            startX = x;
                            startY = y;
                        }
                    } else {
                        PainterLib.move(p.x, p.y, getPressure(p, true), 0, 0, p.eventTime, true);
                    }
                }
                prevX = p.x;
                prevY = p.y;
            }

        });
        if (PainterLib.getBrushDrawCursor()) {
            standardPoint.transform(Camera.getReverseMatrix());
            PainterLib.setBrushCursorPosition(standardPoint.x, standardPoint.y, false);
        }
        requestRender();
    }

    /**
     * Ends a stroke. If popup tracking is still armed, the up only disarms it and returns, so
     * PainterLib gets no up for that pointer.
     */
    private void up(Pointer standardPoint) {
        if (trackingAfterDismissingPopup) {
            trackingAfterDismissingPopup = false;
            return;
        }
        PlaybackManager.needsFrame = true;
        final Pointer p = standardPoint.copy();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                float x = p.x;
                float y = p.y;
                p.transform(Camera.getReverseMatrix());
                if (p.isStylus()) {
                    float tilt_angle = getTiltAngleFromPointer(p);
                    float tilt_orientation = getTiltOrientationFromPointer(p);
                    PainterLib.up(p.x, p.y, getPressure(p, true), tilt_angle, tilt_orientation, p.eventTime, false);
                } else if (PainterLib.getFingerMode() != PainterLib.FINGER_MOVE) {
                    // Finger mode 4 sent no down to the painter with any tool, so no up is sent
                    // either.
                    PainterLib.up(p.x, p.y, getPressure(p, true), 0, 0, p.eventTime, true);
                }
                // The renderer update flag and messages 9 and 10 follow every processed up,
                // including pan-only finger strokes.
                renderer.needsUpdate = true;
                Main.handler.sendEmptyMessage(9);
                Main.handler.sendEmptyMessage(10);
            }

        });
        requestRender();
        if (hideInterface && (animator != null || interfaceContainer.getVisibility() != View.VISIBLE)) {
            showInterface();
        }
    }

    /**
     * Runs the raw pressure through the matching cooker and writes it back into p.pressure. It
     * then either takes the value as is (force) or moves the stored value a quarter of the way
     * toward it, e.g. stored 0.4 and new 0.8 give 0.5. Every caller in this class passes true.
     */
    private float getPressure(Pointer p, boolean force) {
        if (p.isStylus()) {
            p.pressure = stylusCooker.getAdjustedPressure(p.pressure);
        } else {
            p.pressure = fingerCooker.getAdjustedPressure(p.pressure);
        }
        if (force) {
            pressure = p.pressure;
        } else {
            // Smooth towards the new pressure
            pressure += (p.pressure - pressure) * 0.25f;
        }
        return pressure;
    }

    /**
     * Aborts a stroke. Armed popup tracking swallows the cancel. Otherwise the GL runnable
     * restores the tool and colour that a finger eyedropper touch replaced, then cancels the
     * painter stroke.
     */
    private void cancel() {
        if (trackingAfterDismissingPopup) {
            trackingAfterDismissingPopup = false;
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (!isStylus) {
                    // Unpacks 8-bit channels, since >> binds tighter than &. For example, 0xFF8000
                    // gives 255, 128 and 0, and so the colour 1.0, about 0.502, and 0.0.
                    int red = downColor >> 16 & 0xff;
                    int green = downColor >> 8 & 0xff;
                    int blue = downColor & 0xff;
                    if (PainterLib.getToolType() == PainterLib.TOOL_PAINT && PainterLib.getFingerMode() == PainterLib.FINGER_EYEDROPPER) {
                        PainterLib.setTool(PainterLib.getPreviousToolType());
                        PainterLib.setColor(red / 255f, green / 255f, blue / 255f);
                        PainterColorPickerDialog.updateFloatingWheel();
                    }
                }
                PainterLib.cancel();
                renderer.needsUpdate = true;
                Main.handler.sendEmptyMessage(10);
            }
        });
        if (hideInterface && (animator != null || interfaceContainer.getVisibility() != View.VISIBLE)) {
            showInterface();
        }
    }

    /**
     * Popup-dismissal tracking state: the point the suppression distance is measured from, the
     * armed flag checked by move, up and cancel, and the flag telling move to record that point on
     * its next call.
     */
    private float trackingStartX;
    private float trackingStartY;
    private boolean trackingAfterDismissingPopup;
    private boolean startTracking;

    /**
     * Converts stylus orientation to canvas space. It adds PI/2, mirrors when the camera is
     * flipped, subtracts the camera rotation (given in degrees), then subtracts a quarter turn per
     * screen rotation step. Example: orientation 0, camera at 90 degrees, not flipped, screen
     * rotation 1 gives PI/2 - PI/2 - PI/2 = -PI/2.
     */
    private float getTiltOrientationFromPointer(Pointer p) {
        float adjusted = (float) (p.rotation + Math.PI / 2);
        float rotation = Camera.getRotation();
        if (Camera.isFlipped()) {
            adjusted = (float) (-adjusted - Math.toRadians(rotation));
        } else {
            adjusted = (float) (adjusted - Math.toRadians(rotation));
        }
        return (float) (adjusted - (Math.PI / 2) * screenRotation);
    }

    /**
     * Normalises tilt so that 0.4 PI radians (72 degrees) or more maps to 1, e.g. 0.2 PI (36
     * degrees) gives 0.5. The sign of the tilt is dropped.
     */
    private float getTiltAngleFromPointer(Pointer p) {
        float angle = (float) Math.abs(p.tilt / (Math.PI * 0.4f));
        if (angle > 1)
            return 1;
        return angle;
    }

    /**
     * Every input path calls this. The GL surface is asked for a frame only in
     * RENDERMODE_WHEN_DIRTY, since continuous mode draws anyway, and the renderer's startAnimation
     * is called in both modes.
     */
    public void requestRender() {
        if (renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY) super.requestRender();
        renderer.startAnimation();
    }

    /**
     * The same as requestRender, but without calling renderer.startAnimation.
     */
    public void requestRenderFromSuper() {
        if (renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
            super.requestRender();
        }
    }

    /**
     * Keeps the cached mode in step with GLSurfaceView and skips the super call when the mode is
     * unchanged.
     */
    public void setRenderMode(int renderMode) {
        if (this.renderMode != renderMode) {
            this.renderMode = renderMode;
            super.setRenderMode(renderMode);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // When ChromebookUtils reports a Chromebook on API 21 or later, a first-pointer down asks
        // for unbuffered dispatch. The stroke's move events are then delivered as they arrive
        // instead of being batched per frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && e.getAction() == MotionEvent.ACTION_DOWN && ChromebookUtils.isChromebook(getContext())) {
            requestUnbufferedDispatch(e);
        }
        return super.onTouchEvent(e);
    }

    /**
     * Stored as a float count of quarter turns for the tilt maths.
     */
    public void setScreenRotation(int screenRotation) {
        this.screenRotation = screenRotation;
    }

    /**
     * Arms popup tracking. startTracking makes the next move record the point the suppression
     * distance is measured from.
     */
    public void trackAfterDismissingPopup() {
        trackingAfterDismissingPopup = true;
        startTracking = true;
    }

    /**
     * EGL config chooser for the zero-latency path. It prefers a window config with the mutable
     * render buffer bit, falls back to a plain one, and then tells PainterZeroLatency which mode
     * applies.
     */
    private class MutableRenderBufferConfigChooser implements GLSurfaceView.EGLConfigChooser {

        private Context mContext;
        private boolean usingFallbackConfig = false;

        public MutableRenderBufferConfigChooser(Context context) {
            super();
            mContext = context;
        }

        /*
         * This EGLConfigChooser first tries to find a valid EGLConfig accelerated
         * for mutable render buffer use. If that cannot be found, it uses
         * fallbackConfigSpec to find a valid one.
         */
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // Runs on the GL thread, so the mode changes go to the UI thread through the view's
            // post instead of being set here. Mode 2 is posted when the mutable config was found
            // and mode 0 for the fallback.
            EGLConfig eglConfig = null;

            // Try to find an appropriate config
            if (ZeroLatencyCompat.hasZeroLatencySupport(mContext)) {
                eglConfig = tryChooseMutableBufferConfig(egl, display);
                if (eglConfig != null) {
                    Log.d("EGLConfig", "Mutable Render Buffer Config chosen.");
                    post(new Runnable() {
                        @Override
                        public void run() {
                            PainterZeroLatency.setMode(2);
                        }
                    });
                }
            }

            // If none was found, try to find the fallback best config
            if (eglConfig == null) {
                Log.d("EGLConfig", "Fallback Config chosen.");
                eglConfig = fallbackConfigChooser(egl, display);
                usingFallbackConfig = true;

                post(new Runnable() {

                    @Override
                    public void run() {
                        PainterZeroLatency.setMode(0);
                    }

                });
            }

            Debugger.print("usingFallbackConfig = " + usingFallbackConfig);

            // Both requests failed. The exception surfaces on the GL thread and there is no
            // further fallback.
            if (eglConfig == null) {
                throw new IllegalArgumentException("eglChooseConfig failed"); // Big problem if we didn't find a valid config
            }

            return eglConfig;
        }

        /*
         * Tries to find an appropriate configuration.
         */
        public EGLConfig tryChooseMutableBufferConfig(EGL10 egl, EGLDisplay display) {
            // 24-bit RGB with no alpha or depth for OpenGL ES 2.0, matching the plain chooser in
            // init, plus surface-type bits that must also allow a window.
            int[] configSpec = new int[]{
                    EGL10.EGL_BUFFER_SIZE, 24,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 0,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, usesStencil ? 8 : 0,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    // 0x1000 is the mutable render buffer bit
                    EGL10.EGL_SURFACE_TYPE, 0x1000 | EGL10.EGL_WINDOW_BIT,
                    EGL10.EGL_NONE
            };

            return chooseConfigBySpec(egl, display, configSpec);
        }

        /*
         * Finds a fallback configuration.
         */
        public EGLConfig fallbackConfigChooser(EGL10 egl, EGLDisplay display) {
            // The same attributes without a surface-type request, so EGL's default of a window
            // surface applies.
            int[] configSpec = new int[]{
                    EGL10.EGL_BUFFER_SIZE, 24,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 0,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, usesStencil ? 8 : 0,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            };

            return chooseConfigBySpec(egl, display, configSpec);
        }

        /**
         * A two-pass eglChooseConfig: first count the matches, then fetch them. A failed or empty
         * count returns null so chooseConfig can fall back, while a failure on the second call
         * throws.
         */
        public EGLConfig chooseConfigBySpec(EGL10 egl, EGLDisplay display, int[] configSpec)  {
            int[] num_config = new int[1];
            if (!egl.eglChooseConfig(display, configSpec, null, 0, num_config)) {
                return null;
            }

            int numConfigs = num_config[0];
            if (numConfigs <= 0) {
                return null;
            }

            EGLConfig[] configs = new EGLConfig[numConfigs];
            if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config)) {
                throw new IllegalArgumentException("eglChooseConfig#2 failed");
            }

            // Use the first matching config
            EGLConfig config = configs[0];

            return config;
        }
    }

    private class SingleBufferWindowSurfaceFactory implements EGLWindowSurfaceFactory {

        @Override
        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig configSpec, Object window) {
            return egl.eglCreateWindowSurface(display, configSpec, window, new int[] {
                    EGL10.EGL_RENDER_BUFFER, EGL10.EGL_SINGLE_BUFFER,
                    EGL10.EGL_NONE });
        }

        @Override
        public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
            egl.eglDestroySurface(display, surface);
        }

    }

    /**
     * With rotation support, the zero-latency buffer rotation is set to match the screen before
     * the GL surface is resized.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mHasRotationSupport) {
            int rotation = getDisplay().getRotation();

            int baseOrientation = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    // SystemProperties is a hidden platform class, so it is reached by reflection.
                    // Any reflection failure leaves the base orientation at 0.
                    Class<?> sysPropCls = Class.forName("android.os.SystemProperties");
                    Method sysPropGet = sysPropCls.getDeclaredMethod("get", String.class, String.class);
                    // Maps the primary display orientation property to quarter turns, with
                    // ORIENTATION_0 as the default when the property is unset. Unknown values stay
                    // 0.
                    String sysPropStr = (String)sysPropGet.invoke(null, "ro.surface_flinger.primary_display_orientation", "ORIENTATION_0");
                    if (sysPropStr.compareTo("ORIENTATION_90") == 0) {
                        baseOrientation = 1;
                    }
                    else if (sysPropStr.compareTo("ORIENTATION_180") == 0) {
                        baseOrientation = 2;
                    }
                    else if (sysPropStr.compareTo("ORIENTATION_270") == 0) {
                        baseOrientation = 3;
                    }
                }
                catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                    baseOrientation = 0;
                }
            }

            // Adds the base orientation and reduces the sum to 0-3, then folds 2 onto 0 and 3 onto
            // 1, so only 0 or 1 is passed on. For example, display rotation 1 with base 2 gives 3,
            // which is passed as 1.
            rotation = (rotation + baseOrientation) % 4;
            ZeroLatencyCompat.setBufferRotation(this, (rotation == 2) ? 0 : (rotation == 3) ? 1 : rotation);
        }

        super.surfaceChanged(holder, format, w, h);
    }

    /**
     * Target of the fade animations. showInterface and hideInterface dereference it, so it must be
     * set before hiding is enabled.
     */
    private View interfaceContainer;

    public void setInterfaceContainer(View view) {
        this.interfaceContainer = view;
    }

    /**
     * Fades the container to full opacity over 200 ms, cancelling any running fade first. A
     * cancelled animator still receives onAnimationEnd, so a cancelled hide posts its GONE first,
     * and the start runnable posted after it sets VISIBLE again.
     */
    private void showInterface() {
        if(animator != null) {
            animator.cancel();
            animator = null;
        }
        // Starts from the current alpha, so a fade interrupted midway continues from where it
        // stopped instead of jumping.
        final ValueAnimator anim = ValueAnimator.ofObject(new FloatEvaluator(), interfaceContainer.getAlpha(), 1);
        anim.setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator(1f));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Re-posts VISIBLE on any frame where the container is not visible, which covers a
                // GONE posted by a hide that ended after this fade began.
                if(interfaceContainer.getVisibility() != View.VISIBLE) {
                    interfaceContainer.post(new Runnable() {

                        @Override
                        public void run() {
                            interfaceContainer.setVisibility(View.VISIBLE);
                        }

                    });
                }
                float value = (Float) animation.getAnimatedValue();
                interfaceContainer.setAlpha((float) value);
            }

        });
        anim.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(android.animation.Animator animation) { }

            public void onAnimationRepeat(android.animation.Animator animation) { }

            public void onAnimationEnd(android.animation.Animator animation) {
                animator = null;
            }

            public void onAnimationCancel(android.animation.Animator animation) { }
        });
        // Starting is posted to the container's thread, so animator stays null until this runs. An
        // older fade started by an earlier posted runnable in the meantime is cancelled through a
        // further post before this one takes its place.
        interfaceContainer.post(new Runnable() {

            @Override
            public void run() {
                interfaceContainer.setVisibility(View.VISIBLE);
                final ValueAnimator prevAnim = animator;
                if (prevAnim != null) {
                    interfaceContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            prevAnim.cancel();
                        }
                    });
                    animator = null;
                }
                anim.start();
                animator = anim;
            }

        });
    }

    /**
     * Fades the container to transparent over 200 ms and posts GONE when the fade ends, whether it
     * finished or was cancelled. The animation start and the animator field are set from a
     * runnable posted to the container's thread.
     */
    private void hideInterface() {
        if(animator != null) {
            animator.cancel();
            animator = null;
        }
        final ValueAnimator anim = ValueAnimator.ofObject(new FloatEvaluator(), interfaceContainer.getAlpha(), 0);
        anim.setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator(1f));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                interfaceContainer.setAlpha(value);
            }

        });
        anim.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(android.animation.Animator animation) { }

            public void onAnimationRepeat(android.animation.Animator animation) { }

            // Clears the tracked fade and hides the container only after alpha reaches 0 or the
            // fade is cancelled, through a post so the change runs on the container's thread.
            public void onAnimationEnd(android.animation.Animator animation) {
                animator = null;
                interfaceContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        interfaceContainer.setVisibility(View.GONE);
                    }
                });
            }

            public void onAnimationCancel(android.animation.Animator animation) { }
        });
        interfaceContainer.post(new Runnable() {

            @Override
            public void run() {
                anim.start();
                animator = anim;
            }

        });
    }

}
