package com.dalvetec.painter.zeroLatency;

import java.util.List;

/**
 * Guesses where a stroke goes next from its last samples, so the ink can be drawn ahead of the
 * pen and the lag of the display is hidden.
 */
public interface InkPredictor {

    /** Forgets the stroke; called on every down. */
    void reset();

    /** Feeds the newest samples of the stroke, oldest first. */
    void addPoints(List<InkPoint> points);

    /** The predicted points after the last sample, up to the prediction target, or none. */
    List<InkPoint> calculatePrediction();

    /** How far ahead to predict, in milliseconds. */
    void setPredictionTarget(int targetMs);
}
