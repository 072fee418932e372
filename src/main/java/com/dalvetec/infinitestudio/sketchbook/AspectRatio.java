/*
 * Holds one app-wide aspect-ratio choice in static state, loads it from SharedPreferences in init,
 * and uses it to reshape bounds and draw a frame. init must run before draw, since it creates the
 * frame paint and the first rect. getNewBounds turns the chosen type's width and height ratios
 * into bounds of about the same area as the input, while refreshRect rebuilds the drawn frame from
 * Camera.w and Camera.h.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class AspectRatio {

    public static final String PREF_RATIO_TYPE = "PREF_RATIO_TYPE_3";

    public static final int STANDARD = 0, STANDARD_HD = 1, THEATRICAL = 2,
            THEATRICAL_WIDE = 3, SCREEN_SIZE = 4, MANGA_PAGE = 5,
            A4 = 10, A5 = 11, A6 = 12, B4 = 13, B5 = 14, B6 = 15;
    /**
     * Starts as SCREEN_SIZE and is replaced in init by the stored preference when one exists.
     */
    public static int type = SCREEN_SIZE;

    private static RectF rect;

    private static Paint framePaint;

    private static SharedPreferences prefs;

    public static void init(SharedPreferences prefs){
        AspectRatio.prefs = prefs;
        type = prefs.getInt(PREF_RATIO_TYPE, type);
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        framePaint.setAlpha(100);
        framePaint.setStrokeJoin(Paint.Join.MITER);
        refreshRect();
    }

    /**
     * A-series and B-series values are the ISO paper sizes in millimetres; types without a case,
     * such as SCREEN_SIZE, get 1.
     */
    public static float getWidthRatio(){
        switch (type){
            case STANDARD:
                return 4;
            case STANDARD_HD:
                return 16;
            case THEATRICAL:
                return 1.85f;
            case THEATRICAL_WIDE:
                return 2.39f;
            case MANGA_PAGE:
                return 5;
            case A4:
                return 210;
            case A5:
                return 148;
            case A6:
                return 105;
            case B4:
                return 250;
            case B5:
                return 176;
            case B6:
                return 125;
            default:
                return 1;
        }
    }

    /**
     * Theatrical types have no case here, so their height is 1 and the pairs read 1.85:1 and
     * 2.39:1.
     */
    public static float getHeightRatio(){
        switch (type){
            case STANDARD:
                return 3;
            case STANDARD_HD:
                return 9;
            case MANGA_PAGE:
                return 7;
            case A4:
                return 297;
            case A5:
                return 210;
            case A6:
                return 148;
            case B4:
                return 353;
            case B5:
                return 250;
            case B6:
                return 176;
            default:
                return 1;
        }
    }

    public static void draw(Canvas canvas) {
        canvas.drawRect(rect, framePaint);
    }

    public static void refreshRect() {
        // The frame uses Camera.w and Camera.h as they are at this call, so it must be rebuilt
        // after they change.
        rect = new RectF(0, 0, Camera.w, Camera.h);
    }

    public static Rect getNewBounds(int width, int height) {
        Rect newBounds = new Rect(0, 0, width, height);
        if ( type == SCREEN_SIZE )
            return newBounds;
        // Float ratios keep 1.85 and 2.39 as they are, so theatrical bounds come out 1.85:1 and
        // 2.39:1.
        float ratioW = getWidthRatio();
        float ratioH = getHeightRatio();
        RectF ratioRect = new RectF(0, 0, ratioW, ratioH);
        float rW = ratioRect.width();
        float rH = ratioRect.height();
        // mult scales the ratio so the result keeps about width*height pixels: for 1000x1000 and
        // A4, mult = sqrt(1000000/62370) ≈ 4.004, giving 840x1189.
        float mult = (float) Math.sqrt( (float) (width * height) / (rW * rH) );
        if ( rW==0 || rH==0 || Float.isNaN(mult) || Float.isNaN(rW) || Float.isNaN(rH) ){
            // keep the original size
            mult = 1;
            rW = width;
            rH = height;
        }
        // The cast truncates, so the area can fall a little short of width*height; a zero width or
        // height makes mult 0 and the result 0x0.
        newBounds.set(0, 0, (int) (rW * mult), (int) (rH * mult));
        return newBounds;
    }

    public static RectF getRect() {
        return rect;
    }

}
