/*
 * Stand-in for the sign-in service's client (not the real SDK). Sign-in completes at once with
 * the account that the run or a test puts in `account`; posts and dialogs are kept in memory
 * and completed.
 */
package com.games.checkersfree.facebook;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class Facebook {

	/** The account a sign-in completes with; null makes sign-in fail. */
	public static JSONObject account;
	/** What request() posted and what dialog() showed, in order. */
	public static final List<Bundle> posts = new ArrayList<Bundle>();
	public static final List<Bundle> dialogs = new ArrayList<Bundle>();

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpiresIn(String expiresIn) {
		if (expiresIn != null && !expiresIn.equals("0")) {
			accessExpires = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
		}
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** Answers "me" with the signed-in account as JSON; a POST is kept in posts. */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws MalformedURLException, IOException {
		// The SDK sends every path to the Graph API; here only "me" and POSTs get an answer.
		if (!isSessionValid() || account == null) {
			return "{\"error\":{\"message\":\"not signed in\"}}";
		}
		if ("POST".equals(httpMethod)) {
			Bundle post = new Bundle(parameters);
			post.putString("path", graphPath);
			posts.add(post);
			return "{\"id\":\"" + account.optString("id") + "_" + posts.size() + "\"}";
		}
		if (graphPath.equals("me")) {
			return account.toString();
		}
		throw new MalformedURLException("unknown path " + graphPath);
	}

	/** Keeps the dialog's parameters and completes it as posted. */
	public void dialog(Context context, String action, Bundle parameters, BaseDialogListener listener) {
		// This completes at once, where the SDK's dialog waits for the user.
		Bundle shown = new Bundle(parameters);
		shown.putString("action", action);
		dialogs.add(shown);
		Bundle values = new Bundle();
		values.putString("post_id", String.valueOf(dialogs.size()));
		listener.onComplete(values);
	}

	/** Signs in with the set account, as the service's login page would on its answer. */
	void authorize() {
		if (account == null) {
			SessionEvents.onLoginError("no account");
			return;
		}
		setAccessToken("token-" + account.optString("id"));
		setAccessExpiresIn("3600");
		SessionEvents.onLoginSuccess();
	}
}
