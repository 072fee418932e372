/*
 * Base view for color pickers that stores the current color three ways, as hsv, hsl and rgb, and
 * keeps them in step: each setter changes one model, converts to the others, then calls update to
 * repaint. getColor reads only hsv, so hsv is the value reported. Changes go to listener; the HSL
 * setters and update(int) pass the color through toneLock, which harmonizes it with a gamma shared
 * by all instances when the static flag is on. It also supplies gradient stops for slider tracks
 * and an interpolator over color arrays. Long presses are handled through the gesture callbacks,
 * and drawing is left to subclasses through updatePaints.
 */
package com.dalvetec.infinitestudio.color;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.sketchbook.Pointer;
import com.dalvetec.infinitestudio.ui.CornerCircleDrawable;

public abstract class ColorPickerView extends View implements GestureDetector.OnGestureListener {

    /**
     * Shared by every picker: setGamma on any view changes what toneLock returns for all of them.
     */
    public static float gamma;
    public static boolean toneLock = false;
    public interface OnColorChangeListener {
        void colorChanged(int color);
        void colorChanging(int color);
    }

    public interface OnTwoDownListener {
        void onTwoDown(float x, float y);
    }

    protected float downX, downY;
    //two finger tap
    protected boolean set = false;
    protected boolean moving;
    protected int w, h;
    protected final int[] hueColors = {
            Color.argb(255, 255, 0, 0),
            Color.argb(255, 255, 255, 0),
            Color.argb(255, 0, 255, 0),
            Color.argb(255, 0, 255, 255),
            Color.argb(255, 0, 0, 255),
            Color.argb(255, 255, 0, 255),
            Color.argb(255, 255, 0, 0)
    };
    /**
     * Starts as the same array as hueColors; setRingColors stores the caller's array by reference.
     */
    protected int[] ringColors = hueColors;
    /**
     * Half the width of control's bounds, 20dp in pixels; field initializers run after
     * super(context), so getResources works here.
     */
    protected int knobSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
    protected int prevColor;
    protected float[] hsv = new float[3];
    protected float[] hsl = new float[3];
    protected int[] rgb = new int[3];
    protected View.OnLongClickListener longListener;
    public static final int MIN_DISTANCE = 10;
    protected CornerCircleDrawable hueControl, control;

    protected float[] downHSV = new float[3];

    protected OnTwoDownListener twoDownListener;

    public OnColorChangeListener listener;
    protected GestureDetectorCompat mDetector;

    /**
     * setup runs before init, so a subclass's init can already use hueControl and control.
     */
    public ColorPickerView(Context context) {
        super(context);
        setup();
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
        init();
    }

    private void setup(){
        setId(R.id.color_square);

        int size = (int) getResources().getDimension(R.dimen.knob_size);

        hueControl = new CornerCircleDrawable();
        hueControl.setBounds(-size, -size, size, size);
        hueControl.setColor(Color.WHITE);

        control = new CornerCircleDrawable();
        control.setBounds(-knobSize, -knobSize, knobSize, knobSize);
        control.setColor(Color.WHITE);
    }

    public void init(){

    }

    public void setOnColorChangeListener(OnColorChangeListener l){
        listener = l;
    }

    public int getColor(){
        return Color.HSVToColor(hsv);
    }

    /**
     * Changing one channel rebuilds hsv and hsl from the new RGB; unlike the HSL setters, the
     * listener gets the color without toneLock.
     */
    public void setRed(int r){
        rgb[0] = r;
        int color = Color.rgb(rgb[0], rgb[1], rgb[2]);
        Color.colorToHSV(color, hsv);
        HSLColor.fromRGB(color, hsl);
        update();
        if(listener != null) listener.colorChanged(color);
    }

    public void setGreen(int g){
        rgb[1] = g;
        int color = Color.rgb(rgb[0], rgb[1], rgb[2]);
        Color.colorToHSV(color, hsv);
        HSLColor.fromRGB(color, hsl);
        update();
        if(listener != null) listener.colorChanged(color);
    }

    public void setBlue(int b){
        rgb[2] = b;
        int color = Color.rgb(rgb[0], rgb[1], rgb[2]);
        Color.colorToHSV(color, hsv);
        HSLColor.fromRGB(color, hsl);
        update();
        if(listener != null) listener.colorChanged(color);
    }

    /**
     * Goes through HSLColor.toRGB and stores hsv, with the given values kept in hsl.
     */
    public void setHSB(float h, float s, float b){
        int color = HSLColor.toRGB(h, s, b);
        hsl[0] = h; hsl[1] = s; hsl[2] = b;
        Color.colorToHSV(color, hsv);
        updateRGB();
        update();
        if(listener != null) listener.colorChanged(toneLock(getColor()));
    }

    /**
     * hsl keeps the value exactly as given, while hsv and then rgb are recomputed from HSLColor's
     * conversion; the order matters because updateRGB reads hsv through getColor.
     */
    public void setHue(float hue){
        hsl[0] = hue;
        int color = HSLColor.toRGB(hsl);
        Color.colorToHSV(color, hsv);
        updateRGB();
        update();
        if(listener != null) listener.colorChanged(toneLock(getColor()));
    }

    public void setSaturation(float saturation){
        hsl[1] = saturation;
        int color = HSLColor.toRGB(hsl);
        Color.colorToHSV(color, hsv);
        updateRGB();
        update();
        if(listener != null) listener.colorChanged(toneLock(getColor()));
    }

    public void setBrightness(float brightness){
        hsl[2] = brightness;
        int color = HSLColor.toRGB(hsl);
        Color.colorToHSV(color, hsv);
        updateRGB();
        update();
        if(listener != null) listener.colorChanged(toneLock(getColor()));
    }

    /**
     * Must run after hsv is set, since it copies channels out of the hsv-derived color.
     */
    private void updateRGB(){
        int color = getColor();
        rgb[0] = Color.red(color);
        rgb[1] = Color.green(color);
        rgb[2] = Color.blue(color);
    }

    public abstract void updatePaints();

    public int getRed(){
        return rgb[0];
    }
    public int getGreen(){
        return rgb[1];
    }
    public int getBlue(){
        return rgb[2];
    }

    public float getHue(){
        return hsl[0];
    }
    public float getSaturation(){
        return hsl[1];
    }
    public float getBrightness(){
        return hsl[2];
    }

    /**
     * Start and end colors span one channel with the other two fixed: with rgb (10, 20, 30),
     * getStartRed is (0, 20, 30) and getEndRed is (255, 20, 30).
     */
    public int getStartRed(){
        return Color.rgb(0, rgb[1], rgb[2]);
    }
    public int getStartGreen(){
        return Color.rgb(rgb[0], 0, rgb[2]);
    }
    public int getStartBlue(){
        return Color.rgb(rgb[0], rgb[1], 0);
    }

    public int getEndRed(){
        return Color.rgb(255, rgb[1], rgb[2]);
    }
    public int getEndGreen(){
        return Color.rgb(rgb[0], 255, rgb[2]);
    }
    public int getEndBlue(){
        return Color.rgb(rgb[0], rgb[1], 255);
    }

    /**
     * Seven stops with hue i / 6, from 0 to 1, at the saturation and lightness of getColor; the
     * first and last stops share a hue.
     */
    public int[] getHueColors(){
        int color = getColor();
        float[] hsl = new float[3];
        HSLColor.fromRGB(color, hsl);
        int[] colors = new int[7];
        for(int i = 0; i < 7; i++){
            hsl[0] = ((float) i * 360f / (float) 6) / 360f;
            colors[i] = HSLColor.toRGB(hsl);
        }
        return colors;
    }

    public int[] getSaturationColors(){
        int color = getColor();
        float[] hsl = new float[3];
        HSLColor.fromRGB(color, hsl);
        int[] colors = new int[2];
        for(int i = 0; i < 2; i++){
            hsl[1] = i * 1f;
            colors[i] = HSLColor.toRGB(hsl);
        }
        return colors;
    }

    /**
     * Three stops at brightness 0, 0.5 and 1, keeping the current hue and saturation.
     */
    public int[] getBrightnessColors(){
        int color = getColor();
        float[] hsl = new float[3];
        HSLColor.fromRGB(color, hsl);
        int[] colors = new int[3];
        for(int i = 0; i < 3; i++){
            hsl[2] = i * 0.5f;
            colors[i] = HSLColor.toRGB(hsl);
        }
        return colors;
    }

    public void setGamma(int color){
        gamma = ColorHarmonizer.getGammaFromColor(color);
    }

    /**
     * Returns color unchanged while toneLock is off; otherwise ColorHarmonizer adjusts it with the
     * shared gamma last set by setGamma.
     */
    public static int toneLock(int color){
        if(!toneLock) return color;
        else return ColorHarmonizer.getHarmonizedColorFromGamma(color, gamma);
    }

    protected int[] getRingColors(){
        return ringColors;
    }

    public void setRingColors(int[] ringColors){
        this.ringColors = ringColors;
        postInvalidate();
    }

    public void resetRingColors(){
        this.ringColors = hueColors;
        postInvalidate();
    }

    /**
     * Linear blend from s to e at fraction p, rounded to the nearest int.
     */
    private int ave(int s, int e, float p) {
        return s + Math.round(p * (e - s));
    }

    /**
     * Samples evenly spaced stops at unit in [0, 1], clamping outside it. Example with the seven
     * hueColors and unit 0.25: p = 1.5, so i = 1 and the fraction is 0.5; blending yellow (255,
     * 255, 0) with green (0, 255, 0) gives red 255 + round(-127.5) = 128, so (128, 255, 0).
     */
    protected int interpColor(int colors[], float unit) {
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        // unit is below 1 here, so p is below length - 1 and i + 1 stays in range.
        float p = unit * (colors.length - 1);
        int i = (int)p;
        p -= i;

        // now p is just the fractional part [0...1) and i is the index
        int c0 = colors[i];
        int c1 = colors[i+1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    /**
     * Sets all three models and the shared gamma from color, then repaints and notifies with the
     * tone-locked color.
     */
    public void update(int color){
        Color.colorToHSV(color, hsv);
        HSLColor.fromRGB(color, hsl);
        rgb[0] = Color.red(color);
        rgb[1] = Color.green(color);
        rgb[2] = Color.blue(color);

        setGamma(color);

        updatePaints();

        if(listener != null) listener.colorChanged(toneLock(color));

        postInvalidate();
    }

    public void update(){
        updatePaints();
        postInvalidate();
    }

    /**
     * Sets the models like update(int) and records prevColor, but leaves gamma alone, does not
     * repaint and does not notify.
     */
    public void setPreviousColor(int color){
        Color.colorToHSV(color, hsv);
        HSLColor.fromRGB(color, hsl);
        rgb[0] = Color.red(color);
        rgb[1] = Color.green(color);
        rgb[2] = Color.blue(color);
        this.prevColor = color;
    }

    /**
     * Also kept in a field so onLongPress can call it directly.
     */
    public void setOnLongClickListener(View.OnLongClickListener l){
        super.setOnLongClickListener(l);
        longListener = l;
    }

    public View.OnLongClickListener getOnLongClickListener(){
        return longListener;
    }

    /**
     * Fires only when the Pointer built from the event reports a finger and the moving flag is not
     * set.
     */
    public void onLongPress(MotionEvent e) {
        Pointer pointer = new Pointer(0);
        pointer.update(e, 0);
        if(!pointer.isFinger()) return;
        if(longListener != null && !moving) longListener.onLongClick(this);
    }

    public void setOnTwoDownListener(OnTwoDownListener listener){
        this.twoDownListener = listener;
    }

    public OnTwoDownListener getOnTwoDownListener(){
        return twoDownListener;
    }

    /**
     * Each gesture callback from here down returns false or does nothing, so these events are not
     * consumed by this class.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

}
