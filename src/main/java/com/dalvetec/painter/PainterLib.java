/*
 * Connects Java callers to a native painting engine. It holds groups of int codes, a static
 * initializer that loads the painter-c library, one helper written in Java that turns blend-mode
 * codes into localized labels, and a long list of static native methods with no Java bodies. The
 * class declares no mutable fields, so whatever state the get/set pairs, counters and flags expose
 * lives on the native side. Every argument reaches that side unchecked. The constants are
 * compile-time constants, so reading one never initializes the class; the first method call does,
 * and that call loads the library.
 */
package com.dalvetec.painter;

import android.content.res.AssetManager;

import com.dalvetec.infinitestudio.Strings;

/**
 * Every member is static and no instance state exists, so callers go through the class name. The
 * implicit public constructor still allows instances, but an instance carries nothing. Codes are
 * grouped by name prefix and declared in alphabetical rather than numeric order, so read the
 * values, not their positions, when looking for a free number.
 */
public class PainterLib {
    /**
     * Values are unique only inside one prefix group and collide freely across groups. For
     * example, 1 is ADJUST_VERTICAL, BLEND, BLEND_MODE_OVERLAY, COLOR_CONTRAST, FILL_LINEAR,
     * FINGER_BLEND and TOOL_TRANSFORM at once. Every parameter below is a plain int, so a code
     * from the wrong group compiles and reaches native code without complaint.
     */
    public static final int ADJUST_HORIZONTAL = 2;
    public static final int ADJUST_ROTATE = 0;
    public static final int ADJUST_VERTICAL = 1;
    /**
     * BLEND, ERASE and PAINT are 1, 2 and 0, the same numbers as FINGER_BLEND, FINGER_ERASE and
     * FINGER_NORMAL, so the two trios line up number for number.
     */
    public static final int BLEND = 1;
    /**
     * Blend-mode codes run without gaps from 0 to 28, then jump to 50, 51 and 52, and -1 is the
     * only negative one. That makes 33 codes, and getBlendModeName has a case for each. A new code
     * needs its own case there, or its label quietly becomes the normal-mode text. Reusing a
     * number already in this group fails to compile, because two case labels would then match the
     * same value.
     */
    public static final int BLEND_MODE_AVERAGE = 23;
    public static final int BLEND_MODE_COLOR = 27;
    public static final int BLEND_MODE_COLOR_BURN = 4;
    public static final int BLEND_MODE_COLOR_DODGE = 9;
    public static final int BLEND_MODE_DARKEN = 2;
    public static final int BLEND_MODE_DARKER_COLOR = 6;
    public static final int BLEND_MODE_DIFFERENCE = 19;
    public static final int BLEND_MODE_DIVIDE = 22;
    public static final int BLEND_MODE_ERASE = 50;
    public static final int BLEND_MODE_EXCLUSION = 20;
    public static final int BLEND_MODE_GLOW = 24;
    public static final int BLEND_MODE_HARD_LIGHT = 14;
    public static final int BLEND_MODE_HARD_MIX = 18;
    public static final int BLEND_MODE_HUE = 25;
    public static final int BLEND_MODE_LIGHTEN = 7;
    public static final int BLEND_MODE_LIGHTER_COLOR = 11;
    public static final int BLEND_MODE_LINEAR_BURN = 5;
    public static final int BLEND_MODE_LINEAR_DODGE = 10;
    public static final int BLEND_MODE_LINEAR_LIGHT = 16;
    public static final int BLEND_MODE_LUMINOSITY = 28;
    public static final int BLEND_MODE_MASK = 51;
    public static final int BLEND_MODE_MULTIPLY = 3;
    public static final int BLEND_MODE_NEGATION = 21;
    public static final int BLEND_MODE_NORMAL = 0;
    public static final int BLEND_MODE_NORMAL_LIGHT = 13;
    public static final int BLEND_MODE_OUTLINE = 52;
    public static final int BLEND_MODE_OVERLAY = 1;
    public static final int BLEND_MODE_PASSTHROUGH = -1;
    public static final int BLEND_MODE_PIN_LIGHT = 17;
    public static final int BLEND_MODE_SATURATION = 26;
    public static final int BLEND_MODE_SCREEN = 8;
    public static final int BLEND_MODE_SOFT_LIGHT = 12;
    public static final int BLEND_MODE_VIVID_LIGHT = 15;
    /**
     * Two groups share the COLOR_ prefix: adjustment codes from 0 to 7 and COLOR_CHANNEL_ codes
     * from 0 to 4. They overlap on every value from 0 to 4. COLOR_GAMMA and COLOR_CHANNEL_GAMMA
     * are both 3, and COLOR_SATURATION and COLOR_CHANNEL_ALPHA are both 4.
     */
    public static final int COLOR_BRIGHTNESS = 0;
    public static final int COLOR_CHANNEL_ALPHA = 4;
    public static final int COLOR_CHANNEL_BLUE = 2;
    public static final int COLOR_CHANNEL_GAMMA = 3;
    public static final int COLOR_CHANNEL_GREEN = 1;
    public static final int COLOR_CHANNEL_RED = 0;
    public static final int COLOR_CONTRAST = 1;
    public static final int COLOR_EXPOSURE = 2;
    public static final int COLOR_GAMMA = 3;
    public static final int COLOR_HUE = 7;
    public static final int COLOR_SATURATION = 4;
    public static final int COLOR_TEMPERATURE = 6;
    public static final int COLOR_VIBRANCE = 5;
    /**
     * Constructor codes fill 0 to 7 without gaps. getConstructorType and setConstructor further
     * down exchange plain ints, so nothing in Java rejects 8 or -1.
     */
    public static final int CONSTRUCTOR_ARC = 7;
    public static final int CONSTRUCTOR_CIRCLE = 3;
    public static final int CONSTRUCTOR_FREE = 0;
    public static final int CONSTRUCTOR_FREE_POLY = 4;
    public static final int CONSTRUCTOR_LINE = 1;
    public static final int CONSTRUCTOR_PATH = 6;
    public static final int CONSTRUCTOR_POLY_LINE = 5;
    public static final int CONSTRUCTOR_RECT = 2;
    /**
     * CPath codes cover 0 to 10 with CLOSE at 0. The mixed-case prefix is part of each name, so a
     * case-sensitive search for CPATH_ finds none of them.
     */
    public static final int CPath_ARC = 9;
    public static final int CPath_CIRCLE = 7;
    public static final int CPath_CLOSE = 0;
    public static final int CPath_CUBIC_TO = 4;
    public static final int CPath_ELLIPSE = 8;
    public static final int CPath_LINE_TO = 2;
    public static final int CPath_MOVE_TO = 1;
    public static final int CPath_PAINT = 10;
    public static final int CPath_QUAD_TO = 3;
    public static final int CPath_RECT = 5;
    public static final int CPath_ROUNDED_RECT = 6;
    public static final int ERASE = 2;
    /**
     * Fill codes fill 0 to 4, with SOLID at 0 and PATTERN as the highest.
     */
    public static final int FILL_LINEAR = 1;
    public static final int FILL_PATTERN = 4;
    public static final int FILL_RADIAL = 2;
    public static final int FILL_SOLID = 0;
    public static final int FILL_SWEEP = 3;
    /**
     * Filter codes are sparse: 1–8, 10–17, 20–34, 40–51, then 55, 56, 60 and 70–72, which makes 49
     * in all. None of them is 0. Unlike blend modes, filters have no Java label switch;
     * getFilterName and getFilterPreviewName further down ask the native library for text instead.
     */
    public static final int FILTER_BLACK_AND_WHITE = 10;
    public static final int FILTER_BLOOM = 22;
    public static final int FILTER_BLUR = 20;
    public static final int FILTER_BOKEH = 25;
    public static final int FILTER_BRIGHTNESS = 1;
    public static final int FILTER_CONTRAST = 2;
    public static final int FILTER_DILATE = 24;
    public static final int FILTER_DIRECTIONAL = 70;
    public static final int FILTER_EDGES = 29;
    public static final int FILTER_ERODE = 26;
    public static final int FILTER_EXPOSURE = 3;
    public static final int FILTER_FADE = 11;
    public static final int FILTER_FISHEYE = 34;
    public static final int FILTER_GAMMA = 4;
    public static final int FILTER_GLOOM = 23;
    public static final int FILTER_GLOW = 12;
    public static final int FILTER_GRAIN = 15;
    public static final int FILTER_HALFTONE = 40;
    public static final int FILTER_HATCHING = 51;
    public static final int FILTER_HEXAGONS = 41;
    public static final int FILTER_HIGH_PASS = 28;
    public static final int FILTER_HUE = 8;
    public static final int FILTER_IMPASTO = 32;
    public static final int FILTER_INVERT = 13;
    public static final int FILTER_KALEIDOSCOPE = 33;
    public static final int FILTER_LENS_FLARE = 17;
    public static final int FILTER_LOCAL_CONTRAST = 16;
    public static final int FILTER_OILPAINT = 56;
    public static final int FILTER_PALETTIZE = 55;
    public static final int FILTER_PIXELATE = 42;
    public static final int FILTER_SATURATION = 5;
    public static final int FILTER_SCATTER = 31;
    public static final int FILTER_SELECT_COLOR_RANGE = 60;
    public static final int FILTER_SEPIA = 14;
    public static final int FILTER_SHARPEN = 27;
    public static final int FILTER_SMOOTH = 21;
    public static final int FILTER_SMOOTH_EDGES = 30;
    public static final int FILTER_SPIN = 72;
    public static final int FILTER_STAINED_GLASS = 44;
    public static final int FILTER_STAMP = 43;
    public static final int FILTER_STEREO = 45;
    public static final int FILTER_TEMPERATURE = 7;
    public static final int FILTER_VIBRANCE = 6;
    public static final int FILTER_YULU_MANGA = 46;
    public static final int FILTER_YULU_MONET = 47;
    public static final int FILTER_YULU_POP = 50;
    public static final int FILTER_YULU_VAN = 48;
    public static final int FILTER_YULU_WARM = 49;
    public static final int FILTER_ZOOM = 71;
    /**
     * Finger codes fill 0 to 5. getFingerMode and setFingerMode move them as plain ints.
     */
    public static final int FINGER_BLEND = 1;
    public static final int FINGER_DISABLE = 5;
    public static final int FINGER_ERASE = 2;
    public static final int FINGER_EYEDROPPER = 3;
    public static final int FINGER_MOVE = 4;
    public static final int FINGER_NORMAL = 0;
    /**
     * Guide codes span 0 to 9, but GRID (9) is declared before ISO (8). The numbered PERSPECTIVE
     * names end at _5 with the value 7, so the digit in a name is not its code.
     */
    public static final int GUIDE_ELLIPSE = 2;
    public static final int GUIDE_LINE = 1;
    public static final int GUIDE_NONE = 0;
    public static final int GUIDE_PATH = 3;
    public static final int GUIDE_PERSPECTIVE_1 = 4;
    public static final int GUIDE_PERSPECTIVE_2 = 5;
    public static final int GUIDE_PERSPECTIVE_3 = 6;
    public static final int GUIDE_PERSPECTIVE_5 = 7;
    public static final int GUIDE_PERSPECTIVE_GRID = 9;
    public static final int GUIDE_PERSPECTIVE_ISO = 8;
    /**
     * Import codes fill 0 to 3. importLayer takes one of these next to a separate index argument,
     * and both are bare ints.
     */
    public static final int IMPORT_CLONE = 3;
    public static final int IMPORT_LAYER = 1;
    public static final int IMPORT_NEW = 0;
    public static final int IMPORT_TRACE = 2;
    /**
     * Layer-type codes are not contiguous: the plain layer is 0 while the two other types sit at
     * 1000 and 1001. Every value from 1 to 999 is outside this group.
     */
    public static final int LAYER_TYPE_CURVES = 1001;
    public static final int LAYER_TYPE_LAYER = 0;
    public static final int LAYER_TYPE_PANELS = 1000;
    /**
     * Liquify codes fill 0 to 9. SWIRL (4) stands apart from SWIRL_CCW (8) and SWIRL_CW (9), and
     * TIME (7) sits between RESTORE (6) and those two.
     */
    public static final int LIQUIFY_BLOAT = 2;
    public static final int LIQUIFY_MOVE = 0;
    public static final int LIQUIFY_PINCH = 3;
    public static final int LIQUIFY_RESTORE = 6;
    public static final int LIQUIFY_RIPPLE = 5;
    public static final int LIQUIFY_SMUDGE = 1;
    public static final int LIQUIFY_SWIRL = 4;
    public static final int LIQUIFY_SWIRL_CCW = 8;
    public static final int LIQUIFY_SWIRL_CW = 9;
    public static final int LIQUIFY_TIME = 7;
    /**
     * Mask styles take 0 to 2 and are exchanged as ints through getMaskStyle and setMaskStyle.
     */
    public static final int MASK_STYLE_ANTS = 0;
    public static final int MASK_STYLE_OVERLAY = 1;
    public static final int MASK_STYLE_THRESHOLD = 2;
    public static final int PAINT = 0;
    /**
     * Preview-segment codes fill 0 to 3, and DEBUG_PREDICTED (3) is declared before PREDICTED (2).
     * getPreviewPath takes its style as an unchecked int.
     */
    public static final int PREVIEW_CONSTRUCTING_SEGMENTS = 1;
    public static final int PREVIEW_DEBUG_PREDICTED_SEGMENTS = 3;
    public static final int PREVIEW_PREDICTED_SEGMENTS = 2;
    public static final int PREVIEW_PROCESSED_SEGMENTS = 0;
    /**
     * Symmetry codes fill 0 to 5, with NONE at 0.
     */
    public static final int SYMMETRY_KALEIDO = 4;
    public static final int SYMMETRY_MASTER = 5;
    public static final int SYMMETRY_NONE = 0;
    public static final int SYMMETRY_RADIAL = 3;
    public static final int SYMMETRY_X = 1;
    public static final int SYMMETRY_Y = 2;
    /**
     * Tile-compression codes fill 0 to 3, with RAW at 0. loadTile and loadTileNative both take a
     * compress int with no Java-side range check.
     */
    public static final int TILE_COMPRESSION_LZ4 = 3;
    public static final int TILE_COMPRESSION_PNG = 2;
    public static final int TILE_COMPRESSION_RAW = 0;
    public static final int TILE_COMPRESSION_SNAPPY = 1;
    /**
     * Tool codes run 0–13, then 15–23, then jump to 30. No tool is 14, and nothing from 24 to 29
     * is declared.
     */
    public static final int TOOL_ADJUST = 9;
    public static final int TOOL_CROP = 4;
    public static final int TOOL_EDIT_COLOR = 7;
    public static final int TOOL_EDIT_CURVES = 6;
    public static final int TOOL_FILL = 2;
    public static final int TOOL_FILL_STRICT = 3;
    public static final int TOOL_FILTER = 8;
    public static final int TOOL_LIQUIFY = 5;
    public static final int TOOL_PAINT = 0;
    public static final int TOOL_PANELS = 30;
    public static final int TOOL_PATTERN_PATH = 17;
    public static final int TOOL_PATTERN_QUILT = 18;
    public static final int TOOL_PATTERN_SYM = 16;
    public static final int TOOL_PATTERN_TILE = 19;
    public static final int TOOL_RESIZE = 20;
    public static final int TOOL_SELECT_CIRCLE = 21;
    public static final int TOOL_SELECT_COLOR = 10;
    public static final int TOOL_SELECT_LASSO = 11;
    public static final int TOOL_SELECT_PATH = 23;
    public static final int TOOL_SELECT_POLY = 22;
    public static final int TOOL_SELECT_RECT = 12;
    public static final int TOOL_SELECT_WAND = 13;
    public static final int TOOL_TRANSFORM = 1;
    public static final int TOOL_TRANSFORM_MASK = 15;
    /**
     * Transform modes fill 0 to 4, and getTransformMode and setTransformMode exchange them as
     * ints.
     */
    public static final int TRANSFORM_MODE_DISTORT = 3;
    public static final int TRANSFORM_MODE_FREE = 0;
    public static final int TRANSFORM_MODE_ROTATE = 2;
    public static final int TRANSFORM_MODE_SCALE = 1;
    public static final int TRANSFORM_MODE_WARP = 4;

    /**
     * Loads the native painter library.
     */
    static {
        // Runs once, when the class is first initialized by a method call. Reading a constant
        // above does not count, because compile-time constants are copied into the class that
        // reads them. System.loadLibrary maps the name to the platform file name, libpainter-c.so
        // on Android. If loading fails, the UnsatisfiedLinkError propagates out of class
        // initialization, and any later use of the class fails with NoClassDefFoundError.
        System.loadLibrary("painter-c");
    }

    /**
     * Returns the localized name of a blend mode. Unknown modes fall back to the normal name.
     */
    public static String getBlendModeName(int blendMode) {
        // The case labels are the compile-time constants above, so the switch follows their values
        // when they change, as long as they stay distinct. Every case returns at once, so labels
        // never fall through. For example, 3 matches BLEND_MODE_MULTIPLY and reads
        // R.string.multiply.
        switch (blendMode) {
            case BLEND_MODE_PASSTHROUGH:
                // Passthrough is the one code answered without Strings.get. Callers can spot it by
                // its zero length; a null check would not catch it.
                return "";
            case BLEND_MODE_NORMAL:
                return Strings.get(R.string.normal);
            case BLEND_MODE_OVERLAY:
                return Strings.get(R.string.overlay);
            case BLEND_MODE_DARKEN:
                return Strings.get(R.string.darken);
            case BLEND_MODE_MULTIPLY:
                return Strings.get(R.string.multiply);
            case BLEND_MODE_COLOR_BURN:
                return Strings.get(R.string.color_burn);
            case BLEND_MODE_LINEAR_BURN:
                return Strings.get(R.string.linear_burn);
            case BLEND_MODE_DARKER_COLOR:
                return Strings.get(R.string.darker_color);
            case BLEND_MODE_LIGHTEN:
                return Strings.get(R.string.lighten);
            case BLEND_MODE_SCREEN:
                return Strings.get(R.string.screen);
            case BLEND_MODE_COLOR_DODGE:
                return Strings.get(R.string.color_dodge);
            case BLEND_MODE_LINEAR_DODGE:
                return Strings.get(R.string.linear_dodge);
            case BLEND_MODE_LIGHTER_COLOR:
                return Strings.get(R.string.lighter_color);
            case BLEND_MODE_SOFT_LIGHT:
                return Strings.get(R.string.soft_light);
            case BLEND_MODE_NORMAL_LIGHT:
                return Strings.get(R.string.normal_light);
            case BLEND_MODE_HARD_LIGHT:
                return Strings.get(R.string.hard_light);
            case BLEND_MODE_VIVID_LIGHT:
                return Strings.get(R.string.vivid_light);
            case BLEND_MODE_LINEAR_LIGHT:
                return Strings.get(R.string.linear_light);
            case BLEND_MODE_PIN_LIGHT:
                return Strings.get(R.string.pin_light);
            case BLEND_MODE_HARD_MIX:
                return Strings.get(R.string.hard_mix);
            case BLEND_MODE_DIFFERENCE:
                return Strings.get(R.string.difference);
            case BLEND_MODE_EXCLUSION:
                return Strings.get(R.string.exclusion);
            case BLEND_MODE_NEGATION:
                return Strings.get(R.string.negative);
            case BLEND_MODE_DIVIDE:
                return Strings.get(R.string.divide);
            case BLEND_MODE_AVERAGE:
                return Strings.get(R.string.average);
            case BLEND_MODE_GLOW:
                return Strings.get(R.string.glow);
            case BLEND_MODE_HUE:
                return Strings.get(R.string.hue);
            case BLEND_MODE_SATURATION:
                return Strings.get(R.string.saturation);
            case BLEND_MODE_COLOR:
                return Strings.get(R.string.color);
            case BLEND_MODE_LUMINOSITY:
                return Strings.get(R.string.luminosity);
            case BLEND_MODE_ERASE:
                // The three codes from 50 upward lie outside the 0 to 28 run but still get their
                // own labels here.
                return Strings.get(R.string.erase);
            case BLEND_MODE_MASK:
                return Strings.get(R.string.mask);
            case BLEND_MODE_OUTLINE:
                return Strings.get(R.string.outline);
            default:
                // For example, 29 and 49 both land here, since they fall between the contiguous
                // run and the codes from 50. Each returns exactly the text that 0 returns, so the
                // label alone cannot show that a code was unrecognized.
                return Strings.get(R.string.normal);
        }
    }

    /**
     * Takes two directory strings and the Android AssetManager. Nothing here checks that the
     * strings are non-null or that the directories exist before they cross to native code.
     */
    public static native void initFileManager(String dataPath, String cachePath, AssetManager assetManager);

    /**
     * All five arguments pass straight through: four int sizes and a float density. No Java code
     * forces this call to come before the other native methods.
     */
    public static native void init(int width, int height, int scanWidth, int scanHeight, float density);

    public static native void resize(int width, int height, boolean start);

    /**
     * The prepare and recycle calls take no arguments and return void, so their outcome is not
     * reported through a return value. useSingleBufferMode, further down, is the matching boolean
     * query.
     */
    public static native void prepareSingleBufferMode();

    public static native void recycleBakeInterface();

    public static native void recycleEngine();

    /**
     * The stats timer is a start/stop pair with no arguments and no Java-side flag, so Java cannot
     * tell whether it is running.
     */
    public static native void startProjectStatsTimer();
    public static native void stopProjectStatsTimer();

    /**
     * loadPSD takes two strings, a path and a file location, while savePSD takes only a path.
     * Neither returns a result.
     */
    public static native void loadPSD(String path, String fileLocation);

    public static native void savePSD(String path);

    /**
     * Creating, loading and saving a project all return void, so success or failure is not
     * reported through a return value.
     */
    public static native void createProject();

    public static native void loadProject(String path);

    public static native void saveProject(String path);

    /**
     * Returns a String for an index with no Java range check. numberOfReferences, declared further
     * down, is the count getter whose name matches.
     */
    public static native String referenceLocation(int index);

    /**
     * The setter is named setSymmetry but its getter is getSymmetryType. Both carry one plain int,
     * and the SYMMETRY_ constants are the codes whose names match.
     */
    public static native void setSymmetry(int symmetry);

    public static native int getSymmetryType();

    /**
     * Guide settings follow one layout: an int type, three boolean flags each with a getter, and
     * control points read by index.
     */
    public static native void setGuide(int guide);
    public static native int getGuideType();
    public static native void setGuideSnap(boolean snap);
    public static native void setGuideLock(boolean lock);
    public static native void setGuideGrid(boolean show);
    public static native boolean getGuideSnap();
    public static native boolean getGuideLock();
    public static native boolean getGuideGrid();
    /**
     * This count is the only Java-visible bound for the index that the per-point getters below
     * take, and those getters check nothing in Java. Symmetry, perspective, edit-profile and tool
     * points repeat the same count-plus-index layout.
     */
    public static native int getNumberOfGuideControls();
    public static native boolean getGuideControlPointActive(int index);
    public static native String getGuideControlPointIcon(int index);
    public static native float getGuideControlPointX(int index);
    public static native float getGuideControlPointY(int index);
    public static native float getGuideControlPointAngle(int index);
    /**
     * Path data comes back as a flat float array whose layout is not described in Java. The same
     * float[] return recurs for symmetry, perspective, edit-profile, tool, vector-brush and
     * preview paths.
     */
    public static native float[] getGuidePathData();

    /**
     * Symmetry points use the same per-index getters as guide points. Their count comes from
     * getNumberOfSymmetryControls, declared further down.
     */
    public static native float getSymmetryControlPointX(int index);

    public static native float getSymmetryControlPointY(int index);

    public static native float getSymmetryControlPointAngle(int index);

    /**
     * The symmetry fan travels as a float and the plane count as an int. Mirror and lock are
     * boolean flags, each with a getter and a setter.
     */
    public static native boolean getSymmetryMirror();
    public static native float getSymmetryFan();
    public static native void setSymmetryFan(float planes);
    public static native boolean getSymmetryLock();
    public static native int getSymmetryPlanes();
    public static native void setSymmetryPlanes(int planes);

    public static native void setSymmetryMirror(boolean mirror);
    /**
     * resetSymmetry, like resetGuide further down, takes no arguments and returns nothing, so Java
     * gets no report of what was reset.
     */
    public static native void resetSymmetry();
    public static native float[] getSymmetryPathData();
    public static native void setSymmetryLock(boolean lock);

    public static native boolean getSymmetryControlPointActive(int index);

    public static native int getNumberOfSymmetryControls();

    public static native String getSymmetryControlPointIcon(int index);

    /**
     * The symmetry clip flag is a plain boolean pair with no side state in Java.
     */
    public static native boolean getSymmetryClip();

    public static native void setSymmetryClip(boolean clip);

    public static native void resetGuide();

    /**
     * Perspective is read with getPerspectiveType but set with setPerspective. Its control points
     * use the shared count-plus-index layout, and its debug flag is set by debugPerspective and
     * read by getDebugPerspective.
     */
    public static native int getPerspectiveType();
    public static native int getNumberOfPerspectiveControls();
    public static native boolean getPerspectiveControlPointActive(int index);
    public static native float getPerspectiveControlPointX(int index);
    public static native float getPerspectiveControlPointY(int index);
    public static native float getPerspectiveControlPointAngle(int index);
    /**
     * Transform-mode get and set take TRANSFORM_MODE_-style ints and are declared apart, with
     * perspective calls between them.
     */
    public static native int getTransformMode();
    public static native void setPerspective(int perspective);
    public static native void setTransformMode(int mode);
    /**
     * hover takes only a position, with no pressure, tilt or time, unlike the down, move and up
     * calls.
     */
    public static native void hover(float x, float y);
    public static native String getPerspectiveControlPointIcon(int index);
    public static native float[] getPerspectivePathData();

    /**
     * Despite its imperative name, this returns a boolean, and Java gives that value no meaning of
     * its own.
     */
    public static native boolean redrawSymmetryPath();
    public static native boolean getDebugPerspective();
    public static native void debugPerspective(boolean debug);

    /**
     * cropRotate takes no arguments. The crop width and height have setters, but top, left, right
     * and bottom are read-only from Java.
     */
    public static native void cropRotate();

    public static native int getCropTop();
    public static native int getCropLeft();
    public static native int getCropRight();
    public static native int getCropBottom();
    public static native int getCropWidth();
    public static native void setCropWidth(int width);
    public static native int getCropHeight();
    public static native void setCropHeight(int height);
    public static native boolean getCropLockRatio();
    public static native void setCropLockRatio(boolean lock);

    /**
     * The colour here is a single int, while most colour setters in this class take separate float
     * channels.
     */
    public static native void bakeInterface(int width, int height, int color);

    /**
     * Takes a frame rate and returns an int array whose layout Java does not describe. The
     * playback size, frame rate and scan position each have their own getter.
     */
    public static native int[] getPlayback(int framerate);
    /**
     * Three playback flags can be set from Java: hiding a layer from playback, showing layer
     * changes, and showing user navigation. The rest of the playback state is read-only.
     */
    public static native void setLayerHideFromPlayback(boolean hide);
    public static native boolean getLayerHideFromPlayback();
    public static native boolean getShowLayerChanges();
    public static native void setShowLayerChanges(boolean show);
    public static native int getPlaybackHeight();
    public static native int getPlaybackWidth();
    public static native int getPlaybackFramerate();
    public static native int getPlaybackScanIndex();
    public static native int getPlaybackScanHeight();
    public static native boolean isRecordingPlayback();
    public static native boolean getPlaybackShowUserNavigation();
    public static native void setPlaybackShowUserNavigation(boolean show);

    /**
     * Nine arguments pass through: a rectangle, the brush size, angle, flow and opacity as floats,
     * and a force flag.
     */
    public static native void drawBrushPreview(float x, float y, float width, float height, float size, float angle, float flow, float opacity, boolean force);

    /**
     * setScreenSize is separate from init and resize. Java does not tie the three together, so
     * callers decide which one a size change needs.
     */
    public static native void setScreenSize(int width, int height);
    public static native String getDebugInfo();

    /**
     * The liquify template is an int and the intensity a float. The cursor flag is written by
     * drawLiquifyCursor and read by drawingLiquifyCursor, and isLiquifyRestorable has no setter.
     */
    public static native void setLiquifyTemplate(int liquifyTemplate);
    public static native int getLiquifyTemplate();
    public static native void setLiquifyIntensity(float intensity);
    public static native float getLiquifyIntensity();
    public static native void drawLiquifyCursor(boolean show);
    public static native boolean drawingLiquifyCursor();
    public static native boolean isLiquifyRestorable();
    public static native int getFingerMode();
    public static native void setFingerMode(int fingerMode);
    /**
     * These three global input flags are separate from the eighteen per-brush velocity, tilt and
     * pressure toggles further down.
     */
    public static native boolean getGlobalTilt();
    public static native boolean getGlobalPressure();
    public static native boolean getGlobalVelocity();
    public static native void setGlobalTilt(boolean tilt);
    public static native void setGlobalPressure(boolean pressure);
    public static native void setGlobalVelocity(boolean velocity);
    public static native void cancel();
    /**
     * down, move and up share one parameter list: a position, a pressure, two tilt components, a
     * long time and a temporary flag. Java keeps no record of which one was called last, so Java
     * itself imposes no order among them.
     */
    public static native void down(float x, float y, float pressure, float xTilt, float yTilt, long time, boolean temporary);
    public static native void move(float x, float y, float pressure, float xTilt, float yTilt, long time, boolean temporary);
    public static native void up(float x, float y, float pressure, float xTilt, float yTilt, long time, boolean temporary);
    /**
     * predict takes only a position and a pressure, without tilt, time or the temporary flag.
     */
    public static native void predict(float x, float y, float pressure);
    /**
     * Only twoDown returns a boolean. twoMove returns void, and twoUp takes no coordinates at all.
     */
    public static native boolean twoDown(float x1, float y1, float x2, float y2);
    public static native void twoMove(float x1, float y1, float x2, float y2);
    public static native void twoUp();
    /**
     * doubleTap and longpress each return a boolean for a single point, and Java gives that value
     * no meaning of its own.
     */
    public static native boolean doubleTap(float x, float y);
    public static native boolean longpress(float x, float y);
    /**
     * The matrix is passed as a float array, the mirror as a float rather than a boolean, and
     * resetView as a flag. getResetCamera returns a float array whose length Java does not fix.
     */
    public static native void setCamera(float[] matrix, float angle, float mirror, boolean resetView);
    public static native float[] getResetCamera();
    public static native void setNavigating(boolean navigating);

    /**
     * setupEditProfile takes four int edges, and the four edge getters below read the same kind of
     * values back.
     */
    public static native void setupEditProfile(int left, int top, int right, int bottom);
    public static native void setChangingValue(boolean changingValue);
    public static native void editProfile(int id);
    public static native String getToastMessage();
    public static native boolean showToolBar();
    public static native int getEditProfileTop();
    public static native int getEditProfileLeft();
    public static native int getEditProfileRight();
    public static native int getEditProfileBottom();
    public static native int getEditProfileAdjustIndex();
    public static native float[] getEditProfilePathData();
    public static native boolean getEditProfileControlPointActive(int i);
    public static native float getEditProfileControlPointX(int i);
    public static native float getEditProfileControlPointY(int i);
    public static native int getNumberOfEditProfileControls();
    /**
     * Profile pointer calls take only a position, unlike the drawing calls. Cancel, reset and
     * invert take no arguments.
     */
    public static native void profileDown(float x, float y);
    public static native void profileMove(float x, float y);
    public static native void profileUp(float x, float y);
    public static native void profileCancel();
    public static native void profileReset();
    public static native void profileInvert();
    /**
     * The changing-value toast has a separate title and message, both strings. setChangingValue is
     * the boolean setter declared above.
     */
    public static native String getToastChangingValueTitle();
    public static native String getToastChangingValueMessage();
    /**
     * hasMask, inShapeMode and isVectorBrush are read-only booleans with no setters here.
     */
    public static native boolean hasMask();
    public static native boolean inShapeMode();
    public static native boolean isVectorBrush();
    /**
     * Whether the wand and the fill sample all layers are two independent boolean pairs, and the
     * old-bleed flag is a third.
     */
    public static native boolean getSelectionWandSamplesAllLayers();
    public static native void setSelectionWandSamplesAllLayers(boolean selectionWandSamplesAllLayers);
    public static native boolean getFillSamplesAllLayers();
    public static native void setFillSamplesAllLayers(boolean fillSamplesAllLayers);
    public static native boolean getUseOldBleed();
    public static native void setUseOldBleed(boolean useOldBleed);
    public static native boolean useSingleBufferMode();

    /**
     * Takes a cursor position plus a down flag. This is separate from the drawing calls, which
     * take pressure and tilt.
     */
    public static native void setBrushCursorPosition(float x, float y, boolean down);
    public static native boolean isBrushWetMix();
    public static native boolean isEyedropper();
    public static native void setEyedropper(boolean visible);
    /**
     * The eyedropper's current and previous colours both come back as ints. Its position is read
     * separately through getEyedropperX and getEyedropperY.
     */
    public static native int getEyedropperColor();
    public static native int getEyedropperPrevColor();
    /**
     * The brush head has a float colorize amount, two int settings, and two name strings, one
     * custom and one resource. loadBrushHeadTexture, further down, reports a boolean.
     */
    public static native float getBrushHeadColorize();
    public static native void setBrushHeadColorize(float brushHeadColorize);
    public static native int getBrushHeadStyle();
    public static native void setBrushHeadStyle(int brushHeadStyle);
    public static native int getBrushHeadConversionFormat();
    public static native void setBrushHeadConversionFormat(int brushHeadConversionFormat);
    public static native String getBrushHeadCustomName();
    public static native void setBrushHeadCustomName(String brushHeadCustomName);
    public static native String getBrushHeadResourceName();
    public static native void setBrushHeadResourceName(String brushHeadResourceName);
    /**
     * The colour-head and stroke-texture flags are booleans. The stroke texture's colorize amount
     * and names mirror the brush-head ones above.
     */
    public static native boolean getBrushColorHead();
    public static native void setBrushColorHead(boolean brushColorHead);
    public static native boolean getBrushColorStrokeTexture();
    public static native void setBrushColorStrokeTexture(boolean brushColorStrokeTexture);
    public static native float getBrushStrokeTextureColorize();
    public static native void setBrushStrokeTextureColorize(float brushStrokeTextureColorize);
    public static native String getBrushStrokeTextureCustomName();
    public static native void setBrushStrokeTextureCustomName(String brushStrokeTextureCustomName);
    public static native String getBrushStrokeTextureResourceName();
    public static native void setBrushStrokeTextureResourceName(String brushStrokeTextureResourceName);
    /**
     * Eighteen boolean pairs follow: three inputs (velocity, tilt and pressure) each toggle the
     * same six targets (dilution, flow, size, scatter, texture depth and head depth). A new target
     * needs one getter and one setter per input, which is six declarations.
     */
    public static native boolean getBrushVelocityEffectsDilution();
    public static native void setBrushVelocityEffectsDilution(boolean brushVelocityEffectsDilution);
    public static native boolean getBrushVelocityEffectsFlow();
    public static native void setBrushVelocityEffectsFlow(boolean brushVelocityEffectsFlow);
    public static native boolean getBrushVelocityEffectsSize();
    public static native void setBrushVelocityEffectsSize(boolean brushVelocityEffectsSize);
    public static native boolean getBrushVelocityEffectsScatter();
    public static native void setBrushVelocityEffectsScatter(boolean brushVelocityEffectsScatter);
    public static native boolean getBrushVelocityEffectsTextureDepth();
    public static native void setBrushVelocityEffectsTextureDepth(boolean brushVelocityEffectsTextureDepth);
    public static native boolean getBrushVelocityEffectsHeadDepth();
    public static native void setBrushVelocityEffectsHeadDepth(boolean brushVelocityEffectsHeadDepth);
    public static native boolean getBrushTiltEffectsDilution();
    public static native void setBrushTiltEffectsDilution(boolean brushTiltEffectsDilution);
    public static native boolean getBrushTiltEffectsFlow();
    public static native void setBrushTiltEffectsFlow(boolean brushTiltEffectsFlow);
    public static native boolean getBrushTiltEffectsSize();
    public static native void setBrushTiltEffectsSize(boolean brushTiltEffectsSize);
    public static native boolean getBrushTiltEffectsScatter();
    public static native void setBrushTiltEffectsScatter(boolean brushTiltEffectsScatter);
    public static native boolean getBrushTiltEffectsTextureDepth();
    public static native void setBrushTiltEffectsTextureDepth(boolean brushTiltEffectsTextureDepth);
    public static native boolean getBrushTiltEffectsHeadDepth();
    public static native void setBrushTiltEffectsHeadDepth(boolean brushTiltEffectsHeadDepth);
    public static native boolean getBrushPressureEffectsDilution();
    public static native void setBrushPressureEffectsDilution(boolean brushPressureEffectsDilution);
    public static native boolean getBrushPressureEffectsFlow();
    public static native void setBrushPressureEffectsFlow(boolean brushPressureEffectsFlow);
    public static native boolean getBrushPressureEffectsSize();
    public static native void setBrushPressureEffectsSize(boolean brushPressureEffectsSize);
    public static native boolean getBrushPressureEffectsScatter();
    public static native void setBrushPressureEffectsScatter(boolean brushPressureEffectsScatter);
    public static native boolean getBrushPressureEffectsTextureDepth();
    public static native void setBrushPressureEffectsTextureDepth(boolean brushPressureEffectsTextureDepth);
    public static native boolean getBrushPressureEffectsHeadDepth();
    public static native void setBrushPressureEffectsHeadDepth(boolean brushPressureEffectsHeadDepth);
    /**
     * The new-project size getters are here, and their setters come after the pattern-jitter
     * pairs. All four use plain ints.
     */
    public static native int getNewProjectWidth();
    public static native int getNewProjectHeight();
    /**
     * Both texture loaders take no arguments and return a boolean, while the texture itself is
     * handed over through setBrushTexture and setStrokeTexture further down.
     */
    public static native boolean loadBrushHeadTexture();
    public static native boolean loadBrushStrokeTexture();
    /**
     * Pattern-path jitter has a size and an angle, both floats, each with a getter and a setter.
     */
    public static native float getPatternPathJitterSize();
    public static native void setPatternPathJitterSize(float pathJitterSize);
    public static native float getPatternPathJitterAngle();
    public static native void setPatternPathJitterAngle(float pathJitterAngle);
    public static native void setNewProjectWidth(int newProjectWidth);

    public static native void setNewProjectHeight(int newProjectHeight);


    /**
     * The rotation dial is read-only from Java: one visibility flag plus four floats for radius,
     * angle and position.
     */
    public static native boolean showRotationDial();

    public static native float getRotationDialRadius();

    public static native float getRotationDialAngle();

    public static native float getRotationDialX();

    public static native float getRotationDialY();

    public static native boolean usePaperTexture();

    public static native void setUsePaperTexture(boolean paperTexture);

    /**
     * loadPaperTexture returns a boolean, and setPaperTexture takes an int texture handle with its
     * width and height.
     */
    public static native boolean loadPaperTexture();

    public static native void setPaperTexture(int textureHandle, int width, int height);

    /**
     * Paper depth, opacity and scale are plain float pairs. The resource and custom names below
     * are strings.
     */
    public static native float getPaperTextureDepth();

    public static native void setPaperTextureDepth(float paperTextureDepth);

    public static native float getPaperTextureOpacity();

    public static native void setPaperTextureOpacity(float paperTextureOpacity);

    public static native float getPaperTextureScale();

    public static native void setPaperTextureScale(float paperTextureScale);

    public static native String getPaperResourceName();

    public static native void setPaperResourceName(String paperResourceName);

    public static native String getPaperCustomName();

    public static native void setPaperCustomName(String paperCustomName);
    /**
     * loadPalette takes one path, while savePalette also takes a name. Both return void.
     */
    public static native void loadPalette(String path);
    public static native void savePalette(String path, String name);
    /**
     * The whole palette is swapped as an int array in both directions.
     */
    public static native void setColorPalette(int[] colors);
    public static native int[] getColorPalette();

    /**
     * Gamma correction is a boolean pair, and background visibility is another.
     */
    public static native boolean getGammaCorrection();

    public static native void setGammaCorrection(boolean gammaCorrection);
    public static native void setBackgroundVisible(boolean visible);
    public static native boolean isBackgroundVisible();
    public static native int getBackgroundColor();
    /**
     * The background colour goes in as three floats but comes back from getBackgroundColor as one
     * int, whose packing Java does not define. There is no alpha argument. setDeskColor, next, has
     * no getter.
     */
    public static native void setBackgroundColor(float r, float g, float b);
    public static native void setDeskColor(float r, float g, float b);
    /**
     * The auto stroke settings are four float pairs, and the lazy-elastic flag below is a boolean.
     */
    public static native float getAutoMaxStrokeLength();

    public static native void setAutoMaxStrokeLength(float autoMaxStrokeLength);

    public static native float getAutoSmartRotation();

    public static native void setAutoSmartRotation(float autoSmartRotation);

    public static native float getAutoMixColor();
    public static native void setAutoMixColor(float autoMixColor);
    public static native float getAutoEdgeContrast();
    public static native void setAutoEdgeContrast(float autoEdgeContrast);
    public static native boolean getLazyElastic();

    public static native void setLazyElastic(boolean lazyElastic);

    /**
     * The PBO flag is a boolean pair, with the getter named usesPBOs rather than get-prefixed.
     */
    public static native boolean usesPBOs();

    public static native void setUsesPBOs(boolean usePBOs);

    /**
     * The available memory goes over as a long, and no getter returns it.
     */
    public static native void setAvailableMemoryKB(long availableMemoryKB);

    /**
     * The mask colour follows the same split as the background colour: three floats in, one int
     * out. Style is an int, opacity a float, and the active flag a boolean pair.
     */
    public static native int getMaskColor();
    public static native void setMaskColor(float r, float g, float b);
    public static native int getMaskStyle();
    public static native void setMaskStyle(int maskStyle);
    public static native float getMaskOpacity();
    public static native void setMaskOpacity(float maskOpacity);
    public static native void setMaskActive(boolean active);
    public static native boolean isMaskActive();
    /**
     * Auto-prediction is settable, but the autosave layer id and scan height are read-only ints.
     */
    public static native boolean getAutoPredictStrokes();
    public static native void setAutoPredictStrokes(boolean autoPredictStrokes);
    public static native int getAutosaveLayerId();
    public static native int getAutosaveScanHeight();
    /**
     * isBlending has no setter. Sampling the bottom layers while blending is a separate boolean
     * pair.
     */
    public static native boolean isBlending();
    public static native boolean getBlendSampleBottomLayers();
    public static native void setBlendSampleBottomLayers(boolean blendSampleBottomLayers);

    public static native void setBrushDrawCursor(boolean show);
    public static native boolean getBrushDrawCursor();

    /**
     * Layer calls use two addressing schemes: most take an int named index, while the WithId calls
     * take an int named id. getLayerId takes an index and returns an int, and selectedLayerId
     * returns an int with no argument. Both kinds are plain ints, so mixing them up still
     * compiles.
     */
    public static native void selectLayer(int index);
    public static native void multiSelectLayer(int index, boolean selected);
    public static native boolean isLayerMultiSelected(int index);
    public static native void refreshLayerThumbs();
    public static native int getLayerId(int index);
    public static native int getLayerThumbWidth(int index);
    public static native int getLayerThumbHeight(int index);
    public static native int getLayerGroupDepth(int index);
    public static native boolean isLayerGroup(int index);
    /**
     * deleteLayer acts without an argument, while deleteLayerWithId takes an id. atMaxLayers,
     * further down, is the boolean query whose name matches adding layers.
     */
    public static native void deleteLayer();
    public static native void deleteLayerWithId(int id);
    public static native void addNewLayer();
    public static native void addLayerGroup();
    public static native void mergeLayer();
    public static native void duplicateLayer();
    /**
     * The index and the import action are both bare ints. The IMPORT_ codes are the constants
     * whose names match the second one.
     */
    public static native void importLayer(int index, int importAction);
    /**
     * saveLayer takes no path, while loadLayer takes one.
     */
    public static native void saveLayer();
    public static native void loadLayer(String path);
    public static native void clearLayer();

    /**
     * Six ways to combine with the selection layer, each with no arguments and no return value.
     */
    public static native void selectionLayerReplace();
    public static native void selectionLayerAdd();
    public static native void selectionLayerSubtract();
    public static native void selectionLayerIntersect();
    public static native void selectionLayerReverseSubtract();
    public static native void selectionLayerDifference();

    /**
     * The id-based variants are uneven: visibility and clipping mask have both a setter and a
     * getter by id, but opacity, lock-alpha and blend mode can only be read by id.
     */
    public static native void setLayerVisibility(boolean visible);

    public static native boolean getLayerVisibility();

    public static native void setLayerVisibilityWithId(int id, boolean visible);

    public static native boolean getLayerVisibilityWithId(int id);

    public static native void setLayerOpacity(float opacity);

    public static native float getLayerOpacity();

    public static native float getLayerOpacityWithId(int id);

    public static native void setLayerClippingMask(boolean clipping);

    public static native boolean getLayerClippingMask();

    public static native void setLayerClippingMaskWithId(int id, boolean clipping);

    public static native boolean getLayerClippingMaskWithId(int id);

    public static native void setLayerLockAlpha(boolean lockAlpha);

    public static native boolean getLayerLockAlpha();

    public static native boolean getLayerLockAlphaWithId(int id);

    /**
     * Blend modes cross as ints. getBlendModeName turns a value read here into text on the Java
     * side.
     */
    public static native void setLayerBlendmode(int blendmode);

    public static native int getLayerBlendmode();

    public static native int getLayerBlendmodeWithId(int id);

    /**
     * Names are set by index here and read by index through getLayerName, declared further down.
     */
    public static native void setLayerName(int index, String name);


    /**
     * Moves a layer from one index to another. Java checks neither index.
     */
    public static native void reorderLayer(int from, int to);

    public static native int[] getLayerWithId(int index, int width, int height);
    /**
     * Takes a float scale, a reset-camera flag and a requested width and height, and returns an
     * int array whose layout Java does not describe.
     */
    public static native int[] getImage(float scale, boolean resetCamera, int width, int height);
    public static native int[] getLayerThumb(int layer);
    /**
     * The thumbnail scale is a single int pair, and each layer's thumbnail width and height are
     * read by index.
     */
    public static native int getLayerThumbnailScale();
    public static native void setLayerThumbnailScale(int scale);

    public static native int selectedLayerId();

    /**
     * The type is a bare int. LAYER_TYPE_CURVES and LAYER_TYPE_PANELS are the constants whose
     * names match isCurvesAdjustmentLayer and isPanelAdjustmentLayer.
     */
    public static native void addAdjustmentLayer(int type);

    /**
     * References are added by path and removed by index. numberOfReferences gives the count, and
     * visibility is a per-index boolean pair further down.
     */
    public static native void addReferenceImage(String path);

    public static native void deleteReferenceImage(int index);

    public static native int numberOfReferences();

    public static native String getLayerName(int index);

    /**
     * Takes an index, a size and an int scale, and returns void.
     */
    public static native void loadReference(int index, int width, int height, int scale);

    /**
     * loadupIcons takes no arguments. loadIcon takes an index, a size and a path, and
     * iconNeedsLoad, further down, returns a string.
     */
    public static native void loadupIcons();

    public static native void loadIcon(int index, int width, int height, String path);

    public static native void filterInvert();

    /**
     * Canvas size, image size, new-project size and the resize tool's sizes each have separate
     * getters. Java does not say how they relate.
     */
    public static native int getCanvasWidth();

    public static native int getCanvasHeight();

    /**
     * applyTool takes a flag named empty, while cancelTool takes nothing.
     */
    public static native void applyTool(boolean empty);

    public static native void cancelTool();

    public static native void adjustReset();

    /**
     * The duplicate, flip and rotate transform actions take no arguments.
     */
    public static native void transformDuplicate();

    public static native void transformFlipHorizontal();

    public static native void transformFlipVertical();

    public static native void transformRotateCCW();

    public static native void transformRotateCW();

    /**
     * The target layer is set either as the current layer or by id. getTargetLayerId and
     * isTargetCurrentLayer read it back.
     */
    public static native void targetCurrentLayer();
    public static native void targetLayerWithId(int id);
    public static native int getTargetLayerId();
    public static native boolean isTargetCurrentLayer();

    public static native void setReferenceVisible(int index, boolean visible);
    public static native boolean isReferenceVisible(int index);

    /**
     * The navigator has two boolean pairs: shown, and black and white.
     */
    public static native void showNavigator(boolean show);
    public static native boolean isNavigatorShowing();
    public static native void setNavigatorBlackAndWhite(boolean blackAndWhite);
    public static native boolean isNavigatorBlackAndWhite();

    public static native int getMaxTextureSize();

    /**
     * Fill tolerance, strict type and strict cycles are ints. Strict mirror and repeat are
     * booleans, and fillStrictReverse is an argument-free action.
     */
    public static native void setFillTolerance(int fillTolerance);

    public static native int getFillTolerance();

    public static native void setFillStrictType(int fillStrictType);

    public static native int getFillStrictType();

    public static native void setFillStrictCycles(int fillStrictCycles);

    public static native int getFillStrictCycles();

    public static native void setFillStrictMirror(boolean fillStrictMirror);

    public static native boolean getFillStrictMirror();

    public static native void setFillStrictRepeat(boolean fillStrictRepeat);

    public static native boolean getFillStrictRepeat();

    public static native void fillStrictReverse();

    /**
     * getEditColorPoint returns an int, while editColorPoint, with no arguments, returns a
     * boolean.
     */
    public static native int getEditColorPoint();

    public static native boolean editColorPoint();

    /**
     * The adjust type is an int pair. The ADJUST_ codes are the constants whose names match.
     */
    public static native void setAdjustType(int adjustType);

    public static native int getAdjustType();

    /**
     * setFilter takes the same kind of int that getFilterName labels natively.
     */
    public static native void setFilter(int filter);

    public static native String getFilterName(int filter);

    public static native void createPaletteFromImage();

    /**
     * getPatternTile takes a requested width and height, but the tile size is also readable
     * through its own getters.
     */
    public static native int[] getPatternTile(int width, int height);

    public static native int getPatternTileHeight();

    public static native int getPatternTileWidth();

    /**
     * Five ints: a texture handle, a width and height, and a reflect width and height.
     */
    public static native void setPatternTexture(int textureHandle, int width, int height, int reflectWidth, int reflectHeight);

    /**
     * Pattern brightness, contrast, hue and saturation are four float pairs.
     */
    public static native void setPatternBrightness(float patternBrightness);

    public static native float getPatternBrightness();

    public static native void setPatternContrast(float patternContrast);

    public static native float getPatternContrast();

    public static native void setPatternHue(float patternHue);

    public static native float getPatternHue();

    public static native void setPatternSaturation(float patternSaturation);

    public static native float getPatternSaturation();

    /**
     * Tile rotate and reflect flags have set-prefixed setters, but their getters carry no get
     * prefix.
     */
    public static native void setPatternTileRotateX(boolean patternTileRotateX);

    public static native void setPatternTileRotateY(boolean patternTileRotateY);

    public static native void setPatternTileReflectX(boolean patternTileReflectX);

    public static native void setPatternTileReflectY(boolean patternTileReflectY);

    public static native boolean patternTileRotateX();

    public static native boolean patternTileRotateY();

    public static native boolean patternTileReflectX();

    public static native boolean patternTileReflectY();

    /**
     * The resize tool has a settable width and height plus separate read-only action width and
     * height.
     */
    public static native int getResizeWidth();
    public static native int getResizeActionWidth();
    public static native void setResizeWidth(int width);
    public static native int getResizeHeight();
    public static native int getResizeActionHeight();
    public static native void setResizeHeight(int height);
    /**
     * The lock-ratio and scale-content flags are boolean pairs.
     */
    public static native boolean getResizeLockRatio();
    public static native void setResizeLockRatio(boolean lock);
    public static native boolean getResizeScaleContent();
    public static native void setResizeScaleContent(boolean scale);

    /**
     * Takes a rectangle as four ints and returns void.
     */
    public static native void importImage(int x, int y, int width, int height);
    /**
     * Both OES calls take an int texture handle. The canvas call adds a size, and the vector-brush
     * call adds an update flag.
     */
    public static native void applyCanvasViewOES(int textureHandle, int width, int height);
    public static native void applyVectorBrushOES(int textureHandle, boolean update);
    /**
     * render takes two booleans. needsUpdate, needsReloading and isAnimating are argument-free
     * boolean queries.
     */
    public static native void render(boolean renderLayers, boolean shouldRender);
    public static native boolean needsUpdate();
    public static native boolean needsReloading();
    public static native boolean isAnimating();
    /**
     * A brush is created from a name string, while loadBrush and saveBrush take no arguments.
     */
    public static native void createBrush(String newBrushName);
    public static native void loadBrush();
    public static native int getBrushType();
    public static native float getBrushSize();
    public static native float getBrushStrokeSize();
    public static native void saveBrush();
    /**
     * All three strings pass unchanged, and nothing in Java opens the URL.
     */
    public static native void downloadAndSaveBrush(String brush, String url, String name);
    public static native String getBrushProperties();
    public static native String getBrushCustomName();

    public static native int getBrushColor();
    public static native float getBrushRotation();
    public static native void setBrushRotation(float rotation);
    public static native boolean brushAccumulates();
    /**
     * The "has" queries for flow and size profiles have no setters, and the "use" setters have no
     * getters.
     */
    public static native boolean getBrushHasFlowProfile();
    public static native boolean getBrushHasSizeProfile();
    public static native void setBrushUseFlowProfile(boolean useFlowProfile);
    public static native void setBrushUseSizeProfile(boolean useSizeProfile);
    /**
     * The bleed flag is a full pair. The pixel-snap getter is here, but its setter,
     * setBrushPixelSnap, comes further down.
     */
    public static native boolean getBrushBleeds();
    public static native void setBrushBleeds(boolean bleeds);
    public static native boolean getBrushPixelSnap();
    public static native float getBrushPixelSize();
    public static native int getBrushBlendmode();
    public static native void setBrushBlendmode(int blendmode);
    /**
     * setBrushType takes an int plus a location string, while getBrushType returns only the int.
     */
    public static native void setBrushType(int brushType, String llnicBrushLocation);
    /**
     * Size, max size, jitter size, flow and opacity setters are grouped here. Their getters are
     * declared further down.
     */
    public static native void setBrushSize(float size);
    public static native void setBrushMaxSize(float size);
    public static native void setBrushJitterSize(float amount);
    public static native void setBrushFlow(float flow);
    public static native void setBrushOpacity(float opacity);
    /**
     * The preview array comes with separate width and height getters, and the crop flag may change
     * what they report.
     */
    public static native int[] getBrushPreview(boolean crop);
    public static native int getBrushPreviewWidth();
    public static native int getBrushPreviewHeight();
    /**
     * The lazy stroke amount, lazy radius and lazy-active flag are three separate pairs.
     */
    public static native float getBrushLazyStroke();
    public static native void setBrushLazyStroke(float amount);
    public static native void setLazyRadius(float lazyRadius);
    public static native float getLazyRadius();
    public static native void setLazyActive(boolean active);
    public static native boolean isLazyActive();
    /**
     * Erasing and blending are set as two booleans, while getPaintMode returns an int. PAINT,
     * BLEND and ERASE are the constants whose names match that int.
     */
    public static native void setErase(boolean erase);
    public static native void setBlend(boolean blend);
    public static native boolean isErasing();
    public static native int getPaintMode();
    /**
     * Undo and redo availability comes as booleans, the depths as ints, and setUndo and setRedo,
     * further down, take no arguments.
     */
    public static native boolean canUndo();
    public static native boolean canRedo();
    public static native int getUndoCount();
    public static native int getRedoCount();
    /**
     * These four lookups share the same int preview size and llnicName string. Only isColorBrush
     * returns a boolean.
     */
    public static native String getBrushName(int previewSize, String llnicName);
    public static native boolean isColorBrush(int previewSize, String llnicName);
    public static native String getBrushDisplayName(int previewSize, String llnicName);
    public static native String getBrushPreviewName(int previewSize, String llnicName);

    /**
     * Structure and texture structure are float pairs whose setters are declared before their
     * getters.
     */
    public static native void setBrushStructure(float structure);
    public static native void setBrushTextureStructure(float structure);
    public static native float getBrushStructure();
    public static native float getBrushTextureStructure();
    /**
     * The wet-mix setter is here, and its getter, isBrushWetMix, appears further up.
     */
    public static native void setBrushWetMix(boolean wetMix);
    public static native void setBrushWetEdges(float wetEdges);
    public static native float getBrushWetEdges();
    public static native void setBrushBleedMix(float bleedMix);
    public static native float getBrushBleedMix();
    public static native void setBrushBleedDryout(float bleedDryout);
    public static native float getBrushBleedDryout();
    public static native void setBrushBleedRate(float bleedRate);
    public static native float getBrushBleedRate();
    public static native void setBrushBleedGlaze(float bleedGlaze);
    public static native float getBrushBleedGlaze();
    public static native void setBrushTiltOffset(float tiltOffset);
    public static native void setBrushTiltGradation(float tiltGradation);
    public static native float getBrushTiltOffset();
    public static native float getBrushTiltGradation();
    public static native void setBrushDilution(float dilution);
    public static native float getBrushDilution();
    public static native void setBrushGlazeStrokes(float glazeStrokes);
    public static native float getBrushGlazeStrokes();
    public static native boolean getBrushUseTrajectory();
    public static native void setBrushUseTrajectory(boolean useTrajectory);
    public static native void setBrushMixAmount(float brushMixAmount);
    public static native float getBrushMixAmount();
    public static native void setBrushSpacing(float brushSpacing);
    public static native float getBrushSpacing();
    public static native void setBrushAdhesion(float brushAdhesion);
    public static native float getBrushAdhesion();
    public static native void setBrushHeadDepth(float headDepth);
    public static native float getBrushHeadDepth();
    public static native void setBrushTextureDepth(float textureDepth);
    public static native float getBrushTextureDepth();
    /**
     * The texture invert and scale-with-size flags are booleans. The jitter texture scale setter
     * is here, but its getter comes further down.
     */
    public static native void setBrushTextureInvert(boolean textureInvert);
    public static native boolean getBrushTextureInvert();
    public static native void setBrushTextureScaleWithSize(boolean textureScaleWithSize);
    public static native void setBrushJitterTextureScale(float jitterTextureScale);
    public static native void setBrushTextureScale(float textureScale);
    public static native float getBrushTextureScale();
    public static native boolean getBrushTextureScaleWithSize();
    /**
     * The hatching flag is a boolean pair, and the hatching texture itself is set by handle
     * through setHatchingTexture further down.
     */
    public static native boolean getBrushHatching();
    public static native void setBrushHatching(boolean hatching);
    public static native float getBrushTextureSoftness();
    public static native float getBrushTextureStretch();
    public static native float getBrushSoftness();
    public static native void setBrushTextureSoftness(float textureSoftness);
    public static native void setBrushTextureStretch(float textureStretch);
    public static native void setBrushSoftness(float softness);
    /**
     * The texture style is an int, and the texture and pixel angles are floats.
     */
    public static native int getBrushTextureStyle();
    public static native void setBrushTextureStyle(int textureStyle);
    public static native float getBrushTextureAngle();
    public static native void setBrushTextureAngle(float textureAngle);
    public static native float getBrushPixelAngle();
    public static native void setBrushPixelAngle(float pixelAngle);
    public static native void setBrushPixelSnap(boolean pixelSnap);
    public static native void setBrushPixelScaleWithSize(boolean pixelScaleWithSize);
    public static native boolean getBrushPixelScaleWithSize();
    /**
     * Shape detection is a boolean pair, and the jitter pairs below are all floats.
     */
    public static native boolean getBrushShapeDetection();
    public static native void setBrushShapeDetection(boolean brushShapeDetection);
    public static native float getBrushJitterTexturePosition();
    public static native void setBrushJitterTexturePosition(float brushJitterTexturePosition);
    public static native float getBrushJitterAngle();
    public static native void setBrushJitterAngle(float brushJitterAngle);
    public static native float getBrushJitterScatter();
    public static native void setBrushJitterScatter(float brushJitterScatter);
    public static native float getBrushJitterColorHue();
    public static native void setBrushJitterColorHue(float brushJitterColorHue);
    public static native float getBrushJitterColorSaturation();
    public static native void setBrushJitterColorSaturation(float brushJitterColorSaturation);
    public static native float getBrushJitterColorBrightness();
    public static native void setBrushJitterColorBrightness(float brushJitterColorBrightness);
    /**
     * These getters read back values whose setters were declared earlier in the brush block.
     */
    public static native float getBrushJitterTextureScale();
    public static native float getBrushMaxSize();
    public static native float getBrushJitterSize();
    public static native float getBrushMaxPixelSize();
    public static native float getBrushFlow();
    public static native float getBrushJitterFlow();
    public static native void setBrushJitterFlow(float brushJitterFlow);
    public static native float getBrushOpacity();
    /**
     * The brush angle is a separate float pair from the brush rotation declared earlier.
     */
    public static native void setBrushAngle(float brushAngle);
    public static native float getBrushAngle();
    /**
     * getBrushUsesParticleSettings has no setter. Particle count and attractors are ints, and
     * radius, overshoot and max size are floats.
     */
    public static native boolean getBrushUsesParticleSettings();
    public static native void setBrushScreenAligned(boolean screenAligned);
    public static native boolean getBrushScreenAligned();
    public static native void setBrushParticleRadius(float brushParticleRadius);
    public static native float getBrushParticleRadius();
    public static native void setBrushParticleParticles(int brushParticleParticles);
    public static native int getBrushParticleParticles();
    public static native void setBrushParticleOvershoot(float brushParticleOvershoot);
    public static native float getBrushParticleOvershoot();
    public static native void setBrushParticleMaxSize(float brushParticleMaxSize);
    public static native float getBrushParticleMaxSize();
    public static native void setBrushParticleAttractors(int brushParticleAttractors);
    public static native int getBrushParticleAttractors();
    /**
     * Smudge amount, opacity and strength are float pairs.
     */
    public static native float getSmudgeAmount();
    public static native void setSmudgeAmount(float smudgeAmount);
    public static native float getSmudgeOpacity();
    public static native void setSmudgeOpacity(float smudgeOpacity);
    public static native float getSmudgeStrength();
    public static native void setSmudgeStrength(float smudgeStrength);
    /**
     * Pattern symmetry planes are an int, while rotate and fan are floats, and the reflect getter
     * has no get prefix.
     */
    public static native float getPatternOpacity();
    public static native void setPatternOpacity(float patternOpacity);
    public static native boolean patternSymReflect();
    public static native void setPatternSymReflect(boolean patternSymReflect);
    public static native float getPatternSymRotate();
    public static native void setPatternSymRotate(float patternSymRotate);
    public static native int getPatternSymPlanes();
    public static native void setPatternSymPlanes(int patternSymPlanes);
    public static native float getPatternSymFan();
    public static native void setPatternSymFan(float patternSymFan);
    public static native float getPatternPathSpacing();
    public static native void setPatternPathSpacing(float patternPathSpacing);


    /**
     * The fill-adjust colour takes four floats, including alpha, but comes back as one int.
     */
    public static native int getFillAdjustColor();

    public static native void setFillAdjustColor(float r, float g, float b, float a);

    public static native void refreshFullscreen();

    /**
     * The image size is read separately from the canvas size.
     */
    public static native int getImageWidth();

    public static native int getImageHeight();

    public static native boolean atMaxLayers();

    /**
     * userIsInteracting is a read-only boolean.
     */
    public static native boolean userIsInteracting();

    public static native float getBrushPixelGridSize();
    public static native void setBrushPixelGridSize(float brushPixelGridSize);


    /**
     * The colour adjustment mode is an int pair. The COLOR_ adjustment codes are the constants
     * whose names match.
     */
    public static native int getColorAdjustmentMode();

    public static native void setColorAdjustmentMode(int mode);

    /**
     * Clone aligned and clone offset are both booleans, and the clone mode is an int.
     */
    public static native boolean getCloneAligned();

    public static native void setCloneAligned(boolean cloneAligned);

    public static native boolean getCloneOffset();

    public static native void setCloneOffset(boolean cloneOffset);

    public static native int getCloneMode();

    public static native void setCloneMode(int cloneMode);

    /**
     * Both return int arrays. getSelectedContent takes a requested size, while getSelectedBounds
     * takes none.
     */
    public static native int[] getSelectedContent(int width, int height);

    public static native int[] getSelectedBounds();

    /**
     * Takes a path and returns void, so Java gets no result from the load.
     */
    public static native void testImageLoad(String path);

    public static native void stampShape();

    /**
     * Eleven masking actions follow, all without arguments. Feather, expand and contract take no
     * amount from Java.
     */
    public static native void maskingInvert();
    public static native void maskingCut();
    public static native void maskingCopy();
    public static native void maskingCopyMerged();
    public static native void maskingDelete();
    public static native void maskingClear();
    public static native void maskingFeather();
    public static native void maskingTransform();
    public static native void maskingExpand();
    public static native void maskingContract();
    public static native void maskingSelectAll();

    public static native String iconNeedsLoad();

    /**
     * The brush and stroke textures are passed with a size, while the noise and hatching textures
     * take only a handle.
     */
    public static native void setBrushTexture(int textureHandle, int width, int height);
    public static native void setStrokeTexture(int textureHandle, int width, int height);
    public static native void setNoiseTexture(int textureHandle);
    public static native void setHatchingTexture(int textureHandle);

    /**
     * Loading is a boolean that Java can both set and read.
     */
    public static native boolean isLoading();
    public static native void setLoading(boolean loading);
    public static native int numberOfLayers();
    /**
     * The current brush display name is a string pair. It is separate from the brush custom name
     * and the per-preview display-name lookup.
     */
    public static native String getCurrentBrushDisplayName();
    public static native void setCurrentBrushDisplayName(String brushName);
    /**
     * The constructor type and the preview-segment style are int pairs. The CONSTRUCTOR_ and
     * PREVIEW_ codes are the constants whose names match.
     */
    public static native int getConstructorType();
    public static native void setConstructor(int type);
    public static native int getPreviewSegmentsStyle();
    public static native void setPreviewSegmentsStyle(int style);
    /**
     * Takes a style, an index and a closed flag, and returns a flat float array.
     */
    public static native float[] getPreviewPath(int style, int index, boolean closed);
    /**
     * The autosave tile getters take no index, while deleteSaveTiles takes one. numberOfSaveTiles,
     * canSaveTiles and isAutosaving are the queries around them.
     */
    public static native boolean getAutosave();
    public static native int getSaveTileX();
    public static native int getSaveTileY();
    public static native int getSaveTileSize();
    public static native int getSaveTileLayerId();
    public static native int numberOfSaveTiles();
    public static native void deleteSaveTiles(int index);
    public static native boolean canSaveTiles();
    public static native boolean isAutosaving();
    /**
     * Returns an int rather than a boolean, and Java gives that value no meaning.
     */
    public static native int referenceNeedsLoading();
    /**
     * Both tile loaders take a position, a layer index and a compress int. The first also takes a
     * path, the second a width and height.
     */
    public static native void loadTileNative(int x, int y, int layerIndex, String path, int compress);
    public static native void loadTile(int x, int y, int layerIndex, int width, int height, int compress);
    /**
     * The challenge state is read-only: a corrections flag, a prompt string and hasChallenge.
     */
    public static native boolean getChallengeCorrectionsDisabled();
    public static native String getChallengeDrawingPrompt();
    public static native boolean hasChallenge();
    /**
     * Returns an int for an index, with no Java range check.
     */
    public static native int getFillColorPoint(int index);
    /**
     * The filter mask type is an int pair, and getPreviousToolType is read-only.
     */
    public static native int getFilterMaskType();
    public static native void setFilterMaskType(int maskType);
    public static native int getPreviousToolType();
    public static native float[] getToolPathData();
    /**
     * Takes an index, a top point and two float scales, and returns a flat float array.
     */
    public static native float[] getProfilePathData(int index, float topX, float topY, float scalePoints, float scaleCurve);
    public static native float[] getVectorBrushPathData();
    public static native String getToolControlPointIcon(int index);
    public static native boolean getToolControlPointActive(int index);
    public static native float getToolControlPointX(int index);
    public static native float getToolControlPointY(int index);
    public static native float getToolControlPointAngle(int index);
    public static native int getNumberOfToolControls();
    /**
     * Both take no arguments. canUndo and canRedo are the boolean queries whose names match.
     */
    public static native void setUndo();
    public static native void setRedo();
    public static native int getToolType();
    /**
     * setTool and getToolType exchange plain ints. The TOOL_ codes are the constants whose names
     * match.
     */
    public static native void setTool(int tool);
    /**
     * The compare flag has a setter but no getter.
     */
    public static native void setCompare(boolean compare);
    /**
     * Adjustment-layer values are floats read and written by index. Icons are strings, and three
     * boolean queries test the kind by index.
     */
    public static native boolean getAdjustmentLayerMiddlePivot(int index);
    public static native float getAdjustmentLayerValue(int index);
    public static native void setAdjustmentLayerValue(int index, float value);
    public static native String getAdjustmentLayerIcon(int index);
    public static native boolean isAdjustmentLayer(int index);
    public static native boolean isCurvesAdjustmentLayer(int index);
    public static native boolean isPanelAdjustmentLayer(int index);
    /**
     * The curves channel is an int pair. The COLOR_CHANNEL_ codes are the constants whose names
     * match.
     */
    public static native int getEditCurvesChannel();
    public static native void setEditCurvesChannel(int channel);
    /**
     * The filter value is a float pair, and the middle-pivot flag is read-only.
     */
    public static native float getFilterValue();
    public static native void setFilterValue(float value);
    public static native boolean isFilterMiddlePivot();

    /**
     * Panel gutter, width and height are float pairs.
     */
    public static native float getPanelsGutter();
    public static native float getPanelsWidth();
    public static native float getPanelsHeight();
    public static native void setPanelsGutter(float gutter);
    public static native void setPanelsWidth(float width);
    public static native void setPanelsHeight(float height);

    public static native String getFilterPreviewName(int index);

    /**
     * Eyedropper position is read as floats. setColor takes three floats while getColor returns an
     * int.
     */
    public static native float getEyedropperX();
    public static native float getEyedropperY();
    public static native void setColor(float r, float g, float b);
    public static native int getColor();

    /**
     * The beta-testing flag is a boolean pair.
     */
    public static native void setBetaTesting(boolean beta);
    public static native boolean isBetaTesting();

    /**
     * setNewProjectIsPattern has no getter. The challenge setup takes an int text colour and a
     * background name.
     */
    public static native void setNewProjectIsPattern(boolean isPattern);
    public static native void setNewProjectChallenge(int textColor, String backgroundName);
    public static native boolean isPatternMode();
    public static native void setPatternMode(boolean patternMode);

    /**
     * Cloning is a boolean pair, and so is masking below.
     */
    public static native boolean isCloning();

    public static native void setCloning(boolean cloning);

    /**
     * getUIControlSize returns a float and has no setter.
     */
    public static native float getUIControlSize();

    public static native void setMasking(boolean masking);
    public static native boolean isMasking();

    /**
     * The transforming frame is toggled with no argument and read back with isTransformingFrame.
     */
    public static native void toggleTransformingFrame();
    public static native boolean isTransformingFrame();

    /**
     * hasSelectionMask is a separate query from hasMask, declared further up.
     */
    public static native boolean hasSelectionMask();

    /**
     * Both refresh calls return a boolean. One takes no argument, the other takes a layer index.
     */
    public static native boolean refreshLayerViews();

    public static native boolean refreshLayerView(int index);

    /**
     * needsResize is an argument-free boolean query.
     */
    public static native boolean needsResize();

    /**
     * The quilt reflect flags have set-prefixed setters but getters without a get prefix, like the
     * tile flags.
     */
    public static native boolean patternQuiltReflectX();
    public static native boolean patternQuiltReflectY();
    public static native void setPatternQuiltReflectX(boolean reflect);
    public static native void setPatternQuiltReflectY(boolean reflect);

}
