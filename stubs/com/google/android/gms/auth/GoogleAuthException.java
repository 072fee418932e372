/* Stand-in for play-services-auth's GoogleAuthException (caught by GoogleAccountCredential). */
package com.google.android.gms.auth;

/**
 * Only a message constructor exists here; the library's class also takes a cause.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
