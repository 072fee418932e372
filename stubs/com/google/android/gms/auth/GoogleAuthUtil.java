/*
 * Stand-in for play-services-auth's GoogleAuthUtil (not served), as GoogleAccountCredential
 * calls it: a plain token for the account and scope, which the Drive stand-in server accepts.
 */
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("no account");
        }
        return "standin-" + accountName;
    }

    /**
     * Does nothing here, while play-services-auth drops the token from its cache.
     */
    public static void clearToken(Context context, String token) {
    }
}
