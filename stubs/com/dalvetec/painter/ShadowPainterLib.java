/*
 * Stand-in for the native painting engine (libpainter-c behind PainterLib), which is a
 * renderer and is not rebuilt here. It is a Robolectric shadow, registered in
 * robolectric.properties: the library load is skipped, and every native that this shadow
 * does not implement returns 0, false or null. The natives below only keep what the Java side
 * set and give it back, so the canvas screen, its panels and tools can run; nothing is painted.
 */
package com.dalvetec.painter;

import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(className = "com.dalvetec.painter.PainterLib")
public class ShadowPainterLib {

    /** Skips System.loadLibrary("painter-c"): there is no native engine here. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    // ---- shell: the challenge a new project is given (ActivityInktober's prompts) ----

    public static int newProjectChallengeType;
    public static String newProjectChallenge;

    @Implementation
    protected static void setNewProjectChallenge(int type, String challenge) {
        newProjectChallengeType = type;
        newProjectChallenge = challenge;
    }

    // ---- Canvas: size, strokes, camera, tool, brush, colour and layers ----

    /** Stroke input as received: {DOWN/MOVE/UP, x, y, pressure}, in canvas coordinates. */
    public static final int DOWN = 0, MOVE = 1, UP = 2;
    public static final List<float[]> strokes = new ArrayList<>();

    /** The last camera given: matrix (GL layout, 9 values), zoom, rotation and flip. */
    public static float[] camera;
    public static float cameraZoom, cameraRotation;
    public static boolean cameraFlipped;

    private static int canvasWidth, canvasHeight;
    private static int undos, redos;
    private static int tool, previousTool, fingerMode, previewStyle, guide, perspective;
    private static boolean erasing, blending, eyedropper, drawCursor, loading, patternMode;
    private static int color = Color.BLACK;
    private static float brushSize = 10, brushOpacity = 1, brushFlow = 1, brushSoftness, liquify;
    private static int[] palette;

    /** Layer ids bottom-up, and what was set on each. */
    private static final List<Integer> layers = new ArrayList<>();
    private static int selectedLayer;
    private static final Map<Integer, String> layerNames = new HashMap<>();
    private static final Set<Integer> hiddenLayers = new HashSet<>();
    private static final Set<Integer> clippingLayers = new HashSet<>();
    private static final Set<Integer> multiSelected = new HashSet<>();

    @Resetter
    public static void reset() {
        strokes.clear();
        camera = null;
        cameraZoom = cameraRotation = 0;
        cameraFlipped = false;
        canvasWidth = canvasHeight = 0;
        undos = redos = 0;
        tool = previousTool = fingerMode = previewStyle = guide = perspective = 0;
        erasing = blending = eyedropper = drawCursor = loading = patternMode = false;
        color = Color.BLACK;
        brushSize = 10;
        brushOpacity = brushFlow = 1;
        brushSoftness = liquify = 0;
        palette = null;
        layers.clear();
        layerNames.clear();
        hiddenLayers.clear();
        clippingLayers.clear();
        multiSelected.clear();
        newProject();
    }

    static {
        newProject();
    }

    /** A new project has one layer, selected. */
    private static void newProject() {
        layers.clear();
        layers.add(1);
        selectedLayer = 1;
        undos = redos = 0;
    }

    @Implementation
    protected static void init(int width, int height, int scanWidth, int scanHeight, float density) {
        canvasWidth = scanWidth;
        canvasHeight = scanHeight;
    }

    @Implementation
    protected static void resize(int width, int height, boolean start) {
        canvasWidth = width;
        canvasHeight = height;
    }

    @Implementation
    protected static void createProject() {
        newProject();
    }

    @Implementation protected static int getCanvasWidth() { return canvasWidth; }
    @Implementation protected static int getCanvasHeight() { return canvasHeight; }
    @Implementation protected static int getImageWidth() { return canvasWidth; }
    @Implementation protected static int getImageHeight() { return canvasHeight; }
    @Implementation protected static int getCropLeft() { return 0; }
    @Implementation protected static int getCropTop() { return 0; }
    @Implementation protected static int getCropRight() { return canvasWidth; }
    @Implementation protected static int getCropBottom() { return canvasHeight; }

    @Implementation
    protected static void setCamera(float[] matrix, float zoom, float rotation, boolean flipped) {
        camera = matrix.clone();
        cameraZoom = zoom;
        cameraRotation = rotation;
        cameraFlipped = flipped;
    }

    @Implementation
    protected static void down(float x, float y, float pressure, float xTilt, float yTilt, long time, boolean temporary) {
        strokes.add(new float[]{DOWN, x, y, pressure});
    }

    @Implementation
    protected static void move(float x, float y, float pressure, float xTilt, float yTilt, long time, boolean temporary) {
        strokes.add(new float[]{MOVE, x, y, pressure});
    }

    /** A finished stroke is one step to undo. */
    @Implementation
    protected static void up(float x, float y, float pressure, float xTilt, float yTilt, long time, boolean temporary) {
        strokes.add(new float[]{UP, x, y, pressure});
        undos++;
        redos = 0;
    }

    @Implementation protected static boolean canUndo() { return undos > 0; }
    @Implementation protected static boolean canRedo() { return redos > 0; }
    @Implementation protected static int getUndoCount() { return undos; }
    @Implementation protected static int getRedoCount() { return redos; }

    @Implementation
    protected static void setUndo() {
        if (undos > 0) { undos--; redos++; }
    }

    @Implementation
    protected static void setRedo() {
        if (redos > 0) { redos--; undos++; }
    }

    @Implementation
    protected static void setTool(int t) {
        previousTool = tool;
        tool = t;
    }

    @Implementation protected static int getToolType() { return tool; }
    @Implementation protected static int getPreviousToolType() { return previousTool; }
    @Implementation protected static void setFingerMode(int mode) { fingerMode = mode; }
    @Implementation protected static int getFingerMode() { return fingerMode; }
    @Implementation protected static void setPreviewSegmentsStyle(int style) { previewStyle = style; }
    @Implementation protected static int getPreviewSegmentsStyle() { return previewStyle; }
    @Implementation protected static void setGuide(int g) { guide = g; }
    @Implementation protected static int getGuideType() { return guide; }
    @Implementation protected static void setPerspective(int p) { perspective = p; }
    @Implementation protected static int getPerspectiveType() { return perspective; }
    @Implementation protected static void setErase(boolean erase) { erasing = erase; }
    @Implementation protected static boolean isErasing() { return erasing; }
    @Implementation protected static void setBlend(boolean blend) { blending = blend; }
    @Implementation protected static boolean isBlending() { return blending; }
    @Implementation protected static void setEyedropper(boolean visible) { eyedropper = visible; }
    @Implementation protected static boolean isEyedropper() { return eyedropper; }
    @Implementation protected static void setBrushDrawCursor(boolean show) { drawCursor = show; }
    @Implementation protected static boolean getBrushDrawCursor() { return drawCursor; }
    @Implementation protected static void setLoading(boolean l) { loading = l; }
    @Implementation protected static boolean isLoading() { return loading; }
    @Implementation protected static void setPatternMode(boolean mode) { patternMode = mode; }
    @Implementation protected static boolean isPatternMode() { return patternMode; }

    @Implementation
    protected static void setColor(float r, float g, float b) {
        color = Color.rgb(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }

    @Implementation protected static int getColor() { return color; }
    @Implementation protected static void setColorPalette(int[] colors) { palette = colors == null ? null : colors.clone(); }
    @Implementation protected static int[] getColorPalette() { return palette; }
    @Implementation protected static void setBrushSize(float size) { brushSize = size; }
    @Implementation protected static float getBrushSize() { return brushSize; }
    @Implementation protected static void setBrushOpacity(float opacity) { brushOpacity = opacity; }
    @Implementation protected static float getBrushOpacity() { return brushOpacity; }
    @Implementation protected static void setBrushFlow(float flow) { brushFlow = flow; }
    @Implementation protected static float getBrushFlow() { return brushFlow; }
    @Implementation protected static void setBrushSoftness(float softness) { brushSoftness = softness; }
    @Implementation protected static float getBrushSoftness() { return brushSoftness; }
    @Implementation protected static void setLiquifyIntensity(float intensity) { liquify = intensity; }
    @Implementation protected static float getLiquifyIntensity() { return liquify; }

    @Implementation protected static int numberOfLayers() { return layers.size(); }
    @Implementation protected static int getLayerId(int index) { return layers.get(index); }
    @Implementation protected static int selectedLayerId() { return selectedLayer; }
    @Implementation protected static void selectLayer(int id) { selectedLayer = id; }

    @Implementation
    protected static void reorderLayer(int from, int to) {
        layers.add(to, layers.remove(from));
    }

    @Implementation
    protected static String getLayerName(int id) {
        String name = layerNames.get(id);
        return name != null ? name : "Layer " + id;
    }

    @Implementation protected static void setLayerName(int id, String name) { layerNames.put(id, name); }

    @Implementation
    protected static void setLayerVisibilityWithId(int id, boolean visible) {
        if (visible) hiddenLayers.remove(id);
        else hiddenLayers.add(id);
    }

    @Implementation protected static boolean getLayerVisibilityWithId(int id) { return !hiddenLayers.contains(id); }
    @Implementation protected static float getLayerOpacityWithId(int id) { return 1f; }

    @Implementation
    protected static void setLayerClippingMaskWithId(int id, boolean clipping) {
        if (clipping) clippingLayers.add(id);
        else clippingLayers.remove(id);
    }

    @Implementation protected static boolean getLayerClippingMaskWithId(int id) { return clippingLayers.contains(id); }

    @Implementation
    protected static void multiSelectLayer(int id, boolean selected) {
        if (selected) multiSelected.add(id);
        else multiSelected.remove(id);
    }

    @Implementation protected static boolean isLayerMultiSelected(int id) { return multiSelected.contains(id); }

    /** Thumbnails are the canvas scaled to fit 64 pixels; their pixels stay blank. */
    @Implementation
    protected static int getLayerThumbWidth(int id) {
        return Math.max(1, Math.round(canvasWidth * thumbScale()));
    }

    @Implementation
    protected static int getLayerThumbHeight(int id) {
        return Math.max(1, Math.round(canvasHeight * thumbScale()));
    }

    @Implementation
    protected static int[] getLayerThumb(int id) {
        return new int[getLayerThumbWidth(id) * getLayerThumbHeight(id)];
    }

    private static float thumbScale() {
        int side = Math.max(canvasWidth, canvasHeight);
        return side > 0 ? 64f / side : 0;
    }
}
