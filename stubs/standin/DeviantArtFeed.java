/*
 * Stand-in for DeviantArt's RSS backend (backend.deviantart.com): a search over the images it
 * holds, answered as the Media RSS feed that XmlParser2's handlers read, and the images and
 * thumbnails themselves. The words of q that are not clauses (boost:, sort:, in:, ...) must all
 * be in an image's title.
 */
package standin;

import java.io.IOException;
import java.util.Locale;

public class DeviantArtFeed implements StandIn.Service {

    public static final String HOST = "backend.deviantart.com";

    /** Titles and RGB colours of the images it holds. */
    public static final Object[][] IMAGES = {
        {"Red fox at dusk", new int[] {0xb0401a, 0xe07a30, 0x402018}},
        {"Blue sky over hills", new int[] {0x4a90d9, 0xa8d0f0, 0x4f8a3a}},
        {"Green forest path", new int[] {0x1f5f2a, 0x3f8f3a, 0x8a6a40}},
        {"Sunset over the sea", new int[] {0xf0a040, 0xd05050, 0x204070}},
        {"Night city lights", new int[] {0x101830, 0xf0d060, 0x303850}},
        {"Yellow flowers", new int[] {0xf0d020, 0x70a030, 0xf8f0a0}},
    };

    @Override
    public void register(StandIn server) {
        server.handle(HOST, "/rss.xml", this::feed);
        server.handle(HOST, "/images/", this::image);
    }

    private void feed(StandIn.Request request) throws IOException {
        String q = request.query.containsKey("q") ? request.query.get("q") : "";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel>\n"
                + "<title>DeviantArt: " + escape(q) + "</title>\n");
        for (int i = 0; i < IMAGES.length; i++) {
            String title = (String) IMAGES[i][0];
            if (!matches(title, q)) {
                continue;
            }
            String base = "http://" + HOST + "/images/" + i;
            xml.append("<item>\n<title>").append(escape(title)).append("</title>\n")
               .append("<link>http://").append(HOST).append("/art/").append(i).append("</link>\n")
               .append("<media:title type=\"plain\">").append(escape(title)).append("</media:title>\n")
               .append("<media:content url=\"").append(base).append(".png\" width=\"256\" height=\"256\" medium=\"image\"/>\n")
               .append("<media:thumbnail url=\"").append(base).append("-thumb.png\" width=\"64\" height=\"64\"/>\n")
               .append("</item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        request.reply(200, "application/rss+xml", xml.toString());
    }

    private static boolean matches(String title, String q) {
        String lower = title.toLowerCase(Locale.ROOT);
        for (String word : q.toLowerCase(Locale.ROOT).split("[+ ]+")) {
            if (!word.isEmpty() && !word.contains(":") && !lower.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private void image(StandIn.Request request) throws IOException {
        String name = request.path.substring("/images/".length()).replace(".png", "");
        boolean thumb = name.endsWith("-thumb");
        int index;
        try {
            index = Integer.parseInt(thumb ? name.substring(0, name.length() - 6) : name);
        } catch (NumberFormatException e) {
            index = -1;
        }
        if (index < 0 || index >= IMAGES.length) {
            request.reply(404, "text/plain", "no image " + name);
            return;
        }
        int size = thumb ? 64 : 256;
        request.reply(200, "image/png", StandIn.png(size, size, (int[]) IMAGES[index][1]));
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
