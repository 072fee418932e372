/*
 * Opens a GET stream for an image search, allowing 15 seconds to connect and 30 seconds to read.
 */
package com.dalvetec.infinitestudio.image.search;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the feeds and images of an image search.
 */
public class HttpTools {

	/**
	 * A GET of url, following redirects.
	 * @return the reply's body
	 * @throws IOException when the server can't be reached or answers other than 200
	 */
	public static InputStream openHttpConnection(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(true);
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		// getResponseCode sends the request and waits for the status line, after following any
		// same-protocol redirects.
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			// A reply other than 200 releases the connection and raises an IOException naming the
			// url and the code. On success, the caller closes the returned stream.
			connection.disconnect();
			throw new IOException(url + ": HTTP " + code);
		}
		return connection.getInputStream();
	}
}
