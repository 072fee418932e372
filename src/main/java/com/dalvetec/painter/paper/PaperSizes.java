/*
 * Offers a fixed list of paper sizes as a drop-down and writes the chosen one into PainterLib's
 * new project width and height. It keeps whichever orientation the new project already has.
 * getSizeFromRatio separately fits a width to height ratio into a pixel budget.
 */
package com.dalvetec.painter.paper;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.painter.PainterLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Standard paper sizes for a new project, in pixels at 300 dpi (portrait).
 */
public class PaperSizes {

    private static final String[] NAMES = {"A3", "A4", "A5", "US Letter", "US Legal", "Tabloid"};
    /**
     * Width and height for the entry of NAMES at the same index, always portrait (width below
     * height). show swaps them for a landscape project.
     */
    private static final int[][] SIZES = {{3508, 4961}, {2480, 3508}, {1748, 2480}, {2550, 3300}, {2550, 4200}, {3300, 5100}};

    /**
     * Returns the width and height with the ratio ratio[0] : ratio[1] whose area is as large as
     * possible without exceeding area.
     */
    public static int[] getSizeFromRatio(int[] ratio, int area) {
        // For ratio 16:9 and area 1,000,000, r ≈ 1.778, so w = (int) √1,777,778 = 1333 and h =
        // (int) (1333 / 1.778) = 749, an area of 998,417. Truncating both sides keeps the product
        // within area. Since r is a double, area * r is computed as a double and cannot overflow
        // an int.
        double r = ratio[0] / (double) ratio[1];
        // The max with 1 keeps both sides at least one pixel when area is 0 or very small.
        int w = Math.max(1, (int) Math.sqrt(area * r));
        int h = Math.max(1, (int) (w / r));
        return new int[]{w, h};
    }

    /**
     * Lists the paper sizes under anchor; the picked one becomes the new project size, turned to
     * the orientation the new project has now, and then listener runs.
     */
    public static void show(Activity activity, View anchor, final OnClickListener listener) {
        final CustomDialog dialog = new CustomDialog(activity);
        List<MenuOption> options = new ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            final int[] size = SIZES[i];
            options.add(new MenuOption(NAMES[i] + "  " + size[0] + " x " + size[1], i) {
                @Override
                public void onClicked() {
                    dialog.dismiss();
                    // A square project counts as portrait. A 4000 x 3000 project picking A4
                    // becomes 3508 x 2480.
                    boolean landscape = PainterLib.getNewProjectWidth() > PainterLib.getNewProjectHeight();
                    PainterLib.setNewProjectWidth(landscape ? size[1] : size[0]);
                    PainterLib.setNewProjectHeight(landscape ? size[0] : size[1]);
                    // The listener is optional and is given a null view.
                    if (listener != null) listener.onClick(null);
                }
            });
        }
        dialog.showDropDown(activity, anchor, options);
    }
}
