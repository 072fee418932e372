/*
 * Static holders only, with no methods, so every reader and writer works on the same list and
 * listener directly.
 */
package com.dalvetec.infinitestudio.color;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The swatch palette of the open project, shared through static state: the swatch panel edits it,
 * the renderer loads it from the engine with a project and hands it back when the project is saved.
 * The listener is told (with a null view) when a color joins the history.
 */
public class ColorBook {

    /**
     * Packed ARGB color ints, in swatch order.
     */
    public static List<Integer> colors = new ArrayList<>();

    public static View.OnClickListener listener;
}
