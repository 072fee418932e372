/*
 * Uses PanelDrawable's protected constructor with a 4dp corner and no padding, so no edge is
 * drawn.
 */
package com.dalvetec.infinitestudio.ui;

/** Background of a group of settings: a faint tint of the theme's icon colour over the panel. */
public class SectionDrawable extends PanelDrawable {

	public SectionDrawable() {
		super((ThemeManager.getIconColor() & 0xFFFFFF) | 0x1A000000, 4, 0, 0);
	}
}
