/*
 * getTypeface caches by file name, so each asset is read at most once per process; a font that is
 * not found is cached as Typeface.DEFAULT too and not looked up again. setTypeface always asks for
 * roboto.ttf through that cache. The cache is a static map shared by all callers.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's fonts, loaded once each from assets/fonts; a font the app does not ship is the
 * system's default sans-serif (Roboto on Android).
 */
public class TypefaceManager {

    private static final String DEFAULT_FONT = "roboto.ttf";
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static Typeface getTypeface(Context context, String name) {
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
            try {
                String path = "fonts/" + name;
                // Opening and closing the asset only tests that it exists; an IOException leaves
                // Typeface.DEFAULT in place.
                context.getAssets().open(path).close();
                typeface = Typeface.createFromAsset(context.getAssets(), path);
            } catch (IOException e) {
                // not shipped: system font
            }
            // The fallback is cached as well, so a missing font costs one failed open.
            typefaces.put(name, typeface);
        }
        return typeface;
    }

    /** Gives a text view from a layout the app font, keeping the bold/italic style the layout set. */
    public static void setTypeface(AttributeSet attrs, TextView view) {
        // A view with no typeface set counts as NORMAL; otherwise its bold or italic style carries
        // over.
        int style = view.getTypeface() == null ? Typeface.NORMAL : view.getTypeface().getStyle();
        // The two-argument setTypeface applies that style to the app font.
        view.setTypeface(getTypeface(view.getContext(), DEFAULT_FONT), style);
    }
}
