/*
 * Stand-in for the Google Drive v3 service (www.googleapis.com) as the Drive client calls it for
 * backups: files list with a query, create (a folder, or a file with a multipart upload and its
 * thumbnail hint), get (metadata or alt=media) and delete, answered in Drive's JSON. It keeps the
 * files it is sent, and serves their thumbnails (lh3.googleusercontent.com). Requests need a
 * bearer token, as the sign-in stand-in gives.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class GoogleDrive implements StandIn.Service {

    public static final String HOST = "www.googleapis.com";
    public static final String THUMBNAILS = "lh3.googleusercontent.com";
    private static final String FILES = "/drive/v3/files";

    /** One file or folder it holds. */
    public static class Item {
        public String id, name, mimeType, thumbnailType;
        public List<String> parents = new ArrayList<>();
        public byte[] data, thumbnail;
    }

    /** Its files and folders, by id. */
    public final Map<String, Item> files = Collections.synchronizedMap(new LinkedHashMap<String, Item>());
    private int lastId;

    @Override
    public void register(StandIn server) {
        server.handle(HOST, FILES, this::files);
        server.handle(HOST, "/upload" + FILES, this::upload);
        server.handle(THUMBNAILS, "/drive/", request -> {
            Item item = files.get(request.path.substring("/drive/".length()));
            if (item == null || item.thumbnail == null) {
                request.reply(404, "text/plain", "no thumbnail");
            } else {
                request.reply(200, item.thumbnailType, item.thumbnail);
            }
        });
    }

    /** The file with this name, or null. */
    public Item named(String name) {
        synchronized (files) {
            for (Item item : files.values()) {
                if (item.name.equals(name)) {
                    return item;
                }
            }
        }
        return null;
    }

    private void files(StandIn.Request request) throws IOException {
        if (!authorized(request)) {
            return;
        }
        String id = request.path.length() > FILES.length() + 1 ? request.path.substring(FILES.length() + 1) : null;
        if (id == null && request.method.equals("GET")) {
            list(request);
        } else if (id == null && request.method.equals("POST")) {
            Item item = create(metadata(body(request)), null);
            json(request, 200, describe(item));
        } else if (id != null && !files.containsKey(id)) {
            error(request, 404, "File not found: " + id);
        } else if (request.method.equals("GET")) {
            Item item = files.get(id);
            if ("media".equals(request.query.get("alt"))) {
                request.reply(200, item.mimeType, item.data == null ? new byte[0] : item.data);
            } else {
                json(request, 200, describe(item));
            }
        } else if (request.method.equals("DELETE")) {
            // Only this entry is removed. The real service also deletes the descendants of a
            // folder that the user owns.
            files.remove(id);
            request.reply(204, "text/plain", new byte[0]);
        } else {
            // PATCH gets a 405 here. The real service uses it to update a file's metadata.
            error(request, 405, request.method + " is not served");
        }
    }

    /** A create with uploadType=multipart: the metadata part, then the content part. */
    private void upload(StandIn.Request request) throws IOException {
        if (!authorized(request)) {
            return;
        }
        List<StandIn.Part> parts = StandIn.Part.parse(body(request), request.exchange.getRequestHeaders().getFirst("Content-Type"));
        // Only multipart uploads are taken here. The real service also accepts uploadType=media
        // and resumable uploads.
        if (!request.method.equals("POST") || !"multipart".equals(request.query.get("uploadType")) || parts.size() != 2) {
            error(request, 400, "only a multipart upload is served");
            return;
        }
        Item item = create(metadata(parts.get(0).data), parts.get(1).data);
        json(request, 200, describe(item));
    }

    private void list(StandIn.Request request) throws IOException {
        String q = request.query.get("q");
        List<Item> found = new ArrayList<>();
        synchronized (files) {
            for (Item item : files.values()) {
                Boolean match = q == null ? Boolean.TRUE : matches(item, q);
                if (match == null) {
                    error(request, 400, "Invalid query: " + q);
                    return;
                }
                if (match) {
                    found.add(item);
                }
            }
        }
        try {
            JSONArray list = new JSONArray();
            for (Item item : found) {
                list.put(describe(item));
            }
            // Every match comes back in one reply with no nextPageToken. The real service splits
            // long lists into pages.
            json(request, 200, new JSONObject().put("kind", "drive#fileList").put("files", list));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static final String VALUE = "'((?:[^'\\\\]|\\\\.)*)'";
    /**
     * Only these terms are read here. The real query language also has contains, or, not and more
     * fields, and such queries get a 400 here.
     */
    private static final Pattern TERM = Pattern.compile("\\s*(?:(name|mimeType)\\s*(=|!=)\\s*" + VALUE
            + "|" + VALUE + "\\s+in\\s+parents|trashed\\s*=\\s*(true|false))\\s*(and\\b|$)");

    /** Whether item meets every term of q (terms joined by "and"), or null for a query it can't read. */
    private static Boolean matches(Item item, String q) {
        boolean all = true;
        Matcher m = TERM.matcher(q);
        int at = 0;
        while (at < q.length()) {
            if (!m.find(at) || m.start() != at) {
                return null;
            }
            if (m.group(1) != null) {
                String value = unquote(m.group(3));
                String field = m.group(1).equals("name") ? item.name : item.mimeType;
                all &= value.equals(field) == m.group(2).equals("=");
            } else if (m.group(4) != null) {
                all &= item.parents.contains(unquote(m.group(4)));
            } else {
                all &= m.group(5).equals("false");
            }
            at = m.end();
        }
        return all;
    }

    private static String unquote(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    private synchronized Item create(JSONObject metadata, byte[] data) {
        Item item = new Item();
        item.id = "standin" + (++lastId);
        item.name = metadata.optString("name", "Untitled");
        item.mimeType = metadata.optString("mimeType", "application/octet-stream");
        JSONArray parents = metadata.optJSONArray("parents");
        for (int i = 0; parents != null && i < parents.length(); i++) {
            item.parents.add(parents.optString(i));
        }
        JSONObject hints = metadata.optJSONObject("contentHints");
        JSONObject thumbnail = hints == null ? null : hints.optJSONObject("thumbnail");
        if (thumbnail != null) {
            item.thumbnail = Base64.getUrlDecoder().decode(thumbnail.optString("image"));
            item.thumbnailType = thumbnail.optString("mimeType", "image/png");
        }
        item.data = data;
        files.put(item.id, item);
        return item;
    }

    private static JSONObject describe(Item item) throws IOException {
        try {
            // The fields parameter is ignored, so parents and, when there is a thumbnail,
            // thumbnailLink always come back. Unless fields asks for more, the real service gives
            // only a few fields, such as kind, id, name and mimeType.
            JSONObject file = new JSONObject().put("kind", "drive#file").put("id", item.id)
                    .put("name", item.name).put("mimeType", item.mimeType)
                    .put("parents", new JSONArray(item.parents));
            if (item.thumbnail != null) {
                file.put("thumbnailLink", "https://" + THUMBNAILS + "/drive/" + item.id);
            }
            return file;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static boolean authorized(StandIn.Request request) throws IOException {
        String authorization = request.exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            // Any bearer token passes here. The real service checks the token and answers 401 for
            // one it does not accept.
            return true;
        }
        error(request, 401, "Login Required");
        return false;
    }

    /** The request body, unzipped when the client sent it gzip-encoded (as it does by default). */
    private static byte[] body(StandIn.Request request) throws IOException {
        if ("gzip".equalsIgnoreCase(request.exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            return StandIn.readAll(new GZIPInputStream(new ByteArrayInputStream(request.body)));
        }
        return request.body;
    }

    private static JSONObject metadata(byte[] json) throws IOException {
        try {
            return json.length == 0 ? new JSONObject() : new JSONObject(new String(json, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void json(StandIn.Request request, int status, JSONObject reply) throws IOException {
        request.reply(status, "application/json", reply.toString());
    }

    private static void error(StandIn.Request request, int status, String message) throws IOException {
        try {
            json(request, status, new JSONObject().put("error",
                    new JSONObject().put("code", status).put("message", message)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
