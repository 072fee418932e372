/* Stand-in for play-services-auth's GoogleSignInAccount: the signed-in Google account. */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * Only the account is given here; the library's class also gives email, id, names and tokens.
 */
public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
