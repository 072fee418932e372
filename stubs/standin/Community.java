/*
 * Stand-in for the community server (www.artshare.example): accounts (register, log in, ask
 * for a password reset, answered in the JSON form LoginActivity reads) and the uploads of
 * artworks, patterns, brushes, palettes and user icons, whose files and form fields it keeps.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Community implements StandIn.Service {

    public static final String HOST = "www.artshare.example";

    /** One account, by e-mail. */
    public static class Account {
        public String uid, name, email, password, created;
    }

    /** One upload as it arrived: the script it went to, its form fields and its file. */
    public static class Upload {
        public String script;
        public Map<String, String> fields;
        public String fileField, fileName;
        public byte[] data;
    }

    public final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<String, Account>());
    /** E-mail addresses a password reset was asked for. */
    public final List<String> resets = Collections.synchronizedList(new ArrayList<String>());
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());

    @Override
    public void register(StandIn server) {
        server.handle(HOST, "/users/index.php", this::account);
        for (String script : new String[] {"uploader.php", "upload_pattern.php", "upload_brush.php",
                "upload_palette.php", "upload_user_icon.php"}) {
            server.handle(HOST, "/users/" + script, this::upload);
        }
    }

    private void account(StandIn.Request request) throws IOException {
        String tag = String.valueOf(request.get("tag"));
        String email = String.valueOf(request.get("email")).trim().toLowerCase();
        JSONObject reply = new JSONObject();
        try {
            reply.put("tag", tag);
            Account account = accounts.get(email);
            if (tag.equals("register")) {
                if (account != null) {
                    fail(reply, 2, "User already exists");
                } else {
                    account = new Account();
                    account.uid = Integer.toString(accounts.size() + 1);
                    account.name = request.get("name");
                    account.email = email;
                    account.password = request.get("password");
                    account.created = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
                    accounts.put(email, account);
                    succeed(reply, account);
                }
            } else if (tag.equals("login")) {
                if (account == null || !account.password.equals(request.get("password"))) {
                    fail(reply, 1, "Incorrect email or password");
                } else {
                    succeed(reply, account);
                }
            } else if (tag.equals("forgot_password")) {
                resets.add(email);
                if (account == null) {
                    fail(reply, 1, "No account with this email");
                } else {
                    reply.put("success", 1).put("error", 0);
                }
            } else {
                fail(reply, 3, "Unknown request");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        request.reply(200, "application/json", reply.toString());
    }

    private static void succeed(JSONObject reply, Account account) throws JSONException {
        reply.put("success", 1).put("error", 0);
        reply.put("user", new JSONObject().put("uid", account.uid).put("name", account.name)
                .put("email", account.email).put("created_at", account.created));
    }

    private static void fail(JSONObject reply, int error, String message) throws JSONException {
        reply.put("success", 0).put("error", error).put("error_msg", message);
    }

    private void upload(StandIn.Request request) throws IOException {
        Upload upload = new Upload();
        upload.script = request.path.substring(request.path.lastIndexOf('/') + 1);
        upload.fields = new LinkedHashMap<>(request.fields);
        if (!request.files.isEmpty()) {
            StandIn.Part file = request.files.get(0);
            upload.fileField = file.name;
            upload.fileName = file.fileName;
            upload.data = file.data;
        }
        uploads.add(upload);
        request.reply(200, "text/plain", upload.data == null ? "0" : "1");
    }
}
