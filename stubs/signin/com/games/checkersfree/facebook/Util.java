/* Stand-in for the sign-in service's helpers. */
package com.games.checkersfree.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	/** Parses an answer; one that carries an error object throws FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		// Only an "error" object throws here; the SDK also rejects error_code answers and "false".
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		}
		return json;
	}
}
