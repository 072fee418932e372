/* Stand-in for play-services-auth's UserRecoverableAuthException (caught by GoogleAccountCredential). */
package com.google.android.gms.auth;

/**
 * No Intent is held, unlike the library's getIntent for user recovery.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
