/* Stand-in for play-services-auth's GooglePlayServicesAvailabilityException (caught by GoogleAccountCredential). */
package com.google.android.gms.auth;

/**
 * No status code is held, unlike the library's getConnectionStatusCode.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
