/*
 * Builds the color panel. setupView puts a fresh picker in the layout's container, loads the
 * shared recent-color history if it is still empty, and lists that history as tappable cells. A
 * settled color goes to the caller's listener, joins the history, is saved and redraws the cells,
 * while colors still in motion reach only the listener. The static floatingWheel holds the last
 * picker set up as floating, and updateFloatingWheel pushes the engine's brush color into it.
 */
package com.dalvetec.painter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.color.ColorHistory;
import com.dalvetec.infinitestudio.color.ColorPickerManager;
import com.dalvetec.infinitestudio.color.ColorPickerView;

/**
 * The color panel: the picker of the type chosen in the settings (ColorPickerManager.type) beside
 * its palette of recent colors (ColorHistory, kept in color-history.json). setupView fills a panel
 * the caller shows. The floating wheel is the panel that follows the brush color, so a color set
 * elsewhere (the eyedropper, a swatch) is shown by updateFloatingWheel.
 */
public class PainterColorPickerDialog {

    /**
     * The last picker set up with floating true. Nothing here clears it; only a later floating
     * setup replaces it.
     */
    private static ColorPickerView floatingWheel;

    /**
     * view holds @id/color_picker_container, @id/color_history and @id/close (layout color_picker).
     * The picker starts at color without telling the listener; each chosen color joins the history.
     * floating makes this picker the one that follows the brush color.
     */
    public static void setupView(final Activity activity, final LayoutInflater inflater, View view, final ColorPickerView.OnColorChangeListener listener, View.OnClickListener closeListener, int color, boolean floating) {
        ViewGroup container = view.findViewById(R.id.color_picker_container);
        // Emptying the container first keeps a single picker when the same layout is set up again.
        container.removeAllViews();
        final ColorPickerView picker = (ColorPickerView) ColorPickerManager.getColorPickerView(activity);
        container.addView(picker, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        picker.setPreviousColor(color);

        final GridLayout history = view.findViewById(R.id.color_history);
        history.setColumnCount(ColorHistory.ROW);
        // The history is read only while it is empty in memory, so a history that is already
        // loaded and not empty is not read again. A failed read starts a fresh history through
        // init.
        if (ColorHistory.colors.isEmpty()) {
            try {
                ColorHistory.load();
            } catch (Exception e) {
                ColorHistory.init();
            }
        }
        fillHistory(inflater, history, picker);

        picker.setOnColorChangeListener(new ColorPickerView.OnColorChangeListener() {
            @Override
            public void colorChanged(int c) {
                listener.colorChanged(c);
                // Every settled color is saved at once. A failed save is only logged, and the
                // cells are still redrawn from the history in memory.
                ColorHistory.add(c);
                try {
                    ColorHistory.save();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fillHistory(inflater, history, picker);
            }

            @Override
            public void colorChanging(int c) {
                listener.colorChanging(c);
            }
        });

        view.findViewById(R.id.close).setOnClickListener(closeListener);
        if (floating) floatingWheel = picker;
    }

    /** One cell per history entry, ROW to a row; a tap picks that color. */
    private static void fillHistory(LayoutInflater inflater, GridLayout history, final ColorPickerView picker) {
        history.removeAllViews();
        // The cells are rebuilt from scratch each time. Each click handler keeps its own color c,
        // so a tap hands that exact color to picker.update.
        for (final int c : ColorHistory.getHistory(ColorHistory.MAX_SIZE)) {
            View cell = inflater.inflate(R.layout.thumb_color, history, false);
            cell.findViewById(R.id.surface).setBackgroundColor(c);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    picker.update(c);
                }
            });
            history.addView(cell);
        }
    }

    /** Shows the brush color on the floating wheel, if one is set up; listeners are not told. */
    public static void updateFloatingWheel() {
        if (floatingWheel == null) return;
        // The color is read from the engine on each call, so this has to run after the brush color
        // has changed.
        floatingWheel.setPreviousColor(PainterLib.getColor());
        floatingWheel.update();
    }
}
