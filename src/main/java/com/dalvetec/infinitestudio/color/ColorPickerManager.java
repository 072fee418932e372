/*
 * Chooses which color picker view to build from the static type field. getColorPickerView makes a
 * new View on each call, so changing type affects only views created afterwards.
 */
package com.dalvetec.infinitestudio.color;

import android.content.Context;
import android.view.View;

public class ColorPickerManager {

    public static final int COLOR_WHEEL_SQUARE_BOTTOM = 0;
    public static final int COLOR_WHEEL_SQUARE_LEFT = 1;
    public static final int COLOR_WHEEL_CIRCLE_SQUARE = 2;
    public static final int COLOR_WHEEL_CIRCLE_DIAMOND = 3;
    public static final int COLOR_WHEEL_CIRCLE_TRIANGLE = 4;
    public static final int COLOR_WHEEL_ARCS = 5;

    //the type wanted
    public static int type;

    public static View getColorPickerView(Context context){
        switch (type){
            case COLOR_WHEEL_SQUARE_BOTTOM: return new SVSquare(context);
            case COLOR_WHEEL_SQUARE_LEFT: return new HSBCircleOrb(context);
            case COLOR_WHEEL_CIRCLE_SQUARE: return new HSBCircleSquare(context);
            case COLOR_WHEEL_CIRCLE_DIAMOND: return new HSBCircleDiamond(context);
            case COLOR_WHEEL_CIRCLE_TRIANGLE: return new HSBCircleTriangle(context);
            case COLOR_WHEEL_ARCS: return new RGBWheel(context);
        }
        // Any type outside 0 to 5 falls back to HSBCircleSquare; type starts at 0, which builds
        // SVSquare.
        return new HSBCircleSquare(context);
    }
}
