/*
 * Dialog base bound to a client's context that adds sizing, orientation locking and drawing
 * helpers for subclasses. Showing through showDialog fits the window to the screen and locks the
 * activity to its current orientation family. Every dismiss puts back the orientation saved by
 * that lock. A spinner helper for the same context is also created here for subclasses to use.
 */
package com.samsung.android.penup.internal.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.samsung.android.penup.PenupClient;
import com.samsung.android.penup.internal.ProgressDialogHelper;

class BaseDialog extends Dialog {

    private static final String COLOR_DIVIDER_IMAGE_VIEW_COLOR_1 = "#bcbcbc";
    private static final String COLOR_DIVIDER_IMAGE_VIEW_COLOR_2 = "#ffffff";

    protected static final int DP_MAX_DIALOG_WIDTH = 360;
    protected static final int DP_MAX_DIALOG_HEIGHT = 640;

    protected PenupClient mPenupClient;
    protected ProgressDialogHelper mProgressDialogHelper;
    protected Context mContext;
    /**
     * Starts as the sensor orientation, which is what a restore applies if lockOrientation never
     * read a saved value.
     */
    private int mRequestedOrientation;

    BaseDialog(PenupClient client) {
        super(client.getContext());

        mPenupClient = client;
        mContext = mPenupClient.getContext();
        mProgressDialogHelper = new ProgressDialogHelper(mContext);
        mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

        setCanceledOnTouchOutside(false);
        setCancelable(true);
        // A cancel also ends in a dismiss, so the orientation is restored on both paths.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                /* restore orientation */
                restoreOrientation();
            }
        });
    }

    /**
     * The showing check keeps a second call from locking again, which would save the locked
     * orientation in place of the original.
     */
    void showDialog() {
        if (!isShowing()) {
            setDialogSize();
            lockOrientation();
            this.show();
        }
    }

    /**
     * Adds two 1 dp full-height lines side by side, grey then white, to give a two-tone edge. Both
     * views share one params object.
     */
    protected void setVerticalDividerImageView(LinearLayout layout) {

        LinearLayout.LayoutParams dividerLayoutParams =
                new LinearLayout.LayoutParams(convertDpToPx(1), LinearLayout.LayoutParams.MATCH_PARENT);
        ImageView dividerImageView = new ImageView(mContext);
        dividerImageView.setLayoutParams(dividerLayoutParams);
        dividerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        dividerImageView.setBackgroundColor(Color.parseColor(COLOR_DIVIDER_IMAGE_VIEW_COLOR_1));
        layout.addView(dividerImageView);

        dividerImageView = new ImageView(mContext);
        dividerImageView.setLayoutParams(dividerLayoutParams);
        dividerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        dividerImageView.setBackgroundColor(Color.parseColor(COLOR_DIVIDER_IMAGE_VIEW_COLOR_2));
        layout.addView(dividerImageView);
    }

    protected void setHorizontalDividerImageView(LinearLayout layout) {

        LinearLayout.LayoutParams dividerLayoutParams =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, convertDpToPx(1));
        ImageView dividerImageView = new ImageView(mContext);
        dividerImageView.setLayoutParams(dividerLayoutParams);
        dividerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        dividerImageView.setBackgroundColor(Color.parseColor(COLOR_DIVIDER_IMAGE_VIEW_COLOR_1));
        layout.addView(dividerImageView);

        dividerImageView = new ImageView(mContext);
        dividerImageView.setLayoutParams(dividerLayoutParams);
        dividerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        dividerImageView.setBackgroundColor(Color.parseColor(COLOR_DIVIDER_IMAGE_VIEW_COLOR_2));
        layout.addView(dividerImageView);

    }

    /**
     * The result is truncated: at density 1.5, 1 dp gives 1.5 and returns 1 px.
     */
    protected int convertDpToPx( int dp ) {
        return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics() );
    }

    /**
     * Each side is capped at 640 by 360 dp; a screen no larger than the cap gets 95% of its size.
     * For example, a 1080 by 1920 px screen at density 3 has caps of 1080 and 1920 px, neither
     * side is larger, so the window becomes 1026 by 1824 px. At density 2 the caps are 720 and
     * 1280 px, so the same screen gets exactly 720 by 1280 px.
     */
    void setDialogSize() {

        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        int maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DP_MAX_DIALOG_HEIGHT,
                mContext.getResources().getDisplayMetrics());
        int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DP_MAX_DIALOG_WIDTH,
                mContext.getResources().getDisplayMetrics());
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (height > maxHeight) {
            params.height = maxHeight;
        } else {
            params.height = height - (int)(height * 0.05);
        }
        if (width > maxWidth) {
            params.width = maxWidth;
        } else {
            params.width = width - (int)(width * 0.05);
        }
        getWindow().setAttributes(params);
    }

    /**
     * Saves the activity's requested orientation, then allows rotation only within the current
     * family, either landscape or portrait. If the context is not an Activity the cast throws, the
     * error is printed, and nothing is locked or saved.
     */
    protected void lockOrientation() {
        try {

            Activity activity = (Activity) mContext;
            mRequestedOrientation = activity.getRequestedOrientation();

            int currentOrientation = activity.getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the value saved by the last lockOrientation, or the sensor default; a non-Activity
     * context is handled the same way as in lockOrientation.
     */
    private void restoreOrientation() {
        try {
            ((Activity) mContext).setRequestedOrientation(mRequestedOrientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
