/*
 * A BrushFolder whose brushes come only from its JSON file. BrushPackManager sets its name from
 * the file name before init, and getFolderLocation tells the base class where that file lives.
 */
package com.dalvetec.painter.brushes.brushfolders;

import android.app.Activity;

import com.dalvetec.infinitestudio.FileManager;

/**
 * A folder the user made or imported with a brush pack: it has no default brushes, shows the first
 * letters of its name as its icon, and keeps its JSON in the custom brush folders path.
 */
public class CustomBrushFolder extends BrushFolder {

    public CustomBrushFolder(Activity context) {
        super(context);
    }

    /** Also loads the brushes from the folder's JSON (restore runs it again). */
    @Override
    public void init() {
        super.init();
        refresh();
    }

    @Override
    public int getId() {
        // 0 marks a custom folder; the Downloaded folder returns 1.
        return 0;
    }

    @Override
    public String getFolderLocation() {
        return FileManager.getCustomBrushFoldersPath();
    }
}
