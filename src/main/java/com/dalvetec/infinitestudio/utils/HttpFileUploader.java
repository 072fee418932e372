/*
 * oStart writes the multipart body itself: one part per form field, then the file part, then the
 * closing boundary, and passes the open connection to HttpUtil.readReply for the answer. Any
 * IOException along the way, from connecting, reading the file or reading the reply, is caught
 * here and printed, and the method then returns an empty string.
 */
package com.dalvetec.infinitestudio.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one file with form fields to a server script as a multipart/form-data POST.
 */
public class HttpFileUploader {

	/** The form field the file is sent under. */
	public static final String FILE_FIELD = "uploadedfile";
	/**
	 * Separates the parts of the body; by the multipart rules it must not occur inside any part's
	 * data.
	 */
	private static final String BOUNDARY = "----InfiniteStudioUpload";

	private final String url;

	/**
	 * @param url the upload script
	 * @param params a query added to the url ("" for none)
	 */
	public HttpFileUploader(String url, String params) {
		// A null or empty params leaves the url unchanged; "a=1" gives url + "?a=1".
		this.url = params == null || params.length() == 0 ? url : url + "?" + params;
	}

	/**
	 * Sends file under the name fileName, with fields[i] = values[i] as form fields.
	 * @return the server's reply, trimmed; "" when the upload failed
	 */
	public String oStart(File file, String fileName, String[] fields, String[] values) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			// Chunked streaming sends the body as it is written, without buffering it to learn its
			// length first.
			connection.setChunkedStreamingMode(16384);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			// fields and values are paired by index, so values needs at least as many entries;
			// String.valueOf sends a null value as "null".
			for (int i = 0; i < fields.length; i++) {
				// writeBytes writes only the low byte of each char, which suits these ASCII
				// headers; names and values that may hold other characters are written as UTF-8
				// bytes.
				out.writeBytes("--" + BOUNDARY + "\r\n");
				out.writeBytes("Content-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n");
				out.write(String.valueOf(values[i]).getBytes("UTF-8"));
				out.writeBytes("\r\n");
			}
			out.writeBytes("--" + BOUNDARY + "\r\n");
			out.write(("Content-Disposition: form-data; name=\"" + FILE_FIELD + "\"; filename=\"" + fileName + "\"\r\n").getBytes("UTF-8"));
			out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
			FileInputStream in = new FileInputStream(file);
			byte[] buffer = new byte[16384];
			// read returns -1 at the end of the file, which ends the copy loop.
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
			in.close();
			// The closing boundary has two trailing dashes, which marks the end of the body.
			out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			out.close();
			// Reading the reply completes the request after the body has been closed.
			return HttpUtil.readReply(connection);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}
