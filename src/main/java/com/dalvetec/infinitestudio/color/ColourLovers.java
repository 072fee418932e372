/*
 * Builds query URLs for a colour API, fetches JSON arrays of colours, palettes or patterns on
 * background AsyncTasks, and parses them into the nested Colour, Palette and Pattern models. Each
 * getX method starts a task with a URL and a listener; the task packs the listener and the parsed
 * list into one result, and onPostExecute unpacks them and calls the listener on the main thread.
 * The populate methods clear one of four shared static lists, then request five pages of 20 into
 * it, calling a click listener after each page lands. Palette can also draw itself as a grid of
 * colour cells and compute averaged colour values.
 */
package com.dalvetec.infinitestudio.color;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the four model lists below are shared by the whole process.
 */
public class ColourLovers {

    public static final String BASE_URL = "https://www.colourlovers.com/api/";
    /**
     * Query parameter names joined into URLs by the builders below; HEX also serves as the JSON
     * key that GetColorsJSONTask reads for each colour's hex string.
     */
    public static final String FORMAT = "format";
    public static final String RESULTS = "numResults";
    public static final String KEYWORDS = "keywords";
    public static final String PAGE = "resultOffset";
    public static final String SORT = "sortBy";
    public static final String LOVER = "lover";
    public static final String HEX = "hex";
    public static final String ORDER = "orderCol";
    public static final String HUE_OPTION = "hueOption";
    public static final String HUE_RANGE = "hueRange";
    public static final String BRIGHT_RANGE = "briRange";
    public static final String HEX_LOGIC = "hexLogic";

    /**
     * getPalettesUrl always sends this as 1 so each palette object carries the colorWidths array,
     * which GetPalettesJSONTask reads for every palette.
     */
    public static final String SHOW_PALETTE_WIDTHS = "showPaletteWidths";

    /**
     * Endpoint roots passed as the type argument of the URL builders; the populate methods use the
     * palette and pattern _NEW and _TOP roots.
     */
    public static final String COLORS_TOP = BASE_URL + "/colors/top";
    public static final String COLORS_NEW = BASE_URL + "/colors/new";
    public static final String COLORS_RANDOM = BASE_URL + "/colors/random";
    public static final String COLORS = BASE_URL + "/colors";
    public static final String COLOR = BASE_URL + "/color/6B4106";

    public static final String PALETTES_TOP = BASE_URL + "/palettes/top";
    public static final String PALETTES_NEW = BASE_URL + "/palettes/new";
    public static final String PALETTES_RANDOM = BASE_URL + "/palettes/random";
    public static final String PALETTES = BASE_URL + "/palettes";

    public static final String PATTERNS_TOP = BASE_URL + "/patterns/top";
    public static final String PATTERNS_NEW = BASE_URL + "/patterns/new";
    public static final String PATTERNS_RANDOM = BASE_URL + "/patterns/random";
    public static final String PATTERNS = BASE_URL + "/patterns";

    /**
     * Filled only by the populate methods through their task callbacks, so entries follow the
     * order in which the page callbacks run.
     */
    public static List<Palette> popularPalettes = new ArrayList<>();
    public static List<Palette> newestPalettes = new ArrayList<>();

    public static List<Pattern> popularPatterns = new ArrayList<>();
    public static List<Pattern> newestPatterns = new ArrayList<>();

    //<color>
    public static final String TITLE_TAG = "title";
    /**
     * JSON keys of the API's result objects; the parsers read TITLE_TAG, IMAGE_URL, COLORS_TAG and
     * COLOR_WIDTHS_TAG from each array entry.
     */
    public static final String ID_TAG = "id";
    public static final String IMAGE_URL = "imageUrl";
    public static final String COLOR_TAG = "color";
    public static final String HEX_TAG = "hex";
    public static final String RGB_TAG = "rgb";
    public static final String RED_TAG = "red";
    public static final String GREEN_TAG = "green";
    public static final String BLUE_TAG = "blue";
    public static final String HSV_TAG = "hsv";
    public static final String HUE_TAG = "hue";
    public static final String SATURATION_TAG = "saturation";
    public static final String VALUE_TAG = "value";
    //</color>

    //<palette>
    public static final String PALETTE_TAG = "palette";
    public static final String COLOR_WIDTHS_TAG = "colorWidths";
    //</palette>

    //<pattern>
    public static final String PATTERN_TAG = "pattern";
    //</pattern>

    //<palettes>
    public static final String PALETTES_TAG = "palettes";
    //</palettes>

    //<patterns>
    public static final String PATTERNS_TAG = "patterns";
    //</patterns>

    //<colors>
    public static final String COLORS_TAG = "colors";
    //</colors>

    public static class Pattern {
        public String title = "";
        public String id;
        /**
         * Filled by GetPatternsJSONTask in the order the colours appear in the JSON array.
         */
        public List<Colour> colors = new ArrayList<Colour>();
        public String imageUrl = "";

        public Pattern(String title){
            this.title = title;
        }

        public void addColor(Colour c){
            colors.add(c);
        }

        public void setImageUrl(String imageUrl) {
            // point the image at the static host and force https
            String correctedImageUrl = imageUrl.replace(".s3.amazonaws.com", "");
            // The test looks at the whole string, not just the host, so "static" anywhere in the
            // URL skips the host rewrite; this also keeps an already static host from gaining a
            // second prefix.
            if(!correctedImageUrl.contains("static")) {
                String s = "colourlovers.com";
                String r = "static.colourlovers.com";
                correctedImageUrl = correctedImageUrl.replace(s, r);
            }
            // Replacing "http:" leaves an https URL unchanged, since "https:" does not contain
            // that substring; a URL that arrives as http on the bucket host ends up as https on
            // the static host.
            this.imageUrl = correctedImageUrl.replace("http:", "https:");
        }
    }

    public static class Palette {
        public String title = "";
        public String id;
        public String localURL;
        public List<Colour> colors = new ArrayList<Colour>();
        /**
         * Parallel to colors by index; getAverageBrightness reads widths.get(i) for every colour,
         * so it needs at least as many widths as colours.
         */
        public List<Float> widths = new ArrayList<Float>();
        public String imageUrl = "";

        public Palette(String title){
            this.title = title;
        }

        public void addColor(Colour c){
            colors.add(c);
        }

        public void addWidth(float width){
            widths.add(width);
        }

        /**
         * Stores the URL unchanged, unlike Pattern.setImageUrl, which rewrites the host and
         * scheme.
         */
        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        /**
         * Sums each colour's third HSL component from HSLColor.fromRGB, weighted by its width,
         * without dividing by the width total; components 0.2 and 0.8 with widths 0.25 and 0.75
         * give 0.05 + 0.6 = 0.65. An empty palette returns 0.
         */
        public float getAverageBrightness(){
            float averageBrightness = 0;
            for(int i = 0; i < colors.size(); i++) {
                float[] hslData = new float[3];
                HSLColor.fromRGB(colors.get(i).color, hslData);
                averageBrightness += hslData[2] * widths.get(i);
            }
            return averageBrightness;
        }

        /**
         * Averages each ARGB channel separately, summing in longs, which cannot overflow for any
         * realistic list length. It returns 0 for an empty palette instead of dividing by zero.
         */
        public int getAverageColor(){
            long a = 0, r = 0, g = 0, b = 0;
            for(int i = 0; i < colors.size(); i++){
                int c = colors.get(i).color;
                a += Color.alpha(c);
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
            }
            // With no colours the loop never runs, and this return happens before n is used as a
            // divisor.
            if(colors.isEmpty()) return 0;
            int n = colors.size();
            // Integer division truncates: red channels 255 and 0 average to 127, not 128.
            return Color.argb((int) (a / n), (int) (r / n), (int) (g / n), (int) (b / n));
        }

        /**
         * Lays cells out from the canvas origin, with columns along x across maxSize and rows
         * along y across minSize; rect supplies only the two sizes. The last row may hold fewer
         * cells, which are widened to fill the full span.
         */
        public void draw(Canvas canvas, Rect rect){
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            int columns = 1;
            int rows = 1;

            float minSize = Math.min(rect.width(), rect.height());
            float maxSize = Math.max(rect.width(), rect.height());
            float side = minSize;
            // Adds rows, shrinking the square cell side to minSize/rows, until whole squares fit
            // every colour. For 300x100 and 7 colours: one row fits 3 squares, too few, so rows
            // becomes 2 with side 50, which fits 6 per row, 12 in all.
            while((int) (maxSize/side)*rows < colors.size()){
                rows++;
                side = minSize/rows;
            }
            // For that example columns is 300/50 = 6, then rows is recomputed as ceil(7/6) = 2,
            // each 50 tall.
            columns = (int) (maxSize/side);

            rows = (int) Math.ceil((float) colors.size() / (float) columns);
            float height = minSize / rows;

            //uneven amounts of colors
            int lastR = colors.size() % columns == 0 ? columns : colors.size() % columns;
            if(rows > 1) {
                // Dropping one column moves one cell from each of the rows - 1 full rows into the
                // last row, and the loop stops before the last row would match the others. For 7
                // colours: lastR 1, columns 6 becomes lastR 2, columns 5, then lastR 3, columns 4,
                // giving a row of 4 and a row of 3.
                while (lastR + rows - 1 <= columns - 1 ) {
                    lastR += rows - 1;
                    columns--;
                }
            }

            float baseWidth = maxSize / columns;
            // Width of each last-row cell; in the example 300/3 = 100, against 300/4 = 75 in the
            // full row.
            float adjustWidth = maxSize / lastR;

            float currentWidth = baseWidth;
            for(int i = 0; i < colors.size(); i++){
                paint.setColor(colors.get(i).color);
                int row = i / columns;
                int column = i % columns;
                // Uses the stretched width only in the last row, so its fewer cells still span
                // maxSize.
                currentWidth = row == rows - 1 ? adjustWidth : baseWidth;
                canvas.drawRect(currentWidth * column, height * row, (currentWidth * column) + currentWidth, (height * row) + height, paint);
            }
        }
    }

    public static class Colour {
        public String title = "";
        public int color;

        /**
         * The palette and pattern parsers pass an empty title; only GetColorsJSONTask supplies
         * one.
         */
        public Colour(String title){
            this.title = title;
        }

        public void set(int color){
            this.color = color;
        }
    }

    /**
     * Arguments must stay in this order: doInBackground reads params[0] as the URL string and
     * params[1] as the listener. AsyncTask.execute must be called from the main thread.
     */
    public static void getColors(String URL, OnColorsCompletionListener onCompletionListener){
        new GetColorsJSONTask().execute(URL, onCompletionListener);
    }

    /**
     * For example getColorsUrl(COLORS_TOP, 10) yields COLORS_TOP followed by
     * "?format=json&numResults=10".
     */
    public static String getColorsUrl(String type, int quantity){
        String URL = type + "?" + FORMAT + "=json" +
                "&" + RESULTS + "=" + quantity;
        return URL;
    }

    public static String getColorsSearchUrl(String type, String keywords, int quantity){
        // Only spaces are encoded, so "deep blue" becomes "&keywords=deep+blue"; other characters
        // are appended as they are.
        String URL = getColorsUrl(type, quantity) + "&" + KEYWORDS + "=" + keywords.replace(" ", "+");
        return URL;
    }

    public interface OnColorsCompletionListener {
        void onCompletion(List<Colour> colors);
    }

    public static class GetColorsJSONTask extends AsyncTask<Object, Void, List<Object>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Object> doInBackground(Object... params) {
            // Stays empty or partial if the fetch or parse fails, so the listener is still called
            // with whatever was parsed before the error.
            List<Colour> colors = new ArrayList<Colour>();
            try {
                URL url = new URL((String) params[0]);
                URLConnection urlConnection = url.openConnection();
                // readLine drops line breaks, so lines are joined without them; JSON parsing does
                // not need them.
                StringBuilder jsonText = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = null;
                while((line = reader.readLine()) != null) jsonText.append(line);
                try{
                    // Expects a top-level JSON array; any other body throws JSONException, which
                    // is caught below and leaves the list empty.
                    JSONArray data = new JSONArray(jsonText.toString());
                    for(int i = 0; i < data.length(); i++){
                        JSONObject info = data.getJSONObject(i);
                        Colour colour = new Colour(info.getString(TITLE_TAG));
                        // The hex string is expected without its '#', so one is prefixed: "FF0000"
                        // becomes "#FF0000" and then the opaque int 0xFFFF0000.
                        colour.set(Color.parseColor("#" + info.getString(HEX)));
                        colors.add(colour);
                    }
                }
                catch (JSONException j) { j.printStackTrace(); }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // AsyncTask has a single Result type, so the listener goes in slot 0 and the parsed
            // list in slot 1; onPostExecute casts by those positions.
            List<Object> result = new ArrayList<Object>();
            result.add(params[1]);
            result.add(colors);
            return result;
        }

        /**
         * Runs on the main thread, so the listener may touch views.
         */
        @Override
        protected void onPostExecute(List<Object> list) {
            super.onPostExecute(list);
            ((OnColorsCompletionListener) list.get(0)).onCompletion((List<Colour>) list.get(1));
        }
    }

    public static void getPalettes(String URL, OnPalettesCompletionListener onCompletionListener){
        new GetPalettesJSONTask().execute(URL, onCompletionListener);
    }

    /**
     * PAGE is a result offset, not a page number: getPalettesUrl(PALETTES_NEW, 20, 40) asks for
     * items 40 to 59, with "?format=json&numResults=20&showPaletteWidths=1&resultOffset=40".
     */
    public static String getPalettesUrl(String type, int quantity, int page){
        String URL = type + "?" + FORMAT + "=json" +
                "&" + RESULTS + "=" + quantity +
                "&" + SHOW_PALETTE_WIDTHS + "=" + "1" +
                "&" + PAGE + "=" + page;
        return URL;
    }

    public static String getPalettesSearchUrl(String type, String keywords, int quantity, int page){
        String URL = getPalettesUrl(type, quantity, page) + "&" + KEYWORDS + "=" + keywords.replace(" ", "+");
        return URL;
    }

    public interface OnPalettesCompletionListener {
        void onCompletion(List<Palette> palettes);
    }

    public static class GetPalettesJSONTask extends AsyncTask<Object, Void, List<Object>> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Object> doInBackground(Object... params) {
            List<Palette> palettes = new ArrayList<Palette>();
            try {
                URL url = new URL((String) params[0]);
                URLConnection urlConnection = url.openConnection();
                StringBuilder jsonText = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = null;
                while((line = reader.readLine()) != null) jsonText.append(line);
                try{
                    JSONArray data = new JSONArray(jsonText.toString());
                    for(int i = 0; i < data.length(); i++){
                        JSONObject info = data.getJSONObject(i);
                        Palette palette = new Palette(info.getString(TITLE_TAG));
                        // Colours are kept in JSON order so that index i lines up with widths
                        // index i read below.
                        JSONArray colors = info.getJSONArray(COLORS_TAG);
                        for(int j = 0; j < colors.length(); j++){
                            Colour colour = new Colour("");
                            colour.set(Color.parseColor("#" + colors.getString(j)));
                            palette.addColor(colour);
                        }
                        // getString also accepts numeric entries, since Android's org.json turns
                        // them into text, which Float.valueOf parses back. A missing colorWidths
                        // key throws JSONException and ends parsing of the rest of the array.
                        JSONArray widths = info.getJSONArray(COLOR_WIDTHS_TAG);
                        for(int j = 0; j < widths.length(); j++) {
                            palette.addWidth(Float.valueOf(widths.getString(j)));
                        }
                        palette.setImageUrl(info.getString(IMAGE_URL));
                        palettes.add(palette);
                    }
                }
                catch (JSONException j) { j.printStackTrace(); }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            List<Object> result = new ArrayList<>();
            result.add(params[1]);
            result.add(palettes);
            return result;
        }

        @Override
        protected void onPostExecute(List<Object> lists) {
            super.onPostExecute(lists);
            ((OnPalettesCompletionListener) lists.get(0)).onCompletion((List<Palette>) lists.get(1));
        }
    }

    public static void getPatterns(String URL, OnPatternsCompletionListener onCompletionListener){
        new GetPatternsJSONTask().execute(URL, onCompletionListener);
    }

    /**
     * Unlike getPalettesUrl, no width flag is sent, because GetPatternsJSONTask reads no widths.
     */
    public static String getPatternsUrl(String type, int quantity, int page){
        String URL = type + "?" + FORMAT + "=json" +
                "&" + RESULTS + "=" + quantity +
                "&" + PAGE + "=" + page;
        return URL;
    }

    public static String getPatternsSearchUrl(String type, String keywords, int quantity, int page){
        String URL = getPatternsUrl(type, quantity, page) + "&" + KEYWORDS + "=" + keywords.replace(" ", "+");
        return URL;
    }

    public interface OnPatternsCompletionListener {
        void onCompletion(List<Pattern> patterns);
    }

    public static class GetPatternsJSONTask extends AsyncTask<Object, Void, List<Object>> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Object> doInBackground(Object... params) {
            List<Pattern> patterns = new ArrayList<Pattern>();
            try {
                URL url = new URL((String) params[0]);
                URLConnection urlConnection = url.openConnection();
                StringBuilder jsonText = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = null;
                while((line = reader.readLine()) != null) jsonText.append(line);
                try{
                    JSONArray data = new JSONArray(jsonText.toString());
                    for(int i = 0; i < data.length(); i++){
                        JSONObject info = data.getJSONObject(i);
                        Pattern pattern = new Pattern(info.getString(TITLE_TAG));
                        JSONArray colors = info.getJSONArray(COLORS_TAG);
                        for(int j = 0; j < colors.length(); j++){
                            Colour colour = new Colour("");
                            colour.set(Color.parseColor("#" + colors.getString(j)));
                            pattern.addColor(colour);
                        }
                        // Goes through Pattern.setImageUrl, which rewrites the host and forces
                        // https.
                        pattern.setImageUrl(info.getString(IMAGE_URL));
                        patterns.add(pattern);
                    }
                }
                catch (JSONException j) { j.printStackTrace(); }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            List<Object> resultsList = new ArrayList<>();
            resultsList.add(params[1]);
            resultsList.add(patterns);
            return resultsList;
        }

        @Override
        protected void onPostExecute(List<Object> resultsList) {
            super.onPostExecute(resultsList);
            ((OnPatternsCompletionListener) resultsList.get(0)).onCompletion((List<Pattern>) resultsList.get(1));
        }
    }

    /**
     * Clears the list at once, then starts five requests of 20 at offsets 0, 20, 40, 60 and 80, so
     * the list can reach 100 palettes. The listener receives onClick(null) after each page, up to
     * five times. Callbacks from an earlier call that are still pending append to the list after
     * this clear.
     */
    public static void populateNewestPalettes(final View.OnClickListener listener){
        newestPalettes.clear();
        for(int i = 0; i < 5; i++){
            int page = i * 20;
            getPalettes(getPalettesUrl(ColourLovers.PALETTES_NEW, 20, page), new ColourLovers.OnPalettesCompletionListener() {
                @Override
                public void onCompletion(List<Palette> palettes) {
                    for(Palette p : palettes){
                        newestPalettes.add(p);
                    }
                    if(listener != null){
                        listener.onClick(null);
                    }
                }
            });
        }
    }

    /**
     * Same paging as populateNewestPalettes, but against the top-palettes endpoint and into
     * popularPalettes.
     */
    public static void populatePopularPalettes(final View.OnClickListener listener){
        popularPalettes.clear();
        for(int i = 0; i < 5; i++){
            int page = i * 20;
            getPalettes(getPalettesUrl(ColourLovers.PALETTES_TOP, 20, page), new ColourLovers.OnPalettesCompletionListener() {
                @Override
                public void onCompletion(List<Palette> palettes) {
                    for(Palette p : palettes) {
                        popularPalettes.add(p);
                    }
                    if(listener != null){
                        listener.onClick(null);
                    }
                }
            });
        }
    }

    /**
     * Fetches five pages of 20 newest patterns into newestPatterns, calling the listener with a
     * null view after each page arrives.
     */
    public static void populateNewestPatterns(final View.OnClickListener listener){
        newestPatterns.clear();
        for(int i = 0; i < 5; i++){
            int page = i * 20;
            getPatterns(getPatternsUrl(ColourLovers.PATTERNS_NEW, 20, page), new ColourLovers.OnPatternsCompletionListener() {
                @Override
                public void onCompletion(List<Pattern> patterns) {
                    for(Pattern p : patterns)
                        newestPatterns.add(p);
                    if(listener != null){
                        listener.onClick(null);
                    }
                }
            });
        }
    }

    /**
     * Fetches five pages of 20 top patterns into popularPatterns; the list is cleared before any
     * request starts.
     */
    public static void populatePopularPatterns(final View.OnClickListener listener){
        popularPatterns.clear();
        for(int i = 0; i < 5; i++) {
            int page = i * 20;
            getPatterns(getPatternsUrl(ColourLovers.PATTERNS_TOP, 20, page), new ColourLovers.OnPatternsCompletionListener() {
                @Override
                public void onCompletion(List<Pattern> patterns) {
                    for(Pattern p : patterns)
                        popularPatterns.add(p);
                    if(listener != null){
                        listener.onClick(null);
                    }
                }
            });
        }
    }
}
