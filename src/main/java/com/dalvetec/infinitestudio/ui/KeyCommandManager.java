/*
 * Keeps the static list of groups: init replaces it, load fills in the actions, and
 * getShortcutListView reads it. That method builds a fresh vertical list on each call, with a bold
 * title for each group followed by one row per command, coloured from ThemeManager.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the keyboard shortcuts in force and builds the list of them that UI shows while Ctrl is
 * held.
 */
public class KeyCommandManager {

    public static List<KeyCommandGroup> keyCommandGroups = new ArrayList<KeyCommandGroup>();

    public static void init(List<KeyCommandGroup> groups) {
        // The caller's list itself is kept, not a copy, so later changes to it show here too.
        keyCommandGroups = groups;
    }

    /** Gives every command the action the UI has for its id in the group's activity. */
    public static void load(UI ui) {
        for (KeyCommandGroup group : keyCommandGroups) {
            for (KeyCommand command : group.commands) {
                // Walks every command on each call, so calling load again replaces all actions; a
                // null from the UI leaves that command inactive.
                command.action = ui.getShortcutAction(group.activity, command.id);
            }
        }
    }

    public static View getShortcutListView(Context context) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels; e.g. density 2 gives 32.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);
        list.setBackgroundColor(ThemeManager.getForegroundColor());
        for (KeyCommandGroup group : keyCommandGroups) {
            TextView title = new TextView(context);
            title.setText(group.name);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextColor(ThemeManager.getIconColor());
            list.addView(title);
            for (KeyCommand command : group.commands) {
                TextView row = new TextView(context);
                // Name and keys share one TextView, joined by four spaces, e.g. "Redo
                // Ctrl+Shift+Z".
                row.setText(command.name + "    " + command.getKeysText());
                row.setTextColor(ThemeManager.getIconColor());
                list.addView(row);
            }
        }
        return list;
    }
}
