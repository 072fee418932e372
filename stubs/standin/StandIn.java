/*
 * Stand-in for the outside servers the app talks to, which can't be had here: one small
 * in-process HTTP (port 80) and HTTPS (port 443) server on the loopback address. Each service
 * (a class in this package, listed in SERVICES) registers its handlers by host name and path;
 * the run points those host names at this machine with the hosts file beside this class
 * (-Djdk.net.hosts.file) and trusts the server's certificate (-Djavax.net.ssl.trustStore), both
 * set in the surefire argLine. build/standin-cert.sh makes the key and certificate at build
 * time, for every name in the hosts file.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {

    /** One service: registers the handlers of the hosts it stands in for. */
    public interface Service {
        void register(StandIn server);
    }

    /** Answers one request. */
    public interface Handler {
        void handle(Request request) throws IOException;
    }

    private static Service[] services() {
        return new Service[] {
            new Community(),
            new Vouchers(),
            new DeviantArtFeed(),
            new ColourLoversApi(),
            new Penup(),
            new GoogleDrive(),
        };
    }

    private static StandIn running;

    /** host -> (path prefix -> handler) */
    private final Map<String, TreeMap<String, Handler>> hosts = new HashMap<>();
    private final List<Service> started = new ArrayList<>();
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    /** Starts the server with every service (again from empty data if it was running). */
    public static synchronized StandIn start() throws IOException {
        stop();
        StandIn server = new StandIn();
        for (Service service : services()) {
            service.register(server);
            server.started.add(service);
        }
        server.listen();
        running = server;
        return server;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.https.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** The running service of this class, to read back what it was sent. */
    public static synchronized <T extends Service> T get(Class<T> type) {
        for (Service service : running.started) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }

    /** Routes requests for host whose path starts with pathPrefix to handler. */
    public void handle(String host, String pathPrefix, Handler handler) {
        TreeMap<String, Handler> paths = hosts.get(host);
        if (paths == null) {
            paths = new TreeMap<>();
            hosts.put(host, paths);
        }
        paths.put(pathPrefix, handler);
    }

    /**
     * Binds ports 80 and 443 of the loopback address. While another run on this machine holds
     * them, it waits (up to two minutes) for that run to let them go, so runs take turns.
     */
    private void listen() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
                https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
                break;
            } catch (BindException e) {
                if (http != null) {
                    http.stop(0);
                    http = null;
                }
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
        executor = Executors.newFixedThreadPool(4);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::dispatch);
            server.setExecutor(executor);
            server.start();
        }
    }

    /**
     * TLS of the first provider, with the built key: under Robolectric that is Conscrypt, as
     * the JDK's own TLS fails to start once Conscrypt comes first.
     */
    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("standin.keystore");
        if (path == null) {
            throw new IOException("standin.keystore is not set: see the surefire argLine");
        }
        try (InputStream in = new FileInputStream(path)) {
            char[] password = System.getProperty("standin.keystore.password", "standin").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException("stand-in key: " + e, e);
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getRawPath();
            Handler handler = null;
            TreeMap<String, Handler> paths = hosts.get(host);
            if (paths != null) {
                // the longest registered prefix of the path
                for (Map.Entry<String, Handler> entry : paths.descendingMap().entrySet()) {
                    if (path.startsWith(entry.getKey())) {
                        handler = entry.getValue();
                        break;
                    }
                }
            }
            Request request = new Request(exchange, host);
            if (handler == null) {
                request.reply(404, "text/plain", "no stand-in for " + host + path);
            } else {
                handler.handle(request);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** One request, with its query, form fields and uploaded files read out. */
    public static class Request {
        public final HttpExchange exchange;
        public final String host;
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final byte[] body;
        /** Fields of a urlencoded or multipart form body. */
        public final Map<String, String> fields = new LinkedHashMap<>();
        /** Files of a multipart form body. */
        public final List<Part> files = new ArrayList<>();

        Request(HttpExchange exchange, String host) throws IOException {
            this.exchange = exchange;
            this.host = host;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = decode(exchange.getRequestURI().getRawQuery());
            body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null) {
                return;
            }
            if (type.startsWith("application/x-www-form-urlencoded")) {
                fields.putAll(decode(new String(body, StandardCharsets.UTF_8)));
            } else if (type.startsWith("multipart/")) {
                for (Part part : Part.parse(body, type)) {
                    if (part.fileName == null) {
                        fields.put(part.name, new String(part.data, StandardCharsets.UTF_8));
                    } else {
                        files.add(part);
                    }
                }
            }
        }

        /** A query parameter or form field. */
        public String get(String name) {
            String value = fields.get(name);
            return value != null ? value : query.get(name);
        }

        public void reply(int status, String type, byte[] data) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }

        public void reply(int status, String type, String text) throws IOException {
            reply(status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One part of a multipart body. */
    public static class Part {
        public final String name;
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        static List<Part> parse(byte[] body, String contentType) {
            List<Part> parts = new ArrayList<>();
            String boundary = param(contentType, "boundary");
            if (boundary == null) {
                return parts;
            }
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delimiter, start);
                if (headersEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                String disposition = null;
                String type = null;
                for (String line : headers.split("\r\n")) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("content-disposition:")) {
                        disposition = line;
                    } else if (lower.startsWith("content-type:")) {
                        type = line.substring(13).trim();
                    }
                }
                int dataStart = headersEnd + 4;
                int dataEnd = Math.max(dataStart, next - 2); // the CRLF before the delimiter
                byte[] data = new byte[dataEnd - dataStart];
                System.arraycopy(body, dataStart, data, 0, data.length);
                parts.add(new Part(param(disposition, "name"), param(disposition, "filename"), type, data));
                at = next;
            }
            return parts;
        }

        private static String param(String header, String name) {
            if (header == null) {
                return null;
            }
            for (String piece : header.split(";")) {
                piece = piece.trim();
                if (piece.startsWith(name + "=")) {
                    String value = piece.substring(name.length() + 1);
                    return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
                }
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    public static Map<String, String> decode(String form) {
        Map<String, String> values = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return values;
        }
        try {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A PNG of the given size, in vertical bands of the given RGB colours: the images it holds. */
    public static byte[] png(int width, int height, int... colors) {
        java.awt.image.BufferedImage image =
                new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            int color = colors[x * colors.length / width];
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
