/*
 * Maps a time value through a base interpolator and adds a half-sine bump on top, inside a window
 * set by a delay and a premature-arrival fraction of the duration. The setters configure that
 * window, the base transform and a reverse flag, each returning this for chaining, and save writes
 * the settings as colon-separated text.
 */
package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

public class SmoothDecelInterpolator implements Interpolator{

    float delay_ = 0, preArrive_ = 0;
    int loops_ = 0, loopsCount_ = 0;
    boolean reverse_ = false;

    Interpolator transform_ = new LinearInterpolator();

    @Override
    public float interpolate(float t, float b, float d) {
        // The window ends at preArrive_*d unless that is not past the start, in which case it
        // falls back to the full d; with both settings 0 and d = 10, c becomes 10, start 0 and
        // length 10.
        float c = preArrive_ * d;
        float start = delay_ * d;
        c = c > start ? c : d;
        c = c < d ? c : d;

        start = start < 0 ? 0 : start;
        start = start > c ? c : start;
        // b becomes window-relative and is pinned to [0, length], so before the delay the output
        // is the value at 0, and after the window it holds at the end value.
        b = b - start;
        b = b > 0 ? b : 0;
        // equivalent to 'c - start'
        float length = d - (d - c) - start;
        b = b >= c - start ? length : b;

        double linear = transform_.interpolate(t, b, length);
        // The added term is t/(length/2)*π*sin(π*b/length): it is zero at b = 0 and b = length and
        // largest at the window midpoint.
        double result =  linear + ( t / (length / 2.0f) / 1 * Math.PI * Math.sin( (1.0 / length) * 1 * Math.PI * b));
        if(reverse_){
            result = result * -1 + t;
        }
        return (float) result;
    }

    @Override
    public SmoothDecelInterpolator setDelay(float delay) {
        this.delay_ = delay;
        return this;
    }

    @Override
    public SmoothDecelInterpolator setPrematureArrival(float amount) {
        this.preArrive_ = amount;
        return this;
    }

    @Override
    public SmoothDecelInterpolator loop(int amount) {
        this.loops_ = amount;
        return this;
    }

    @Override
    public SmoothDecelInterpolator reverse() {
        // Toggles rather than sets, so calling it twice restores the original direction.
        this.reverse_ = !this.reverse_;
        return this;
    }

    @Override
    public SmoothDecelInterpolator setTransform(Interpolator interpolator) {
        this.transform_ = interpolator;
        return this;
    }

    @Override
    public Interpolator getTransform() {
        return transform_;
    }

    @Override
    public void save(BufferedWriter writer) throws IOException {
        writer.write(Integer.toString(getType())); writer.write(":");
        writer.write(Boolean.toString(reverse_)); writer.write(":");
        writer.write(Float.toString(delay_)); writer.write(":");
        writer.write(Float.toString(preArrive_));
    }

    @Override
    public int getType() {
        return 4;
    }

}
