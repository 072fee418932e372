/*
 * Saves bitmaps as PNGs named with a timestamp in the clipboard folder under the extra path, and
 * shows them back as a grid. getClippings lists the folder once, and that same list backs the
 * grid, so a tap's position indexes straight into it. ImageAdapter is also used by
 * ActivityPatterns for its own grid of image files.
 */
package com.dalvetec.infinitestudio.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Clippings: selections saved as PNGs in the clipboard folder. Picking one stores its path as
 * "FILE_PATH", where ImageRetriever reads a clipboard result, and returns RESULT_OK.
 */
public class ActivityClipboard extends ActivityMaster {

    public static String getClipboardPath() {
        return FileManager.getFilePath(FileManager.getExtraPath(), "clipboard");
    }

    /**
     * Each save makes a new file, clipping_<millis>.png, creating the folder if needed. PNG is
     * lossless, so the quality value does not change the file. Failures are only printed; the
     * caller is not told.
     */
    public static void save(Bitmap bitmap) {
        String dir = getClipboardPath();
        new File(dir).mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(FileManager.getFilePath(dir, "clipping_" + System.currentTimeMillis() + ".png"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Paths of the clippings, newest first. */
    public static List<String> getClippings() {
        // A missing folder gives an empty list. Names are sorted in reverse string order. Because
        // the names share a prefix and their millisecond stamps have the same length, this is
        // newest first, e.g. clipping_1200.png before clipping_1100.png.
        List<String> clippings = new ArrayList<>();
        String[] names = new File(getClipboardPath()).list();
        if (names == null) return clippings;
        Arrays.sort(names, Collections.reverseOrder());
        for (String name : names) {
            clippings.add(FileManager.getFilePath(getClipboardPath(), name));
        }
        return clippings;
    }

    @Override
    protected String getTitleText() {
        return Strings.get(R.string.clipboard);
    }

    @Override
    protected int getMainContent() {
        // The export screen's layout is reused; onCreate needs its grid and empty_text views.
        return R.layout.activity_export;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> clippings = getClippings();
        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(new ImageAdapter(this, clippings));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The path is committed before the result is set, so it is already stored when the
                // caller gets RESULT_OK.
                PreferenceManager.getDefaultSharedPreferences(ActivityClipboard.this).edit().putString("FILE_PATH", clippings.get(position)).commit();
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
        // The empty_text view shows only when there are no clippings.
        findViewById(R.id.empty_text).setVisibility(clippings.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Grid cells showing each image file with its name. */
    static class ImageAdapter extends ArrayAdapter<String> {

        /**
         * Each cell uses the export_item layout, and the list of paths is the adapter's data.
         */
        ImageAdapter(android.content.Context context, List<String> paths) {
            super(context, R.layout.export_item, paths);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled cell is reused, and only a new one is inflated. Each bind decodes the
            // whole file at full size on the UI thread.
            if (view == null)
                view = View.inflate(getContext(), R.layout.export_item, null);
            String path = getItem(position);
            ((ImageView) view.findViewById(R.id.preview)).setImageBitmap(BitmapFactory.decodeFile(path));
            ((TextView) view.findViewById(R.id.small_name)).setText(new File(path).getName());
            return view;
        }
    }
}
