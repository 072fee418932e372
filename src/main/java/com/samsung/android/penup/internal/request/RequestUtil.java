/*
 * Performs the HTTP calls that fetch resources, upload artwork and create collections, and returns
 * each response body as a String. Every request carries a JSON Accept header, a fixed User-Agent,
 * a Content-Type and a Key-Hash header, whose value getKeyHash derives from the app's signing
 * certificate. Each entry point follows the same order: open and configure a connection, write the
 * body if there is one, read the reply with readStream, then disconnect. A collection body is a
 * JSON object; an artwork body is a multipart form with a file part and a JSON part. Server error
 * statuses come back as body text, while I/O failures and timeouts propagate to the caller.
 */
package com.samsung.android.penup.internal.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.samsung.android.penup.internal.HttpMethod;
import com.samsung.android.penup.model.ArtworkResource;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestUtil {
    private static final String HEADER_USER_AGENT_KEY = "User-Agent";
    private static final String HEADER_USER_AGENT_VALUE = "PEN.UP_Android_SDK_1.0.0";
    private static final String HEADER_ACCEPT_KEY = "Accept";
    private static final String HEADER_ACCEPT_VALUE = "application/json";
    private static final String HEADER_CONTENT_TYPE_KEY = "Content-Type";
    private static final String HEADER_CONTENT_TYPE_VALUE_JSON = "application/json; charset=utf-8";
    /**
     * The boundary is appended to this value, and it must match the DELIMETER_BOUNDARY lines
     * written into the body so the server can split the parts.
     */
    private static final String HEADER_CONTENT_TYPE_VALUE_MULTIPART = "multipart/form-data; boundary=";
    private static final String HEADER_KEY_HASH = "Key-Hash";
    private static final String JSON_COLLECTION_NAME = "collectionName";
    private static final String JSON_COLLECTION_ID = "collectionId";
    private static final String JSON_TITLE = "title";
    private static final String JSON_DESCRIPTION = "description";
    private static final String JSON_TAG_NAME = "tagName";
    private static final String JSON_IS_DOWNLOADABLE = "isDownloadable";
    private static final String DELIMETER_TWO_HYPHENS = "--";
    private static final String DELIMETER_CRLF = "\r\n";
    private static final String DELIMETER_BOUNDARY = "----WebKitFormBoundaryE19zNvXGzXaLvS5C";
    private static final String PAYLOAD_CONTENT_DISPOSITION = "Content-Disposition: form-data; name=";
    private static final String PAYLOAD_CONTENT_TYPE = "Content-Type: ";
    private static final String PAYLOAD_FIELD_FILE = "\"file\"";
    private static final String PAYLOAD_FIELD_JSON = "\"json\"";
    private static final String PAYLOAD_FILENAME = "; filename =";
    /**
     * In seconds; both timeouts are multiplied by 1000 because HttpURLConnection takes
     * milliseconds.
     */
    private static final int CONNECTION_TIMEOUT = 30;
    private static final int READ_TIMEOUT = 30;
    private static final String CHARSET_UTF_8 = "UTF-8";
    private static final String HASH_TAG = "#";
    private static final String COMMA = ",";
    /**
     * Only its hundreds digit is used, because readStream compares status classes.
     */
    private static final int HTTP_STATUS_OK = 200;

    private RequestUtil() {

    }

    /**
     * Returns the Base64 text of a SHA-1 digest of the signing certificate. It returns null when
     * the package lookup, the digest algorithm or the charset fails; each of these failures is
     * only printed. With several signatures the loop overwrites key, so the last signature's hash
     * is returned.
     */
    static String getKeyHash(Context context) {
        String key = null;
        MessageDigest md;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                key = new String(Base64.encode(md.digest(), 0), CHARSET_UTF_8);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return key;
    }

    /**
     * GET with no body. connect() is never called here; getResponseCode inside readStream opens
     * the connection.
     */
    static String getResource(String endPoint, String keyHash) throws SocketTimeoutException, IOException {
        HttpURLConnection conn = createGetRequestConnection(endPoint, keyHash);

        String result = readStream(conn);

        conn.disconnect();

        return result;
    }

    /**
     * Sends a multipart POST: the file at artworkUri's path, then the artwork metadata as a JSON
     * part. Returns the server's body text.
     */
    static String uploadArtwork(String endPoint, ArtworkResource artworkResource, Uri artworkUri, String keyHash) throws JSONException, SocketTimeoutException, IOException {
        HttpURLConnection conn = createMultipartPostRequestConnection(endPoint, keyHash);

        writeStreamForArtwork(conn, artworkResource, artworkUri);

        String result = readStream(conn);

        conn.disconnect();

        return result;
    }

    /**
     * POSTs {"collectionName": name} as UTF-8 JSON and returns the server's body text.
     */
    static String addCollection(String endPoint, String collectionName, String keyHash) throws JSONException, SocketTimeoutException, IOException {
        HttpURLConnection conn = createPostRequestConnection(endPoint, keyHash);

        writeStreamForCollection(conn, collectionName);

        String result = readStream(conn);

        conn.disconnect();

        return result;
    }

    private static HttpURLConnection createGetRequestConnection(String endPoint, String keyHash) throws SocketTimeoutException, IOException {
        URL url = new URL(endPoint);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setConnectTimeout(CONNECTION_TIMEOUT * 1000);
        conn.setReadTimeout(READ_TIMEOUT * 1000);

        // Add headers
        conn.setRequestProperty(HEADER_ACCEPT_KEY, HEADER_ACCEPT_VALUE);
        conn.setRequestProperty(HEADER_USER_AGENT_KEY, HEADER_USER_AGENT_VALUE);
        conn.setRequestProperty(HEADER_CONTENT_TYPE_KEY, HEADER_CONTENT_TYPE_VALUE_JSON);
        conn.setRequestProperty(HEADER_KEY_HASH, keyHash);

        // The enum constant's name, "GET", is used as the method string.
        conn.setRequestMethod(HttpMethod.GET.name());

        return conn;
    }

    private static HttpURLConnection createMultipartPostRequestConnection(String endPoint, String keyHash) throws SocketTimeoutException, IOException {
        URL url = new URL(endPoint);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setConnectTimeout(CONNECTION_TIMEOUT * 1000);
        conn.setReadTimeout(READ_TIMEOUT * 1000);

        // Add headers
        conn.setRequestProperty(HEADER_ACCEPT_KEY, HEADER_ACCEPT_VALUE);
        conn.setRequestProperty(HEADER_USER_AGENT_KEY, HEADER_USER_AGENT_VALUE);
        conn.setRequestProperty(HEADER_CONTENT_TYPE_KEY, HEADER_CONTENT_TYPE_VALUE_MULTIPART + DELIMETER_BOUNDARY);
        conn.setRequestProperty(HEADER_KEY_HASH, keyHash);

        conn.setRequestMethod(HttpMethod.POST.name());
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        // Headers and method must be set before this call, because HttpURLConnection rejects
        // changes to them once connected; the body is written afterwards.
        conn.connect();

        return conn;
    }

    private static HttpURLConnection createPostRequestConnection(String endPoint, String keyHash) throws SocketTimeoutException, IOException {
        URL url = new URL(endPoint);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setConnectTimeout(CONNECTION_TIMEOUT * 1000);
        conn.setReadTimeout(READ_TIMEOUT * 1000);

        // Add headers
        conn.setRequestProperty(HEADER_ACCEPT_KEY, HEADER_ACCEPT_VALUE);
        conn.setRequestProperty(HEADER_USER_AGENT_KEY, HEADER_USER_AGENT_VALUE);
        conn.setRequestProperty(HEADER_CONTENT_TYPE_KEY, HEADER_CONTENT_TYPE_VALUE_JSON);
        conn.setRequestProperty(HEADER_KEY_HASH, keyHash);

        conn.setRequestMethod(HttpMethod.POST.name());
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.connect();

        return conn;
    }

    /**
     * Any 2xx status reads the normal body. Any other status reads the error stream, so callers
     * get the error body back as an ordinary string rather than an exception. An error with no
     * body gives an empty string.
     */
    private static String readStream(HttpURLConnection conn) throws SocketTimeoutException, IOException {
        BufferedReader br = null;
        InputStream is = null;

        StringBuilder sb = new StringBuilder();
        String line;

        try {
            // Compares status classes by integer division. 201 / 100 = 2 matches 200 / 100 = 2, so
            // the input stream is read; 404 / 100 = 4 does not match, so the error stream is read.
            if (HTTP_STATUS_OK / 100 == conn.getResponseCode() / 100) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }

            if (is == null) {
                return sb.toString();
            }

            br = new BufferedReader(new InputStreamReader(is, CHARSET_UTF_8));
            // readLine strips line terminators, so lines are joined with no separator: a body of
            // "a\nb" becomes "ab".
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } finally {
            if (br != null) {
                br.close();
            }

            if (is != null) {
                is.close();
            }
        }

        return sb.toString();
    }

    private static void writeStreamForArtwork(HttpURLConnection conn, ArtworkResource artworkResource, Uri artworkUri) throws JSONException, SocketTimeoutException, IOException {
        // The Uri's path is used directly as a filesystem path. A path ending in ".png" gives the
        // extension "png" and the MIME type "image/png" below.
        File file = new File(artworkUri.getPath());
        // Opened before the try, so the finally closes it whether or not writing succeeds.
        FileInputStream fileInputStream = new FileInputStream(file);

        DataOutputStream outputStream = null;

        try {
            outputStream = new DataOutputStream(conn.getOutputStream());

            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(artworkUri.getPath());
            String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

            // Write file field
            writeFileField(outputStream, file.getName(), contentType, fileInputStream);

            // Write form field
            writeFormField(outputStream, createJsonStringForArtwork(artworkResource));

            // Write closing boundary
            outputStream.writeBytes(DELIMETER_TWO_HYPHENS + DELIMETER_BOUNDARY + DELIMETER_TWO_HYPHENS + DELIMETER_CRLF);
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }

            if (outputStream != null) {
                // Flushing and closing completes the request body; readStream then reads the
                // response.
                outputStream.flush();
                outputStream.close();
            }
        }
    }

    private static void writeStreamForCollection(HttpURLConnection conn, String collectionName) throws JSONException, SocketTimeoutException, IOException {
        DataOutputStream outputStream = null;

        try {
            outputStream = new DataOutputStream(conn.getOutputStream());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSON_COLLECTION_NAME, collectionName);

            // Encodes explicitly as UTF-8 rather than using writeBytes, which keeps only the low
            // byte of each char, so non-ASCII names are sent intact.
            outputStream.write(jsonObject.toString().getBytes(CHARSET_UTF_8));
        } finally {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        }
    }

    /**
     * Writes one multipart part in this order: the opening boundary line, a Content-Disposition
     * line with the quoted file name, a Content-Type line, a blank line, the raw bytes, and a
     * trailing CRLF before the next boundary.
     */
    private static void writeFileField(DataOutputStream outputStream, String fileName, String contentType, FileInputStream fileInputStream) throws SocketTimeoutException, IOException {
        // Write opening boundary
        outputStream.writeBytes(DELIMETER_TWO_HYPHENS + DELIMETER_BOUNDARY + DELIMETER_CRLF);

        // Write headers
        outputStream.writeBytes(PAYLOAD_CONTENT_DISPOSITION + PAYLOAD_FIELD_FILE + PAYLOAD_FILENAME + "\"" + fileName + "\"" + DELIMETER_CRLF);
        outputStream.writeBytes(PAYLOAD_CONTENT_TYPE + contentType + DELIMETER_CRLF);
        outputStream.writeBytes(DELIMETER_CRLF);

        // Write file data
        int bytesAvailable = fileInputStream.available();
        // Each chunk is whatever available() reports, capped at 1024. For a 2500-byte local file
        // the loop copies 1024, 1024 and 452 bytes; then available() is 0, a zero-length read
        // returns 0, and the loop stops.
        int bufferSize = Math.min(bytesAvailable, 1024);
        byte[] buffer = new byte[bufferSize];
        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

        while (0 < bytesRead) {
            outputStream.write(buffer, 0, bufferSize);
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, 1024);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }
        outputStream.writeBytes(DELIMETER_CRLF);
    }

    /**
     * Writes the metadata part named "json", with no Content-Type line of its own and the content
     * encoded as UTF-8.
     */
    private static void writeFormField(DataOutputStream outputStream, String content) throws SocketTimeoutException, IOException {
        // Write opening boundary
        outputStream.writeBytes(DELIMETER_TWO_HYPHENS + DELIMETER_BOUNDARY + DELIMETER_CRLF);

        // Write headers
        outputStream.writeBytes(PAYLOAD_CONTENT_DISPOSITION + PAYLOAD_FIELD_JSON + DELIMETER_CRLF);
        outputStream.writeBytes(DELIMETER_CRLF);

        // Write form data
        outputStream.write(content.getBytes(CHARSET_UTF_8));
        outputStream.writeBytes(DELIMETER_CRLF);
    }

    private static String createJsonStringForArtwork(ArtworkResource artworkResource) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JSON_COLLECTION_ID, artworkResource.getCollectionId());
        jsonObject.put(JSON_TITLE, artworkResource.getTitle());
        jsonObject.put(JSON_DESCRIPTION, artworkResource.getDescription());

        // tagName is left out of the JSON when parseDescription finds no hashtag words.
        String tagName = parseDescription(artworkResource.getDescription());

        if (null != tagName) {
            jsonObject.put(JSON_TAG_NAME, tagName);
        }

        jsonObject.put(JSON_IS_DOWNLOADABLE, artworkResource.getDownloadable());

        return jsonObject.toString();
    }

    /**
     * Splits on runs of whitespace, keeps the tokens that start with "#", drops the "#" and joins
     * them with commas. For "Sunset #sky at #red" the result is "sky,red"; with no such token it
     * returns null. description must be non-null, since split is called on it directly.
     */
    private static String parseDescription(String description) {
        StringBuilder sb = new StringBuilder();
        String[] descriptionSplit;

        descriptionSplit = description.split("\\s+");

        for (String str : descriptionSplit) {
            if (str.startsWith(HASH_TAG)) {
                sb.append(str.substring(1));
                sb.append(COMMA);
            }
        }

        if (0 != sb.length()) {
            // Removes the trailing comma the loop leaves after the last tag.
            sb.deleteCharAt(sb.length() - 1);

            return sb.toString();
        }

        return null;
    }
}
