/*
 * Keeps the signed-in account in a private preferences file named account_info. It is written from
 * the server's user object and cleared on logout, and a stored e-mail is what counts as being
 * logged in.
 */
package com.dalvetec.infinitestudio.account;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The community account signed in on this device, kept in its own preferences: what the server
 * gave back at login or registration, and the password the uploads send with the e-mail.
 */
public class AccountInfo {

	private static final String PREFS = "account_info";
	private static final String KEY_UID = "uid";
	private static final String KEY_NAME = "name";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_CREATED_AT = "created_at";
	private static final String KEY_PASSWORD = "password";

	private final SharedPreferences prefs;

	public AccountInfo(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Stores the account from the server's "user" object of a successful login or registration. */
	public void populate(String password, JSONObject user) throws JSONException {
		// If uid, name or email is missing, getString throws before commit, so nothing is stored.
		// A missing created_at is stored as an empty string. commit writes synchronously.
		prefs.edit()
			.putString(KEY_UID, user.getString(KEY_UID))
			.putString(KEY_NAME, user.getString(KEY_NAME))
			.putString(KEY_EMAIL, user.getString(KEY_EMAIL))
			.putString(KEY_CREATED_AT, user.optString(KEY_CREATED_AT))
			.putString(KEY_PASSWORD, password)
			.commit();
	}

	public void logout() {
		// Clears every key, password included, so isUserLoggedIn becomes false.
		prefs.edit().clear().commit();
	}

	public boolean isUserLoggedIn() {
		// Only the e-mail decides; the other keys are not checked.
		return prefs.getString(KEY_EMAIL, null) != null;
	}

	public String getEmail() {
		return prefs.getString(KEY_EMAIL, null);
	}

	public String getPassword() {
		return prefs.getString(KEY_PASSWORD, null);
	}
}
