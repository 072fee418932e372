/*
 * Checks the ink predictor that draws a stroke ahead of the finger. Samples go in through
 * addPoints, calculatePrediction returns points past the last one, and reset starts a new stroke.
 */
package com.dalvetec.painter.zeroLatency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvetec.painter.PainterZeroLatency;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class InkPredictorTest {

    /**
     * Every sample has pressure 0.5 and a null last argument, so only time and position vary
     * between samples.
     */
    private static void feed(InkPredictor predictor, long t, float x, float y) {
        predictor.addPoints(Collections.singletonList(new InkPoint(t, x, y, 0.5f, null)));
    }

    @Test
    public void predictsAheadAlongTheStroke() {
        // The predictor the canvas feeds on each down and move, 25 ms ahead by default.
        InkPredictor predictor = PainterZeroLatency.getPredictor();
        predictor.reset();
        // 1 px per ms to the right, 0.5 px per ms down, a sample every 5 ms.
        for (int i = 0; i < 20; i++) feed(predictor, 100 + 5 * i, 10 + 5 * i, 20 + 2.5f * i);
        List<InkPoint> prediction = predictor.calculatePrediction();

        // The prediction is five points. The last input is at 100 + 5 × 19 = 195 ms, so the end
        // point is at 195 + 25 = 220 ms.
        assertEquals(5, prediction.size());
        InkPoint end = prediction.get(prediction.size() - 1);
        assertEquals(195 + 25, end.mTime);
        // The last input x is 10 + 5 × 19 = 105, and at 1 px per ms it reaches 130. The last y is
        // 20 + 2.5 × 19 = 67.5, plus 12.5 for 25 ms at 0.5 px per ms, giving 80.
        assertEquals(105 + 25, end.mX, 1.5f);
        assertEquals(67.5f + 12.5f, end.mY, 1f);
        float prevX = 105;
        // Each predicted x must be past the one before it, the first past the last input at 105.
        for (InkPoint p : prediction) {
            assertTrue(p.mX > prevX);
            prevX = p.mX;
        }
    }

    @Test
    public void resetForgetsTheStrokeAndTooFewSamplesPredictNothing() {
        InkPredictor predictor = new KalmanInkPredictorModified(25);
        for (int i = 0; i < 10; i++) feed(predictor, 5 * i, 5 * i, 0);
        predictor.reset();
        feed(predictor, 1000, 500, 500);
        feed(predictor, 1005, 505, 500);
        // Two samples after the reset give no prediction, so the ten samples from before it are
        // not counted.
        assertTrue(predictor.calculatePrediction().isEmpty());

        // A new stroke starts from its own first point, not from the old one.
        feed(predictor, 1010, 510, 500);
        List<InkPoint> prediction = predictor.calculatePrediction();
        // From x 510 at 1 px per ms, the first point lies ahead of the last sample but less than
        // 20 px ahead, and y stays at 500.
        assertTrue(prediction.get(0).mX > 510 && prediction.get(0).mX < 530);
        assertEquals(500f, prediction.get(0).mY, 1f);
    }
}
