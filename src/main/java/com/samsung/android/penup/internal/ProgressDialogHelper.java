/*
 * Shows and hides one spinner dialog for a context, creating it on the first show and reusing it
 * afterwards. Show and dismiss do nothing if the dialog is already in the requested state, and any
 * exception they raise is swallowed.
 */
package com.samsung.android.penup.internal;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.samsung.android.penup.R;

public class ProgressDialogHelper {

    private Context mContext;
    private Dialog mProgressDialog;

    public ProgressDialogHelper(Context context) {
        mContext = context;
    }

    public void showProgressDialog(boolean isCancelable) {

        // The dialog is built only on the first call, so the isCancelable value of later calls is
        // ignored; outside touches never cancel it.
        if(mProgressDialog == null) {
            mProgressDialog = new Dialog(mContext , R.style.ProgressDialog);

            mProgressDialog.addContentView(new ProgressBar(mContext),
                    new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT));
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(isCancelable);

        }

        // If show throws, the dialog just stays hidden and a later call may try again.
        if(!mProgressDialog.isShowing()) {
            try
            {
                mProgressDialog.show();
            }
            catch (Exception e)
            {
                //Do not show the dialog
            }
        }
    }

    public void dismissProgressDialog() {
        // A dismiss before any show finds a null dialog and does nothing.
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            try
            {
                mProgressDialog.dismiss();
            }
            catch(Exception e)
            {
                // ignore dismiss failures
            }
        }
    }
}
