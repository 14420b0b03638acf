/* Stand-in for the sign-in service's session events: tells the listeners of sign-in and sign-out. */
package com.games.checkersfree.facebook;

import java.util.ArrayList;
import java.util.List;

public final class SessionEvents {

	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();
	private static final List<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	/**
	 * Logout listeners are only stored here and nothing in this stub ever calls them, whereas the
	 * SDK sample's SessionEvents also fires onLogoutBegin and onLogoutFinish.
	 */
	public static void addLogoutListener(LogoutListener listener) {
		logoutListeners.add(listener);
	}

	static void onLoginSuccess() {
		for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
			listener.onAuthSucceed();
		}
	}

	static void onLoginError(String error) {
		for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
			listener.onAuthFail(error);
		}
	}
}
