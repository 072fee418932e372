/*
 * Helpers for a browser-based sign-in flow. They build the scope and query text of the request,
 * make a random state value, and read the redirect back. A success redirect's fragment yields an
 * access token and lifetime, which are stored into the client's session together with its client
 * id and scope list. An error redirect's query yields a code and message, and sendErrorResult
 * delivers such a failure to a connection callback on the main thread. The value from createState
 * is what the state-checking parseRedirectUrl overload expects to find in the redirect.
 */
package com.samsung.android.penup.internal.sso;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.penup.PenupClient;
import com.samsung.android.penup.ResponseResult;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class AuthUtil {
    private static final String RESPONSE_CODE = "code";
    private static final String RESPONSE_MESSAGE = "message";
    private static final String FRAGMENT_KEY_ACCESS_TOKEN = "access_token";
    private static final String FRAGMENT_KEY_EXPIRES_IN = "expires_in";
    private static final String FRAGMENT_KEY_STATE = "state";

    public static final String OAUTH_LOGIN_URL = "https://apis.penup.com/login";
    public static final String OAUTH_ERROR_URL = "https://apis.penup.com/error";

    /**
     * Joins scopes with '+' by appending one after each item and then removing the last:
     * ["read","write"] gives "read+write"; a null or empty list gives "".
     */
    public static String createScopeList(ArrayList<String> scopeList) {
        StringBuilder sb = new StringBuilder();
        if (scopeList == null || scopeList.size() == 0) {
            return sb.toString();
        }

        Iterator it = scopeList.iterator();
        while (it.hasNext()) {
            String scope = (String) it.next();
            sb.append(scope);
            sb.append("+");
        }

        // drop the trailing separator
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Each pair ends with '&', so a string built from several calls carries a trailing '&': key
     * "a" and value "1" append "a=1&". Values are appended as given, with no encoding.
     */
    public static void addQueryString(StringBuilder sb, String key, String value) {
        sb.append(key).append("=").append(value).append("&");
    }

    /**
     * Draws a random int below 10000000 and hashes its decimal text as UTF-8 with MD5. It then
     * appends each of the 16 digest bytes as hex text. It returns "" only if the digest or
     * encoding is unavailable.
     */
    public static String createState() {
        String result = "";
        try {
            Random r = new SecureRandom();
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(Integer.valueOf(r.nextInt(10000000)).toString().getBytes("UTF-8"));
            byte bytes[] = md5.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF reads the byte as 0 to 255, so a byte of -1 becomes "ff"
                // rather than "ffffffff".
                String hexNumber = Integer.toHexString(0xFF & bytes[i]);
                hexString.append(hexNumber);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Splits the URL at '#' and then splits the fragment at '&' into key=value pairs. An example
     * fragment is access_token=T&expires_in=3600&state=S. It returns true only after storing the
     * token and lifetime in the client's session.
     */
    public static boolean parseRedirectUrl(String url, String state, PenupClient client) {
        String delims = "[#]";
        String[] tokens = url.split(delims);
        String strFragment = tokens[1];

        String accessToken = null;
        long expiresIn = -1;
        String responseState = null;

        String delims2 = "[&]";
        String[] tokens2 = strFragment.split(delims2);
        for (String option : tokens2) {
            // Keys are matched by substring and the first matching branch wins; the value is the
            // text after the first '='. A repeated key overwrites the earlier value.
            if (option.contains(FRAGMENT_KEY_ACCESS_TOKEN)) {
                accessToken = option.split("=")[1];
            } else if (option.contains(FRAGMENT_KEY_EXPIRES_IN)) {
                // A non-numeric lifetime makes Long.parseLong throw NumberFormatException out of
                // this method.
                expiresIn = Long.parseLong(option.split("=")[1]);
            } else if (option.contains(FRAGMENT_KEY_STATE)) {
                responseState = option.split("=")[1];
            }
        }

        // State is checked before the token, so a missing or different state returns false and
        // nothing is stored.
        if (responseState == null || !responseState.equals(state)) {
            return false;
        }

        // -1 is the not-found marker, so a fragment with expires_in=-1 counts as missing.
        if (accessToken == null || expiresIn == -1) {
            return false;
        }

        client.getSession().setAuthResult(client.getClientId(), client.getScopeList(), accessToken, expiresIn);
        return true;
    }

    /**
     * Same parsing as the overload above, but without reading or checking any state value.
     */
    public static boolean parseRedirectUrl(String url, PenupClient client) {
        String delims = "[#]";
        String[] tokens = url.split(delims);
        String strFragment = tokens[1];

        String accessToken = null;
        long expiresIn = -1;

        String delims2 = "[&]";
        String[] tokens2 = strFragment.split(delims2);
        for (String option : tokens2) {
            if (option.contains(FRAGMENT_KEY_ACCESS_TOKEN)) {
                accessToken = option.split("=")[1];
            } else if (option.contains(FRAGMENT_KEY_EXPIRES_IN)) {
                expiresIn = Long.parseLong(option.split("=")[1]);
            }
        }

        if (accessToken == null || expiresIn == -1) {
            return false;
        }

        client.getSession().setAuthResult(client.getClientId(), client.getScopeList(), accessToken, expiresIn);

        return true;
    }

    public static ResponseResult parseErrorUrl(String url) {
        Uri errorUri = Uri.parse(url);

        // The code parameter must be present and numeric, or Integer.parseInt throws
        // NumberFormatException; message may be absent and is then null.
        int errorCode = Integer.parseInt(errorUri.getQueryParameter(RESPONSE_CODE));
        String errorMessage = errorUri.getQueryParameter(RESPONSE_MESSAGE);

        return new ResponseResult(errorCode, errorMessage);
    }

    public static void sendErrorResult(final PenupClient.ConnectionCallback connectionCallback, final int errorCode, final String errorMessage) {
        // Posting to the main looper runs the callback on the main thread whatever thread calls
        // this; the ResponseResult is built when the posted task runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ResponseResult result = new ResponseResult(errorCode, errorMessage);
                connectionCallback.onConnectionFailed(result);
            }
        });
    }
}
