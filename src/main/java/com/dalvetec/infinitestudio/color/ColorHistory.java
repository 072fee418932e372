/*
 * Keeps a shared list of picked colors, newest first, seeded with twelve defaults by init and
 * capped at MAX_SIZE by add. add skips a color within THRESHOLD of an existing entry on every RGB
 * channel. When add inserts, it notifies colorChangeListener and ColorBook.listener. save writes
 * the list as JSON to color-history.json in the temp project path, and load reads it back after
 * resetting to the defaults. add, getColorsJSON, load and getHistory lock the list, while getColor
 * and setColor read and write it without locking.
 */
package com.dalvetec.infinitestudio.color;

import android.graphics.Color;

import com.dalvetec.infinitestudio.FileManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ColorHistory {

    public static final int ROW = 2;
    public static final int MAX_SIZE = 12;
    public static final int THRESHOLD = 5;

    public static List<Integer> colors = new ArrayList<>();

    public static ColorPickerView.OnColorChangeListener colorChangeListener;

    public static final String JSON_COLORS = "colors";

    /**
     * Clears first, so a repeat call resets the list rather than appending to it; the twelve
     * defaults exactly fill MAX_SIZE.
     */
    public static void init(){
        colors.clear();
        colors.add(Color.rgb(250, 84, 34));
        colors.add(Color.rgb(249, 152, 39));
        colors.add(Color.rgb(248, 187, 44));

        colors.add(Color.rgb(254, 252, 75));
        colors.add(Color.rgb(208, 232, 65));
        colors.add(Color.rgb(104, 174, 59));

        colors.add(Color.rgb(24, 146, 204));
        colors.add(Color.rgb(16, 79, 250));
        colors.add(Color.rgb(61, 20, 161));

        colors.add(Color.rgb(133, 23, 172));
        colors.add(Color.rgb(165, 29, 76));
        colors.add(Color.rgb(251, 43, 36));
    }

    public static synchronized void add(int color){
        synchronized (colors){
            int index = -1;
            // Example with THRESHOLD 5: adding rgb(252, 86, 30) against the default rgb(250, 84,
            // 34) gives channel differences 2, 2 and 4, all below 5, so index becomes 0 and
            // nothing is inserted. Alpha is not compared.
            for (int i = 0; i < colors.size(); i++) {
                int test = colors.get(i);
                //look for a close match already in the history
                if(Math.abs(Color.red(test) - Color.red(color)) < THRESHOLD
                        && Math.abs(Color.green(test) - Color.green(color)) < THRESHOLD
                        && Math.abs(Color.blue(test) - Color.blue(color)) < THRESHOLD){
                    //match found, break to prevent index from changing
                    index = i;
                    break;
                }
            }

            // A near match leaves the order unchanged and fires no listener. After an insert the
            // size can reach MAX_SIZE + 1, and the trim below drops the oldest entry from the end.
            if(index == -1){
                colors.add(0, color);

                if(colorChangeListener != null) colorChangeListener.colorChanged(color);

                if(ColorBook.listener != null){
                    ColorBook.listener.onClick(null);
                }
            }

            while(colors.size() > MAX_SIZE) colors.remove(colors.size() - 1);
        }
    }

    public static JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(JSON_COLORS, getColorsJSON());

        return json;
    }

    /**
     * Builds the array while holding the list lock, so toJSON and save get a consistent snapshot
     * without locking themselves.
     */
    private static synchronized JSONArray getColorsJSON(){
        synchronized (colors){
            JSONArray array = new JSONArray();
            for(int color : colors) array.put(color);
            return array;
        }
    }

    /**
     * Overwrites color-history.json with the current snapshot; the writer is closed in finally
     * even if write throws, and exceptions reach the caller.
     */
    public static void save() throws JSONException, IOException {
        JSONObject json = toJSON();
        Writer out = null;
        try {
            FileOutputStream outputStream = FileManager.getFileOutputStream(FileManager.getTempProjectPath(), "color-history.json");
            out = new OutputStreamWriter(outputStream);
            out.write(json.toString());
        } finally {
            if(out != null) out.close();
        }
    }

    /**
     * init runs first, so the defaults remain whenever the file is missing. Saved colors replace
     * the defaults, and no MAX_SIZE trim happens here.
     */
    public static synchronized void load() throws JSONException, IOException {
        synchronized (colors){
            init();
            BufferedReader reader = null;
            try {
                FileInputStream inputStream = FileManager.getFile(FileManager.getTempProjectPath(), "color-history.json");
                if(inputStream == null) return;
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) sb.append(line);
                //load the json object
                JSONObject json = (JSONObject) new JSONTokener(sb.toString()).nextValue();

                JSONArray colorsArray = json.getJSONArray(JSON_COLORS);
                // Clearing only after parsing succeeds and the colors key is found means a
                // JSONException raised before this line leaves the defaults in place.
                colors.clear();
                for(int i = 0; i < colorsArray.length(); i++) {
                    Integer integer = colorsArray.getInt(i);
                    colors.add(integer);
                }
            } catch (FileNotFoundException e) { } finally {
                if(reader != null) reader.close();
            }
        }
    }

    /**
     * Returns a new list of the first min(limit, size) colors, so callers can iterate it without
     * the lock; a limit of zero or less gives an empty list.
     */
    public static synchronized List<Integer> getHistory(int limit){
        synchronized (colors){
            List<Integer> history = new ArrayList<>();
            for(int i = 0; i < limit && i < colors.size(); i++) history.add(colors.get(i));
            return history;
        }
    }

    public static int getColor(int i){
        // Indexes past the end yield 0, which as an ARGB int is transparent black.
        if(i > colors.size() - 1) return 0;
        return colors.get(i);
    }

    /**
     * Replaces the entry at index when it exists; otherwise the color is appended at the end
     * rather than at index, and nothing trims the list to MAX_SIZE.
     */
    public static void setColor(int color, int index){
        if(colors.size() > index){
            colors.remove(index);
            colors.add(index, color);
        }
        else colors.add(color);
    }

    /**
     * Maps 1-based row y and column x to a list index with ROW entries per row: y = 3, x = 2 gives
     * 2 - 1 + (3 - 1) * 2 = 5.
     */
    public static int getColor(int y, int x){
        return getColor(x - 1 + (y - 1) * ROW);
    }


}
