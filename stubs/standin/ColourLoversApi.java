/*
 * Stand-in for the COLOURlovers API (www.colourlovers.com/api) and its image hosts: top, new
 * and random colours, palettes and patterns over the colours it holds, with numResults,
 * resultOffset and keywords, in the JSON form ColourLovers parses; the images that imageUrl
 * names (palette and colour images on www., pattern images on static.colourlovers.com).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ColourLoversApi implements StandIn.Service {

    public static final String HOST = "www.colourlovers.com";
    public static final String IMAGE_HOST = "static.colourlovers.com";

    private static final String[][] COLOURS = {
        {"Ocean Deep", "1B4F72"}, {"Coral Reef", "F76C5E"}, {"Sand Dune", "E8D3A2"},
        {"Moss", "6B8E23"}, {"Plum Wine", "6C2D58"}, {"Sky Haze", "A9CCE3"},
        {"Burnt Orange", "CC5500"}, {"Charcoal", "36454F"}, {"Mint Leaf", "98FB98"},
        {"Lemon Zest", "FFF44F"}, {"Brick", "8B3A2B"}, {"Lavender Mist", "C9B6E4"},
        {"Teal Wave", "2A9D8F"}, {"Saffron", "F4C430"}, {"Rose Quartz", "F7CAC9"},
        {"Midnight", "191970"}, {"Olive Grove", "708238"}, {"Cinnamon", "D2691E"},
        {"Ivory", "FFFFF0"}, {"Slate", "708090"}, {"Cherry", "DE3163"},
        {"Pine", "01796F"}, {"Peach", "FFCBA4"}, {"Cocoa", "6B4106"},
    };

    /** One colour, palette or pattern: its colours (hex) and widths, votes and age rank. */
    static class Item {
        int id;
        String title;
        List<String> hexes = new ArrayList<>();
        List<Double> widths = new ArrayList<>();
        int votes;
    }

    final List<Item> colours = new ArrayList<>();
    final List<Item> palettes = new ArrayList<>();
    final List<Item> patterns = new ArrayList<>();
    private final Random random = new Random();

    public ColourLoversApi() {
        int n = COLOURS.length;
        for (int i = 0; i < n; i++) {
            colours.add(item(i + 1, COLOURS[i][0], i));
        }
        // palettes of five and patterns of three colours, picked across the list
        for (int i = 0; i < 60; i++) {
            Item palette = item(1000 + i, COLOURS[i % n][0] + " and " + COLOURS[(i * 7 + 3) % n][0], i);
            for (int k = 1; k < 5; k++) {
                palette.hexes.add(COLOURS[(i + k * (i % 5 + 2)) % n][1]);
            }
            double[] widths = {0.3, 0.1, 0.2, 0.25, 0.15};
            for (double width : widths) {
                palette.widths.add(width);
            }
            palettes.add(palette);
        }
        for (int i = 0; i < 40; i++) {
            Item pattern = item(2000 + i, COLOURS[(i * 5) % n][0] + " pattern", i * 5);
            pattern.hexes.add(COLOURS[(i * 5 + 9) % n][1]);
            pattern.hexes.add(COLOURS[(i * 5 + 15) % n][1]);
            patterns.add(pattern);
        }
    }

    private static Item item(int id, String title, int colour) {
        Item item = new Item();
        item.id = id;
        item.title = title;
        item.hexes.add(COLOURS[colour % COLOURS.length][1]);
        item.votes = (id * 37) % 101;
        return item;
    }

    @Override
    public void register(StandIn server) {
        server.handle(HOST, "/api/", this::api);
        server.handle(HOST, "/img/", this::bands);
        server.handle(HOST, "/paletteImg/", this::bands);
        server.handle(IMAGE_HOST, "/images/patterns/", this::patternImage);
    }

    private void api(StandIn.Request request) throws IOException {
        List<String> segments = new ArrayList<>();
        for (String segment : request.path.substring("/api/".length()).split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        String kind = segments.isEmpty() ? "" : segments.get(0);
        String order = segments.size() > 1 ? segments.get(1) : "";
        // Only the colors, palettes and patterns lists are served; the real API's single-item
        // paths, such as /api/color/ followed by a hex, get 404 here.
        List<Item> all = kind.equals("colors") ? colours : kind.equals("palettes") ? palettes
                : kind.equals("patterns") ? patterns : null;
        if (all == null) {
            request.reply(404, "text/plain", "no such list: " + kind);
            return;
        }
        List<Item> items = new ArrayList<>();
        // Only keywords is applied, and only to the title; the real API's other filters, such as
        // lover and hueOption, are ignored here.
        String keywords = request.query.get("keywords");
        for (Item item : all) {
            if (keywords == null || item.title.toLowerCase(Locale.ROOT).contains(keywords.toLowerCase(Locale.ROOT))) {
                items.add(item);
            }
        }
        // orderCol and sortBy are ignored here, while the real API sorts by them.
        if (order.equals("top")) {
            items.sort(Comparator.comparingInt((Item item) -> -item.votes));
        } else if (order.equals("new")) {
            items.sort(Comparator.comparingInt((Item item) -> -item.id));
        } else if (order.equals("random") && !items.isEmpty()) {
            Item one = items.get(random.nextInt(items.size()));
            items.clear();
            items.add(one);
        }
        int offset = number(request.query.get("resultOffset"), 0);
        int count = Math.min(number(request.query.get("numResults"), 20), 100);
        JSONArray reply = new JSONArray();
        try {
            for (int i = offset; i < Math.min(items.size(), offset + count); i++) {
                reply.put(json(kind, items.get(i), "1".equals(request.query.get("showPaletteWidths"))));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The reply is always JSON here, while the real API answers in XML unless format=json is
        // given.
        request.reply(200, "application/json", reply.toString());
    }

    private static JSONObject json(String kind, Item item, boolean widths) throws JSONException {
        // Fewer fields than the real API gives: no dates, views, comments, hearts, rank, url or
        // description.
        JSONObject o = new JSONObject().put("id", item.id).put("title", item.title)
                .put("userName", "standin").put("numVotes", item.votes);
        if (kind.equals("colors")) {
            String hex = item.hexes.get(0);
            int rgb = Integer.parseInt(hex, 16);
            o.put("hex", hex).put("rgb", new JSONObject().put("red", rgb >> 16).put("green", (rgb >> 8) & 255)
                    .put("blue", rgb & 255));
            o.put("imageUrl", "http://" + HOST + "/img/" + hex + "/100/100/" + item.id + ".png");
            return o;
        }
        o.put("colors", new JSONArray(item.hexes));
        if (kind.equals("palettes")) {
            if (widths) {
                o.put("colorWidths", new JSONArray(item.widths));
            }
            o.put("imageUrl", "http://" + HOST + "/paletteImg/" + String.join("/", item.hexes) + "/" + item.id + ".png");
        } else {
            // the form the API gives, which Pattern.setImageUrl turns to the static host
            o.put("imageUrl", "http://colourlovers.com.s3.amazonaws.com/images/patterns/" + item.id / 1000 + "/" + item.id + ".png");
        }
        return o;
    }

    private static int number(String text, int otherwise) {
        try {
            return text == null ? otherwise : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** An image in bands of the hex colours its path names. */
    private void bands(StandIn.Request request) throws IOException {
        List<Integer> colors = new ArrayList<>();
        for (String segment : request.path.split("/")) {
            if (segment.matches("[0-9A-Fa-f]{6}")) {
                colors.add(Integer.parseInt(segment, 16));
            }
        }
        image(request, colors);
    }

    private void patternImage(StandIn.Request request) throws IOException {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1).replace(".png", "");
        List<Integer> colors = new ArrayList<>();
        for (Item pattern : patterns) {
            if (Integer.toString(pattern.id).equals(name)) {
                for (String hex : pattern.hexes) {
                    colors.add(Integer.parseInt(hex, 16));
                }
            }
        }
        image(request, colors);
    }

    private static void image(StandIn.Request request, List<Integer> colors) throws IOException {
        if (colors.isEmpty()) {
            request.reply(404, "text/plain", "no image " + request.path);
            return;
        }
        int[] rgb = new int[colors.size()];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = colors.get(i);
        }
        request.reply(200, "image/png", StandIn.png(100, 100, rgb));
    }
}
