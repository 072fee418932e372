/*
 * Pairs a key code and an exact set of modifiers with an id and a display name, so one key press
 * can be matched against it and shown as a readable label.
 */
package com.dalvetec.infinitestudio.ui;

import android.view.KeyEvent;

/**
 * A keyboard shortcut: a key with its Ctrl/Alt/Shift modifiers, the name shown in the shortcut
 * list, and the id by which the UI gives its action.
 */
public class KeyCommand {

    public interface Action {
        void run();
    }

    public final int id;
    public final String name;
    public final int keyCode;
    public final boolean ctrl, alt, shift;
    /**
     * Null until the UI supplies one for the id; KeyCommandGroup skips a command whose action is
     * null.
     */
    public Action action;

    public KeyCommand(int id, String name, int keyCode, boolean ctrl, boolean alt, boolean shift) {
        this.id = id;
        this.name = name;
        this.keyCode = keyCode;
        this.ctrl = ctrl;
        this.alt = alt;
        this.shift = shift;
    }

    public boolean matches(int keyCode, boolean ctrl, boolean alt, boolean shift) {
        // The modifiers must match exactly, so Ctrl+Z does not fire a Ctrl+Shift+Z command.
        return this.keyCode == keyCode && this.ctrl == ctrl && this.alt == alt && this.shift == shift;
    }

    /** The keys as shown to the user, e.g. "Ctrl+Shift+Z". */
    public String getKeysText() {
        // KeyEvent names keys like KEYCODE_Z, so dropping the prefix leaves Z.
        String label = KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", "");
        return (ctrl ? "Ctrl+" : "") + (alt ? "Alt+" : "") + (shift ? "Shift+" : "") + label;
    }
}
