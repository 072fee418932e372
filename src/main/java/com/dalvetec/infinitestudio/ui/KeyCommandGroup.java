/*
 * Keeps its commands in the order they were added; a key lookup walks them in that order and runs
 * the first one whose keys match and whose action is set.
 */
package com.dalvetec.infinitestudio.ui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shortcuts that belong together under one heading of the shortcut list, made for one activity.
 */
public class KeyCommandGroup {

    public final Activity activity;
    public final String name;
    public final List<KeyCommand> commands = new ArrayList<KeyCommand>();

    public KeyCommandGroup(Activity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    public void add(KeyCommand command) {
        commands.add(command);
    }

    /** Runs the first command of this group bound to the keys; false if none is. */
    public boolean handled(int keyCode, boolean ctrl, boolean alt, boolean shift) {
        for (KeyCommand command : commands) {
            // A matching command with no action is passed over, so a later command bound to the
            // same keys can still run.
            if (command.matches(keyCode, ctrl, alt, shift) && command.action != null) {
                command.action.run();
                return true;
            }
        }
        return false;
    }
}
