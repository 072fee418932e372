/*
 * A negative radius gives half-circle ends; 12dp by 4dp padding and no edge.
 */
package com.dalvetec.infinitestudio.ui;

/** Pill behind a short message (the zoom level) in the theme's foreground colour. */
public class ToastDrawable extends PanelDrawable {

	public ToastDrawable() {
		super(ThemeManager.getForegroundColor(), -1, 12, 4);
	}
}
