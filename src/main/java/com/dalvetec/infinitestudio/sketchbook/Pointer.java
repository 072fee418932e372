/*
 * Holds the state of one touch or stylus pointer, taken from a MotionEvent at a pointer index.
 * update reads the current sample and updateFromHistory reads a batched earlier one. Both read the
 * basic position, pressure and size, then add fields only when the platform level allows them. On
 * devices whose manufacturer string matches the isWacomDevice prefix, they also read a serial
 * number and a pen model code from the generic axes and turn the code into flags. copy makes a
 * snapshot that later updates do not change, and transform maps the position into another
 * coordinate space.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.Matrix;
import android.os.Build;
import android.view.MotionEvent;

public class Pointer {

    /**
     * Read once per instance, so every update of this pointer uses the same platform level.
     */
    private int androidVersion = Build.VERSION.SDK_INT;
    /**
     * Matches the manufacturer name ignoring case, by prefix only.
     */
    private boolean isWacomDevice = (Build.MANUFACTURER.toLowerCase().startsWith("wacom")?true:false);

    public int id = 0;
    /**
     * Set only at platform level ICE_CREAM_SANDWICH or above, so on older platforms it stays
     * TOOL_TYPE_UNKNOWN and the isFinger/isStylus checks return false.
     */
    public int tool = MotionEvent.TOOL_TYPE_UNKNOWN;
    public MotionEvent event;
    public float x, y;
    public float pressure, size;
    public long eventTime = 0L;

    //GINGERBREAD
    public float touchMajor, touchMinor;
    public float rotation;
    public float toolMajor, toolMinor;

    //ICE CREAM SANDWICH
    public float tilt, distance;

    //Button presses
    public boolean primaryPressed = false;
    public boolean secondaryPressed = false;
    public boolean tertiaryPressed = false;

    //Wacom only features
    public float serialNumber;
    /**
     * Flags set from the model code on generic axis 2. The isEraser field is separate from the
     * isEraser() method, which checks the platform tool type instead.
     */
    public boolean isGripPen = false, isArtPen = false, isClassicPen = false, isAirbrushPen = false, isInkingPen = false, isEraser = false;
    public float artRotation;
    public float airbrushWheel;

    public boolean alive = true;

    public Pointer(int id) {
        this.id = id;
    }

    /**
     * pointer is an index into the event's pointer list, not a pointer id.
     */
    public void update(MotionEvent event, int pointer) {
        this.event = event;

        //refresh
        isGripPen = false;
        isArtPen = false;
        isClassicPen = false;
        isAirbrushPen = false;
        isInkingPen = false;
        isEraser = false;

        x = event.getX(pointer);
        y = event.getY(pointer);
        //pressure can go above 1f, so clamp it
        this.pressure = event.getPressure(pointer);
        // Only the top is clamped; a negative pressure is passed through unchanged.
        if(this.pressure > 1f) this.pressure = 1f;
        this.size = event.getSize(pointer);

        eventTime = event.getEventTime();

        // On lower platform levels these fields keep whatever values they had before instead of
        // being reset.
        if(androidVersion >= Build.VERSION_CODES.GINGERBREAD) {
            this.touchMajor = event.getTouchMajor(pointer);
            this.touchMinor = event.getTouchMinor(pointer);
            this.toolMajor = event.getToolMajor(pointer);
            this.toolMinor = event.getToolMinor(pointer);
            this.rotation = event.getOrientation(pointer);
        }

        if(androidVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.tool = event.getToolType(pointer);
            this.tilt = event.getAxisValue(MotionEvent.AXIS_TILT, pointer);
            this.distance = event.getAxisValue(MotionEvent.AXIS_DISTANCE, pointer);
        }

        if(isWacomDevice) {
            // Takes the raw bit pattern of the axis float as an int, then stores that int widened
            // back into a float.
            this.serialNumber = Float.floatToRawIntBits(event.getAxisValue(MotionEvent.AXIS_GENERIC_1, pointer));
            // Model codes are compared as floats. Every code listed below is under 2^24, so each
            // one has an exact float value and == matches it exactly.
            float tool = event.getAxisValue(MotionEvent.AXIS_GENERIC_2, pointer);
            this.isGripPen = isGripPen(tool);
            this.isArtPen = isArtPen(tool);
            this.isClassicPen = isClassicPen(tool);
            this.isAirbrushPen = isAirbrushPen(tool);
            this.isInkingPen = isInkingPen(tool);
            this.isEraser = isEraser(tool);

            if(this.isArtPen)
                this.rotation = event.getAxisValue(MotionEvent.AXIS_GENERIC_3, pointer);

            if(this.isAirbrushPen)
                event.getAxisValue(MotionEvent.AXIS_GENERIC_4, pointer);
        }
    }

    /**
     * hist picks a batched sample, from 0 (oldest) up to the event's history size minus 1. The
     * time stored is that sample's time, not the event's.
     */
    public void updateFromHistory(MotionEvent event, int pointer, int hist) {
        this.event = event;

        //refresh
        isGripPen = false;
        isArtPen = false;
        isClassicPen = false;
        isAirbrushPen = false;
        isInkingPen = false;

        x = event.getHistoricalX(pointer, hist);
        y = event.getHistoricalY(pointer, hist);
        //pressure can go above 1f, so clamp it
        this.pressure = event.getHistoricalPressure(pointer, hist);
        if(this.pressure > 1f) this.pressure = 1f;
        this.size = event.getHistoricalSize(pointer, hist);

        eventTime = event.getHistoricalEventTime(hist);

        if(androidVersion >= Build.VERSION_CODES.GINGERBREAD) {
            this.touchMajor = event.getHistoricalTouchMajor(pointer, hist);
            this.touchMinor = event.getHistoricalTouchMinor(pointer, hist);
            this.toolMajor = event.getHistoricalToolMajor(pointer, hist);
            this.toolMinor = event.getHistoricalToolMinor(pointer, hist);
            this.rotation = event.getHistoricalOrientation(pointer, hist);
        }

        if(androidVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.tilt = event.getHistoricalAxisValue(MotionEvent.AXIS_TILT, pointer, hist);
            this.distance = event.getHistoricalAxisValue(MotionEvent.AXIS_DISTANCE, pointer, hist);
        }

        if(isWacomDevice) {
            this.serialNumber = Float.floatToRawIntBits(event.getHistoricalAxisValue(MotionEvent.AXIS_GENERIC_1, pointer, hist));
            float tool = event.getHistoricalAxisValue(MotionEvent.AXIS_GENERIC_2, pointer, hist);
            this.isGripPen = isGripPen(tool);
            this.isArtPen = isArtPen(tool);
            this.isClassicPen = isClassicPen(tool);
            this.isAirbrushPen = isAirbrushPen(tool);
            this.isInkingPen = isInkingPen(tool);
            this.isEraser = isEraser(tool);

            if(this.isArtPen)
                this.rotation = event.getHistoricalAxisValue(MotionEvent.AXIS_GENERIC_3, pointer, hist);

            if(this.isAirbrushPen)
                event.getHistoricalAxisValue(MotionEvent.AXIS_GENERIC_4, pointer, hist);
        }
    }

    public boolean isFinger() {
        return tool == MotionEvent.TOOL_TYPE_FINGER;
    }

    public boolean isStylus() {
        return tool == MotionEvent.TOOL_TYPE_STYLUS;
    }

    public boolean isMouse() {
        return tool == MotionEvent.TOOL_TYPE_MOUSE;
    }

    public boolean isUnknown() {
        return tool == MotionEvent.TOOL_TYPE_UNKNOWN;
    }

    public boolean isEraser() {
        return tool == MotionEvent.TOOL_TYPE_ERASER;
    }

    //Wacom stylus models
    public boolean isAirbrushPen(float model) { return model == AIRBRUSH_PEN_ID;}
    public boolean isArtPen(float model) { return model == ART_PEN_ID;}
    public boolean isClassicPen(float model) { return model == CLASSIC_PEN_ID;}
    public boolean isGripPen(float model) { return model == GRIP_PEN_ID_1 || model == GRIP_PEN_ID_2;}
    public boolean isInkingPen(float model) { return model == INKING_PEN_ID;}
    public boolean isEraser(float model) { return model == CLASSIC_PEN_ERASER_ID || model == AIRBRUSH_PEN_ERASER_ID ||
                                                  model == GRIP_PEN_ERASER_ID_1 || model == GRIP_PEN_ERASER_ID_2 || model == ART_PEN_ERASER_ID;}

    private static final int AIRBRUSH_PEN_ID = 2306;
    private static final int AIRBRUSH_PEN_ERASER_ID = 2314;
    private static final int ART_PEN_ID = 2052;
    private static final int ART_PEN_ERASER_ID = 2060;
    private static final int CLASSIC_PEN_ID = 264194;
    private static final int CLASSIC_PEN_ERASER_ID = 264202;
    private static final int GRIP_PEN_ID_1 = 395266;
    private static final int GRIP_PEN_ID_2 = 2050;
    private static final int GRIP_PEN_ERASER_ID_1 = 395274;
    private static final int GRIP_PEN_ERASER_ID_2 = 2058;
    private static final int INKING_PEN_ID = 133122;

    /**
     * Checks run in a set order: the model flags first, then the platform tool type. So a matched
     * model's label wins over the generic "Eraser", "Stylus" or "Finger" labels. Mouse pointers
     * return "Unknown".
     */
    public String getToolTypeString() {
        if(isEraser) return "Wacom Eraser";
        if(isGripPen) return "Wacom Grip Pen";
        if(isArtPen) return "Wacom Art Pen";
        if(isClassicPen) return "Wacom Classic Pen";
        if(isAirbrushPen) return "Wacom Airbrush Pen";
        if(isInkingPen) return "Wacom Inking Pen";
        if(isEraser()) return "Eraser";
        if(isStylus()) return "Stylus";
        if(isFinger()) return "Finger";
        return "Unknown";
    }

    /**
     * Copies every sample field by value but keeps a reference to the same MotionEvent. alive is
     * not copied and starts true in the copy.
     */
    public Pointer copy() {
        Pointer pointer = new Pointer(id);
        pointer.event = event;
        pointer.eventTime = eventTime;
        pointer.x = x;
        pointer.y = y;
        pointer.pressure = pressure;
        pointer.tool = tool;
        pointer.size = size;
        pointer.touchMajor = touchMajor;
        pointer.touchMinor = touchMinor;
        pointer.toolMajor = toolMajor;
        pointer.toolMinor = toolMinor;
        pointer.rotation = rotation;
        pointer.tilt = tilt;
        pointer.distance = distance;
        pointer.primaryPressed = primaryPressed;
        pointer.secondaryPressed = secondaryPressed;
        pointer.tertiaryPressed = tertiaryPressed;
        pointer.serialNumber = serialNumber;
        pointer.isGripPen = isGripPen;
        pointer.isArtPen = isArtPen;
        pointer.isClassicPen = isClassicPen;
        pointer.isAirbrushPen = isAirbrushPen;
        pointer.isInkingPen = isInkingPen;
        pointer.isEraser = isEraser;
        pointer.artRotation = artRotation;
        pointer.airbrushWheel = airbrushWheel;
        return pointer;
    }

    /**
     * Maps only x and y through the matrix; a translation of (10, 0) turns x 5 into 15. Pressure
     * and the other axes are not changed.
     */
    public void transform(Matrix matrix) {
        float[] el = new float[]{x, y};
        matrix.mapPoints(el);
        x = el[0];
        y = el[1];
    }
}
