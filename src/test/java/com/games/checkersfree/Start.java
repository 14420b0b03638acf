package com.games.checkersfree;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the server stand-in, points globalapp.url at it, launches
 * the launcher activity under Robolectric, waits for the start-up checks and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends Driver {

	@Test
	public void start() {
		// Returns once the start-up checks have run.
		main screen = startApp();
		System.out.println("Server stand-in at " + server.url);
		// The four start-up checks, printed in screen order with their state.
		for (int id : new int[] {R.id.check1, R.id.check2, R.id.check3, R.id.check4}) {
			CheckBox check = (CheckBox) screen.findViewById(id);
			System.out.println((check.isChecked() ? "[x] " : "[ ] ") + check.getText());
		}
		System.out.println(text(screen, R.id.textMensaje));
		System.out.println("Language button: " + text(screen, R.id.buttonLang));
		System.out.println("Continue button: " + text(screen, R.id.buttonContinuar)
				+ (screen.findViewById(R.id.buttonContinuar).isEnabled() ? " (enabled)" : " (disabled)"));
	}
}
