/*
 * Stand-in for play-services-auth's sign-in screen: it signs in one account at once and hands
 * it back (remembered as the last signed in) to the activity that started it.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {

    static final String EXTRA_ACCOUNT = "standin.account";
    static final String ACCOUNT = "painter@example.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The account is signed in without any screen or choice, while the real flow shows
        // Google's account picker.
        GoogleSignIn.prefs(this).edit().putString(GoogleSignIn.PREF_ACCOUNT, ACCOUNT).apply();
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, ACCOUNT));
        finish();
    }
}
