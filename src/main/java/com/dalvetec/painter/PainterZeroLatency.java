/*
 * Holds static low-latency drawing settings: the mode, the container view used for it, and two ink
 * predictors that share one prediction target. setup records the container and forces the mode to
 * OFF when the device lacks support. Both setup and setMode then apply the mode through update.
 */
package com.dalvetec.painter;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.dalvetec.infinitestudio.ChromebookUtils;
import com.dalvetec.painter.zeroLatency.InkPredictor;
import com.dalvetec.painter.zeroLatency.KalmanInkPredictorModified;
import com.dalvetec.painter.zeroLatency.ZeroLatencyCompat;

public class PainterZeroLatency {

    public static final int OFF = 0;

    public static final int SINGLE_BUFFER = 2;

    public static int mode = SINGLE_BUFFER;

    private static ViewGroup container;

    /**
     * Both predictors are built with this value when the class loads; later changes go through
     * setPredictionTarget.
     */
    private static int predictionTarget = 25;

    private static InkPredictor inkPredictor = new KalmanInkPredictorModified(predictionTarget);

    private static InkPredictor glPredictor = new KalmanInkPredictorModified(predictionTarget);

    public static boolean sharedBufferModeAvailable = false;

    public static void setup(SharedPreferences prefs, ViewGroup container){
        PainterZeroLatency.container = container;
        if(ZeroLatencyCompat.hasZeroLatencySupport(container.getContext()) == false)
            PainterZeroLatency.mode = 0;
        update();
    }

    public static void setMode(int mode){
        PainterZeroLatency.mode = mode;
        update();
    }

    private static void update(){
        // For both known modes the container is emptied and hidden; on a Chromebook the preview
        // style is also set to predicted segments. Other mode values leave the views untouched.
        if(mode == OFF || mode == SINGLE_BUFFER) {
            if(container != null && ChromebookUtils.isChromebook(container.getContext()))
                PainterLib.setPreviewSegmentsStyle(PainterLib.PREVIEW_PREDICTED_SEGMENTS);
            if (container != null) {
                container.removeAllViews();
                container.setVisibility(View.GONE);
            }
        }
    }

    public static InkPredictor getPredictor(){
        // Returns the GL predictor; inkPredictor is never returned from here.
        return glPredictor;
    }

    public static int getPredictionTarget(){
        return predictionTarget;
    }

    /**
     * Keeps the stored target and both predictors in step.
     */
    public static void setPredictionTarget(int predictionTarget){
        PainterZeroLatency.predictionTarget = predictionTarget;
        inkPredictor.setPredictionTarget(predictionTarget);
        glPredictor.setPredictionTarget(predictionTarget);
    }
}
