/*
 * Loads the server's help page into the WebView of the lobby_help layout, sending the user's
 * language as the lang query parameter.
 */
package com.games.checkersfree;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class lobby_help extends Activity {

	private WebView wb;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lobby_help);
		
		wb = (WebView) findViewById(R.id.wb);
		wb.loadUrl( globalapp.url + "php/android_help.php?lang="+globalapp.user_lang);
		
	}

}
