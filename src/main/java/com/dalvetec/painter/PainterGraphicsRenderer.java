/*
 * Drives a native painting engine (PainterLib) from the GL thread of a GLSurfaceView. Other code
 * raises public static request flags or sets listeners, and each frame consumes them in a fixed
 * order: load or create projects, stream saved layers and tiles back in, upload brush, pattern,
 * paper and image bitmaps as GL textures, export images and brushes, then render. Slow work such
 * as layer autosave, playback frames and project previews runs in AsyncTasks, which report back
 * through shared fields like autosaveTask, playbackTask, saveListener and autosaveListener.
 * Requests reach the UI as numbered messages on Main.handler. A frame countdown keeps rendering
 * continuous while anything is still pending and then drops back to on-demand rendering. Surface
 * callbacks keep the Camera matrix in step with the screen size, and draw switches between single-
 * and double-buffered EGL output.
 */
package com.dalvetec.painter;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.ProjectGallery;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityClipboard;
import com.dalvetec.infinitestudio.color.ColorBook;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.image.ImageManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.Debugger;
import com.dalvetec.painter.activities.ActivityMain;
import com.dalvetec.painter.brushes.BrushHeadManager;
import com.dalvetec.painter.brushes.BrushZip;
import com.dalvetec.painter.ui.MainView;
import com.dalvetec.painter.zeroLatency.InkPoint;
import com.dalvetec.painter.zeroLatency.gpu.InkEGL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Every flag below is read and reset on the GL thread inside draw, so a request set outside this
 * class runs once, on the next frame that reaches its step. Static fields outlive any single
 * renderer instance, which is why the constructor clears the preview-related ones.
 */
public class PainterGraphicsRenderer implements GLSurfaceView.Renderer {

    public static boolean testQuadTree = false;

    /**
     * Consumed by renderCreateProject; onSurfaceCreated also reads it and skips reloading the temp
     * project when a new project is already requested.
     */
    public static boolean createProject = false;

    /**
     * Set from outside or by draw itself when PainterLib.needsResize() reports true;
     * renderResizeProject applies the engine's pending resize action size later in the same frame.
     */
    public static boolean resizeProject = false;

    /**
     * When true, renderImportImage decodes ImageManager.imageUri and hands the texture to the
     * engine together with importType.
     */
    public static boolean importImage = false;
    /**
     * File path of a reference image to add; renderImportImage passes it to
     * PainterLib.addReferenceImage and then sets it back to null.
     */
    public static String importReference = null;
    public static int importType;

    /**
     * Export request; saveType picks one of the EXPORT_ constants, saveName is the file name
     * without extension, and saveBackground only matters for PNG and WEBP because JPEG always gets
     * a background.
     */
    public static boolean saveImage = false;
    public static int saveType;
    public static boolean saveBackground;
    public static String saveName;

    /**
     * Values for saveType, matched one by one in renderSaveImage; any other value does nothing
     * except send the closing message.
     */
    public static final int EXPORT_PNG = 0;
    public static final int EXPORT_JPEG = 1;
    public static final int EXPORT_PSD = 2;
    public static final int EXPORT_ZIP = 3;
    public static final int EXPORT_WEBP = 4;
    public static final int EXPORT_PNTR = 5;

    /**
     * When set, renderLoadPattern tries patternCustomName as a file path first and falls back to
     * patternResourceName as a drawable resource name.
     */
    public static boolean loadPattern = false;
    public static String patternCustomName;
    public static String patternResourceName;

    /**
     * The last paper bitmap uploaded by renderLoadPaperTexture, already stretched to a square.
     */
    public static Bitmap paperTextureImage;

    /**
     * Views waiting for a brush preview; renderUpdateBrushPreview prefers updateBrushPreview, and
     * a non-null updateBrushPreviewFixed makes the preview dynamic. Both are cleared once the
     * bitmap has been posted.
     */
    public static ImageView updateBrushPreviewFixed;
    public static ImageView updateBrushPreview;

    /**
     * Called once, on the GL thread, after renderCreatePaletteFromProject has refreshed
     * ColorBook.colors.
     */
    public static View.OnClickListener paletteListener;

    /**
     * Waits for the project preview save; SavePreviewTask either calls it or, if autosave is still
     * busy, hands it over to autosaveListener.
     */
    public static View.OnClickListener saveListener;
    /**
     * Not run directly: renderLoadProject moves it to startRenderListener so it fires at the start
     * of the following frame, after the loaded camera is in place.
     */
    public static View.OnClickListener loadProjectListener;
    /**
     * Called once after a project is created in renderCreateProject or after a PSD import
     * finishes.
     */
    public static View.OnClickListener newProjectListener;

    /**
     * Called once at the very end of the next draw, after render and all save steps, then cleared.
     */
    public static View.OnClickListener endRenderListener;

    /**
     * selectionClip copies the selection to the clipboard; selectionClipBrush turns it into a
     * brush-head image.
     */
    public static boolean selectionClip = false;
    public static boolean selectionClipBrush = false;

    /**
     * saveProject triggers renderSaveProject in the current frame; needsSaveProject is turned into
     * saveProject only at the end of draw, so that save happens one frame later.
     * projectNeedsSaving is raised while layer saves are pending and cleared when a project is
     * created or loaded.
     */
    public static boolean saveProject = false;
    public static boolean projectNeedsSaving = false;
    public static boolean needsSaveProject = false;

    public static boolean saveTilePattern = false;

    /**
     * saveBrushPreview only writes the preview image and saves the brush; saveBrush also packs and
     * shares a .prbr file through shareActivity; shareBrush packs to a fixed file and sends it
     * through ShareManager.
     */
    public static boolean saveBrush = false;
    public static boolean saveBrushPreview = false;

    /**
     * Must be set before saveBrush, because the export path starts a chooser from this activity
     * and then clears it.
     */
    public static Activity shareActivity;
    public static boolean shareBrush = false;

    /**
     * A pending surface size change handled at the start of draw the same way onSurfaceChanged
     * handles it; onSurfaceChanged clears the flag since it does the same work.
     */
    public static boolean handleNewConfig = false;
    public static int newConfigWidth;
    public static int newConfigHeight;

    public static boolean createPaletteFromImage = false;

    //project to load on the next frame
    public static String loadProject = null;

    /**
     * Pending items to load, keyed by a layer file name or by a tile column x. renderLoadLayers
     * takes whichever entry the map iterator gives first and removes it only when its list is
     * empty, so loading spreads over frames and the finish step waits for the map to drain.
     */
    public static HashMap<String, ArrayList<String>> loadProjectLayers = new HashMap<String, ArrayList<String>>();

    /**
     * PSD file to import; renderLoadPSD starts a LoadPSDTask and clears it.
     */
    public static String loadPSD = null;

    /**
     * Set to true before a project load and back to false only when every queued layer and tile is
     * in, so a true value at surface creation means the last load never finished.
     */
    private static final String PREF_CORRUPTED_PROJECT = "PREF_CORRUPTED_PROJECT";

    private Context context;

    /**
     * Last camera matrix sent to the engine; null forces the next renderUpdateCamera to send one.
     */
    private Matrix prevCamera = null;

    /**
     * Number of frames between playback captures; with 3, a scan is taken on every third eligible
     * frame.
     */
    public static int playbackRate = 3;

    /**
     * autosaveRate is how many frames pass between layer saves; autosaveStartTime is recorded when
     * a run of saves begins and autosaveStarted is reset when a task finishes.
     */
    private int autosaveRate = 2;
    private int autosaveCount;
    private boolean autosaveStarted;
    private long autosaveStartTime;
    /**
     * A save listener parked while autosave is running; it is called once no layer is being saved
     * and no tiles are pending.
     */
    private View.OnClickListener autosaveListener;

    private SharedPreferences prefs;

    private MainView mainView;

    /**
     * Half a density-independent pixel in screen pixels, passed to PainterLib.init; on a display
     * with density 2 this is 1.0.
     */
    float uiScale;

    /**
     * When true at the end of draw, messages 10 and 11 are sent and the flag is cleared; it is
     * also raised by PainterLib.needsUpdate() and by steps that change the canvas.
     */
    public boolean needsUpdate = true;

    /**
     * Frames of continuous rendering left; startAnimation resets it to START_COUNTDOWN and draw
     * switches to on-demand rendering when it reaches zero with nothing pending.
     */
    private int countdown = 60;

    public static final int START_COUNTDOWN = 60;

    /**
     * loadTiles counts items queued by renderLoadProject and loadedTiles counts items processed;
     * MAX_LOAD_COUNT caps tiles per frame, and because the test is greater-than, a frame can load
     * up to 17 tiles.
     */
    private int loadTiles = 0;
    private int loadedTiles = 0;
    private static final int MAX_LOAD_COUNT = 16;

    /**
     * playbackImage gathers scans of the current playback frame; playbackTask is non-null while a
     * copy or frame save is running, which blocks new captures; autosaveTask is non-null while a
     * background layer save runs.
     */
    private int[] playbackImage;
    private int playbackCount;
    private AsyncTask playbackTask;
    private AsyncTask autosaveTask;

    private boolean saveProjectJSON;
    private boolean needsSaveAfterResize;

    private View.OnClickListener startRenderListener;

    /**
     * The ImageView whose preview bitmap has been posted but not yet applied; while it matches the
     * target view, no new preview is rendered.
     */
    private static Object applyingImage;

    /**
     * Clears static preview state left by any earlier renderer, since static fields persist across
     * instances.
     */
    public PainterGraphicsRenderer(MainView mainView){
        context = mainView.getContext();
        this.mainView = mainView;
        // COMPLEX_UNIT_DIP multiplies the value by the display density.
        uiScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, mainView.getResources().getDisplayMetrics());
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        updateBrushPreviewFixed = null;
        updateBrushPreview = null;
        applyingImage = null;
    }

    /**
     * Tracks which EGL render buffer is in use; switching needs at least SAFE_TO_SWITCH frames in
     * the current mode, which keeps the mode from flipping every frame.
     */
    private boolean singleBufferMode;

    private final int SAFE_TO_SWITCH = 4;

    /**
     * Frame counters per mode, saturating at SAFE_TO_SWITCH and reset to zero on each switch.
     */
    private int singleFrames = 0;
    private int doubleFrames = 0;

    /**
     * Chooses the buffer mode, then draws. Single buffering is wanted only when
     * PainterZeroLatency.mode is 2 and the engine asks for it, and each switch can still be
     * refused by its frame guard or by missing EGL support.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        boolean reapply = false;
        boolean enable = PainterZeroLatency.mode == 2 && PainterLib.useSingleBufferMode();
        if(enable) {
            if (singleBufferMode == false) {
                enableSingleBuffer();
            }
        }else{
            if (singleBufferMode == true) {
                disableSingleBuffer();
                // A frame that has just left single-buffer mode is skipped, so the next frame is
                // the first one drawn with the back buffer.
                if(singleBufferMode == false){
                    reapply = true;
                }
            }
        }
        if(reapply){
            return;
        }
        // In single-buffer mode the frame is flushed and swapped explicitly; in double-buffer mode
        // GLSurfaceView performs the swap after onDrawFrame returns.
        if(singleBufferMode) {
            singleFrames = Math.min(singleFrames + 1, SAFE_TO_SWITCH);
            draw(gl, true);
            GLES20.glFlush();
            swapBuffers();
        }else{
            doubleFrames = Math.min(doubleFrames + 1, SAFE_TO_SWITCH);
            draw(gl, false);
        }
    }

    /**
     * Swaps the current EGL draw surface and does nothing when no display or draw surface is
     * current.
     */
    public void swapBuffers(){
        EGLDisplay eglDisplay = EGL14.eglGetCurrentDisplay();
        if( eglDisplay == EGL14.EGL_NO_DISPLAY ) {
            return;
        }
        EGLSurface eglSurface = EGL14.eglGetCurrentSurface( EGL14.EGL_DRAW );
        if( eglSurface == EGL14.EGL_NO_SURFACE ) {
            return;
        }
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /**
     * Runs once per frame on the GL thread. Its order matters: configuration and camera first,
     * then requests that change the project, then the engine render, then work that reads rendered
     * results, and finally the frame countdown, saves and notifications.
     */
    public void draw(GL10 gl, boolean singleBuffer) {
        // Same steps as onSurfaceChanged; singleFrames is forced to SAFE_TO_SWITCH so that
        // disableSingleBuffer passes its frame guard and always leaves single-buffer mode.
        if (handleNewConfig) {
            handleNewConfig = false;
            singleFrames = SAFE_TO_SWITCH;
            disableSingleBuffer();

            int newWidth = newConfigWidth, newHeight = newConfigHeight;
            int cw = PainterLib.getCanvasWidth();
            int ch = PainterLib.getCanvasHeight();

            // With no canvas yet, the canvas takes the new screen size.
            if (cw == 0 || ch == 0) {
                cw = newWidth;
                ch = newHeight;
            }

            Matrix matrix = Camera.getMatrix();
            // Keeps the view centred and scaled to the longer screen side. Going from 1080x1920 to
            // 1440x2560 gives ratio 2560 / 1920 = 1.333 and a shift of (180, 320) before scaling
            // about the new centre.
            float ratio = (float) Math.max(newWidth, newHeight) / (float) Math.max(Camera.screen_w, Camera.screen_h);
            Point pivotPoint = new Point(newWidth * 0.5f, newHeight * 0.5f);
            matrix.postTranslate((newWidth - Camera.screen_w) / 2.0f, (newHeight - Camera.screen_h) / 2.0f);
            matrix.postScale(ratio, ratio, pivotPoint.x, pivotPoint.y);
            Camera.setMatrix(matrix);
            Camera.screen_w = newWidth;
            Camera.screen_h = newHeight;
            PainterLib.init(newConfigWidth, newConfigHeight, cw, ch, uiScale);
            matrix = Camera.getMatrix();
            //logic to convert Android y coord to OpenGL y coord, not pretty...
            matrix.postScale(1, -1, Camera.screen_w / 2.0f, Camera.screen_h / 2.0f);
            float[] glMatrix3 = getGLMatrix(matrix);
            // Zoom 1 and rotation 0 are passed here; later camera pushes send the real zoom and
            // rotation.
            PainterLib.setCamera(glMatrix3, 1, 0, Camera.isFlipped());
        }

        if(saveProjectJSON){
            saveProjectJSON = false;

            Matrix matrix = Camera.getMatrix();
            float[] glMatrix2 = PainterGraphicsRenderer.getGLMatrix(matrix);
            PainterLib.setCamera(glMatrix2, Camera.getZoom(), Camera.getRotation(), Camera.isFlipped());
            String projectsPath = FileManager.getProjectsPath();
            String filepath = FileManager.getFilePath(projectsPath, "temp");
            PainterLib.saveProject(filepath);

            //logic to convert Android y coord to OpenGL y coord, not pretty...
            matrix.postScale(1, -1, Camera.screen_w / 2.0f, Camera.screen_h / 2.0f);
            float[] glMatrix4 = getGLMatrix(matrix);
            PainterLib.setCamera(glMatrix4, Camera.getZoom(), Camera.getRotation(), Camera.isFlipped());
        }

        // Holds the load-project listener moved there by renderLoadProject in an earlier frame, so
        // it runs before anything else in this one.
        if(startRenderListener != null){
            startRenderListener.onClick(null);
            startRenderListener = null;
        }

        if(PainterLib.needsResize()){
            //default action
            resizeProject = true;
        }

        // The && binds tighter than ||, so a project save only counts when a saveListener is
        // waiting, while any of the other requests is enough to send message 6.
        if (saveListener != null && saveProject || saveImage || importImage || importReference != null || resizeProject) {
            Main.handler.sendEmptyMessage(6);
        }

        // Predicted pen points are fed to the engine before it renders, only when the preview
        // style is at least PREVIEW_PREDICTED_SEGMENTS.
        if (PainterLib.getPreviewSegmentsStyle() >= PainterLib.PREVIEW_PREDICTED_SEGMENTS) {
            for (InkPoint pt : PainterZeroLatency.getPredictor().calculatePrediction()) {
                PainterLib.predict(pt.mX, pt.mY, pt.mPressure);
            }
        }

        // Icons and camera go first so that every later step and the render use this frame's
        // camera.
        renderLoadIcons();
        renderUpdateCamera();

        // Checked before and after the request steps so an engine update raised by either pass is
        // picked up.
        if (!needsUpdate) {
            needsUpdate = PainterLib.needsUpdate();
        }

        // Each step returns at once when its request is not set, so the cost per frame is the
        // checks themselves.
        renderAutoSave();
        renderCreateProject();
        renderResizeProject();
        renderLoadPSD();
        renderLoadLayers();
        renderLoadProject();
        renderFinishLoadingProject();
        renderUpdateBrush();
        renderLoadPattern();
        renderLoadPaperTexture();
        renderImportImage();
        renderApplyVector(gl);
        renderSaveBrush();
        renderHandleSelectionActions();
        renderSaveTilePattern();
        renderSaveImage();

        if (!needsUpdate) {
            needsUpdate = PainterLib.needsUpdate();
        }

        // The engine renders only after every request above has run; the brush preview and palette
        // steps follow because they read engine state that render may change.
        PainterLib.render(singleBuffer, false);
        renderUpdateBrushPreview();
        renderCreatePaletteFromProject();

        // On the frame the countdown hits zero it is extended rather than stopped while work
        // remains. For example, 3 pending save tiles plus a running autosave task give countdown
        // 4, so four more continuous frames run before the next check.
        if (countdown > 0) {
            countdown--;
            if (countdown == 0) {
                int tiles = PainterLib.numberOfSaveTiles();
                if (PainterLib.isAutosaving() || autosaveListener != null || autosaveTask != null) {
                    tiles++;
                }
                if (tiles > 0) {
                    countdown += tiles;
                }else{
                    // With nothing left to save, rendering stays continuous one frame at a time
                    // while the user interacts or the engine animates.
                    if(PainterLib.userIsInteracting() || PainterLib.isAnimating()){
                        countdown++;
                    }else{
                        // Only schedules a project save when the temp project has layer files;
                        // renderSaveProject runs later in this same frame.
                        String pathname = FileManager.getTempProjectPath() + File.separator + "layers" + File.separator;
                        String[] layers = FileManager.getFiles(pathname, false);
                        saveProject = layers != null && layers.length > 0;
                        stopAnimation();
                    }
                }
            }
        }

        // Playback capture and project save come after the countdown, so a save set above is done
        // in this frame.
        renderSavePlayback();
        renderSaveProject();

        if (needsUpdate) {
            needsUpdate = false;
            Main.handler.sendEmptyMessage(10);
            Main.handler.sendEmptyMessage(11);
        }

        // Turned into saveProject after renderSaveProject has already run, so the save happens on
        // the next frame.
        if (needsSaveProject) {
            needsSaveProject = false;
            saveProject = true;
        }

        if (endRenderListener != null) {
            endRenderListener.onClick(null);
            endRenderListener = null;
        }

        // An empty string means no toast. Otherwise the text is tried as a string resource name,
        // and the raw text is shown when no such resource exists.
        String toastMessage = PainterLib.getToastMessage();

        if (toastMessage.compareTo("") != 0) {
            int id = Main.res.getIdentifier(toastMessage, "string", "painter.funny.canvas.pigment");
            String toastTitle;
            if (id != 0) {
                toastTitle = Strings.get(id);
            } else {
                toastTitle = toastMessage;
            }
            Message message = Main.handler.obtainMessage(8);
            message.obj = toastTitle;
            Main.handler.sendMessage(message);
        }

        // Title and message are resolved separately in the same way and sent as one text, "title:
        // message".
        String toastChangingValueTitle = PainterLib.getToastChangingValueTitle();

        if (toastChangingValueTitle.compareTo("") != 0) {
            int id = Main.res.getIdentifier(toastChangingValueTitle, "string", "painter.funny.canvas.pigment");
            String title;
            if (id != 0) {
                title = Strings.get(id);
            } else {
                title = toastChangingValueTitle;
            }

            String toastChangingValueMessage = PainterLib.getToastChangingValueMessage();
            id = Main.res.getIdentifier(toastChangingValueMessage, "string", "painter.funny.canvas.pigment");
            String message;
            if (id != 0) {
                message = Strings.get(id);
            } else {
                message = toastChangingValueMessage;
            }

            Message msg = Main.handler.obtainMessage(8);
            msg.obj = title + ": " + message;
            Main.handler.sendMessage(msg);
        }

        // Message 261 is sent to ActivityMain on every frame while debug logs or files are shown.
        if (Debugger.showLogs || Debugger.showFiles) {
            ActivityMain.handler.sendEmptyMessage(261);
        }
    }

    /**
     * Asks the engine for icon names until it returns null, uploading each drawable as a clamped,
     * mipmapped texture. An icon whose resource fails to decode is not reported back, and the loop
     * moves on to the next name.
     */
    void renderLoadIcons(){
        PainterLib.loadupIcons();
        String needsLoad = PainterLib.iconNeedsLoad();
        while(needsLoad != null) {
            int id = Main.res.getIdentifier(needsLoad, "drawable", "painter.funny.canvas.pigment");
            Bitmap bitmap;
            bitmap = BitmapFactory.decodeResource(Main.res, id);
            if(bitmap != null) {
                int iw = bitmap.getWidth(), ih = bitmap.getHeight();
                int texture = bitmapToOpenGL(bitmap, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, true);
                PainterLib.loadIcon(texture, iw, ih, needsLoad);
            }
            needsLoad = PainterLib.iconNeedsLoad();
        }
    }

    /**
     * Sends the camera to the engine only when one of its nine matrix values changed since the
     * last push, or when nothing has been pushed yet.
     */
    void renderUpdateCamera(){
        Matrix mat = Camera.getMatrix();

        boolean update = prevCamera == null;
        if(prevCamera != null){
            float[] mat1 = new float[9];
            mat.getValues(mat1);
            float[] mat2 = new float[9];
            prevCamera.getValues(mat2);
            for(int i = 0; i < 9; i++){
                if(mat1[i] != mat2[i]){
                    update = true;
                    break;
                }
            }
        }

        if(update) {
            prevCamera = new Matrix();
            // The copy is taken before the y flip, so the next comparison is against the unflipped
            // Android matrix.
            prevCamera.set(mat);
            // Flipping about the screen centre turns Android's y-down coordinates into OpenGL's
            // y-up.
            mat.postScale(1, -1, Camera.screen_w / 2.0f, Camera.screen_h / 2.0f);
            float[] glMatrix = getGLMatrix(mat);
            PainterLib.setCamera(glMatrix, Camera.getZoom(), Camera.getRotation(), Camera.isFlipped());
        }
    }

    /**
     * Schedules layer saves while the engine has pending save tiles or is autosaving. Only one
     * AutoSaveTask runs at a time because autosaveTask must be null, and a waiting
     * autosaveListener makes a save run immediately on this thread instead of in the background.
     */
    void renderAutoSave(){
        int tiles = PainterLib.numberOfSaveTiles();
        if(tiles > 0){
            // New tile data also means the playback recording should capture a fresh frame.
            PlaybackManager.needsFrame = true;
        }

        if(autosaveTask == null && (PainterLib.isAutosaving() || tiles > 0 || autosaveListener != null)){

            if(PainterLib.isAutosaving() || tiles > 0) {
                //in the middle of saving layer(s)
                projectNeedsSaving = true;
                autosaveCount++;
                // With autosaveRate 2, autosaveCount goes 1 and then 2, and the save starts on the
                // second frame; a waiting listener skips the wait.
                if(autosaveCount >= autosaveRate || autosaveListener != null){
                    autosaveCount = 0;
                    if(!autosaveStarted) {
                        autosaveStarted = true;
                        autosaveStartTime = System.currentTimeMillis();
                    }
                    // With autosave turned off in the engine no task starts, but
                    // projectNeedsSaving stays raised.
                    if (PainterLib.getAutosave()) {
                        if (autosaveListener != null) {
                            AutoSaveTask task = new AutoSaveTask();
                            // Run synchronously on the GL thread so the waiting listener can be
                            // answered within this frame.
                            task.executeBackground(true);
                        } else {
                            autosaveTask = new AutoSaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }else if(autosaveListener != null) {
                Main.handler.sendEmptyMessage(7);
                //autosave has already been done
                autosaveListener.onClick(null);
                autosaveListener = null;
            }
        }
    }

    /**
     * Saves the engine's current autosave layer. onPostExecute runs on the main thread after a
     * background run, or directly on the calling thread when executeBackground is called with now
     * set to true.
     */
    private class AutoSaveTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            executeBackground(false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            // Clearing autosaveTask lets renderAutoSave start the next save.
            autosaveStarted = false;
            autosaveTask = null;
            if(autosaveListener != null){
                int tiles = PainterLib.numberOfSaveTiles();
                // Tiles still pending means more saves are needed, so continuous rendering
                // restarts and renderAutoSave keeps going until the listener can be released.
                if(tiles > 0){
                    startAnimation();
                }else {
                    Main.handler.sendEmptyMessage(7);
                    //autosave has already been done
                    autosaveListener.onClick(null);
                    autosaveListener = null;
                }
            }
        }

        /**
         * A layer id of 0 means there is nothing to save; in that case onPostExecute is not called
         * even in synchronous mode, and the listener is released later by renderAutoSave.
         */
        public void executeBackground(boolean now){
            int layerId = PainterLib.getAutosaveLayerId();
            if(layerId != 0){
                PainterLib.saveLayer();
                if(now){
                    onPostExecute(null);
                }
            }
        }
    }

    /**
     * Builds a fresh project: resets the camera, creates it in the engine, names it,
     * re-initialises the engine at screen and canvas size, loads its palette into ColorBook and
     * sends the flipped camera. Pending save and autosave listeners and the playback buffer are
     * discarded, and the corrections folder is recreated empty.
     */
    void renderCreateProject(){
        if (createProject) {
            createProject = false;
            projectNeedsSaving = false;
            Camera.matrix.reset();
            PainterLib.createProject();
            // With challenge corrections disabled, the project gets a name built from the
            // challenge prompt, passed through ProjectGallery.getNewProjectName and stored;
            // otherwise the name is cleared so the project stays unnamed.
            if(PainterLib.getChallengeCorrectionsDisabled()){
                String title = "Inktober - " + PainterLib.getChallengeDrawingPrompt();
                title = ProjectGallery.getNewProjectName(title , false);
                Main.prefs.edit().putString("PREF_PROJECT_NAME", title).commit();
                Main.projectName = title;
            }else{
                Main.projectName = null;
                prefs.edit().putString("PREF_PROJECT_NAME", Main.projectName).commit();
            }
            PainterLib.init(Camera.screen_w, Camera.screen_h, PainterLib.getCanvasWidth(), PainterLib.getCanvasHeight(), uiScale);
            int[] palette = PainterLib.getColorPalette();
            ColorBook.colors.clear();
            if (palette != null) {
                for (int i = 0; i < palette.length; i++) {
                    ColorBook.colors.add(palette[i]);
                }
            }

            Matrix matrix = Camera.getMatrix();
            //logic to convert Android y coord to OpenGL y coord, not pretty...
            matrix.postScale(1, -1, Camera.screen_w / 2.0f, Camera.screen_h / 2.0f);
            float[] glMatrix = getGLMatrix(matrix);
            PainterLib.setCamera(glMatrix, Camera.getZoom(), Camera.getRotation(), Camera.isFlipped());
            // Camera.reset runs on the main thread; its animation update listener restarts
            // continuous rendering on every animation step so the moving camera stays visible.
            Main.handler.post(new Runnable() {
                @Override
                public void run() {
                    Camera.reset(PainterLib.getCropLeft(), PainterLib.getCropTop(), PainterLib.getCropRight(), PainterLib.getCropBottom(), false, new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            startAnimation();
                        }
                    });
                }
            });
            needsUpdate = true;
            PainterLib.setLoading(false);
            Main.handler.sendEmptyMessage(7);

            if(newProjectListener != null){
                newProjectListener.onClick(null);
                newProjectListener = null;
            }

            playbackImage = null;
            saveListener = null;
            autosaveListener = null;

            FileManager.delete(FileManager.getTempProjectPath(), "corrections");
            FileManager.createDirectory(FileManager.getTempProjectPath(), "corrections");
        }
    }

    /**
     * Applies the engine's pending resize action, recentres the camera on the main thread, and
     * drops the playback buffer so the next capture allocates one at the new playback size.
     */
    void renderResizeProject() {
        if (resizeProject) {
            resizeProject = false;
            PainterLib.resize(PainterLib.getResizeActionWidth(), PainterLib.getResizeActionHeight(), false);
            Main.handler.post(new Runnable() {
                @Override
                public void run() {
                    Camera.reset(PainterLib.getCropLeft(), PainterLib.getCropTop(), PainterLib.getCropRight(), PainterLib.getCropBottom(), false, new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            startAnimation();
                        }
                    });
                }
            });
            Main.handler.sendEmptyMessage(7);
            playbackImage = null;
        }
    }

    /**
     * The import runs in a background task; the path is cleared right away so the task starts only
     * once.
     */
    void renderLoadPSD() {
        if (loadPSD != null) {
            new LoadPSDTask(loadPSD).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            loadPSD = null;
        }
    }

    /**
     * Loads one queued entry per frame, popping names from the end of its list. Layer names look
     * like "layer_<id>[_<mode>[_<w>_<h>]]". Mode 2 layers and tiles are decoded as PNG and
     * uploaded as textures; other modes are read by the engine from the file path. Each call sends
     * message 6 and restarts continuous rendering so the queue keeps draining.
     */
    void renderLoadLayers() {
        if (!loadProjectLayers.isEmpty()) {
            Map.Entry<String, ArrayList<String>> entry = loadProjectLayers.entrySet().iterator().next();
            String key = entry.getKey();
            ArrayList<String> values = entry.getValue();
            int loadCount = 0;
            while (!values.isEmpty()) {
                String entries = values.get(values.size() - 1);
                values.remove(values.size() - 1);
                if(entries.startsWith("layer_")) {
                    String pathname = FileManager.getTempProjectPath() + File.separator + "layers" + File.separator;
                    Bitmap decodedBitmap = null;
                    entries = entries.replace(".png", "").replace("layer_", "");
                    String[] tokens = entries.split("_");
                    int layerId = Integer.valueOf(tokens[0]);
                    int mode = 2;
                    int width = PainterLib.getCanvasWidth();
                    int height = PainterLib.getImageHeight();
                    // Older names have just an id, in which case mode 2 is assumed; only names
                    // with four or more tokens carry a width and height.
                    if (tokens.length > 1) {
                        //version 2 saves mode info
                        mode = Integer.valueOf(tokens[1]);
                        if (tokens.length > 3) {
                            //version 3 saves dimensions of texture
                            width = Integer.valueOf(tokens[2]);
                            height = Integer.valueOf(tokens[3]);
                        }
                    }
                    // For example "layer_-3_2" gives id -3 and mode 2; the file "-3_2" is renamed
                    // to "3_2" and loaded as layer 3.
                    if (layerId < 0) {
                        //temporary layer, rename with a positive id
                        layerId = -layerId;
                        String name = layerId + "_" + mode;
                        FileManager.rename(pathname, entries, name);
                        entries = name;
                    }
                    if (mode == 2) {
                        String filename = FileManager.getTempProjectPath() + File.separator + "layers";
                        filename = FileManager.getFilePath(filename, entries);
                        decodedBitmap = BitmapFactory.decodeFile(filename);
                        if (decodedBitmap != null) {
                            int texture = bitmapToOpenGL(decodedBitmap, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, false);
                            PainterLib.importLayer(texture, layerId);
                        }
                    } else {
                        String filepath = FileManager.getFilePath(pathname, entries);
                        PainterLib.loadLayer(filepath);
                    }
                    needsUpdate = true;
                    loadedTiles++;
                }else {
                    //tile
                    String pathname = FileManager.getTempProjectPath() + File.separator + "tiles";
                    Bitmap decodedBitmap = null;
                    String[] tokens = entries.split("_");
                    String xStr = tokens[0];
                    String yStr = tokens[1];
                    String layerStr = tokens[2];
                    int x = Integer.valueOf(xStr);
                    int y = Integer.valueOf(yStr);
                    int layerId = Integer.valueOf(layerStr);
                    int mode;
                    if (x < 0) {
                        //tiles with a negative x are discarded
                        FileManager.delete(pathname, entries);
                        continue;
                    }
                    if (tokens.length >= 4) {
                        mode = Integer.valueOf(tokens[3]);
                        int version = Integer.valueOf(tokens[4]);
                        // Version -1 names are renamed to version 0 with the same coordinates,
                        // layer and mode.
                        if (version == -1) {
                            //migrating to newer format
                            String newEntry = getTileString(x, y, layerId, mode, 0);
                            FileManager.rename(FileManager.getTempProjectPath() + File.separator + "tiles", entries, newEntry);
                            entries = newEntry;
                        }
                    } else {
                        // A three-part name such as "12_7_3" is treated as mode 2 and renamed to
                        // "12_7_3_2_0".
                        mode = 2;
                        String newEntry = entries + "_2_0";
                        FileManager.rename(FileManager.getTempProjectPath() + File.separator + "tiles", entries, newEntry);
                        entries = newEntry;
                    }
                    if (mode == 2) {
                        String filename = pathname;
                        filename = FileManager.getFilePath(filename, entries);
                        decodedBitmap = BitmapFactory.decodeFile(filename);
                        if (decodedBitmap != null) {
                            int texture = bitmapToOpenGL(decodedBitmap, GLES20.GL_LINEAR, GLES20.GL_LINEAR, false);
                            PainterLib.loadTile(texture, x, y, layerId, decodedBitmap.getWidth(), decodedBitmap.getHeight());
                            loadCount++;
                        }
                    } else {
                        String filepath = FileManager.getFilePath(pathname, entries);
                        PainterLib.loadTileNative(x, y, layerId, filepath, mode);
                        loadCount++;
                    }

                    // After more than MAX_LOAD_COUNT tiles the loop stops; the rest stay in the
                    // list and the key stays in the map for a later frame.
                    if(loadCount > MAX_LOAD_COUNT){
                        break;
                    }

                    loadedTiles++;
                }
            }
            if (values.isEmpty()) {
                loadProjectLayers.remove(key);
            }
            Main.handler.sendEmptyMessage(6);
            startAnimation();
        }
    }

    //helper methods to build tile string
    private String getTileString(int x, int y, int layerId, int mode, int version){
        // For example getTileString(4, 9, 2, 2, 0) gives "4_9_2_2_0".
        String entry = x + "_" + y + "_" + layerId + "_" + mode + "_" + version;
        return entry;
    }

    /**
     * Loads the "temp" project into the engine, restores its palette and camera, and queues its
     * layer and tile files in loadProjectLayers for renderLoadLayers. Canvas size changes trigger
     * a re-init of the engine, and the load-project listener is deferred to the next frame.
     */
    void renderLoadProject(){
        if (loadProject != null) {
            projectNeedsSaving = false;

            //Mark project as corrupted
            prefs.edit().putBoolean("PREF_CORRUPTED_PROJECT", true).commit();

            Camera.matrix.reset();

            int prevCanvasWidth = PainterLib.getCanvasWidth();
            int prevCanvasHeight = PainterLib.getCanvasHeight();
            String projectsPath = FileManager.getProjectsPath();
            String filepath = FileManager.getFilePath(projectsPath, "temp");
            PainterLib.loadProject(filepath);

        /*
         * Load in Color Palette Here.
         */
            ColorBook.colors.clear();
            int[] palette = PainterLib.getColorPalette();
            if (palette != null) {
                for (int i = 0; i < palette.length; i++) {
                    ColorBook.colors.add(palette[i]);
                }
            }

            // The engine is re-initialised only when the loaded canvas size differs from the
            // previous one.
            if (prevCanvasWidth != PainterLib.getCanvasWidth() || prevCanvasHeight != PainterLib.getCanvasHeight()) {
                PainterLib.init(Camera.screen_w, Camera.screen_h, PainterLib.getCanvasWidth(), PainterLib.getCanvasHeight(), uiScale);
            }

        /*
         * If ResetCamera Matrix stored in Native delegate it to Camera.matrix
         */
            float[] resetMatrix = PainterLib.getResetCamera();
            // A stored reset matrix is only used when it has all nine values of an Android Matrix.
            if (resetMatrix != null && resetMatrix.length == 9) {
                Camera.matrix.setValues(resetMatrix);
            }

            Camera.reset(PainterLib.getCropLeft(), PainterLib.getCropTop(), PainterLib.getCropRight(), PainterLib.getCropBottom(), false, null);
            Matrix matrix = Camera.getMatrix();
            //logic to convert Android y coord to OpenGL y coord, not pretty...
            matrix.postScale(1, -1, Camera.screen_w / 2.0f, Camera.screen_h / 2.0f);
            float[] glMatrix = getGLMatrix(matrix);
            PainterLib.setCamera(glMatrix, Camera.getZoom(), Camera.getRotation(), Camera.isFlipped());
            prevCamera = new Matrix();
            prevCamera.set(matrix);
            loadProject = null;
            needsUpdate = true;

            this.loadTiles = 0;
            this.loadedTiles = 0;

            boolean updateLayers = false;
            String tileDirPath = FileManager.getTempProjectPath() + File.separator + "tiles";
            String[] tiles = FileManager.getFiles(tileDirPath, false);
            // An empty tiles folder, not a missing one, means the project keeps loose "layer_"
            // files in the temp folder root; each is copied into the layers folder with a "_2"
            // suffix, deleted from the root and queued under its original file name.
            if(tiles != null && tiles.length == 0){
                //integrate temporary layers
                String[] files = FileManager.getFiles(FileManager.getTempProjectPath(), false);
                if (files != null) {
                    for(int i = 0; i < files.length; i++) {
                        //move layer files into the layers folder
                        if (files[i].startsWith("layer_")) {
                            try {
                                String name = files[i].replace(".png", "").replace("layer_", "");
                                name = name + "_2";
                                FileManager.copy(FileManager.getTempProjectPath(), files[i], FileManager.getTempProjectPath() + File.separator + "layers", name);
                                FileManager.delete(FileManager.getTempProjectPath(), files[i]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            ArrayList<String> pending = new ArrayList<String>();
                            pending.add(files[i]);
                            loadProjectLayers.put(files[i], pending);

                            this.loadTiles++;
                            updateLayers = true;
                        }
                    }
                }
            }else if(tiles != null) {
                // More than 500 tiles makes the project count as having layers to update, which
                // sends message 6 below.
                if (tiles.length > 500) updateLayers = true;

                for (int i = 0; i < tiles.length; i++) {
                    String filename = tiles[i];
                    // Tiles are grouped by their x token, so each map key holds one column of
                    // tiles and one frame loads from a single column.
                    String name = filename.split("_")[0];
                    int x = Integer.valueOf(name);
                    if (x < 0) {
                        //pending delete
                        FileManager.delete(tileDirPath, filename);
                        continue;
                    }
                    ArrayList<String> pending = loadProjectLayers.get(name);
                    if (pending == null) {
                        pending = new ArrayList<String>();
                        loadProjectLayers.put(name, pending);
                    }
                    pending.add(filename);
                }
                this.loadTiles = tiles.length;
            }

            String[] layers = FileManager.getFiles(FileManager.getTempProjectPath() + File.separator + "layers" + File.separator, false);
            if (layers != null) {
                for (int i = 0; i < layers.length; i++) {
                    // Each layer file is removed from the map under its plain name and queued
                    // under "layer_" plus that name, with its own single-item list.
                    loadProjectLayers.remove(layers[i]);
                    if (layers[i].startsWith("-")) {
                        //pending delete
                        FileManager.delete(FileManager.getTempProjectPath() + File.separator + "layers", layers[i]);
                        continue;
                    }
                    ArrayList<String> pending = new ArrayList<String>();
                    loadProjectLayers.put("layer_" + layers[i], pending);
                    pending.add("layer_" + layers[i]);

                    this.loadTiles++;
                    updateLayers = true;
                }
            }

            if(updateLayers){
                Main.handler.sendEmptyMessage(6);
            }

            if(loadProjectListener != null){
                // Runs at the start of the next draw, after this frame has rendered with the
                // loaded camera.
                startRenderListener = loadProjectListener;
                loadProjectListener = null;
            }

            playbackImage = null;
            saveListener = null;
            autosaveListener = null;
        }
    }

    /**
     * Checked every frame; while the engine is loading, it waits for loadProjectLayers to empty,
     * then ends loading, refreshes layer thumbnails, clears the corrupted-project flag and
     * recreates the corrections folder empty.
     */
    void renderFinishLoadingProject(){
        if (PainterLib.isLoading()) {
            if (loadProjectLayers.isEmpty()) {
                PainterLib.setLoading(false);
                Main.handler.sendEmptyMessage(7);
                PainterLib.refreshLayerThumbs();
                Main.handler.sendEmptyMessage(10);
                Main.handler.sendEmptyMessage(262);

                //Unflag project as corrupted
                prefs.edit().putBoolean(PREF_CORRUPTED_PROJECT, false).commit();

                Main.handler.sendEmptyMessage(226);

                FileManager.delete(FileManager.getTempProjectPath(), "corrections");
                FileManager.createDirectory(FileManager.getTempProjectPath(), "corrections");
            }
        }
    }

    /**
     * Uploads the brush head and stroke textures when the engine asks for them, preferring a
     * custom file path over a drawable resource name in each case.
     */
    void renderUpdateBrush(){
        Bitmap bitmap = null;
        if (PainterLib.loadBrushHeadTexture()) {
            String customName = PainterLib.getBrushHeadCustomName();
            String resourceName = PainterLib.getBrushHeadResourceName();
            if (customName.length() > 0) {
                bitmap = BitmapFactory.decodeFile(customName);
            } else if (resourceName.length() > 0) {
                int id = Main.res.getIdentifier(resourceName, "drawable", "painter.funny.canvas.pigment");
                bitmap = BitmapFactory.decodeResource(Main.res, id);
            }
            if (bitmap != null) {
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                // A non-square head is centred on a transparent square of the longer side. A
                // 100x60 image becomes 100x100 with the image drawn at (0, 20); the engine still
                // receives the original 100x60 size.
                if (w != h) {
                    int d = Math.max(w, h);
                    Bitmap copy = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(copy);
                    int x = (int) ((float) d * 0.5 - ((double) w * 0.5));
                    int y = (int) ((float) d * 0.5 - ((double) h * 0.5));
                    canvas.drawBitmap(bitmap, x, y, null);
                    bitmap = copy;
                }
                int texture = bitmapToOpenGL(bitmap, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, true);
                PainterLib.setBrushTexture(texture, w, h);
            }
            // BrushHeadManager gets the padded bitmap, or null when nothing could be decoded.
            BrushHeadManager.setBrushHead(bitmap);
            bitmap = null;
        }
        if (PainterLib.loadBrushStrokeTexture()) {
            String customName = PainterLib.getBrushStrokeTextureCustomName();
            String resourceName = PainterLib.getBrushStrokeTextureResourceName();

            if (customName.length() > 0) {
                bitmap = BitmapFactory.decodeFile(customName);
            } else if (resourceName.length() > 0) {
                int id = Main.res.getIdentifier(resourceName, "drawable", "painter.funny.canvas.pigment");
                bitmap = BitmapFactory.decodeResource(Main.res, id);
            }

            if (bitmap != null) {
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                int texture = PainterGraphicsRenderer.this.bitmapToOpenGL(bitmap, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, false);
                PainterLib.setStrokeTexture(texture, w, h);
            }else{
                // With no stroke texture, texture 0 with size 1x1 is sent to the engine.
                PainterLib.setStrokeTexture(0, 1, 1);
            }
        }
    }

    /**
     * Uploads a repeating, mipmapped pattern texture when loadPattern is set. A non-square image
     * is stretched to a square rather than padded, so 200x100 becomes 200x200; the engine gets
     * both the original and the square sizes.
     */
    void renderLoadPattern() {
        //PATTERN SECTION****************
        if (loadPattern) {
            loadPattern = false;

            Bitmap bitmap = null;
            String customName = patternCustomName;
            String resourceName = patternResourceName;

            if (customName != null && customName.length() > 0) {
                bitmap = BitmapFactory.decodeFile(patternCustomName);
            } else if (resourceName != null && resourceName.length() > 0) {
                int id = Main.res.getIdentifier(patternResourceName, "drawable", "painter.funny.canvas.pigment");
                bitmap = BitmapFactory.decodeResource(Main.res, id);
            }

            // A pattern file that is gone or cannot be decoded leaves the current pattern in place,
            // as a failed paper texture does.
            if (bitmap == null) return;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int d = Math.max(w, h);
            if(w != d || h != d){
                Bitmap copy = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(copy);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                canvas.drawBitmap(bitmap, new Rect(0, 0, w, h), new Rect(0, 0, d, d), paint);
                bitmap = copy;
            }

            int texture = PainterGraphicsRenderer.this.bitmapToOpenGL(bitmap, GLES20.GL_LINEAR, GLES20.GL_REPEAT, true);
            PainterLib.setPatternTexture(texture, w, h, d, d);
        }
    }

    /**
     * Uploads the paper texture when the engine asks for it, stretching a non-square image to a
     * square of its longer side as the pattern step does, and keeps the square bitmap in
     * paperTextureImage. The engine receives the original width and height.
     */
    void renderLoadPaperTexture() {
        //PAPER TEXTURE SECTION*****************
        if (PainterLib.loadPaperTexture()) {
            String customName = PainterLib.getPaperCustomName();
            String resourceName = PainterLib.getPaperResourceName();
            Bitmap bitmap = null;
            if (customName != null && customName.length() > 0) {
                bitmap = BitmapFactory.decodeFile(customName);
            } else if (resourceName != null && resourceName.length() > 0) {
                int id = Main.res.getIdentifier(resourceName, "drawable", "painter.funny.canvas.pigment");
                bitmap = BitmapFactory.decodeResource(Main.res, id);
            }
            if (bitmap != null) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                int d = Math.max(w, h);

                if(w != d || h != d){
                    Bitmap copy = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(copy);
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    canvas.drawBitmap(bitmap, new Rect(0, 0, w, h), new Rect(0, 0, d, d), paint);
                    bitmap = copy;
                }

                paperTextureImage = bitmap;
                int texture = PainterGraphicsRenderer.this.bitmapToOpenGL(bitmap, GLES20.GL_LINEAR, GLES20.GL_REPEAT, true);
                PainterLib.setPaperTexture(texture, w, h);
            }
        }
    }

    /**
     * Handles three things: importing ImageManager.imageUri into the canvas, registering a new
     * reference image path, and uploading each reference the engine asks for until
     * referenceNeedsLoading returns a negative id.
     */
    void renderImportImage() {
        //IMAGE REFERENCE AND IMPORT IMAGE SECTION**********
        if (importImage) {
            importImage = false;

            Bitmap bitmap = null;
            try {
                bitmap = getRotatedImageFromDevice(ImageManager.imageUri);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Falls back to a plain decode, without EXIF rotation, when the rotating decode threw
            // or returned null.
            if(bitmap == null) {
                try {
                    InputStream inputStream = context.getContentResolver().openInputStream(ImageManager.imageUri);
                    bitmap = BitmapFactory.decodeStream(inputStream, null, null);
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bitmap != null) {
                int texture = bitmapToOpenGL(bitmap, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, false);
                PainterLib.importImage(texture, bitmap.getWidth(), bitmap.getHeight(), importType);
                startAnimation();
                needsUpdate = true;
            }
            // Sent even when decoding failed.
            Main.handler.sendEmptyMessage(7);
        }

        if (importReference != null) {
            PainterLib.addReferenceImage(importReference);
            importReference = null;
            Main.handler.sendEmptyMessage(7);
        }

        int referenceId = PainterLib.referenceNeedsLoading();
        while (referenceId > -1) {
            String filePath = PainterLib.referenceLocation(referenceId);
            String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
            // A file with the same name in the temp project's Resources folder takes precedence
            // over the stored path.
            if(FileManager.fileExists(FileManager.getTempProjectPath() + File.separator + "Resources", fileName)){
                filePath = FileManager.getFilePath(FileManager.getTempProjectPath(), "Resources") + File.separator + fileName;
            }
            Uri imageUri = Uri.fromFile(new File(filePath));
            Bitmap bitmap;
            try {
                bitmap = getRotatedImageFromDevice(imageUri);
            } catch (IOException e) {
                bitmap = null;
                e.printStackTrace();
            }
            if(bitmap == null) {
                try {
                    InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
                    bitmap = BitmapFactory.decodeStream(inputStream, null, null);
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bitmap != null) {

                int maxDimension = Math.max(bitmap.getWidth(), bitmap.getHeight());
                // Reference images are limited to 1024 on the longer side; a 4000x3000 image gets
                // ratio 0.256 and becomes 1024x768, while smaller images are left alone.
                float ratio = 1024f / (float) maxDimension;
                if(ratio < 1){
                    int w = (int) (bitmap.getWidth() * ratio);
                    int h = (int) (bitmap.getHeight() * ratio);
                    bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                }

                int texture = bitmapToOpenGL(bitmap, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, false);
                PainterLib.loadReference(texture, bitmap.getWidth(), bitmap.getHeight(), referenceId);
                needsUpdate = true;
            } else {
                // A reference that cannot be decoded is reported back to the engine with texture 0
                // and size 0x0.
                PainterLib.loadReference(0, 0, 0, referenceId);
            }
            referenceId = PainterLib.referenceNeedsLoading();
        }
    }

    /**
     * Rasterises the vector brush's current path on an Android Canvas and hands the result to the
     * engine as a surface texture. Work is done only when the brush is a vector brush and the
     * engine returns path data.
     */
    void renderApplyVector(GL10 gl){
        if (PainterLib.isVectorBrush()) {
            float[] mData = PainterLib.getVectorBrushPathData();
            if (mData != null && mData.length > 0) {
                int cw = PainterLib.getCanvasWidth();
                int ch = PainterLib.getCanvasHeight();
                float scale = 1;
                int w = (int) (cw * scale);
                int h = (int) (ch * scale);
                // The View2GL surface is created lazily at canvas size and rebuilt whenever the
                // canvas size no longer matches.
                if (view2GL == null) {
                    view2GL = new View2GL(gl, w, h);
                }
                //recreate when the canvas size changes
                if (view2GL.getTextureWidth() != w || view2GL.getTextureHeight() != h) {
                    view2GL.releaseSurface(gl);
                    view2GL = new View2GL(gl, w, h);
                }
                Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mPaint.setColor(PainterLib.getBrushColor());
                float strokeSize = PainterLib.getBrushStrokeSize();
                // A positive stroke size gives round-joined, round-capped outlines; otherwise the
                // Paint keeps its default fill style.
                if (strokeSize > 0) {
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeJoin(Paint.Join.ROUND);
                    mPaint.setStrokeMiter(0);
                    mPaint.setStrokeWidth(strokeSize);
                    mPaint.setStrokeCap(Paint.Cap.ROUND);
                }
                Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // The CLEAR mode wipes the whole surface first, so each frame shows only the
                // current path.
                mBackgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                Canvas canvas = view2GL.onDrawViewBegin();
                if (canvas != null) {
                    canvas.drawPaint(mBackgroundPaint);
                    canvas.save();
                    canvas.scale(scale, scale);
                    drawPath(canvas, mData, mPaint);
                    canvas.restore();
                    view2GL.onDrawViewEnd();
                    view2GL.onDrawFrame(gl);
                    // The second argument is true when the brush does not accumulate.
                    PainterLib.applyVectorBrushOES(view2GL.getGLSurfaceTexture(), !PainterLib.brushAccumulates());
                }
            }
        }
    }

    /**
     * Created on first use by renderApplyVector and kept across frames.
     */
    private View2GL view2GL;

    /**
     * Handles three brush requests. Any of them first writes a PNG preview as "preview_" plus the
     * brush's custom name and saves the brush in the engine. Export and share then pack the
     * properties, that preview and any custom head and stroke texture files into a .prbr archive.
     * The pathname is carried over from the packing step to the share step.
     */
    void renderSaveBrush() {
        String pathname = null;
        if (saveBrushPreview || saveBrush || shareBrush) {
            saveBrushPreview = false;

            FileOutputStream fOut = null;
            Bitmap bitmap = getBrushPreview(true);
            if (bitmap != null) {
                try {
                    fOut = FileManager.getFileOutputStream(FileManager.getCustomBrushesPath(), "preview_" + PainterLib.getBrushCustomName());
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fOut != null) {
                            fOut.close();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }

            PainterLib.saveBrush();
        }
        if(saveBrush || shareBrush) {
            byte[] preview = null;
            // Files that are missing or unreadable are left out of the archive as null.
            byte[] props = PainterLib.getBrushProperties().getBytes();
            File pFile = new File(FileManager.getFilePath(FileManager.getCustomBrushesPath(), "preview_" + PainterLib.getBrushCustomName()));
            if (pFile.exists()) {
                try {
                    preview = FileManager.read(pFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            saveBrush = false;
            byte[] brushHead = null;
            String brushHeadPath = PainterLib.getBrushHeadCustomName();
            if (brushHeadPath != null) {
                File bhFile = new File(brushHeadPath);
                if (bhFile.exists()) {
                    try {
                        brushHead = FileManager.read(bhFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            byte[] strokeTexture = null;
            String strokeTexturePath = PainterLib.getBrushStrokeTextureCustomName();
            if (strokeTexturePath != null) {
                File stFile = new File(strokeTexturePath);
                if (stFile.exists()) {
                    try {
                        strokeTexture = FileManager.read(stFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if(shareBrush){
                // Sharing always writes the same file name in the extra folder, overwriting the
                // previous one.
                pathname = FileManager.getFilePath(FileManager.getExtraPath(), "share_brush.prbr");
            }else {
                pathname = FileManager.getFilePath(FileManager.getExportPath(), PainterLib.getBrushCustomName() + ".prbr");
            }
            BrushZip.save(pathname, props, preview, brushHead, strokeTexture);
            if(!shareBrush) {
                // Export goes through a FileProvider URI and a system chooser started from
                // shareActivity, which is then cleared.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("file/*");

                Uri uri = FileProvider.getUriForFile(shareActivity, "painter.funny.canvas.pigment.provider", new File(pathname));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, "#infinitepainter");
                shareActivity.startActivity(Intent.createChooser(intent, Strings.get(R.string.share)));
                shareActivity = null;
            }
        }
        if(shareBrush){
            shareBrush = false;
            final String loc = pathname;
            // The share call is posted to the main thread with the path and the brush's display
            // name.
            Main.handler.post(new Runnable() {
                @Override
                public void run() {
                    ShareManager.sendBrushToInfiniteStudioAccount(context, loc, PainterLib.getCurrentBrushDisplayName());
                }
            });
        }

    }

    /**
     * Both selection actions read the selected pixels in strips of 64 rows into one full-image
     * array, crop it to the selection bounds, and rotate the result to match the camera. The copy
     * action saves to the clipboard; the brush action saves a PNG brush head.
     */
    void renderHandleSelectionActions() {

        if (selectionClip) {
            selectionClip = false;

            int width = PainterLib.getImageWidth();
            int height = PainterLib.getImageHeight();
            int[] data = new int[width * height];
            int scanHeight = 64;
            // For a height of 150 this gives ceil(150 / 64) = 3 strips at row offsets 0, 64 and
            // 128; each strip is copied from offset * width onward, and values past the array end
            // are dropped.
            int numScans = (int) Math.ceil((float) height / (float) scanHeight);
            for (int i = 0; i < numScans; i++) {
                int offset = i * scanHeight;
                int[] scan = PainterLib.getSelectedContent(offset, scanHeight);
                for (int y = 0; y < scan.length; y++) {
                    int pos = (offset * width) + y;
                    if (pos > data.length - 1) break;
                    data[pos] = scan[y];
                }
            }

            Rect crop = new Rect();
            int[] bounds = PainterLib.getSelectedBounds();
            // Bounds are left, top, right and bottom; an empty rectangle saves nothing, but the
            // tool is still cancelled.
            crop.set(bounds[0], bounds[1], bounds[2], bounds[3]);

            if (!crop.isEmpty()) {
                Bitmap bitmap = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
                Bitmap copy = Bitmap.createBitmap(crop.width(), crop.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(copy);
                // Drawing the full image shifted by the crop origin leaves just the selected area
                // in the crop-sized bitmap.
                canvas.drawBitmap(bitmap, -crop.left, -crop.top, null);
                ActivityClipboard.save(getCameraRelativeBitmap(copy));
                Message message = Main.handler.obtainMessage(8);
                message.obj = Strings.get(R.string.added_to_clipboard);
                Main.handler.sendMessage(message);
            }

            PainterLib.cancelTool();
        }

        if (selectionClipBrush) {
            selectionClipBrush = false;

            int width = PainterLib.getImageWidth();
            int height = PainterLib.getImageHeight();
            int[] data = new int[width * height];
            int scanHeight = 64;
            int numScans = (int) Math.ceil((float) height / (float) scanHeight);
            for (int i = 0; i < numScans; i++) {
                int offset = i * scanHeight;
                int[] scan = PainterLib.getSelectedContent(offset, scanHeight);
                for (int y = 0; y < scan.length; y++) {
                    int pos = (offset * width) + y;
                    if (pos > data.length - 1) break;
                    data[pos] = scan[y];
                }
            }

            Rect crop = new Rect();
            int[] bounds = PainterLib.getSelectedBounds();
            crop.set(bounds[0], bounds[1], bounds[2], bounds[3]);

            if (!crop.isEmpty()) {
                Bitmap bitmap = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
                Bitmap copy = Bitmap.createBitmap(crop.width(), crop.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(copy);
                canvas.drawBitmap(bitmap, -crop.left, -crop.top, null);

                copy = getCameraRelativeBitmap(copy);

                // For the brush action the tool is cancelled only when the selection was not
                // empty.
                PainterLib.cancelTool();

                Rect mSrcBitmap = new Rect(0, 0, copy.getWidth(), copy.getHeight());
                Rect mDstBitmap = new Rect(0, 0, copy.getWidth(), copy.getHeight());

                // Brush heads are limited to 2048 on the longer side; 4096x1024 gives ratio 2 and
                // becomes 2048x512.
                if (copy.getWidth() > 2048 || copy.getHeight() > 2048) {
                    float ratio = Math.max((float) copy.getWidth() / 2048f, (float) copy.getHeight() / 2048f);
                    mDstBitmap.right = (int) ((float) copy.getWidth() / ratio);
                    mDstBitmap.bottom = (int) ((float) copy.getHeight() / ratio);
                }

                Bitmap brushHead = Bitmap.createBitmap(mDstBitmap.width(), mDstBitmap.height(), Bitmap.Config.ARGB_8888);
                Canvas brushHeadCanvas = new Canvas(brushHead);
                brushHeadCanvas.drawBitmap(copy, mSrcBitmap, mDstBitmap, new Paint(Paint.FILTER_BITMAP_FLAG));
                copy.recycle();
                FileOutputStream fOut = null;
                try {
                    String path = FileManager.getBrushHeadsPath();
                    // The first free name among "file", "file_1", "file_2" and so on in the brush
                    // heads folder is used.
                    String brushHeadResource = getNewResourceName(path, "file", "");
                    fOut = FileManager.getFileOutputStream(path, brushHeadResource);
                    brushHead.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    String name = FileManager.getFilePath(path, brushHeadResource);
                    // The saved file's full path goes to Main.handler as message 253.
                    Message message = Main.handler.obtainMessage(253);
                    message.obj = name;
                    Main.handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fOut != null) {
                            fOut.close();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                brushHead.recycle();
            }
        }
    }

    /**
     * Reads the pattern tile in 64-row strips and saves it as a PNG under the first free
     * "tile_pattern" name in the patterns folder. The toast is sent even if writing failed.
     */
    void renderSaveTilePattern() {
        if (saveTilePattern) {
            saveTilePattern = false;
            int width = PainterLib.getPatternTileWidth();
            int height = PainterLib.getPatternTileHeight();
            int[] data = new int[width * height];
            int scanHeight = 64;
            int numScans = (int) Math.ceil((float) height / (float) scanHeight);
            for (int i = 0; i < numScans; i++) {
                int offset = i * scanHeight;
                int[] scan = PainterLib.getPatternTile(offset, scanHeight);
                for (int y = 0; y < scan.length; y++) {
                    int pos = (offset * width) + y;
                    if (pos > data.length - 1) break;
                    data[pos] = scan[y];
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
            FileOutputStream fOut = null;
            try {
                String path = FileManager.getPatternsPath();
                String patternTileResource = getNewResourceName(path, "tile_pattern", "");
                fOut = FileManager.getFileOutputStream(path, patternTileResource);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fOut != null) {
                        fOut.close();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            Message message = Main.handler.obtainMessage(8);
            message.obj = Strings.get(R.string.pattern_saved);
            Main.handler.sendMessage(message);
        }
    }

    /**
     * Exports according to saveType. Raster formats read the composited image at full size in
     * 64-row strips and rotate it to the camera; PSD is written by the engine; ZIP holds one PNG
     * per layer plus a composite with background; PNTR zips the temp project folder. Each export
     * sends message 246 with the file name and ends with message 7.
     */
    void renderSaveImage() {
        if (saveImage) {
            saveImage = false;

            if (saveType == EXPORT_PNG || saveType == EXPORT_JPEG || saveType == EXPORT_WEBP) {
                boolean background = saveBackground;
                // JPEG has no alpha channel, so the background is always included.
                if (saveType == EXPORT_JPEG) background = true;
                int width = PainterLib.getImageWidth();
                int height = PainterLib.getImageHeight();
                int[] data = new int[width * height];
                int scanHeight = 64;
                int numScans = (int) Math.ceil((float) height / (float) scanHeight);
                for (int i = 0; i < numScans; i++) {
                    int offset = i * scanHeight;
                    int[] scan = PainterLib.getImage(1.0f, background, offset, scanHeight);
                    for (int y = 0; y < scan.length; y++) {
                        int pos = (offset * width) + y;
                        if (pos > data.length - 1) break;
                        data[pos] = scan[y];
                    }
                }
                Bitmap bitmap = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);

                bitmap = getCameraRelativeBitmap(bitmap);

                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                String extension = ".jpg";
                if (saveType == EXPORT_PNG) {
                    format = Bitmap.CompressFormat.PNG;
                    extension = ".png";
                } else if (saveType == EXPORT_WEBP) {
                    format = Bitmap.CompressFormat.WEBP;
                    extension = ".webp";
                }

                FileOutputStream fOut = null;
                try {
                    fOut = FileManager.getFileOutputStream(FileManager.getExportPath(), saveName + extension);
                    bitmap.compress(format, 100, fOut);
                    // The gallery is only told about the file after compress returned without an
                    // exception.
                    FileManager.updateGallery(context, FileManager.getFilePath(FileManager.getExportPath(), saveName + extension));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fOut != null) {
                            fOut.close();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                Message message = Main.handler.obtainMessage(246);
                message.obj = saveName + extension;
                Main.handler.sendMessage(message);
            } else if (saveType == EXPORT_PSD) {
                PainterLib.savePSD(new File(FileManager.getFilePath(FileManager.getExportPath(), saveName + ".psd")).toString());
                Message message = Main.handler.obtainMessage(246);
                message.obj = saveName + ".psd";
                Main.handler.sendMessage(message);
            } else if (saveType == EXPORT_ZIP) {
                Main.handler.sendEmptyMessage(6);
                try {
                    int width = PainterLib.getImageWidth();
                    int height = PainterLib.getImageHeight();

                    FileOutputStream fos = FileManager.getFileOutputStream(FileManager.getExportPath(), saveName + ".zip");
                    ZipOutputStream zipStream = new ZipOutputStream(fos);

                    // Layers are fetched by index and written as "Layer 1.png", "Layer 2.png" and
                    // so on, using the image size read once before the loop.
                    for (int i = 0; i < PainterLib.numberOfLayers(); i++) {
                        int[] data = new int[width * height];
                        int scanHeight = 64;
                        int numScans = (int) Math.ceil((float) height / (float) scanHeight);
                        int id = PainterLib.getLayerId(i);
                        for (int j = 0; j < numScans; j++) {
                            int offset = j * scanHeight;
                            int[] scan = PainterLib.getLayerWithId(id, offset, scanHeight);
                            for (int y = 0; y < scan.length; y++) {
                                int pos = (offset * width) + y;
                                if (pos > data.length - 1) break;
                                data[pos] = scan[y];
                            }
                        }
                        Bitmap layer = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);

                        layer = getCameraRelativeBitmap(layer);

                        ZipEntry e = new ZipEntry("Layer " + (i + 1) + ".png");
                        zipStream.putNextEntry(e);
                        layer.compress(Bitmap.CompressFormat.PNG, 100, zipStream);
                        zipStream.closeEntry();
                    }

                    int[] data = new int[width * height];
                    int scanHeight = 64;
                    int numScans = (int) Math.ceil((float) height / (float) scanHeight);
                    for (int i = 0; i < numScans; i++) {
                        int offset = i * scanHeight;
                        // The composite entry always includes the background and is named after
                        // saveName.
                        int[] scan = PainterLib.getImage(1, true, offset, scanHeight);
                        for (int y = 0; y < scan.length; y++) {
                            int pos = (offset * width) + y;
                            if (pos > data.length - 1) break;
                            data[pos] = scan[y];
                        }
                    }
                    Bitmap b = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);

                    b = getCameraRelativeBitmap(b);

                    ZipEntry e = new ZipEntry(saveName + ".png");
                    zipStream.putNextEntry(e);
                    b.compress(Bitmap.CompressFormat.PNG, 100, zipStream);
                    zipStream.closeEntry();

                    zipStream.close();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Main.handler.sendEmptyMessage(7);
                Message message = Main.handler.obtainMessage(246);
                message.obj = saveName + ".zip";
                Main.handler.sendMessage(message);
            } else if(saveType == EXPORT_PNTR){
                File file = new File(FileManager.getFilePath(FileManager.getExportPath(), saveName + ".pntr"));
                ProjectZip.zipFileAtPath(FileManager.getFilePath(FileManager.getProjectsPath(), "temp"), file.toString());
                Message message = Main.handler.obtainMessage(246);
                message.obj = saveName + ".pntr";
                Main.handler.sendMessage(message);
            }

            Main.handler.sendEmptyMessage(7);
        }
    }

    /**
     * Renders a brush preview for whichever view is waiting and posts it to the main thread. The
     * applyingImage guard stops a second preview for the same view while the first is still
     * pending, and the posted code clears both request fields so nothing more is rendered until a
     * view is set again.
     */
    void renderUpdateBrushPreview(){
        ImageView iv = updateBrushPreview;
        if(iv == null){
            iv = updateBrushPreviewFixed;
        }
        if (iv != null && applyingImage != iv) {
            final Bitmap b = getBrushPreview(updateBrushPreviewFixed != null);
            if (b != null) {
                applyingImage = iv;
                final ImageView imageView = iv;
                Main.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(b);
                        applyingImage = null;
                        //refresh views
                        updateBrushPreview = null;
                        updateBrushPreviewFixed = null;
                    }
                });
            }
        }
    }

    /**
     * Builds a palette from the image in the engine, copies it into ColorBook.colors, and calls
     * paletteListener once.
     */
    void renderCreatePaletteFromProject(){
        if (createPaletteFromImage) {
            createPaletteFromImage = false;
            PainterLib.createPaletteFromImage();
            int[] palette = PainterLib.getColorPalette();
            ColorBook.colors.clear();
            if (palette != null) {
                for (int i = 0; i < palette.length; i++) {
                    ColorBook.colors.add(palette[i]);
                }
            }
            if(paletteListener != null){
                paletteListener.onClick(null);
                paletteListener = null;
            }
        }
    }

    /**
     * Records the playback frame by frame while playback is on and no project is loading. Capture
     * is skipped while a copy or save task runs or a save listener waits. Every playbackRate
     * frames one scan is copied into playbackImage; a new frame starts only when
     * PlaybackManager.needsFrame is set, and scans continue while the engine's scan index is above
     * zero.
     */
    void renderSavePlayback(){

        //PLAYBACK SECTION****************************
        if(PlaybackManager.enabled && !PainterLib.isLoading()){
            if (playbackTask == null
                    && autosaveListener == null && saveListener == null
                    ){
                playbackCount++;
                if(playbackCount >= playbackRate) {
                    int scaleScanWidth = PainterLib.getPlaybackScanHeight();
                    int scaleHeight = PainterLib.getPlaybackHeight();
                    // With a playback height of 240 and a scan height of 64 there are ceil(240 /
                    // 64) = 4 scans, and index 3 is the last.
                    int numberScans = (int) Math.ceil((float) scaleHeight / (float) scaleScanWidth);
                    int lastScanIndex = numberScans - 1;
                    int scanIndex = PainterLib.getPlaybackScanIndex();

                    playbackCount = 0;

                    if(scanIndex > 0 || PlaybackManager.needsFrame) {

                        PlaybackManager.needsFrame = false;

                        int[] scan = PainterLib.getPlayback(0);
                        if(scan.length > 0) {
                            GenericListener done = null;
                            // The buffer holds four ints per pixel and is allocated once, until
                            // create, resize or load sets it back to null.
                            int scanSize = PainterLib.getPlaybackWidth() * PainterLib.getPlaybackHeight() * 4;
                            if (playbackImage == null){
                                playbackImage = new int[scanSize];
                            }
                            // After the last scan of a frame is copied, the completion listener
                            // starts SavePlaybackTask to write the frame out.
                            if(scanIndex >= lastScanIndex){
                                done = new GenericListener() {
                                    @Override
                                    public void call() {
                                        playbackTask = new SavePlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                };
                            }
                            // Each scan lands at scanIndex * scan.length, with the copy cut off at
                            // the end of the buffer; the fourth constructor argument is the end
                            // index, not a count.
                            int pos = scanIndex * scan.length;
                            int count = scan.length;
                            if(pos + count > scanSize){
                                count = scanSize - pos;
                            }
                            playbackTask =
                                    new PlaybackPopulateArrayTask(scan, playbackImage, pos, pos + count, done)
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears playbackTask before calling the listener, so that a SavePlaybackTask the listener
     * starts stays recorded in playbackTask and keeps blocking new captures.
     */
    private class PlaybackPopulateArrayTask extends PopulateArrayTask{

        PlaybackPopulateArrayTask(int[] src, int[] dst, int pos, int count, GenericListener generic){
            super(src, dst, pos, count, generic);
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            playbackTask = null;
            super.onPostExecute(result);
        }

    }

    /**
     * Copies src into dst from index offset up to, but not including, max, then calls the
     * listener. With offset 100 and max 150, src[0] to src[49] go to dst[100] to dst[149].
     */
    private class PopulateArrayTask extends AsyncTask<Void, Void, Void>{

        int[] src;
        int[] dst;
        int offset;
        int max;
        GenericListener listener;

        protected void onPreExecute(){

        }

        PopulateArrayTask(int[] src, int[] dst, int offset, int max, GenericListener listener){
            this.src = src;
            this.dst = dst;
            this.offset = offset;
            this.max = max;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            executeBackground(false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            if(listener != null){
                listener.call();
            }
        }

        /**
         * When now is true, the listener runs right away on the calling thread instead of through
         * onPostExecute on the main thread.
         */
        public void executeBackground(boolean now){
            for(int i = offset; i < max; i++){
                dst[i] = src[i - offset];
            }
            if(now){
                onPostExecute(null);
            }
        }
    }

    public interface GenericListener{
        void call();
    }

    /**
     * Writes the gathered playback frame as a numbered JPEG in the temp project's playback folder.
     * It adds a .nomedia file there and starts segment creation once enough frames exist.
     */
    private class SavePlaybackTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            if (playbackImage == null) return null;

            int scaleWidth = PainterLib.getPlaybackWidth();
            int scaleHeight = PainterLib.getPlaybackHeight();
            Bitmap bitmap = Bitmap.createBitmap(playbackImage, scaleWidth, scaleHeight, Bitmap.Config.ARGB_8888);

            String dirPath = FileManager.getTempProjectPath() + File.separator + "playback";
            String[] frames = FileManager.getFiles(dirPath, false);
            int index = 0;
            int numFrames = 0;
            // The next number is the highest four-digit prefix among existing .jpg files plus one;
            // with 0001.jpg and 0007.jpg present the new frame is 0008.jpg. Names without a
            // numeric prefix are still counted in numFrames.
            for (int i = 0; i < frames.length; i++) {
                String name = frames[i];
                if(name.endsWith("jpg")) {
                    try {
                        int num = Integer.valueOf(name.substring(0, 4));
                        index = Math.max(index, num);
                    } catch (Exception e) {
                    }
                    numFrames++;
                }
            }
            index++;

            FileOutputStream fOut = null;
            try {
                String name = String.format(Locale.US, "%04d", index);
                while (name.length() < 4) {
                    name = "0" + name;
                }
                name += ".jpg";
                fOut = FileManager.getFileOutputStream(FileManager.getTempProjectPath() + File.separator + "playback", name);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fOut != null) {
                        fOut.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A .nomedia file tells Android's media scanner to skip the folder, so the frames do
            // not appear in galleries.
            File nomedia = new File(FileManager.getFilePath(FileManager.getTempProjectPath() + File.separator + "playback", ".nomedia"));
            if(!nomedia.exists()){
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // numFrames counts frames that existed before this one was written.
            if (numFrames > PainterLib.getPlaybackFramerate()) {
                //initiate creating a playback movie using segments
                PlaybackManager.createPlaybackSegments();
            }

            return null;
        }

        @Override
        protected void onPreExecute(){
        }

        @Override
        protected void onPostExecute(Void result){
            playbackTask = null;
        }
    }

    /**
     * Saves the temp project. It first renders a thumbnail of at most 1024 on the longer side for
     * SavePreviewTask, writes ColorBook back to the engine, and saves with the unflipped camera.
     * It then pushes the y-flipped camera again for rendering.
     */
    void renderSaveProject(){
        //SAVE PROJECT JSON
        if (saveProject) {
            saveProject = false;

            int width = PainterLib.getImageWidth();
            int height = PainterLib.getImageHeight();
            final int maxSize = 1024;
            if (width > 0 || height > 0){
                float scaleFactor = 1;
                int dim = Math.max(width, height);
                // A 3000x2000 image gets factor 1024 / 3000 = 0.3413 and a 1024x682 thumbnail;
                // images of 1024 or less keep factor 1.
                if(dim > maxSize){
                    scaleFactor = (float)maxSize / (float)dim;
                }
                int scaleWidth = (int)((float)width * scaleFactor);
                int scaleHeight = (int)((float)height * scaleFactor);
                int[] scaleImage = new int[scaleWidth * scaleHeight];
                int scaleScanWidth = 64;
                int numberScans = (int) Math.ceil((float) scaleHeight / (float) scaleScanWidth);
                for (int i = 0; i < numberScans; i++) {
                    int offset = i * scaleScanWidth;
                    int[] scan = PainterLib.getImage(scaleFactor, true, offset, scaleScanWidth);
                    for (int y = 0; y < scan.length; y++) {
                        int pos = (offset * scaleWidth) + y;
                        if (pos > scaleImage.length - 1) break;
                        scaleImage[pos] = scan[y];
                    }
                }
                new SavePreviewTask(scaleWidth, scaleHeight).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scaleImage);
            }

            // An empty ColorBook leaves the engine's palette unchanged.
            if (!ColorBook.colors.isEmpty()) {
                int[] palette = new int[ColorBook.colors.size()];
                for (int i = 0; i < ColorBook.colors.size(); i++) {
                    palette[i] = ColorBook.colors.get(i);
                }
                PainterLib.setColorPalette(palette);
            }
            Matrix matrix = Camera.getMatrix();
            // The camera is pushed without the y flip so the saved project holds Android
            // coordinates.
            float[] glMatrix2 = getGLMatrix(matrix);
            PainterLib.setCamera(glMatrix2, Camera.getZoom(), Camera.getRotation(), Camera.isFlipped());
            String projectsPath = FileManager.getProjectsPath();
            String filepath = FileManager.getFilePath(projectsPath, "temp");
            PainterLib.saveProject(filepath);

            //logic to convert Android y coord to OpenGL y coord, not pretty...
            matrix.postScale(1, -1, Camera.screen_w / 2.0f, Camera.screen_h / 2.0f);
            float[] glMatrix3 = getGLMatrix(matrix);
            PainterLib.setCamera(glMatrix3, Camera.getZoom(), Camera.getRotation(), Camera.isFlipped());
        }
    }

    /**
     * Writes the project thumbnail in the background as "preview_full", rotated to the camera,
     * then a quarter-size "preview"; a 1024x682 thumbnail gives a 256x170 preview.
     */
    private class SavePreviewTask extends AsyncTask<int[], Void, Void>{

        int width;
        int height;

        SavePreviewTask(int scaleWidth, int scaleHeight){
            width = scaleWidth;
            height = scaleHeight;
        }

        @Override
        protected Void doInBackground(int[]... ints) {
            Bitmap bitmap = null;
            if (width > 0 && height > 0) {
                bitmap = Bitmap.createBitmap(ints[0], width, height, Bitmap.Config.ARGB_8888);
                bitmap = getCameraRelativeBitmap(bitmap);
                FileOutputStream fOut = null;
                try {
                    fOut = FileManager.getFileOutputStream(FileManager.getTempProjectPath(), "preview_full");
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fOut != null) {
                            fOut.close();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
            if (bitmap != null) {
                int previewW = (int) (bitmap.getWidth() * 0.25f);
                int previewH = (int) (bitmap.getHeight() * 0.25f);
                if (previewW > 0 && previewH > 0) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, previewW, previewH, true);
                    FileOutputStream fOut = null;
                    try {
                        fOut = FileManager.getFileOutputStream(FileManager.getTempProjectPath(), "preview");
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fOut != null) {
                                fOut.close();
                            }
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            // A waiting save listener is called now, unless autosave is still busy; in that case
            // it becomes autosaveListener and is released when the autosave work is done.
            if (saveListener != null) {
                Main.handler.sendEmptyMessage(7);
                if (autosaveTask != null || PainterLib.numberOfSaveTiles() > 0 || PainterLib.isAutosaving()) {
                    autosaveListener = saveListener;
                    Main.handler.sendEmptyMessage(6);
                } else {
                    saveListener.onClick(null);
                }
                saveListener = null;
            }
        }
    }

    /**
     * Imports a PSD as a new project in the background. A progress message with text goes out
     * first, the engine writes the layers into a new project directory, the result is saved with
     * ProjectZip, and listeners and gallery messages follow on the main thread.
     */
    private class LoadPSDTask extends AsyncTask<Void, Void, String>{

        private String path;

        LoadPSDTask(String path){
            this.path = path;
        }

        @Override
        protected void onPreExecute(){
            Message message = Main.handler.obtainMessage(215);
            message.obj = Strings.get(R.string.importing_psd);
            Main.handler.sendMessage(message);
        }

        @Override
        protected String doInBackground(Void... params) {
            String name = stripExtension(new File(path).getName());
            // The directory name comes from FileManager.getNewDirectory, based on the PSD file
            // name without its extension, and receives a "layers" folder before the engine writes
            // into it.
            String directory = FileManager.getNewDirectory(FileManager.getProjectsPath(), name);
            FileManager.createDirectory(FileManager.getProjectsPath() + File.separator + directory, "layers");
            PainterLib.loadPSD(path, FileManager.getFilePath(FileManager.getProjectsPath(), directory));
            ProjectZip.save(directory, directory);
            return name;
        }

        /**
         * Removes everything from the last dot on: "art.v2.psd" gives "art.v2", a name without a
         * dot is returned unchanged, and ".hidden" gives an empty string.
         */
        String stripExtension(String name){
            if (name == null) return null;
            int pos = name.lastIndexOf(".");
            if (pos == -1) return name;
            return name.substring(0, pos);
        }

        @Override
        protected void onPostExecute(String result){
            if(newProjectListener != null){
                newProjectListener.onClick(null);
                newProjectListener = null;
            }
            FileManager.clearCache();
            Main.handler.sendEmptyMessage(216);
            Main.handler.sendEmptyMessage(256);
            Toast.makeText(context, Strings.get(R.string.file_import_success), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Switches the current EGL surface to single-buffer rendering, but only after SAFE_TO_SWITCH
     * double-buffered frames and only when onSurfaceCreated found support for a mutable render
     * buffer. Otherwise singleBufferMode stays false.
     */
    private void enableSingleBuffer(){
        if(doubleFrames < SAFE_TO_SWITCH) return;

        if(PainterZeroLatency.sharedBufferModeAvailable){
            singleFrames = 0;
            doubleFrames = 0;
            singleBufferMode = true;
            EGLDisplay eglDisplay = EGL14.eglGetCurrentDisplay();
            EGLSurface eglSurface = EGL14.eglGetCurrentSurface( EGL14.EGL_DRAW );
            EGL14.eglSurfaceAttrib( eglDisplay, eglSurface, EGL14.EGL_RENDER_BUFFER, EGL14.EGL_SINGLE_BUFFER );
            //front buffer auto refresh
            EGL14.eglSurfaceAttrib( eglDisplay, eglSurface, 12620, 1 );
        }
    }

    /**
     * Switches back to back-buffer rendering after SAFE_TO_SWITCH single-buffered frames; callers
     * that must switch at once set singleFrames first.
     */
    private void disableSingleBuffer(){
        if(singleFrames < SAFE_TO_SWITCH) return;

        if(PainterZeroLatency.sharedBufferModeAvailable) {
            singleFrames = 0;
            doubleFrames = 0;
            singleBufferMode = false;
            EGLDisplay eglDisplay = EGL14.eglGetCurrentDisplay();
            EGLSurface eglSurface = EGL14.eglGetCurrentSurface( EGL14.EGL_DRAW );
            EGL14.eglSurfaceAttrib( eglDisplay, eglSurface, EGL14.EGL_RENDER_BUFFER, EGL14.EGL_BACK_BUFFER );
            //front buffer auto refresh
            EGL14.eglSurfaceAttrib( eglDisplay, eglSurface, 12620, 0 );
        }
    }

    /**
     * Runs on the GL thread when the surface size changes. It forces double buffering, rescales
     * the camera to the new size, re-initialises the engine and requests a render. Any pending
     * handleNewConfig is dropped because the same work happens here.
     */
    @Override
    public void onSurfaceChanged(GL10 gl10, int w, int h) {
        handleNewConfig = false;
        singleFrames = SAFE_TO_SWITCH;
        disableSingleBuffer();

        int cw = PainterLib.getCanvasWidth();
        int ch = PainterLib.getCanvasHeight();

        if(cw == 0 || ch == 0){
            cw = w;
            ch = h;
        }

        Matrix matrix = Camera.getMatrix();
        float ratio = (float)Math.max(w, h) / (float)Math.max(Camera.screen_w, Camera.screen_h);
        Point pivotPoint = new Point(w * 0.5f, h * 0.5f);
        matrix.postTranslate((w - Camera.screen_w) / 2.0f, (h - Camera.screen_h) / 2.0f);
        matrix.postScale(ratio, ratio, pivotPoint.x, pivotPoint.y);
        Camera.setMatrix(matrix);
        Camera.screen_w = w;
        Camera.screen_h = h;
        PainterLib.init(w, h, cw, ch, uiScale);
        matrix = Camera.getMatrix();
        //logic to convert Android y coord to OpenGL y coord, not pretty...
        matrix.postScale(1, -1, Camera.screen_w / 2.0f, Camera.screen_h / 2.0f);
        float[] glMatrix3 = getGLMatrix(matrix);
        PainterLib.setCamera(glMatrix3, 1, 0, Camera.isFlipped());
        mainView.requestRender();
    }

    /**
     * Runs when a GL context is created. Textures from any earlier context no longer exist, so the
     * engine is recycled and the noise, hatch and default pattern and paper textures are set up
     * again. A project whose last load never finished is saved aside and its temp copy deleted,
     * and the temp project, if any, is queued for loading.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config){
        Debugger.print("TEST: SURFACE CREATED");

        EGL10 egl10 = (EGL10) EGLContext.getEGL();
        //0x1000: mutable render buffer bit
        PainterZeroLatency.sharedBufferModeAvailable =
                (InkEGL.eglGetConfigAttrib(egl10, egl10.eglGetCurrentDisplay(), config, EGL14.EGL_SURFACE_TYPE) & 0x1000) != 0;

        PainterLib.recycleEngine();
        int texture = bitmapToOpenGL(BitmapFactory.decodeResource(Main.res, R.drawable.noise), GLES20.GL_LINEAR, GLES20.GL_REPEAT, false);
        PainterLib.setNoiseTexture(texture);
        texture = bitmapToOpenGL(BitmapFactory.decodeResource(Main.res, R.drawable.hatch_2), GLES20.GL_LINEAR, GLES20.GL_REPEAT, false);
        PainterLib.setHatchingTexture(texture);
        patternResourceName = "pattern_clouds";
        // The pattern itself is uploaded by renderLoadPattern on the first frame, when a texture
        // upload can happen inside draw.
        loadPattern = true;
        PainterLib.setPaperResourceName("texture_13");

        // An unnamed project is first saved into the gallery under a new name so its work is kept
        // before the temp folder is deleted.
        if (prefs.getBoolean(PREF_CORRUPTED_PROJECT, false)) {
            if (Main.projectName == null){
                //Create New
                ProjectZip.save("temp", PainterProjectGallery.getNewProjectName(false));
            }
            FileManager.delete(FileManager.getProjectsPath(), "temp");
            prefs.edit().putBoolean(PREF_CORRUPTED_PROJECT, false).commit();
            prefs.edit().putString("PREF_PROJECT_NAME", null).commit();
            Main.projectName = null;
        }

        // Loading is skipped when a new project was already requested.
        if (!createProject && ProjectGallery.hasTemp()) {
            loadProject = "temp";
            Main.handler.sendEmptyMessage(2);
        }
        Main.handler.sendEmptyMessage(255);
    }

    /**
     * Turns an Android 3x3 Matrix into a 16-value column-major matrix for OpenGL.
     */
    public static float[] getGLMatrix(Matrix m){
        float[] glMatrix = new float[16];
        float[] matrix = new float[9];
        m.getValues(matrix);
        glMatrix = convertToColumnMajor4x4Matrix(glMatrix, matrix);
        return glMatrix;
    }

    /**
     * Android stores a 3x3 matrix row by row as scaleX, skewX, transX, skewY, scaleY, transY,
     * persp0, persp1 and persp2. Each row becomes a row of the 4x4 column-major result, with z
     * passed through unchanged, so a translation (tx, ty) lands at indices 12 and 13 and an
     * identity input gives the 4x4 identity.
     */
    public static float[] convertToColumnMajor4x4Matrix(float[] col4x4, float[] row3x3) {
        col4x4[0] = row3x3[0];
        col4x4[4] = row3x3[1];
        col4x4[8] = 0f;
        col4x4[12] = row3x3[2];

        col4x4[1] = row3x3[3];
        col4x4[5] = row3x3[4];
        col4x4[9] = 0f;
        col4x4[13] = row3x3[5];

        col4x4[2] = 0f;
        col4x4[6] = 0f;
        col4x4[10] = 1f;
        col4x4[14] = 0f;

        col4x4[3] = row3x3[6];
        col4x4[7] = row3x3[7];
        col4x4[11] = 0f;
        col4x4[15] = row3x3[8];

        return col4x4;
    }

    /**
     * Uploads a bitmap to a new GL texture and returns its name; it must run on the GL thread with
     * a current context and leaves the new texture bound. With mipmap set, the minifying filter
     * becomes trilinear and mipmaps are generated after the upload. The bitmap is not recycled
     * here.
     */
    public int bitmapToOpenGL(Bitmap bitmap, int filter, int wrap, boolean mipmap){
        int[] textureHandle = new int[1];
        GLES20.glGenTextures(1, textureHandle, 0);
        int texture = textureHandle[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        if(mipmap){
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        }else{
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if(mipmap){
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        }
        return texture;
    }

    /**
     * Resets the countdown so rendering stays continuous for at least START_COUNTDOWN frames after
     * the last call, and starts the engine's project stats timer.
     */
    public void startAnimation(){
        countdown = START_COUNTDOWN;
        mainView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        mainView.requestRenderFromSuper();
        PainterLib.startProjectStatsTimer();
    }

    /**
     * Returns to on-demand rendering and stops the engine's project stats timer.
     */
    public void stopAnimation(){
        countdown = 0;
        mainView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        PainterLib.stopProjectStatsTimer();
    }

    /**
     * Rotates and mirrors a canvas-space bitmap to match the camera. The camera rotation is
     * adjusted by Line.snapAngle, and a flip adds 180 degrees and a horizontal mirror. An odd
     * number of quarter turns swaps the output width and height.
     */
    Bitmap getCameraRelativeBitmap(Bitmap bitmap) {
        float rotation = Camera.getRotation();
        boolean isFlipped = Camera.isFlipped();
        rotation += Line.snapAngle(rotation, 1f, 4, 1f);
        if(isFlipped){
            rotation += 180;
        }
        // The angle is truncated to an integer for this test, so a rotation of 0.5 with no flip
        // returns the input bitmap unchanged.
        int angle = (int) rotation;
        if(angle != 0 || isFlipped) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int width = w;
            int height = h;
            if (Math.abs(Math.round(rotation / 90f)) % 2 != 0) {
                width = h;
                height = w;
            }
            float pivotX = (float) w / 2f;
            float pivotY = (float) h / 2f;
            Bitmap copy = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(copy);
            canvas.save();
            // For a 600x400 bitmap turned 90 degrees, the output is 400x600, and the shift of
            // (-100, 100) centres the rotated image in it.
            canvas.translate((width - w) / 2f, (height - h) / 2f);
            canvas.translate(pivotX, pivotY);
            canvas.scale(isFlipped ? -1 : 1, 1);
            canvas.rotate(rotation);
            canvas.translate(-pivotX, -pivotY);
            canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
            canvas.restore();
            bitmap = copy;
        }
        return bitmap;
    }

    /**
     * Renders a brush preview of the engine's preview size. A vector brush is drawn from path data
     * in black at the brush opacity, flipped vertically for GL's y-up data; other brushes come
     * from the engine as a pixel array. With dynamic set, a vector brush is drawn at a third of
     * the preview height, so a 150-pixel preview uses size 50. The original size is restored on
     * every return path.
     */
    Bitmap getBrushPreview(boolean dynamic){
        Bitmap copy = null;
        int previewW = PainterLib.getBrushPreviewWidth();
        int previewH = PainterLib.getBrushPreviewHeight();
        if(PainterLib.isVectorBrush()){
            float backupSize = PainterLib.getBrushSize();
            if(dynamic){
                PainterLib.setBrushSize(previewH / 3f);
            }
            float[] mData = PainterLib.getPreviewPath(previewW, previewH, dynamic);
            // No path data means no preview, and null is returned.
            if(mData == null || mData.length <= 0){
                PainterLib.setBrushSize(backupSize);
                return null;
            }
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(Color.BLACK);
            float strokeSize = PainterLib.getBrushStrokeSize();
            if (strokeSize > 0) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(strokeSize);
                mPaint.setStrokeCap(Paint.Cap.ROUND);
            }
            mPaint.setAlpha((int)(PainterLib.getBrushOpacity() * 255.0f));
            copy = Bitmap.createBitmap(previewW, previewH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(copy);
            canvas.save();
            canvas.scale(1, -1, previewW * 0.5f, previewH * 0.5f);
            // A paint record in the data can replace the black colour and the style.
            drawPath(canvas, mData, mPaint);
            canvas.restore();
            PainterLib.setBrushSize(backupSize);
        }else{
            int[] bitmap = PainterLib.getBrushPreview(dynamic);
            copy = Bitmap.createBitmap(bitmap, previewW, previewH, Bitmap.Config.ARGB_8888);
        }
        return copy;
    }

    /**
     * Returns the first name not yet in the folder: "name", then "name_1", "name_2" and so on,
     * with the extension appended to each.
     */
    private String getNewResourceName(String path, String saveName, String extension){
        path = path.trim();
        int count = 0;
        String newName = saveName;
        boolean exists = true;
        while(exists){
            if(count > 0){
                newName = saveName + "_" + count;
            }
            exists = FileManager.fileExists(path, newName + extension);
            count++;
        }
        return newName + extension;
    }

    /**
     * Rotates about the centre with filtering and recycles the source, so callers must use only
     * the returned bitmap.
     */
    private Bitmap rotateImage(Bitmap sourceImage, int rotation){
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation, sourceImage.getWidth() * 0.5f, sourceImage.getHeight() * 0.5f);
        Bitmap copy = Bitmap.createBitmap(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), matrix, true);
        sourceImage.recycle();
        return  copy;
    }

    /**
     * Reads the EXIF orientation and turns the image by 90, 180 or 270 degrees; every other
     * orientation value leaves it as is. Above API level M the EXIF data is read from the content
     * stream; older versions read it from the URI's path.
     */
    private Bitmap rotateImageIfRequired(Bitmap sourceImage, Uri selectedImageUri) throws IOException {
        final String interestedTag = ExifInterface.TAG_ORIENTATION;
        InputStream inputStream = context.getContentResolver().openInputStream(selectedImageUri);
        ExifInterface exif;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            exif = new ExifInterface(inputStream);
        } else {
            exif = new ExifInterface(selectedImageUri.getPath());
        }
        inputStream.close();
        int orientation = exif.getAttributeInt(interestedTag, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                sourceImage = rotateImage(sourceImage, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                sourceImage = rotateImage(sourceImage, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                sourceImage = rotateImage(sourceImage, 270);
                break;
            default:
                break;
        }
        return sourceImage;
    }

    /**
     * An IOException while opening the stream is passed to the caller, while one from reading EXIF
     * data keeps the decoded image unrotated.
     */
    private Bitmap getRotatedImageFromDevice(Uri imageUri) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, null);
        inputStream.close();
        try {
            bitmap = rotateImageIfRequired(bitmap, imageUri);
        } catch (IOException e) {
            //keep the unrotated image
        }
        return bitmap;
    }

    /**
     * Interprets a flat float array of records, each opening with an opcode. Record lengths
     * including the opcode are 1 for close, 3 for move and line, 5 for quad, rect and circle, 6
     * for oval and paint, and 7 for cubic and both skipped records. Path segments build up and are
     * drawn at the next paint record or at the end, while circles and ovals are drawn at once with
     * the current paint. For example [1, 0, 0, 2, 10, 0, 2, 10, 10, 0] draws one closed triangle
     * at the end.
     */
    void drawPath(Canvas canvas, float[] mData, Paint mPaint){
        if (mData == null || mData.length == 0) return;
        Path mPath = new Path();
        float x, y, x1, y1, x2, y2, r, w, h, angle;
        boolean dirty = false;
        for (int j = 0; j < mData.length; j++) {
            // An opcode with no case is skipped, and the next value is read as a new opcode.
            switch ((int) mData[j]) {
                case 0:
                    //CLOSE
                    mPath.close();
                    break;
                case 1:
                    //MOVE
                    x = mData[++j];
                    y = mData[++j];
                    mPath.moveTo(x, y);
                    dirty = true;
                    break;
                case 2:
                    //LINE
                    x = mData[++j];
                    y = mData[++j];
                    mPath.lineTo(x, y);
                    dirty = true;
                    break;
                case 3:
                    //QUAD
                    x1 = mData[++j];
                    y1 = mData[++j];
                    x2 = mData[++j];
                    y2 = mData[++j];
                    mPath.quadTo(x1, y1, x2, y2);
                    dirty = true;
                    break;
                case 4:
                    //CUBIC
                    x = mData[++j];
                    y = mData[++j];
                    x1 = mData[++j];
                    y1 = mData[++j];
                    x2 = mData[++j];
                    y2 = mData[++j];
                    mPath.cubicTo(x, y, x1, y1, x2, y2);
                    dirty = true;
                    break;
                case 5:
                    //RECT
                    x = mData[++j];
                    y = mData[++j];
                    x1 = mData[++j];
                    y1 = mData[++j];
                    mPath.moveTo(x, y);
                    mPath.lineTo(x1, y);
                    mPath.lineTo(x1, y1);
                    mPath.lineTo(x, y1);
                    mPath.lineTo(x, y);
                    mPath.close();
                    dirty = true;
                    break;
                case 6:
                    //six values, skipped
                    w = mData[++j];
                    h = mData[++j];
                    x1 = mData[++j];
                    y1 = mData[++j];
                    x2 = mData[++j];
                    y2 = mData[++j];
                    dirty = true;
                    break;
                case 7:
                    //CIRCLE
                    x = mData[++j];
                    y = mData[++j];
                    r = mData[++j];
                    canvas.drawCircle(x, y, r, mPaint);
                    //skip the record's last value
                    j++;
                    break;
                case 8:
                    //OVAL
                    x = mData[++j];
                    y = mData[++j];
                    x1 = mData[++j];
                    y1 = mData[++j];
                    w = Math.abs(x - x1);
                    h = Math.abs(y - y1);
                    x2 = (x + x1) / 2.0f;
                    y2 = (y + y1) / 2.0f;
                    // The oval's angle is in radians and rotates it about the centre of the
                    // rectangle given by its two corners.
                    angle = mData[++j];
                    if(angle != 0){
                        canvas.save();
                        canvas.translate(x2, y2);
                        canvas.rotate((float) Math.toDegrees(angle));
                        canvas.translate(-x2, -y2);
                        canvas.drawOval(new RectF(x2 - (w/2.0f), y2 - (h/2.0f), x2 + (w/2.0f), y2 + (h/2.0f)), mPaint);
                        canvas.restore();
                    }else{
                        canvas.drawOval(new RectF(x2 - (w/2.0f), y2 - (h/2.0f), x2 + (w/2.0f), y2 + (h/2.0f)), mPaint);
                    }
                    break;
                case 9:
                    //six values, skipped
                    x = mData[++j];
                    y = mData[++j];
                    w = mData[++j];
                    h = mData[++j];
                    x1 = mData[++j];
                    y1 = mData[++j];
                    break;
                case 10:
                    //PAINT
                    if (dirty) {
                        canvas.drawPath(mPath, mPaint);
                        mPath.reset();
                        dirty = false;
                    }
                    // Paint records are red, green, blue, alpha and stroke width, read as offsets
                    // 1 to 5 from the opcode; a width of 0 means fill. Arguments evaluate left to
                    // right, so alpha is read before the three increments, and the final j += 2
                    // together with the loop increment moves to the next record. For example 10,
                    // 1, 0, 0, 0.5, 0 gives a filled red of alpha 127.
                    boolean fill = mData[j + 5] == 0;
                    if(fill){
                        mPaint.setStyle(Paint.Style.FILL);
                    }
                    else{
                        mPaint.setStyle(Paint.Style.STROKE);
                        mPaint.setStrokeJoin(Paint.Join.ROUND);
                        mPaint.setStrokeWidth(mData[j + 5]);
                    }
                    mPaint.setColor(Color.argb((int) (mData[j + 4] * 255), (int) (mData[++j] * 255), (int) (mData[++j] * 255), (int) (mData[++j] * 255)));
                    j += 2;
                    break;

            }
        }
        if (dirty) {
            canvas.drawPath(mPath, mPaint);
        }
    }
}
