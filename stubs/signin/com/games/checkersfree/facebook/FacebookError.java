/* Stand-in for the sign-in service's error: an answer that carries an error object. */
package com.games.checkersfree.facebook;

/**
 * Checked here, while the SDK's FacebookError is unchecked.
 */
public class FacebookError extends Exception {

	public FacebookError(String message) {
		super(message);
	}
}
