/* Stand-in for the sign-in service's login button: a tap signs in with Facebook.account. */
package com.games.checkersfree.facebook;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class LoginButton extends Button {

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Activity activity, final Facebook fb) {
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fb.authorize();
			}
		});
	}
}
