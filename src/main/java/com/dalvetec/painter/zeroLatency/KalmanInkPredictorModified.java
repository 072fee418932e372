/*
 * Smooths stroke samples with two independent constant-acceleration Kalman filters, one per axis,
 * and extrapolates their state to draw ahead of the pen. addPoints feeds each sample to both axes
 * while tracking the last sample and a running mean interval. calculatePrediction copies the
 * filtered state and steps it forward without changing it. It stays empty until three samples have
 * arrived.
 */
package com.dalvetec.painter.zeroLatency;

import java.util.ArrayList;
import java.util.List;

/**
 * Ink predictor built on a Kalman filter per axis with a position, velocity and acceleration
 * state. The filter smooths the noisy samples; the prediction runs its state forward by the
 * prediction target in steps of the mean sample interval. The acceleration is damped while
 * extrapolating (the modification), so a curve is followed without flying off.
 */
public class KalmanInkPredictorModified implements InkPredictor {

    /** Samples needed before anything is predicted. */
    private static final int MIN_SAMPLES = 3;

    /** Fraction of the acceleration kept per predicted step. */
    private static final float ACCEL_DAMPING = 0.5f;

    private int predictionTarget;

    private final Axis x = new Axis(), y = new Axis();

    /**
     * The most recent sample. Null makes the next point restart both axis filters. It also
     * supplies the base time and the pressure of predicted points.
     */
    private InkPoint last;

    private int samples;

    /** Mean time between samples, in ms. */
    private float meanInterval;

    public KalmanInkPredictorModified(int predictionTarget) {
        this.predictionTarget = predictionTarget;
    }

    @Override
    public void reset() {
        // The axes are not cleared here, because the null last makes the next added point call
        // start, which overwrites their state and covariance.
        last = null;
        samples = 0;
        meanInterval = 0;
    }

    @Override
    public void setPredictionTarget(int targetMs) {
        predictionTarget = targetMs;
    }

    @Override
    public void addPoints(List<InkPoint> points) {
        for (InkPoint p : points) {
            if (last == null) {
                x.start(p.mX);
                y.start(p.mY);
            } else {
                // The mean interval starts at the first positive gap and then moves a fifth of the
                // way toward each new gap, so gaps of 8 then 10 ms give 8.4. A repeated timestamp
                // leaves the mean alone and uses it, at least 1 ms, as dt.
                float dt = p.mTime - last.mTime;
                // Samples of the same millisecond only move the position.
                if (dt <= 0) dt = Math.max(meanInterval, 1f);
                else meanInterval = samples == 1 ? dt : meanInterval * 0.8f + dt * 0.2f;
                x.update(p.mX, dt);
                y.update(p.mY, dt);
            }
            last = p;
            samples++;
        }
    }

    @Override
    public List<InkPoint> calculatePrediction() {
        List<InkPoint> prediction = new ArrayList<>();
        if (samples < MIN_SAMPLES || meanInterval <= 0 || predictionTarget <= 0) {
            return prediction;
        }
        float step = meanInterval;
        // Rounds the target to a whole number of mean intervals, at least one, then spreads the
        // target evenly. A 50 ms target with an 8.4 ms mean gives 6 steps of about 8.33 ms, ending
        // exactly at the target.
        int count = Math.max(1, Math.round(predictionTarget / step));
        step = predictionTarget / (float) count;
        float px = x.state[0], py = y.state[0];
        float vx = x.state[1], vy = y.state[1];
        float ax = x.state[2], ay = y.state[2];
        // Velocity is updated before position in each step, and acceleration is halved after use,
        // so step n uses a times 0.5 to the power n minus one.
        for (int i = 1; i <= count; i++) {
            vx += ax * step;
            vy += ay * step;
            px += vx * step;
            py += vy * step;
            ax *= ACCEL_DAMPING;
            ay *= ACCEL_DAMPING;
            prediction.add(new InkPoint(last.mTime + Math.round(i * step), px, py, last.mPressure, null));
        }
        return prediction;
    }

    /**
     * Kalman filter of one coordinate: state (position, velocity, acceleration), covariance P,
     * position measured with noise R, the acceleration wanders with process noise Q.
     */
    private static class Axis {

        private static final float R = 1f;
        private static final float Q = 1e-4f;

        final float[] state = new float[3];
        final float[][] p = new float[3][3];

        void start(float pos) {
            state[0] = pos;
            state[1] = 0;
            state[2] = 0;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) p[i][j] = i == j ? (i == 0 ? R : 1f) : 0;
            }
        }

        void update(float measured, float dt) {
            // Constant-acceleration transition over dt: position gains v dt plus a dt squared over
            // 2, and velocity gains a dt.
            float[][] f = {{1, dt, dt * dt / 2}, {0, 1, dt}, {0, 0, 1}};
            // Predict: state = F state, P = F P F' + Q (noise on the acceleration, carried up).
            float[] s = new float[3];
            for (int i = 0; i < 3; i++) {
                for (int k = 0; k < 3; k++) s[i] += f[i][k] * state[k];
            }
            float[][] fp = new float[3][3];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    for (int k = 0; k < 3; k++) fp[i][j] += f[i][k] * p[k][j];
                }
            }
            // Noise enters as a random jerk whose effect over dt on position, velocity and
            // acceleration is this vector, adding Q g g-transposed to P.
            float[] g = {dt * dt * dt / 6, dt * dt / 2, dt};
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    float v = Q * g[i] * g[j];
                    for (int k = 0; k < 3; k++) v += fp[i][k] * f[j][k];
                    p[i][j] = v;
                }
            }
            // Correct with the measured position (H = [1 0 0]).
            float innovation = measured - s[0];
            float sInv = 1f / (p[0][0] + R);
            float[] gain = {p[0][0] * sInv, p[1][0] * sInv, p[2][0] * sInv};
            for (int i = 0; i < 3; i++) state[i] = s[i] + gain[i] * innovation;
            // Row 0 is copied first because P is updated in place, and later rows would otherwise
            // read the already changed p[0][j].
            float[] row0 = {p[0][0], p[0][1], p[0][2]};
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) p[i][j] -= gain[i] * row0[j];
            }
        }
    }
}
