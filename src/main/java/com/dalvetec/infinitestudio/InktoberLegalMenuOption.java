/*
 * A menu entry with an empty name that CustomDialog lays out as the legal notice instead of a text
 * option.
 */
package com.dalvetec.infinitestudio;

/**
 * The Inktober legal notice shown as a row of a menu; CustomDialog gives it its own layout and
 * it does nothing when touched.
 */
public class InktoberLegalMenuOption extends MenuOption {

    public InktoberLegalMenuOption(int order) {
        super("", order);
    }

    @Override
    public void onClicked() {
    }
}
