/* Stand-in for the sign-in service's request listener. */
package com.games.checkersfree.facebook;

public abstract class BaseRequestListener {

	public abstract void onComplete(String response, Object state);

	public void onError(Exception e) {
		e.printStackTrace();
	}
}
