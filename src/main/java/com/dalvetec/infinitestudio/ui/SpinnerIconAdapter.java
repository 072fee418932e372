/*
 * ArrayAdapter inflates the platform spinner layouts and fills in the text; each view it returns
 * is then recoloured with the theme's icon colour on every bind, so reused views follow the
 * current theme.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter over a list of names, in the theme's icon colour; the closed spinner shows the
 * chosen name with a drop-down arrow after it.
 */
public class SpinnerIconAdapter extends ArrayAdapter<String> {

	public SpinnerIconAdapter(Context context, String[] items) {
		// Both platform layouts are single TextViews, which the casts below rely on.
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setTextColor(ThemeManager.getIconColor());
		// mutate gives this arrow its own state, so the tint does not reach other users of the
		// same drawable.
		Drawable arrow = getContext().getResources().getDrawable(android.R.drawable.arrow_down_float).mutate();
		arrow.setColorFilter(ThemeManager.getIconColor(), PorterDuff.Mode.SRC_IN);
		// Puts the arrow after the text, on the right side.
		view.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getDropDownView(position, convertView, parent);
		view.setTextColor(ThemeManager.getIconColor());
		return view;
	}
}
