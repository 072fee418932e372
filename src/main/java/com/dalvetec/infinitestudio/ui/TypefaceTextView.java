/*
 * AutofitTextView whose attribute-taking constructors set a minimum text size of 6 and apply a
 * typeface from the XML attributes, skipping the typeface in the layout editor's preview.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.util.AttributeSet;

import me.grantland.widget.AutofitTextView;

public class TypefaceTextView extends AutofitTextView {

    /**
     * Sets neither the minimum size nor a typeface.
     */
    public TypefaceTextView(Context context) {
        super(context);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinTextSize(6);
        if (!isInEditMode()) {
            TypefaceManager.setTypeface(attrs, this);
        }
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setMinTextSize(6);
        if (!isInEditMode()) {
            TypefaceManager.setTypeface(attrs, this);
        }
    }

}
