/*
 * Sends a form post over HttpURLConnection and reads the reply as UTF-8 text. sendPostsToHTTP
 * builds and writes the body, then passes the open connection to readReply, which reads the normal
 * or the error stream and disconnects. Any IOException along the way gives an empty result instead
 * of an exception.
 */
package com.dalvetec.infinitestudio.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Plain HTTP requests of the app's servers.
 */
public class HttpUtil {

	/**
	 * Posts each {name, value} pair as a urlencoded form to url and gives back the reply's text,
	 * trimmed; "" when no reply could be read.
	 */
	public static String sendPostsToHTTP(String url, List<String[]> posts) {
		try {
			StringBuilder form = new StringBuilder();
			for (String[] post : posts) {
				if (form.length() > 0) form.append('&');
				// Pairs are joined as name=value with '&' between them, so {"a","x y"} and
				// {"b","1"} become a=x+y&b=1. Each array needs at least two entries, or it throws
				// an exception that the catch below does not take.
				form.append(URLEncoder.encode(post[0], "UTF-8")).append('=').append(URLEncoder.encode(post[1], "UTF-8"));
			}
			byte[] body = form.toString().getBytes("UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Fixed-length streaming sends the exact byte count as the Content-Length and writes
			// the body without buffering it whole.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			return readReply(connection);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** The text of the connection's reply (or of its error reply), trimmed. */
	static String readReply(HttpURLConnection connection) throws IOException {
		// Replies with codes of 400 and above carry their body on the error stream. getErrorStream
		// can return null, which is why the read below is guarded.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) reply.write(buffer, 0, n);
			in.close();
		}
		connection.disconnect();
		return reply.toString("UTF-8").trim();
	}
}
