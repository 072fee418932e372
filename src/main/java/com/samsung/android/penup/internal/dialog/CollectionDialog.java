/*
 * Shows a modal dialog, built entirely in code, in which the user types a name for a new
 * collection and then submits or cancels. getInstance keeps one instance per Context and swaps in
 * the caller's callback on each call. showDialog empties the field, sizes and shows the window,
 * then focuses the field and raises the keyboard. A TextWatcher enables the submit button only
 * while the trimmed text is non-empty. The cancel button, the submit button and a system cancel
 * (such as the back key) each report through CollectionDialogCallback about 100 ms later, and the
 * two buttons also dismiss the dialog after reporting.
 */
package com.samsung.android.penup.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.penup.PenupClient;
import com.samsung.android.penup.R;

public class CollectionDialog extends BaseDialog {

    /**
     * Enforced only by an InputFilter.LengthFilter on the field, so typing or pasting stops at 25
     * characters; the submit handler does not check length itself.
     */
    private static final int MAX_COLLECTION_LENGTH = 25;
    /**
     * Written only inside the synchronized getInstance; the buttons and listeners of whichever
     * instance is stored here are the ones the user sees.
     */
    private static volatile CollectionDialog sCollectionDialog;

    private static final String COLOR_TITLE_TEXT_VIEW = "#85c8da";
    private static final String COLOR_BUTTON_TEXT_ENABLED = "#3a3a3a";
    private static final String COLOR_BUTTON_TEXT_DISABLED = "#aaaaaa";
    private static final String COLOR_COLLECTION_EDIT_TEXT_HINT = "#6a6a6a";
    private static final String COLOR_BACKGROUND = "#ececec";
    private static final String COLOR_BUTTON_PRESSED = "#000000";

    /**
     * These dp values go through convertDpToPx before use, unlike the title's left padding, which
     * is set in raw pixels.
     */
    private static final int DP_TITLE_TEXT_VIEW_HEIGHT = 50;
    private static final int DP_TITLE_TEXT_VIEW_TEXT_SIZE = 20;
    private static final int DP_COLLECTION_EDIT_TEXT_HORIZONTAL_MARGIN = 10;
    private static final int DP_COLLECTION_EDIT_TEXT_VERTICAL_MARGIN = 20;
    private static final int DP_BUTTON_TEXT_SIZE = 18;


    private LinearLayout mRootLinearLayout; // root layout

    private LinearLayout mBottomLinearLayout;
    private LinearLayout mButtonLinearLayout;
    private Button mCancelButton;
    private Button mSubmitButton;

    EditText mCollectionEditText;
    private CollectionDialogCallback mCallback;

    /**
     * Shared by both buttons to give pressed feedback. It returns false, leaving the event
     * unconsumed, so the button's own click handling still runs and its OnClickListener fires.
     */
    private final View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v instanceof Button) {
                Button button = (Button) v;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // setAlpha applies to the whole view, so the text fades along with the
                        // black background while the finger is down.
                        button.setBackgroundColor(Color.parseColor(COLOR_BUTTON_PRESSED));
                        button.setAlpha(0.3f);

                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Release or cancel restores the dialog background and full opacity, and
                        // sets the enabled text color on whichever button was touched.
                        button.setTextColor(Color.parseColor(COLOR_BUTTON_TEXT_ENABLED));
                        button.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
                        button.setAlpha(1.0f);

                        break;
                }
            }

            return false;
        }
    };

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Whitespace-only input counts as empty: "   " has trimmed length 0 and disables
            // submit, while " Art " has trimmed length 3 and enables it. Submit also starts
            // disabled in setSubmitButton.
            if (TextUtils.getTrimmedLength(s) > 0) {
                mSubmitButton.setTextColor(Color.parseColor(COLOR_BUTTON_TEXT_ENABLED));
                mSubmitButton.setEnabled(true);
            } else {
                mSubmitButton.setTextColor(Color.parseColor(COLOR_BUTTON_TEXT_DISABLED));
                mSubmitButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * onSubmitted receives the field text exactly as typed, untrimmed. Both methods are invoked
     * from a Runnable posted about 100 ms after the triggering event.
     */
    interface CollectionDialogCallback {

        void onCanceled();

        void onSubmitted(String collectionName);
    }
    /**
     * Private; callers obtain instances through getInstance.
     */
    private CollectionDialog(PenupClient penupClient, CollectionDialogCallback callback) {
        super(penupClient);
        // Must precede setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The Runnable reads mCallback when it runs, so a callback swapped in later by
                // getInstance is the one notified. A plain dismiss() does not trigger this
                // listener, so the buttons' own onCanceled calls are not reported twice.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mCallback.onCanceled();
                    }
                }, 100);
            }
        });

        mCallback = callback;

        // Each builder appends to mRootLinearLayout, so this call order is the top-to-bottom order
        // on screen; setRootLinearLayout must run first because the others add into the layout it
        // creates.
        setRootLinearLayout();

        setTitleTextView();

        setCollectionEditText();

        setBottomLinearLayout();

        setContentView(mRootLinearLayout);
    }

    /**
     * A null instance, or a Context not equal to the stored dialog's, such as a different
     * Activity, leads to a freshly built dialog. The views are therefore never reused across
     * unequal Contexts.
     */
    public static synchronized CollectionDialog getInstance(PenupClient penupClient, CollectionDialogCallback callback) {
        // When the context matches, the existing dialog is returned with the new callback in
        // effect.
        if (null == sCollectionDialog || false == sCollectionDialog.mContext.equals(penupClient.getContext())) {
            sCollectionDialog = new CollectionDialog(penupClient, callback);
        }
        sCollectionDialog.mCallback = callback;

        return sCollectionDialog;
    }

    @Override
    void showDialog() {
        // Runs even when the dialog is already visible, so a repeated call empties the field, and
        // the TextWatcher then disables submit.
        mCollectionEditText.setText(null);

        // Only a hidden dialog is resized, locked and shown; the size is applied before show().
        if (!isShowing()) {
            setDialogSize();
            lockOrientation();
            show();

            // Focus the EditText and show the software keyboard once the dialog is shown
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Runs 100 ms after show(). Focus is requested first because showSoftInput
                    // targets the view that holds input focus.
                    mCollectionEditText.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(mCollectionEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100);
        }
    }

    @Override
    void setDialogSize() {
        final int MAX_DIALOG_WIDTH = 360;
        // Fraction of the screen width left free when the screen is not wider than the 360 dp cap.
        final double DIALOG_WIDTH_PERCENT = 0.05;

        int deviceWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int dialogWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_DIALOG_WIDTH, mContext.getResources().getDisplayMetrics());
        WindowManager.LayoutParams windowLayoutParams = getWindow().getAttributes();

        // Worked example at density 3.0: the cap is 1080 px. A 1440 px screen gets 1080 px, while
        // a 1080 px screen (not wider than the cap) gets 1080 - 54 = 1026 px.
        if (deviceWidth > dialogWidth) {
            windowLayoutParams.width = dialogWidth;
        } else {
            windowLayoutParams.width = deviceWidth - (int) (deviceWidth * DIALOG_WIDTH_PERCENT);
        }

        getWindow().setAttributes(windowLayoutParams);
    }

    private void setRootLinearLayout() {
        LinearLayout.LayoutParams rootLinearLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        mRootLinearLayout = new LinearLayout(mContext);
        mRootLinearLayout.setLayoutParams(rootLinearLayoutLayoutParams);
        mRootLinearLayout.setOrientation(LinearLayout.VERTICAL);
        // The touch listener restores this same color when a button is released.
        mRootLinearLayout.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
    }

    private void setTitleTextView() {
        LinearLayout.LayoutParams titleTextViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, convertDpToPx(DP_TITLE_TEXT_VIEW_HEIGHT));

        TextView titleTextView = new TextView(mContext);
        titleTextView.setLayoutParams(titleTextViewLayoutParams);
        titleTextView.setText(mContext.getString(R.string.collection_list_add_collection_title));
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setBackgroundColor(Color.parseColor(COLOR_TITLE_TEXT_VIEW));
        titleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Padding is in raw pixels and does not scale with density like the dp-based sizes.
        titleTextView.setPadding(50, 0, 0, 0);
        // Set with COMPLEX_UNIT_PX, so the system font scale does not enlarge it; the button text
        // sizes work the same way.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDpToPx(DP_TITLE_TEXT_VIEW_TEXT_SIZE));

        mRootLinearLayout.addView(titleTextView);
    }

    private void setCollectionEditText() {
        LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editTextLayoutParams.leftMargin = convertDpToPx(DP_COLLECTION_EDIT_TEXT_HORIZONTAL_MARGIN);
        editTextLayoutParams.rightMargin = convertDpToPx(DP_COLLECTION_EDIT_TEXT_HORIZONTAL_MARGIN);
        editTextLayoutParams.topMargin = convertDpToPx(DP_COLLECTION_EDIT_TEXT_VERTICAL_MARGIN);
        editTextLayoutParams.bottomMargin = convertDpToPx(DP_COLLECTION_EDIT_TEXT_VERTICAL_MARGIN);

        mCollectionEditText = new EditText(mContext);
        mCollectionEditText.setLayoutParams(editTextLayoutParams);
        // Html.fromHtml with the <i> tag makes the hint italic; the hint string is inserted into
        // the markup unchanged.
        mCollectionEditText.setHint(Html.fromHtml("<i>" + mContext.getString(R.string.collection_list_add_collection_hint) + "</i>"));
        mCollectionEditText.setHintTextColor(Color.parseColor(COLOR_COLLECTION_EDIT_TEXT_HINT));
        mCollectionEditText.setSingleLine(true);
        // Keeps the keyboard from switching to a full-screen extracted editor in landscape, so the
        // dialog stays visible while typing.
        mCollectionEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Private option string handed unchanged to the input method.
        mCollectionEditText.setPrivateImeOptions("disableEmoticonInput=true");
        mCollectionEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_COLLECTION_LENGTH)});
        mCollectionEditText.setFocusableInTouchMode(true);
        // Registered last in this builder, so none of the earlier setup calls reach it. It uses
        // mSubmitButton, which setSubmitButton creates later in the constructor.
        mCollectionEditText.addTextChangedListener(mTextWatcher);

        mRootLinearLayout.addView(mCollectionEditText);
    }

    private void setBottomLinearLayout() {
        LinearLayout.LayoutParams bottomLinearLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        mBottomLinearLayout = new LinearLayout(mContext);
        mBottomLinearLayout.setLayoutParams(bottomLinearLayoutLayoutParams);
        mBottomLinearLayout.setOrientation(LinearLayout.VERTICAL);

        // The divider sits above the button row inside this vertical layout.
        setHorizontalDividerImageView(mBottomLinearLayout);
        setButtonLinearLayout();

        mRootLinearLayout.addView(mBottomLinearLayout);
    }

    private void setButtonLinearLayout() {
        LinearLayout.LayoutParams buttonLinearLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        mButtonLinearLayout = new LinearLayout(mContext);
        mButtonLinearLayout.setLayoutParams(buttonLinearLayoutLayoutParams);
        mButtonLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        setCancelButton();
        // Adds cancel, the divider and submit from left to right.
        setVerticalDividerImageView(mButtonLinearLayout);
        setSubmitButton();

        mBottomLinearLayout.addView(mButtonLinearLayout);
    }

    private void setCancelButton() {
        // Width 0 with weight 1 on both buttons splits the row's remaining width equally between
        // them.
        LinearLayout.LayoutParams cancelButtonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        cancelButtonLayoutParams.weight = 1;

        mCancelButton = new Button(mContext);
        mCancelButton.setLayoutParams(cancelButtonLayoutParams);
        mCancelButton.setGravity(Gravity.CENTER);
        mCancelButton.setText(R.string.dialog_cancel);
        mCancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDpToPx(DP_BUTTON_TEXT_SIZE));
        mCancelButton.setTextColor(Color.parseColor(COLOR_BUTTON_TEXT_ENABLED));
        mCancelButton.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
        mCancelButton.setEnabled(true);
        mCancelButton.setClickable(true);
        mCancelButton.setOnTouchListener(mButtonTouchListener);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden at once; the callback and dismiss run 100 ms later on a
                // Handler bound to this thread.
                hideSoftKeyboard();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // onCanceled runs before dismiss(). dismiss() does not fire the
                        // OnCancelListener, so this is the only cancel report for a button press.
                        mCallback.onCanceled();

                        dismiss();
                    }
                }, 100);
            }
        });

        mButtonLinearLayout.addView(mCancelButton);
    }

    private void setSubmitButton() {
        LinearLayout.LayoutParams submitButtonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        submitButtonLayoutParams.weight = 1;

        mSubmitButton = new Button(mContext);
        mSubmitButton.setLayoutParams(submitButtonLayoutParams);
        mSubmitButton.setGravity(Gravity.CENTER);
        mSubmitButton.setText(R.string.dialog_submit);
        mSubmitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDpToPx(DP_BUTTON_TEXT_SIZE));
        // Starts disabled in the disabled color; only the TextWatcher enables it.
        mSubmitButton.setTextColor(Color.parseColor(COLOR_BUTTON_TEXT_DISABLED));
        mSubmitButton.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
        mSubmitButton.setClickable(true);
        mSubmitButton.setEnabled(false);
        mSubmitButton.setOnTouchListener(mButtonTouchListener);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Read after the delay, so this is the text at dispatch time: untrimmed
                        // and at most 25 characters because of the filter.
                        String collectionName = mCollectionEditText.getText().toString();

                        mCallback.onSubmitted(collectionName);

                        dismiss();
                    }
                }, 100);
            }
        });

        mButtonLinearLayout.addView(mSubmitButton);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token, so the request targets the keyboard attached to this
        // dialog's window.
        imm.hideSoftInputFromWindow(mCollectionEditText.getWindowToken(), 0);
    }
}
