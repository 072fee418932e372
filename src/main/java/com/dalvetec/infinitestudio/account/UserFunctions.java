/*
 * Sends the account requests as form posts through HttpUtil and parses each reply into a
 * JSONObject. Every request carries a "tag" naming the action, plus its own fields. The caller
 * reads "success", "error" and "user" from the returned object.
 */
package com.dalvetec.infinitestudio.account;

import com.dalvetec.infinitestudio.utils.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The community server's account requests. Each reply is its JSON object: "success" is 1 when
 * the request was granted, else "error" and "error_msg" say why; login and registration also
 * give the account as "user" (uid, name, email, created_at).
 */
public class UserFunctions {

	public static final String ACCOUNT_URL = "https://www.artshare.example/users/index.php";
	private static final String LOGIN_TAG = "login";
	private static final String REGISTER_TAG = "register";
	private static final String FORGOT_PASSWORD_TAG = "forgot_password";

	public JSONObject loginUser(String email, String password) {
		return request(new String[]{"tag", LOGIN_TAG}, new String[]{"email", email}, new String[]{"password", password});
	}

	public JSONObject registerUser(String name, String email, String password) {
		return request(new String[]{"tag", REGISTER_TAG}, new String[]{"name", name},
				new String[]{"email", email}, new String[]{"password", password});
	}

	public JSONObject resetPassword(String email) {
		return request(new String[]{"tag", FORGOT_PASSWORD_TAG}, new String[]{"email", email});
	}

	/** An empty object when the server could not be reached or gave no JSON. */
	private static JSONObject request(String[]... fields) {
		// Each field is a {name, value} pair, posted in argument order with "tag" first.
		List<String[]> posts = new ArrayList<String[]>();
		for (String[] field : fields) posts.add(field);
		String reply = HttpUtil.sendPostsToHTTP(ACCOUNT_URL, posts);
		try {
			// A reply that is not a JSON object gives an empty object, which has no "success" key
			// at all.
			return new JSONObject(reply);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}
}
