/* Stand-in for play-services-auth's GoogleSignInClient: starts the stand-in sign-in screen. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

/**
 * No silentSignIn, signOut or revokeAccess here, which the library's client has.
 */
public class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInActivity.class);
    }
}
