/*
 * Builds a dialog, with the fullscreen window flag, from the custom_l_dialog layout and drives it
 * through lookups into that layout instead of AlertDialog's own views: title, message, header,
 * content container, a row of side-by-side buttons and a stacked button column, each revealed only
 * when its setter is called. setOptions and showDropDown both turn a list of MenuOption objects
 * into rows through getOptionsItem. setOptions puts them inside the dialog, and showDropDown puts
 * them in a PopupWindow centred on an anchor view. The popup field is shared with dismiss, so
 * closing the dialog also closes the last popup opened.
 */
package com.dalvetec.infinitestudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.ui.PanelDrawable;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.TypefaceTextView;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.util.List;

public class CustomDialog extends AlertDialog {

    private Activity activity;

    private DialogInterface.OnDismissListener listener;
    /**
     * Most recent PopupWindow from showDropDown or popup, null until one of them runs; each call
     * replaces it, so dismiss() closes only the latest.
     */
    private PopupWindow popup;


    public CustomDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.custom_l_dialog);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets text fields placed in the container take focus and
        // bring up an input method.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        if(Build.VERSION.SDK_INT < 21) {
            findViewById(R.id.panel).setBackgroundDrawable(new PanelDrawable());
        } else {
            // the theme's foreground colour, as the popups have
            findViewById(R.id.panel).setBackgroundColor(ColorUtils.getOpaqueColor(ThemeManager.getForegroundColor()));
        }
    }

    /**
     * Like the setters below, this finds its views in custom_l_dialog, which onCreate installs, so
     * it must run after the dialog is created. It overloads rather than overrides
     * AlertDialog.setTitle(CharSequence), so a non-String argument goes to AlertDialog's own
     * title.
     */
    public void setTitle(String title) {
        findViewById(R.id.title_text).setVisibility(View.VISIBLE);
        ((TypefaceTextView)findViewById(R.id.title_text)).setText(title);
    }

    @Override
    public void setView(View view) {
        ViewGroup container = ((ViewGroup) findViewById(R.id.container));
        container.removeAllViews();
        container.addView(view);
    }

    public void setHeaderView(View view) {
        ViewGroup header = ((ViewGroup) findViewById(R.id.header));
        header.removeAllViews();
        header.addView(view);
    }

    /**
     * Adds one row per option, in list order; an empty list still replaces the container content
     * with an empty options view.
     */
    public void setOptions(List<MenuOption> options) {
        View view = getLayoutInflater().inflate(R.layout.design_options, null);
        ViewGroup container = view.findViewById(R.id.container);

        for(MenuOption option : options) {
            View item = getOptionsItem(option);
            container.addView(item);
        }

        setView(view);
    }

    public View getOptionsItem(MenuOption option) {
        final View view;
        // InktoberLegalMenuOption rows use a fixed layout with no text, click handler or icon;
        // every other option gets the generic row below.
        if(option instanceof InktoberLegalMenuOption) {
            view = getLayoutInflater().inflate(R.layout.inktober_legal_item, null);
        } else {
            view = getLayoutInflater().inflate(R.layout.design_options_item, null);
            ((TypefaceTextView)view.findViewById(R.id.text)).setText(option.name);
            // The click runs only the option's action; nothing here dismisses the dialog or popup.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    option.onClicked();
                }
            });
            UIManager.setPressAction(view);

            ImageView icon = view.findViewById(R.id.text_icon);
            ImageView image = view.findViewById(R.id.text_image);
            if(option.hasIcon) {
                icon.setColorFilter(ThemeManager.getIconColor());
                icon.setImageResource(option.resId);
            } else {
                icon.setVisibility(View.GONE);
            }
            if(option.hasImage) {
                image.setImageResource(option.imageId);
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Calling again relabels the same view and replaces its handler. The listener runs before
     * dismiss(), so the dialog's views are still on screen when it reads them.
     */
    public void setNeutralButton(String text, View.OnClickListener listener) {
        findViewById(R.id.buttons).setVisibility(View.VISIBLE);
        TypefaceTextView neutralButton = findViewById(R.id.neutral_button);
        neutralButton.setVisibility(View.VISIBLE);
        neutralButton.setText(text);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        UIManager.setPressAction(neutralButton);

        updateSeparators();
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        findViewById(R.id.buttons).setVisibility(View.VISIBLE);
        TypefaceTextView loadButton = findViewById(R.id.positive_button);
        loadButton.setVisibility(View.VISIBLE);
        loadButton.setText(text);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        UIManager.setPressAction(loadButton);
        updateSeparators();
    }

    /**
     * Negative buttons call cancel() rather than dismiss(), so a cancel listener on the dialog
     * also fires; cancel() then dismisses, which closes any popup too.
     */
    public void setNegativeButton(String text, View.OnClickListener listener) {
        findViewById(R.id.buttons).setVisibility(View.VISIBLE);
        TypefaceTextView cancelButton = findViewById(R.id.negative_button);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(text);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                cancel();
            }
        });
        UIManager.setPressAction(cancelButton);
        updateSeparators();
    }

    /**
     * The stacked column is separate from the side-by-side row; if both kinds of setter are
     * called, both are visible.
     */
    public void setPositiveStackedButton(String text, View.OnClickListener listener) {
        findViewById(R.id.stacked_buttons).setVisibility(View.VISIBLE);
        TypefaceTextView confirm = findViewById(R.id.dialog_custom_confirm_stacked);
        confirm.setVisibility(View.VISIBLE);
        confirm.setText(text);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        UIManager.setPressAction(confirm);
        updateSeparators();
    }

    /**
     * The stacked confirm button wins when its column is visible, even if the row is too; with
     * neither visible, nothing happens. performClick runs the same handler as a tap, including
     * dismiss().
     */
    public void performPositiveClick() {
        if(findViewById(R.id.stacked_buttons).getVisibility() == View.VISIBLE) {
            findViewById(R.id.dialog_custom_confirm_stacked).performClick();
        } else if(findViewById(R.id.buttons).getVisibility() == View.VISIBLE) {
            findViewById(R.id.positive_button).performClick();
        }
    }

    public void setNeutralStackedButton(String text, View.OnClickListener listener) {
        findViewById(R.id.stacked_buttons).setVisibility(View.VISIBLE);
        TypefaceTextView cancel = findViewById(R.id.dialog_custom_neutral_stacked);
        cancel.setVisibility(View.VISIBLE);
        cancel.setText(text);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        UIManager.setPressAction(cancel);
        updateSeparators();
    }

    public void setNegativeStackedButton(String text, View.OnClickListener listener) {
        findViewById(R.id.stacked_buttons).setVisibility(View.VISIBLE);
        TypefaceTextView cancel = findViewById(R.id.dialog_custom_cancel_stacked);
        cancel.setVisibility(View.VISIBLE);
        cancel.setText(text);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                cancel();
            }
        });
        UIManager.setPressAction(cancel);
        updateSeparators();
    }

    @Override
    public void setMessage(CharSequence message) {
        TypefaceTextView text = findViewById(R.id.message_text);
        text.setVisibility(View.VISIBLE);
        // toString() drops any spans, so styled text shows plain.
        text.setText(message.toString());
    }

    private void updateSeparators() {
    }

    /**
     * Shows the same rows as setOptions, but in a PopupWindow over anchor instead of inside the
     * dialog.
     */
    public void showDropDown(Context context, View anchor, List<MenuOption> options) {
        int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_medium);
        View viewGroup =  getLayoutInflater().inflate(R.layout.design_options, null);
        ViewGroup container = viewGroup.findViewById(R.id.container);
        container.setPadding(padding, padding, padding, padding);
        View first = null;
        for(MenuOption option : options) {
            View item = getOptionsItem(option);
            if(first == null) first = item;
            container.addView(item);
        }
        popup = new PopupWindow(viewGroup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // On API 21 and later the popup gets 2dp rounded corners tinted with the opaque foreground
        // colour and a 10dp shadow; older versions paint PanelDrawable on the content and use the
        // indent drawable as the window background.
        if(Build.VERSION.SDK_INT >= 21) {
            float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, Main.res.getDisplayMetrics());
            ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null));
            shape.setTint(ColorUtils.getOpaqueColor(ThemeManager.getForegroundColor()));
            popup.setBackgroundDrawable(shape);
            popup.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, Main.res.getDisplayMetrics()));
        } else {
            viewGroup.setBackgroundDrawable(new PanelDrawable());
            popup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.indent));
        }
        // Focusable so the popup takes key input and, with a background set, closes on touches
        // outside it.
        popup.setFocusable(true);
        viewGroup.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // showAsDropDown offsets from the anchor's bottom-left, so going half the anchor width
        // right and half its height up reaches its centre, and subtracting half the popup size
        // centres the popup there. For a 100x40 anchor and a 200x120 popup, x = 50 - 100 = -50 and
        // y = -20 - 60 = -80.
        final int xOffset = anchor.getWidth()/2;
        final int yOffset = -anchor.getHeight()/2;
        int width = viewGroup.getMeasuredWidth()/2;
        int height = viewGroup.getMeasuredHeight()/2;
        int x = -width + xOffset;
        int y = -height + yOffset;
        int maxHeight = popup.getMaxAvailableHeight(anchor);
        int[] pos = new int[2];
        anchor.getLocationInWindow(pos);
        // keep the popup centered on the anchor but inside the available height
        if(-y > maxHeight) {
            y = -maxHeight;
        } else if(pos[1] + y < 0) {
            // If the anchor's top plus y falls above the window top, y = -pos[1] - anchorHeight
            // puts the popup's top at window y 0.
            y = -pos[1] - anchor.getHeight();
        } else if(pos[1] + y + height*2 > maxHeight) {
            // height*2 is the full popup height, and the excess below maxHeight is moved up. With
            // maxHeight 500, pos[1] 480, y -80 and height 60, 480 - 80 + 120 = 520, so y becomes
            // -100.
            y += maxHeight - (pos[1] + y + height*2);
        }

        popup.showAsDropDown(anchor, x, y);
    }

    /**
     * Shows a caller-supplied view with the same styling and centring as showDropDown, except that
     * the anchor position is read on screen and an over-tall popup is pinned to -anchorHeight.
     */
    public void popup(Context context, View view, View anchor) {
        int opaque = ColorUtils.getOpaqueColor(ThemeManager.getForegroundColor());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(params);
        // Touches that no child consumes are reported as handled by the root view.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(Build.VERSION.SDK_INT >= 21) {
            float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, Main.res.getDisplayMetrics());
            ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null));
            shape.setTint(opaque);
            popup.setBackgroundDrawable(shape);
            popup.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, Main.res.getDisplayMetrics()));
        } else {
            view.setBackgroundDrawable(new PanelDrawable(opaque));
            popup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.indent));
        }
        popup.setFocusable(true);
        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int[] location = new int[2];
        int xOffset = anchor.getWidth()/2;
        int yOffset = -anchor.getHeight()/2;
        int maxHeight = popup.getMaxAvailableHeight(anchor);
        anchor.getLocationOnScreen(location);

        int anchorHeight = anchor.getHeight();
        int width = view.getMeasuredWidth()/2;
        int height = view.getMeasuredHeight()/2;
        int x = -width + xOffset;
        int y = -height + yOffset;
        if(-y > maxHeight) {
            y = -anchorHeight;
        } else if(location[1] + y < 0) {
            y = -location[1] - anchorHeight;
        } else if(location[1] + y + height*2 > maxHeight) {
            y += maxHeight - (location[1] + y +  height*2);
        }
        popup.showAsDropDown(anchor, x, y);
    }

    @Override
    public void dismiss() {
        // Every dialog button and cancel() end here, so they all close the latest popup as well.
        super.dismiss();
        if(popup != null) popup.dismiss();
    }

    /**
     * Null until showDropDown or popup runs; it is still returned after being dismissed.
     */
    public PopupWindow getPopup() {
        return popup;
    }
}
