/*
 * Lists the files of the patterns folder in name order as a grid, reusing ActivityClipboard's
 * ImageAdapter and layout. The static listener must be set before the screen opens. A tap passes
 * the tapped file's full path to it and closes the screen.
 */
package com.dalvetec.infinitestudio.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The saved pattern tiles of the patterns folder; picking one hands its path to the listener,
 * which loads it as the pattern.
 */
public class ActivityPatterns extends ActivityMaster {

    /**
     * Static, so it is shared by every instance and stays set after the screen finishes. The code
     * that opens this screen sets it.
     */
    public static OnPatternSelectedListener listener;

    @Override
    protected String getTitleText() {
        return Strings.get(R.string.patterns);
    }

    @Override
    protected int getMainContent() {
        return R.layout.activity_export;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> patterns = new ArrayList<>();
        // A missing patterns folder gives an empty grid, and empty_text is shown.
        String[] names = new File(FileManager.getPatternsPath()).list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                patterns.add(FileManager.getFilePath(FileManager.getPatternsPath(), name));
            }
        }
        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(new ActivityClipboard.ImageAdapter(this, patterns));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener, a tap only closes the screen.
                if (listener != null)
                    listener.loadPattern(patterns.get(position));
                finish();
            }
        });
        findViewById(R.id.empty_text).setVisibility(patterns.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * loadPattern receives the full file path of the tapped tile, not a bare name.
     */
    public interface OnPatternSelectedListener {
        void loadPattern(String id);
    }
}
