/*
 * Base for screen UIs: subclasses bind and update views and supply key command groups, a hover
 * container and popup state. handleShortcutKeys shows a shortcut list while Ctrl is held, hides it
 * on any other key event and dispatches key-ups to the command groups. Helpers set up press
 * ripples and slider controls.
 */
package com.dalvetec.infinitestudio.ui;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.dalvetec.infinitestudio.Main;

import java.util.List;

public abstract class UI{

    private View shortcutList;
    /**
     * True from a Ctrl press until the next key event that is not a Ctrl press.
     */
    private boolean preparingToShowShortcuts;

    public abstract void bind(Activity act);

    public abstract void update(Activity act);

    public void setupKeyCommands(Activity act){
        // Groups must be registered before load applies saved bindings to this UI.
        KeyCommandManager.init(getDefaultKeyCommandGroups(act));
        KeyCommandManager.load(this);
    }

    public abstract int getContentId();

    public abstract List<KeyCommandGroup> getDefaultKeyCommandGroups(Activity act);

    protected abstract KeyCommand.Action getShortcutAction(Activity act, int id);

    public abstract ViewGroup getHoverContainer();

    public abstract boolean isPopupShowing();

    public boolean handleShortcutKeys(final Activity activity, KeyEvent event){
        final ViewGroup hoverContainer = getHoverContainer();
        if(event.getAction() == KeyEvent.ACTION_DOWN &&
                (event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_CTRL_RIGHT)) {
            // Key repeats while Ctrl is held post no further timers.
            if(!preparingToShowShortcuts) {
                preparingToShowShortcuts = true;
                // holding Ctrl for a second shows the shortcut list
                hoverContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the timer fires: any key event in between clears the flag
                        // and the list is not added.
                        if(preparingToShowShortcuts && shortcutList == null) {
                            shortcutList = KeyCommandManager.getShortcutListView(activity);
                            shortcutList.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                            hoverContainer.addView(shortcutList);
                        }
                    }
                }, 1000);
            }
            // Ctrl presses are always consumed.
            return true;
        } else {
            // Any other event, including releasing Ctrl, hides the list and cancels a pending
            // show.
            if(shortcutList != null) hoverContainer.removeView(shortcutList);
            preparingToShowShortcuts = false;
            shortcutList = null;
        }

        // While a popup is showing, the command groups are not consulted.
        if(isPopupShowing()) {
            return shortcutList != null;
        }
        if(event.getAction() == KeyEvent.ACTION_UP) {
            // Only key-ups run commands; the first group that handles the key stops the loop.
            for(KeyCommandGroup group : KeyCommandManager.keyCommandGroups) {
                if(group.handled(event.getKeyCode(), event.isCtrlPressed(), event.isAltPressed(), event.isShiftPressed()))
                    return true;
            }
        }
        return false;
    }
    
    public void setPressAction(final View view) {
    	view.getAlpha();
    	final RippleDrawable ripple = new RippleDrawable();
    	view.setBackgroundDrawable(ripple);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                	// The ripple starts from the touch point; returning false lets normal clicks
                	// proceed.
                	ripple.setHotSpot(event.getX(), event.getY());
                }
                return false;
            }
        });
    }

    public void setSliderControl(Context context, CustomSeekBar control, OnDisplayProgressValue display, SeekBar.OnSeekBarChangeListener listener){
    	control.setThumb(new KnobDrawable());
    	// Half of 28 dp, e.g. density 2 gives 56 px and a padding of 28 px on each side.
    	int padding = (int)(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 28, Main.res.getDisplayMetrics())/2);
    	 control.setPadding(padding, padding, padding, padding);
    	 control.setOnSeekBarChangeListener(listener);
    }

    /**
     * Formats a progress value as display text.
     */
    public interface OnDisplayProgressValue {
        String getDisplayValue(float progressValue);
    }

}
