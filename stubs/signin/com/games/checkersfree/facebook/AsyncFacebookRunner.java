/* Stand-in for the sign-in service's request runner: hands Facebook.request's answer to the listener. */
package com.games.checkersfree.facebook;

import android.os.Bundle;

public class AsyncFacebookRunner {

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(String graphPath, Bundle parameters, BaseRequestListener listener) {
		try {
			// Answers on the caller's thread; the SDK's runner uses a background thread.
			listener.onComplete(fb.request(graphPath, parameters, "GET"), null);
		} catch (Exception e) {
			listener.onError(e);
		}
	}
}
