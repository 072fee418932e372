/*
 * A 4dp corner with 8dp padding at the sides and 4dp above and below, and no edge.
 */
package com.dalvetec.infinitestudio.ui;

/** Tool tip background: the theme's translucent tile colour, with room around the text. */
public class TileDrawable extends PanelDrawable {

	public TileDrawable() {
		super(ThemeManager.getTileColor(), 4, 8, 4);
	}
}
