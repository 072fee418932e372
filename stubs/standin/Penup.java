/*
 * Stand-in for the PEN.UP service (apis.penup.com) that the PEN.UP SDK
 * (com.samsung.android.penup) signs in to and posts artworks to. Its OAuth authorize signs the
 * one stand-in user in at once and redirects to the app's penup://success with a token; the
 * calls RequestUtil builds (the user's collections listed a page at a time and added, an artwork
 * posted as a file plus its json fields with #tags) answer the {code, message, result} JSON that
 * ResponseParser reads. The user starts with one collection; it keeps the collections and
 * artworks it is sent.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Penup implements StandIn.Service {
    static final String HOST = "apis.penup.com";
    static final int SUCCESS = 1000;

    /** The user's collections by id, in the order they were added. */
    public final Map<String, JSONObject> collections = new LinkedHashMap<>();
    /** The posted artworks: the json fields as sent, with their id and the tags as a list. */
    public final List<JSONObject> artworks = new ArrayList<>();
    /** Each posted artwork's file, in the same order. */
    public final List<byte[]> files = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();
    private int nextId = 1;

    @Override
    public void register(StandIn server) {
        try {
            addCollection("My artworks");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.handle(HOST, "/oauth/authorize", this::authorize);
        server.handle(HOST, "/v1/me/", request -> {
            synchronized (this) {
                try {
                    call(request);
                } catch (JSONException e) {
                    reply(request, 400, 4002, "The request is malformed.", null);
                }
            }
        });
    }

    private synchronized void authorize(StandIn.Request request) throws IOException {
        String clientId = request.get("client_id");
        String location;
        if (!"token".equals(request.get("response_type")) || clientId == null || clientId.isEmpty()) {
            location = "https://" + HOST + "/error?code=3003&message=Unknown%20client";
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            location = request.get("redirect_uri") + "#access_token=" + token
                    + "&expires_in=3600&state=" + request.get("state");
        }
        request.exchange.getResponseHeaders().set("Location", location);
        request.reply(302, "text/plain", "");
    }

    private void call(StandIn.Request request) throws IOException, JSONException {
        if (!tokens.contains(request.query.get("access_token"))) {
            reply(request, 401, 4001, "The access token is invalid.", null);
        } else if (request.path.equals("/v1/me/collections") && request.method.equals("GET")) {
            listCollections(request);
        } else if (request.path.equals("/v1/me/collections")) {
            addCollection(request, new JSONObject(new String(request.body, StandardCharsets.UTF_8)));
        } else if (request.path.equals("/v1/me/artworks")) {
            postArtwork(request);
        } else {
            reply(request, 404, 4004, "No such call.", null);
        }
    }

    private void listCollections(StandIn.Request request) throws IOException, JSONException {
        String limit = request.query.get("limit");
        List<String> ids = new ArrayList<>(collections.keySet());
        int from = ids.indexOf(request.query.get("after")) + 1;
        int to = Math.min(ids.size(), from + (limit == null ? 20 : Integer.parseInt(limit)));
        JSONArray page = new JSONArray();
        for (String id : ids.subList(from, to)) {
            page.put(collections.get(id));
        }
        reply(request, 200, SUCCESS, "OK", new JSONObject().put("collectionList", page).put("pagination",
                new JSONObject().put("after", to < ids.size() ? ids.get(to - 1) : JSONObject.NULL)));
    }

    private void addCollection(StandIn.Request request, JSONObject json) throws IOException, JSONException {
        String name = json.optString("collectionName").trim();
        if (name.isEmpty()) {
            reply(request, 400, 4002, "The collection needs a name.", null);
            return;
        }
        reply(request, 200, SUCCESS, "OK", addCollection(name));
    }

    private JSONObject addCollection(String name) throws JSONException {
        JSONObject collection = new JSONObject().put("collectionId", "c" + nextId++)
                .put("collectionName", name).put("artworkCount", 0).put("followerCount", 0);
        collections.put(collection.getString("collectionId"), collection);
        return collection;
    }

    /** The file part comes as name="file"; filename ="..." and the fields as the "json" part. */
    private void postArtwork(StandIn.Request request) throws IOException, JSONException {
        JSONObject fields = null;
        StandIn.Part file = null;
        for (StandIn.Part part : StandIn.Part.parse(request.body,
                request.exchange.getRequestHeaders().getFirst("Content-Type"))) {
            if ("json".equals(part.name)) {
                fields = new JSONObject(new String(part.data, StandardCharsets.UTF_8));
            } else if ("file".equals(part.name)) {
                file = part;
            }
        }
        JSONObject collection = fields == null ? null : collections.get(fields.optString("collectionId"));
        if (file == null || file.data.length == 0 || fields == null || fields.optString("title").trim().isEmpty()) {
            reply(request, 400, 4002, "The artwork needs a file and a title.", null);
            return;
        }
        if (collection == null) {
            reply(request, 400, 4003, "No such collection.", null);
            return;
        }
        String id = "a" + nextId++;
        String tags = fields.optString("tagName");
        fields.put("artworkId", id).put("tags", new JSONArray(tags.isEmpty() ? new String[0] : tags.split(",")));
        artworks.add(fields);
        files.add(file.data);
        collection.put("artworkCount", collection.getInt("artworkCount") + 1);
        String type = file.contentType == null ? "" : file.contentType.substring(file.contentType.indexOf('/') + 1);
        reply(request, 200, SUCCESS, "OK", new JSONObject().put("artworkId", id)
                .put("title", fields.getString("title")).put("description", fields.optString("description"))
                .put("userId", "standin").put("userName", "Stand-in artist").put("origUserId", "standin")
                .put("origArtworkId", id).put("favoriteCount", 0).put("collectionId", collection.get("collectionId"))
                .put("imageRatio", 1.0).put("fileUrl", "https://" + HOST + "/files/" + id).put("fileType", type));
    }

    /** Refusals come with their HTTP status too: RequestUtil then reads them from the error stream. */
    private static void reply(StandIn.Request request, int status, int code, String message, JSONObject result)
            throws IOException {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code).put("message", message).putOpt("result", result);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        request.reply(status, "application/json", json.toString());
    }
}
