/*
 * Stand-in for the native painting engine (libpainter-c behind PainterLib), which is a
 * renderer and is not rebuilt here. It is a Robolectric shadow, registered in
 * robolectric.properties: the library load is skipped, and every native that this shadow
 * does not implement returns 0, false or null. The natives below only keep what the Java side
 * set and give it back, so the canvas screen, its panels and tools can run; nothing is painted.
 */
package com.dalvetec.painter;

import android.graphics.Color;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Map;
import java.util.TreeMap;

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

    /** The open project's challenge: createProject gives it the new project's, once; loadProject none. */
    private static String challenge;

    @Implementation protected static boolean getChallengeCorrectionsDisabled() { return challenge != null; }
    @Implementation protected static String getChallengeDrawingPrompt() { return challenge; }

    // ---- Canvas: size, strokes, camera, tool, brush, colour and layers ----

    /**
     * Stroke input as received (on the GL thread): {DOWN/MOVE/UP, x, y, pressure}, in canvas
     * coordinates.
     */
    public static final int DOWN = 0, MOVE = 1, UP = 2;
    public static final List<float[]> strokes = Collections.synchronizedList(new ArrayList<float[]>());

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
    private static final Map<Integer, Float> layerOpacities = new HashMap<>();
    /** Blend modes and, for adjustment layers, their type (PainterLib.LAYER_TYPE_*). */
    private static final Map<Integer, Integer> layerBlendModes = new HashMap<>(), layerTypes = new HashMap<>();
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
        layerOpacities.clear();
        layerBlendModes.clear();
        layerTypes.clear();
        multiSelected.clear();
        newProject();
        resetBrush();
        newProjectChallengeType = 0;
        newProjectChallenge = challenge = null;
        resetMainScreen();
        resetProjects();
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
        // The width, height and density arguments are ignored: the canvas takes the scan size
        // until resize or createProject replaces it.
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
        challenge = newProjectChallenge;
        newProjectChallenge = null;
        // (projects) the new project takes the size the new-project dialogs set
        if (newProjectWidth > 0 && newProjectHeight > 0) {
            canvasWidth = newProjectWidth;
            canvasHeight = newProjectHeight;
        }
    }

    @Implementation protected static int getCanvasWidth() { return canvasWidth; }
    @Implementation protected static int getCanvasHeight() { return canvasHeight; }
    @Implementation protected static int getImageWidth() { return canvasWidth; }
    @Implementation protected static int getImageHeight() { return canvasHeight; }
    /**
     * The crop is fixed to the whole canvas: left and top are 0, and right and bottom are the
     * canvas size.
     */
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
        // Tilt, time and the temporary flag are dropped here, as they are in move and up. Only the
        // action, the position and the pressure are recorded.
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
    @Implementation protected static void setLayerOpacity(float opacity) { layerOpacities.put(selectedLayer, opacity); }
    @Implementation protected static float getLayerOpacity() { return getLayerOpacityWithId(selectedLayer); }
    @Implementation protected static float getLayerOpacityWithId(int id) { return layerOpacities.getOrDefault(id, 1f); }
    @Implementation protected static void setLayerBlendmode(int mode) { layerBlendModes.put(selectedLayer, mode); }
    @Implementation protected static int getLayerBlendmode() { return getLayerBlendmodeWithId(selectedLayer); }
    @Implementation protected static int getLayerBlendmodeWithId(int id) { return layerBlendModes.getOrDefault(id, 0); }

    /** An adjustment layer is added as a new layer is, named after its type. */
    @Implementation
    protected static void addAdjustmentLayer(int type) {
        addNewLayer();
        layerTypes.put(selectedLayer, type);
        layerNames.put(selectedLayer, type == PainterLib.LAYER_TYPE_CURVES ? "Curves" : "Panels");
    }

    @Implementation protected static boolean isAdjustmentLayer(int id) { return layerTypes.containsKey(id); }
    /** The engine's own icons for adjustment layers are not here: the app's layer icon stands for them. */
    @Implementation protected static String getAdjustmentLayerIcon(int id) { return "layer.png"; }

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

    // ---- Brushes (helper `brushes`): the current brush's values, kept as they are set and given
    // back by the getters of the same name. setBrushType makes a brush current by id and custom
    // name; getBrushProperties gives all the values as a JSON text, the way a brush is saved.
    private static final Map<String, Object> brush = new TreeMap<>();

    /** Called by reset(): one @Resetter serves the whole shadow. */
    public static void resetBrush() {
        brush.clear();
    }

    @Implementation protected static void setBrushType(int brushType, String name) { brush.put("Type", brushType); brush.put("CustomName", name); }
    /**
     * Brush values that were never set come back as 0, false or the empty string. After
     * resetBrush, for example, getBrushType gives 0 and getBrushCustomName gives "".
     */
    @Implementation protected static int getBrushType() { return (Integer) brush.getOrDefault("Type", 0); }
    @Implementation protected static String getBrushCustomName() { return (String) brush.getOrDefault("CustomName", ""); }
    /** A new brush is a custom one (id 0) made current under its name. */
    @Implementation protected static void createBrush(String name) { setBrushType(0, name); }
    @Implementation protected static String getCurrentBrushDisplayName() { return getBrushDisplayName(getBrushType(), getBrushCustomName()); }
    /**
     * Only keys that were set appear, in the TreeMap's sorted key order. A fresh brush gives {},
     * and after setBrushType(3, "Ink") the result is {"CustomName":"Ink","Type":3}.
     */
    @Implementation protected static String getBrushProperties() { return new JSONObject(brush).toString(); }
    /** A brush is shown by its own name, with a preview named after it. */
    @Implementation protected static String getBrushDisplayName(int id, String name) { return name; }
    @Implementation protected static String getBrushPreviewName(int id, String name) { return name + ".png"; }
    @Implementation protected static float getBrushMaxSize() { return (Float) brush.getOrDefault("MaxSize", 0f); }
    @Implementation protected static void setBrushMaxSize(float value) { brush.put("MaxSize", value); }
    @Implementation protected static float getBrushLazyStroke() { return (Float) brush.getOrDefault("LazyStroke", 0f); }
    @Implementation protected static void setBrushLazyStroke(float value) { brush.put("LazyStroke", value); }
    @Implementation protected static float getBrushAdhesion() { return (Float) brush.getOrDefault("Adhesion", 0f); }
    @Implementation protected static void setBrushAdhesion(float value) { brush.put("Adhesion", value); }
    @Implementation protected static float getBrushWetEdges() { return (Float) brush.getOrDefault("WetEdges", 0f); }
    @Implementation protected static void setBrushWetEdges(float value) { brush.put("WetEdges", value); }
    @Implementation protected static float getBrushGlazeStrokes() { return (Float) brush.getOrDefault("GlazeStrokes", 0f); }
    @Implementation protected static void setBrushGlazeStrokes(float value) { brush.put("GlazeStrokes", value); }
    @Implementation protected static float getBrushTiltOffset() { return (Float) brush.getOrDefault("TiltOffset", 0f); }
    @Implementation protected static void setBrushTiltOffset(float value) { brush.put("TiltOffset", value); }
    @Implementation protected static float getBrushJitterSize() { return (Float) brush.getOrDefault("JitterSize", 0f); }
    @Implementation protected static void setBrushJitterSize(float value) { brush.put("JitterSize", value); }
    @Implementation protected static float getBrushSpacing() { return (Float) brush.getOrDefault("Spacing", 0f); }
    @Implementation protected static void setBrushSpacing(float value) { brush.put("Spacing", value); }
    @Implementation protected static float getBrushAngle() { return (Float) brush.getOrDefault("Angle", 0f); }
    @Implementation protected static void setBrushAngle(float value) { brush.put("Angle", value); }
    @Implementation protected static float getBrushHeadDepth() { return (Float) brush.getOrDefault("HeadDepth", 0f); }
    @Implementation protected static void setBrushHeadDepth(float value) { brush.put("HeadDepth", value); }
    @Implementation protected static float getBrushHeadColorize() { return (Float) brush.getOrDefault("HeadColorize", 0f); }
    @Implementation protected static void setBrushHeadColorize(float value) { brush.put("HeadColorize", value); }
    @Implementation protected static float getBrushJitterAngle() { return (Float) brush.getOrDefault("JitterAngle", 0f); }
    @Implementation protected static void setBrushJitterAngle(float value) { brush.put("JitterAngle", value); }
    @Implementation protected static float getBrushJitterScatter() { return (Float) brush.getOrDefault("JitterScatter", 0f); }
    @Implementation protected static void setBrushJitterScatter(float value) { brush.put("JitterScatter", value); }
    @Implementation protected static float getBrushTextureDepth() { return (Float) brush.getOrDefault("TextureDepth", 0f); }
    @Implementation protected static void setBrushTextureDepth(float value) { brush.put("TextureDepth", value); }
    @Implementation protected static float getBrushTextureScale() { return (Float) brush.getOrDefault("TextureScale", 0f); }
    @Implementation protected static void setBrushTextureScale(float value) { brush.put("TextureScale", value); }
    @Implementation protected static float getBrushTextureSoftness() { return (Float) brush.getOrDefault("TextureSoftness", 0f); }
    @Implementation protected static void setBrushTextureSoftness(float value) { brush.put("TextureSoftness", value); }
    @Implementation protected static float getBrushTextureStretch() { return (Float) brush.getOrDefault("TextureStretch", 0f); }
    @Implementation protected static void setBrushTextureStretch(float value) { brush.put("TextureStretch", value); }
    @Implementation protected static float getBrushTextureAngle() { return (Float) brush.getOrDefault("TextureAngle", 0f); }
    @Implementation protected static void setBrushTextureAngle(float value) { brush.put("TextureAngle", value); }
    @Implementation protected static float getBrushTextureStructure() { return (Float) brush.getOrDefault("TextureStructure", 0f); }
    @Implementation protected static void setBrushTextureStructure(float value) { brush.put("TextureStructure", value); }
    @Implementation protected static float getBrushStrokeTextureColorize() { return (Float) brush.getOrDefault("StrokeTextureColorize", 0f); }
    @Implementation protected static void setBrushStrokeTextureColorize(float value) { brush.put("StrokeTextureColorize", value); }
    @Implementation protected static float getBrushJitterTexturePosition() { return (Float) brush.getOrDefault("JitterTexturePosition", 0f); }
    @Implementation protected static void setBrushJitterTexturePosition(float value) { brush.put("JitterTexturePosition", value); }
    @Implementation protected static float getBrushJitterTextureScale() { return (Float) brush.getOrDefault("JitterTextureScale", 0f); }
    @Implementation protected static void setBrushJitterTextureScale(float value) { brush.put("JitterTextureScale", value); }
    @Implementation protected static float getBrushDilution() { return (Float) brush.getOrDefault("Dilution", 0f); }
    @Implementation protected static void setBrushDilution(float value) { brush.put("Dilution", value); }
    @Implementation protected static float getBrushMixAmount() { return (Float) brush.getOrDefault("MixAmount", 0f); }
    @Implementation protected static void setBrushMixAmount(float value) { brush.put("MixAmount", value); }
    @Implementation protected static float getBrushStructure() { return (Float) brush.getOrDefault("Structure", 0f); }
    @Implementation protected static void setBrushStructure(float value) { brush.put("Structure", value); }
    @Implementation protected static float getBrushBleedMix() { return (Float) brush.getOrDefault("BleedMix", 0f); }
    @Implementation protected static void setBrushBleedMix(float value) { brush.put("BleedMix", value); }
    @Implementation protected static float getBrushBleedDryout() { return (Float) brush.getOrDefault("BleedDryout", 0f); }
    @Implementation protected static void setBrushBleedDryout(float value) { brush.put("BleedDryout", value); }
    @Implementation protected static float getBrushBleedRate() { return (Float) brush.getOrDefault("BleedRate", 0f); }
    @Implementation protected static void setBrushBleedRate(float value) { brush.put("BleedRate", value); }
    @Implementation protected static float getBrushBleedGlaze() { return (Float) brush.getOrDefault("BleedGlaze", 0f); }
    @Implementation protected static void setBrushBleedGlaze(float value) { brush.put("BleedGlaze", value); }
    @Implementation protected static float getBrushJitterFlow() { return (Float) brush.getOrDefault("JitterFlow", 0f); }
    @Implementation protected static void setBrushJitterFlow(float value) { brush.put("JitterFlow", value); }
    @Implementation protected static float getBrushJitterColorHue() { return (Float) brush.getOrDefault("JitterColorHue", 0f); }
    @Implementation protected static void setBrushJitterColorHue(float value) { brush.put("JitterColorHue", value); }
    @Implementation protected static float getBrushJitterColorSaturation() { return (Float) brush.getOrDefault("JitterColorSaturation", 0f); }
    @Implementation protected static void setBrushJitterColorSaturation(float value) { brush.put("JitterColorSaturation", value); }
    @Implementation protected static float getBrushJitterColorBrightness() { return (Float) brush.getOrDefault("JitterColorBrightness", 0f); }
    @Implementation protected static void setBrushJitterColorBrightness(float value) { brush.put("JitterColorBrightness", value); }
    @Implementation protected static float getBrushPixelAngle() { return (Float) brush.getOrDefault("PixelAngle", 0f); }
    @Implementation protected static void setBrushPixelAngle(float value) { brush.put("PixelAngle", value); }
    @Implementation protected static float getBrushPixelGridSize() { return (Float) brush.getOrDefault("PixelGridSize", 0f); }
    @Implementation protected static void setBrushPixelGridSize(float value) { brush.put("PixelGridSize", value); }
    @Implementation protected static float getBrushParticleRadius() { return (Float) brush.getOrDefault("ParticleRadius", 0f); }
    @Implementation protected static void setBrushParticleRadius(float value) { brush.put("ParticleRadius", value); }
    @Implementation protected static float getBrushParticleOvershoot() { return (Float) brush.getOrDefault("ParticleOvershoot", 0f); }
    @Implementation protected static void setBrushParticleOvershoot(float value) { brush.put("ParticleOvershoot", value); }
    @Implementation protected static float getBrushParticleMaxSize() { return (Float) brush.getOrDefault("ParticleMaxSize", 0f); }
    @Implementation protected static void setBrushParticleMaxSize(float value) { brush.put("ParticleMaxSize", value); }
    @Implementation protected static boolean getBrushPressureEffectsSize() { return (Boolean) brush.getOrDefault("PressureEffectsSize", false); }
    @Implementation protected static void setBrushPressureEffectsSize(boolean value) { brush.put("PressureEffectsSize", value); }
    @Implementation protected static boolean getBrushVelocityEffectsSize() { return (Boolean) brush.getOrDefault("VelocityEffectsSize", false); }
    @Implementation protected static void setBrushVelocityEffectsSize(boolean value) { brush.put("VelocityEffectsSize", value); }
    @Implementation protected static boolean getBrushTiltEffectsSize() { return (Boolean) brush.getOrDefault("TiltEffectsSize", false); }
    @Implementation protected static void setBrushTiltEffectsSize(boolean value) { brush.put("TiltEffectsSize", value); }
    @Implementation protected static boolean getBrushColorHead() { return (Boolean) brush.getOrDefault("ColorHead", false); }
    @Implementation protected static void setBrushColorHead(boolean value) { brush.put("ColorHead", value); }
    @Implementation protected static boolean getBrushScreenAligned() { return (Boolean) brush.getOrDefault("ScreenAligned", false); }
    @Implementation protected static void setBrushScreenAligned(boolean value) { brush.put("ScreenAligned", value); }
    @Implementation protected static boolean getBrushUseTrajectory() { return (Boolean) brush.getOrDefault("UseTrajectory", false); }
    @Implementation protected static void setBrushUseTrajectory(boolean value) { brush.put("UseTrajectory", value); }
    @Implementation protected static boolean getBrushTextureInvert() { return (Boolean) brush.getOrDefault("TextureInvert", false); }
    @Implementation protected static void setBrushTextureInvert(boolean value) { brush.put("TextureInvert", value); }
    @Implementation protected static boolean getBrushTextureScaleWithSize() { return (Boolean) brush.getOrDefault("TextureScaleWithSize", false); }
    @Implementation protected static void setBrushTextureScaleWithSize(boolean value) { brush.put("TextureScaleWithSize", value); }
    @Implementation protected static boolean getBrushColorStrokeTexture() { return (Boolean) brush.getOrDefault("ColorStrokeTexture", false); }
    @Implementation protected static void setBrushColorStrokeTexture(boolean value) { brush.put("ColorStrokeTexture", value); }
    @Implementation protected static boolean getBrushBleeds() { return (Boolean) brush.getOrDefault("Bleeds", false); }
    @Implementation protected static void setBrushBleeds(boolean value) { brush.put("Bleeds", value); }
    @Implementation protected static boolean getBrushPixelSnap() { return (Boolean) brush.getOrDefault("PixelSnap", false); }
    @Implementation protected static void setBrushPixelSnap(boolean value) { brush.put("PixelSnap", value); }
    @Implementation protected static boolean getBrushPixelScaleWithSize() { return (Boolean) brush.getOrDefault("PixelScaleWithSize", false); }
    @Implementation protected static void setBrushPixelScaleWithSize(boolean value) { brush.put("PixelScaleWithSize", value); }
    @Implementation protected static boolean getBrushHatching() { return (Boolean) brush.getOrDefault("Hatching", false); }
    @Implementation protected static void setBrushHatching(boolean value) { brush.put("Hatching", value); }
    @Implementation protected static int getBrushBlendmode() { return (Integer) brush.getOrDefault("Blendmode", 0); }
    @Implementation protected static void setBrushBlendmode(int value) { brush.put("Blendmode", value); }
    @Implementation protected static int getBrushParticleParticles() { return (Integer) brush.getOrDefault("ParticleParticles", 0); }
    @Implementation protected static void setBrushParticleParticles(int value) { brush.put("ParticleParticles", value); }
    @Implementation protected static int getBrushParticleAttractors() { return (Integer) brush.getOrDefault("ParticleAttractors", 0); }
    @Implementation protected static void setBrushParticleAttractors(int value) { brush.put("ParticleAttractors", value); }
    @Implementation protected static String getBrushHeadCustomName() { return (String) brush.getOrDefault("HeadCustomName", ""); }
    @Implementation protected static void setBrushHeadCustomName(String value) { brush.put("HeadCustomName", value); }
    @Implementation protected static String getBrushStrokeTextureCustomName() { return (String) brush.getOrDefault("StrokeTextureCustomName", ""); }
    @Implementation protected static void setBrushStrokeTextureCustomName(String value) { brush.put("StrokeTextureCustomName", value); }
    @Implementation protected static boolean getBrushHasSizeProfile() { return (Boolean) brush.getOrDefault("SizeProfile", false); }
    @Implementation protected static void setBrushUseSizeProfile(boolean value) { brush.put("SizeProfile", value); }
    @Implementation protected static boolean getBrushHasFlowProfile() { return (Boolean) brush.getOrDefault("FlowProfile", false); }
    @Implementation protected static void setBrushUseFlowProfile(boolean value) { brush.put("FlowProfile", value); }
    @Implementation protected static boolean isBrushWetMix() { return (Boolean) brush.getOrDefault("WetMix", false); }
    @Implementation protected static void setBrushWetMix(boolean value) { brush.put("WetMix", value); }
    // ---- end of Brushes

    // ---- Projects (helper `projects`): the new project's size and kind as set by the new-project
    // dialogs, the images and references imported, and the PSD files handed to the engine.
    public static int newProjectWidth, newProjectHeight;
    public static boolean newProjectIsPattern;
    /** importImage calls: {texture, width, height, import type}. */
    public static final List<int[]> importedImages = new ArrayList<>();
    public static final List<String> referenceImages = new ArrayList<>();
    /** loadPSD and savePSD calls: {psd path, project folder} and the path saved to. */
    public static final List<String[]> loadedPSDs = new ArrayList<>();
    public static final List<String> savedPSDs = new ArrayList<>();
    /** Loaded references: their texture size, {width, height}, or null until loaded. */
    public static final List<int[]> referenceSizes = new ArrayList<>();
    public static boolean selectAll;

    /** Called by reset(). */
    public static void resetProjects() {
        newProjectWidth = newProjectHeight = 0;
        newProjectIsPattern = false;
        importedImages.clear();
        referenceImages.clear();
        loadedPSDs.clear();
        savedPSDs.clear();
        referenceSizes.clear();
        selectAll = false;
    }

    @Implementation protected static void setNewProjectWidth(int width) { newProjectWidth = width; }
    @Implementation protected static int getNewProjectWidth() { return newProjectWidth; }
    @Implementation protected static void setNewProjectHeight(int height) { newProjectHeight = height; }
    @Implementation protected static int getNewProjectHeight() { return newProjectHeight; }
    @Implementation protected static void setNewProjectIsPattern(boolean isPattern) { newProjectIsPattern = isPattern; }
    /** The GPU's largest texture side: a common device value. */
    @Implementation protected static int getMaxTextureSize() { return 8192; }
    /**
     * The texture is not read. The call is only appended to importedImages, so a test can check
     * the size and import type that were passed.
     */
    @Implementation protected static void importImage(int texture, int width, int height, int type) { importedImages.add(new int[]{texture, width, height, type}); }
    @Implementation protected static void addReferenceImage(String path) { referenceImages.add(path); referenceSizes.add(null); }
    @Implementation protected static int referenceNeedsLoading() { return referenceSizes.indexOf(null); }
    @Implementation protected static String referenceLocation(int index) { return referenceImages.get(index); }
    /**
     * The texture is ignored; only the size is stored. referenceNeedsLoading then gives the next
     * index that is still null, or -1 once every added reference has a size, because it relies on
     * List.indexOf.
     */
    @Implementation protected static void loadReference(int texture, int width, int height, int index) { referenceSizes.set(index, new int[]{width, height}); }

    /** The image, a layer or the selection, row offset on, as the canvas holds no pixels: blank. */
    private static int[] scan(int offset, int rows, int color) {
        // The rows are clipped to what is left below offset, and an offset past the end gives an
        // empty array. For a 100 px high image, offset 80 with 50 rows gives 20 rows of the image
        // width.
        int[] scan = new int[getImageWidth() * Math.max(0, Math.min(rows, getImageHeight() - offset))];
        Arrays.fill(scan, color);
        return scan;
    }
    @Implementation protected static int[] getSelectedContent(int offset, int rows) { return scan(offset, rows, 0); }
    @Implementation protected static void maskingSelectAll() { selectAll = true; }
    @Implementation protected static boolean hasSelectionMask() { return selectAll; }
    /**
     * The bounds cover the whole image only after maskingSelectAll; otherwise they are four zeros.
     * Nothing else ever clears selectAll except resetProjects.
     */
    @Implementation protected static int[] getSelectedBounds() { return selectAll ? new int[]{0, 0, getImageWidth(), getImageHeight()} : new int[4]; }
    @Implementation protected static void loadPSD(String path, String folder) { loadedPSDs.add(new String[]{path, folder}); }
    @Implementation protected static void savePSD(String path) { savedPSDs.add(path); }
    // ---- end of Projects

    // ---- Playback (helper `playback`): the engine records its playback at a frame rate of its
    // own (the app sets none and reads it back to encode the frames), here a common video rate.
    @Implementation protected static int getPlaybackFramerate() { return 30; }
    /**
     * The engine keeps its files under the app's folder; of them the app lists the temp project's
     * playback folder (the renderer before its first frame, the playback screen) and never makes
     * it: made here.
     */
    @Implementation
    protected static void initFileManager(String dataPath, String cachePath, android.content.res.AssetManager assets) {
        // dataPath, cachePath and assets are ignored. Only the playback folder is created, and the
        // scan index goes back to the first scan.
        new java.io.File(PlaybackManager.getPlaybackFolder()).mkdirs();
        playbackScan = 0;
    }
    /**
     * A frame is the canvas, handed over in two scans of rows: getPlayback gives the scan at
     * the index (blank, as nothing is painted) and moves the index on to the next. The engine
     * starts (initFileManager) at the first.
     */
    private static int playbackScan;
    @Implementation protected static int getPlaybackWidth() { return canvasWidth; }
    @Implementation protected static int getPlaybackHeight() { return canvasHeight; }
    @Implementation protected static int getPlaybackScanHeight() { return (canvasHeight + 1) / 2; }
    @Implementation protected static int getPlaybackScanIndex() { return playbackScan; }
    @Implementation
    protected static int[] getPlayback(int framerate) {
        // The framerate argument is ignored. The index alternates 0, 1, 0, and so on. For a canvas
        // 101 px high, each scan is (101 + 1) / 2 = 51 rows, so two scans cover 102 rows.
        playbackScan = (playbackScan + 1) % 2;
        return new int[canvasWidth * getPlaybackScanHeight()];
    }
    // ---- end of Playback

    // ---- Main screen (helper `main-app`): what ActivityMain and its renderer read back each
    // frame (no toast, no reference left to load), and the layers panel's actions on the layers
    // above: add, duplicate, delete, merge, the background's visibility and the layer limit.
    public static final int MAX_LAYERS = 16;
    private static boolean backgroundHidden;
    private static int lastLayerId = 1;
    private static int seenUndos, seenRedos;

    /** Called by reset(). */
    public static void resetMainScreen() {
        backgroundHidden = false;
        lastLayerId = 1;
        seenUndos = seenRedos = 0;
    }

    /**
     * The toast texts are fixed to the empty string, so no toast is ever reported.
     */
    @Implementation protected static String getToastMessage() { return ""; }
    @Implementation protected static String getToastChangingValueTitle() { return ""; }
    @Implementation protected static String getToastChangingValueMessage() { return ""; }
    /** The interface is to be updated after a step was drawn, undone or redone. */
    @Implementation
    protected static boolean needsUpdate() {
        // Only changes to the undo and redo counts count here. The seen values are updated on
        // every call, so a single step reports true once and then false until the next step.
        boolean changed = undos != seenUndos || redos != seenRedos;
        seenUndos = undos;
        seenRedos = redos;
        return changed;
    }

    /** A project is loading until the Java side has handed the engine its layers. */
    @Implementation protected static void loadProject(String path) { loading = true; challenge = null; }
    @Implementation protected static boolean atMaxLayers() { return layers.size() >= MAX_LAYERS; }
    @Implementation protected static void setBackgroundVisible(boolean visible) { backgroundHidden = !visible; }
    @Implementation protected static boolean isBackgroundVisible() { return !backgroundHidden; }

    /**
     * Rows offset to offset + rows of the painting scaled by scale, as saves and exports read it:
     * nothing is painted, so they are blank, white when the background is asked for and shown.
     */
    @Implementation
    protected static int[] getImage(float scale, boolean background, int offset, int rows) {
        // The scaled size is cut to an int. For a 301 × 201 canvas at scale 0.5, that gives 150 ×
        // 100, and offset 90 with 20 rows gives 10 rows of 150 pixels.
        int width = (int) (canvasWidth * scale), height = (int) (canvasHeight * scale);
        int[] scan = new int[width * Math.max(0, Math.min(rows, height - offset))];
        if (background && !backgroundHidden) java.util.Arrays.fill(scan, Color.WHITE);
        return scan;
    }

    @Implementation
    protected static int[] getLayerWithId(int id, int offset, int rows) {
        // The id is ignored. Every layer comes back at full size and without the white background,
        // so its pixels stay 0.
        return getImage(1, false, offset, rows);
    }

    /** The brush's preview stroke (brush settings, saved brushes): blank pixels of a set size. */
    @Implementation protected static int getBrushPreviewWidth() { return 256; }
    @Implementation protected static int getBrushPreviewHeight() { return 64; }
    @Implementation protected static int[] getBrushPreview(boolean dynamic) { return new int[256 * 64]; }

    /** A new layer goes above the selected one and is selected. */
    @Implementation
    protected static void addNewLayer() {
        // No layer limit is applied here; atMaxLayers only reports when the list has reached
        // MAX_LAYERS. Ids come from lastLayerId, which resetMainScreen sets back to 1, so the
        // first added layer after a reset gets id 2.
        layers.add(layers.indexOf(selectedLayer) + 1, ++lastLayerId);
        selectedLayer = lastLayerId;
    }

    @Implementation
    protected static void duplicateLayer() {
        int from = selectedLayer;
        addNewLayer();
        layerNames.put(selectedLayer, getLayerName(from));
        layerOpacities.put(selectedLayer, getLayerOpacityWithId(from));
        layerBlendModes.put(selectedLayer, getLayerBlendmodeWithId(from));
        if (isAdjustmentLayer(from)) layerTypes.put(selectedLayer, layerTypes.get(from));
    }

    /** The selected layer goes into the one below it, which is selected. */
    @Implementation
    protected static void mergeLayer() {
        int index = layers.indexOf(selectedLayer);
        // Merging the bottom layer does nothing. Otherwise only the id is removed, and the names,
        // opacities and blend modes stored for it stay in their maps.
        if (index > 0) {
            layers.remove(index);
            selectedLayer = layers.get(index - 1);
        }
    }

    /** The last layer stays; the selection moves to a neighbour. */
    @Implementation
    protected static void deleteLayerWithId(int id) {
        int index = layers.indexOf(id);
        if (index < 0 || layers.size() == 1) return;
        layers.remove(index);
        if (selectedLayer == id) selectedLayer = layers.get(Math.max(0, index - 1));
    }
    // ---- end of Main screen

    // ---- Colours (helper `colours`): the engine makes the palette from the image itself; here it
    // only counts the requests, and the palette stays the one set with setColorPalette.
    public static int palettesFromImage;

    @Implementation protected static void createPaletteFromImage() { palettesFromImage++; }
    // ---- end of Colours
}
