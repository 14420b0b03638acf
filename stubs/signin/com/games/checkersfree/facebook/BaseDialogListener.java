/* Stand-in for the sign-in service's dialog listener. */
package com.games.checkersfree.facebook;

import android.os.Bundle;

public abstract class BaseDialogListener {

	public abstract void onComplete(Bundle values);
}
