/*
 * Runs the game's sign-in screen, which shows a top-five ranking from the game server and offers
 * two ways in: a Facebook sign-in through LoginButton, and a device-bound account through
 * click_button_android. The Facebook path runs from SampleAuthListener (profile request) to
 * SampleRequestListener (stores fields in globalapp statics), then show_login_facebook (user
 * confirms) and login_facebook (registers the session with the server). Both paths store the
 * server's session id and user id in globalapp and open the lobby through ir_lobby. Each server
 * call hands its result as a Message to a Handler built on the calling thread. Failures are
 * retried by reposting a Runnable after a delay.
 */
package com.games.checkersfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.games.checkersfree.connection.HttpConnection;
import com.games.checkersfree.facebook.AsyncFacebookRunner;
import com.games.checkersfree.facebook.BaseRequestListener;
import com.games.checkersfree.facebook.Facebook;
import com.games.checkersfree.facebook.FacebookError;
import com.games.checkersfree.facebook.LoginButton;
import com.games.checkersfree.facebook.SessionEvents;
import com.games.checkersfree.facebook.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a screen-dim wake lock only between onResume and onPause. It polls the ranking once at
 * start and repeats the poll only after failures.
 */
public class login extends Activity {
	/**
	 * Application id handed to the Facebook client built in onCreate.
	 */
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private TextView textMetodoLogin;
	private TextView textTop5;
	private TextView textRank1;
	private TextView textRank2;
	private TextView textRank3;
	private TextView textRank4;
	private TextView textRank5;
	/**
	 * Public and static, so the client built in the most recent onCreate can be reached without a
	 * reference to this activity. Each onCreate replaces it.
	 */
	public static Facebook mFacebook;     
	/**
	 * Runs Graph requests against mFacebook; SampleAuthListener uses it for the profile request.
	 */
	private AsyncFacebookRunner mAsyncRunner;
	private LoginButton button_facebook;
	private Button button_android;
	/**
	 * Created with the activity on the main thread, so the mUpdateRank and mLoginFacebook posts
	 * run there and may touch views.
	 */
	private Handler mHandler = new Handler();
	private PowerManager pm;
	/**
	 * Created in onCreate, acquired in onResume and released in onPause, so it is held only while
	 * the screen is in the foreground.
	 */
	private PowerManager.WakeLock wl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before the findViewById lookups below, which would otherwise
		// return null.
		setContentView(R.layout.login);
		
		button_facebook = (LoginButton) findViewById(R.id.button_facebook);
		button_android = (Button) findViewById(R.id.button_android);
		
		textMetodoLogin = (TextView) findViewById(R.id.textMetodoLogin);
		textMetodoLogin.setText(globalapp.get_lang(10));
		
		textTop5 = (TextView) findViewById(R.id.textTop5);
		textRank1 = (TextView) findViewById(R.id.textRank1);
		textRank2 = (TextView) findViewById(R.id.textRank2);
		textRank3 = (TextView) findViewById(R.id.textRank3);
		textRank4 = (TextView) findViewById(R.id.textRank4);
		textRank5 = (TextView) findViewById(R.id.textRank5);

		// The same client instance goes to the button and to the request runner, so a token
		// obtained through the button is the one used for the profile request.
		mFacebook = new Facebook(APP_ID);
		button_facebook.init(this, mFacebook);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		
		// A successful sign-in lands in onAuthSucceed, which starts the chain that ends in the
		// confirmation dialog.
		SessionEvents.addAuthListener(new SampleAuthListener());
		SessionEvents.addLogoutListener(new SampleLogoutListener());

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // SCREEN_DIM_WAKE_LOCK keeps the screen on at low brightness. The tag only labels the
	    // lock.
	    wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		
		// The first ranking fetch runs half a second after creation. mUpdateRank reschedules
		// itself only when a fetch fails.
		mHandler.postDelayed(mUpdateRank, 500);
		
	}

@Override
    public void onResume() {
        // Wake locks are reference counted by default, so each acquire here must meet exactly one
        // release in onPause.
        wl.acquire();
        super.onResume();
    }

@Override
    public void onPause() {
        // Pairs with the acquire in onResume, so the screen may turn off while another activity is
        // in front.
        wl.release();
        super.onPause();
    }

	public class SampleAuthListener implements SessionEvents.AuthListener {

        /**
         * Asks for the signed-in user's own profile. The field names listed must match the JSON
         * keys read in SampleRequestListener.onComplete.
         */
        public void onAuthSucceed() {	        	
        	Bundle parameters = new Bundle();
        	parameters.putString("fields", "id,first_name,last_name,picture,email");
        	mAsyncRunner.request("me", parameters, new SampleRequestListener());
        }

        public void onAuthFail(String error) {
        }
    }
	
	public class SampleRequestListener extends BaseRequestListener {

        /**
         * Parses the profile reply, copies it into globalapp, and then shows the confirmation
         * dialog. If parsing fails partway, fields set before the failure stay set and no dialog
         * appears.
         */
        public void onComplete(final String response, final Object state) {
        	JSONObject json;
			try {
				json = Util.parseJson(response);
				globalapp.user_uid = json.getString("id").toString();
	        	// Apostrophes are removed before the 12-character cap. For example,
	        	// "Alexandrina-Maria" is cut to "Alexandrina-".
	        	globalapp.user_firstname = json.getString("first_name").toString().replaceAll("'", "");
	        	if (globalapp.user_firstname.length()>12) {
	        		globalapp.user_firstname = globalapp.user_firstname.substring(0,12);
	        	}
	        	globalapp.user_lastname = json.getString("last_name").toString().replaceAll("'", "");
	        	// Only the first "https:" is rewritten, so the stored picture address starts with
	        	// http.
	        	globalapp.user_picture = json.getString("picture").replaceFirst("https:", "http:");
	        	// isNull is true both for a missing key and for JSON null. In either case
	        	// user_email keeps whatever value it held before.
	        	if (!json.isNull("email")) {
	        		globalapp.user_email = json.getString("email").toString();
	        	}
	        	globalapp.user_access_token = mFacebook.getAccessToken();
	        	
	        	// htmlEncode turns &, <, > and quotes into entities, then spaces become %20. For
	        	// example, "Tom & Jerry" becomes "Tom%20&amp;%20Jerry". The name then goes into
	        	// the query string built in login_facebook.
	        	globalapp.user_firstname = TextUtils.htmlEncode(globalapp.user_firstname);
	        	globalapp.user_firstname = globalapp.user_firstname.replace(" ", "%20");
	        	
	        	globalapp.user_lastname = TextUtils.htmlEncode(globalapp.user_lastname);
	        	globalapp.user_lastname = globalapp.user_lastname.replace(" ", "%20");
	        	
	        	mFacebook.setAccessExpiresIn("86400");
	        	
	        	// Dialogs must be created on the UI thread, so the confirmation is posted there
	        	// instead of being built in this callback.
	        	login.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
	        			show_login_facebook();
					}
				});
			} catch (JSONException e) {
			} catch (FacebookError e) {
			}
        }
    }
	
	public class SampleLogoutListener implements SessionEvents.LogoutListener {
	        public void onLogoutBegin() {
	        }
	        
	        public void onLogoutFinish() {
	        }
	    }
	
	
	/**
	 * Asks the user to confirm the profile name before the server login. Because the dialog is not
	 * cancelable, it closes only through one of its two buttons. Only the positive button
	 * continues to login_facebook. The negative button leaves the user on this screen.
	 */
	private void show_login_facebook() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(globalapp.user_firstname + " " + globalapp.user_lastname);
		builder.setCancelable(false);
		builder.setPositiveButton(globalapp.get_lang(12), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				login_facebook();			
			}
		});
		builder.setNegativeButton(globalapp.get_lang(13), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		// The ImageView exists only to load the drawable that becomes the dialog icon.
		ImageView imagen = new ImageView(this);
		imagen.setImageResource(R.drawable.facebook_icon);
		alert.setTitle(globalapp.get_lang(14));
		alert.setIcon(imagen.getDrawable());
		// show() can throw once the activity window is no longer valid, for example when the
		// callback arrives after the screen has closed. The exception is swallowed here.
		try {
			alert.show();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Logs in with the device id. Its View parameter is not read, and retries pass button_android.
	 * A network error clears session_id and calls this method again after 500 ms, with a fresh
	 * spinner each time. A reply that fails response_ok is retried the same way, without a
	 * message.
	 */
	public void click_button_android(View w) {
		final ProgressDialog mSpinner = new ProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(globalapp.get_lang(27) + "...");
		mSpinner.show();
		// The app version from resources goes to the server along with the device id,
		// base64-encoded into the single key parameter.
		String ver = getResources().getString(R.string.version_number);
		final Handler handler = new Handler() {
			public void handleMessage(Message receivemessage) {
				switch (receivemessage.what) {
				case HttpConnection.DID_ERROR:
					globalapp.session_id = "";
					mSpinner.cancel();
					postDelayed(new Runnable() { public void run() { click_button_android(button_android); } }, 500);
					break;
				case HttpConnection.DID_SUCCEED:
					String message = (String) receivemessage.obj;
					if (globalapp.response_ok(message)) {
						// The pattern "[|]" is a character class, so the pipe is matched literally
						// and not taken as alternation. For a reply "r|S1|42|a|b|Ann|Lee|p.png",
						// temp[1]="S1" is the session, temp[2]="42" is the uid, and temp[5..7] are
						// the names and picture. The reply needs at least eight fields.
						final String[] temp = message.split("[|]");
						globalapp.session_id = temp[1];
						globalapp.user_uid = temp[2];
						globalapp.user_firstname = temp[5];
						globalapp.user_lastname = temp[6];						
						globalapp.user_picture = temp[7];
						// An empty session id leads to the error dialog with text 26 below.
						if (!globalapp.session_id.equals("")) {
							// Default account name: ask the player to register or restore an account
							if (globalapp.user_firstname.equals("Android") && globalapp.user_lastname.equals("User")) {
    							// The spinner is closed before the account form is built, so only
    							// the form is on screen.
    							mSpinner.cancel();
    							// The content is nested as layout_principal, then a ScrollView,
    							// then the vertical layout_dialog, so the form can scroll on short
    							// screens.
    							final Dialog alert = new Dialog(login.this, android.R.style.Theme_Dialog);
    							TableRow.LayoutParams param = new TableRow.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
    							LinearLayout layout_principal = new LinearLayout(login.this);
    							ScrollView scroll = new ScrollView(login.this);
    							layout_principal.addView(scroll,param);
    							final LinearLayout layout_dialog = new LinearLayout(login.this);
    							scroll.addView(layout_dialog,param);
    							layout_dialog.setOrientation(LinearLayout.VERTICAL);
    							TextView encabezado_dialog = new TextView(login.this);
    							encabezado_dialog.setText(globalapp.get_lang(15));
    							encabezado_dialog.setTextSize(18);
    							encabezado_dialog.setGravity(Gravity.CENTER_HORIZONTAL);
    							TableRow.LayoutParams encabezado_dialog_param = new TableRow.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
    							// A single row puts the first-name and last-name fields side by
    							// side. Stretching and shrinking all columns makes them share the
    							// width.
    							TableLayout table1 = new TableLayout(login.this);
    							table1.setStretchAllColumns(true);
                        		table1.setShrinkAllColumns(true);
                        		TableRow row1 = new TableRow(login.this);
                        		table1.addView(row1);
                        		TextView textonombre_dialog = new TextView(login.this);
                        		textonombre_dialog.setText(globalapp.get_lang(16));
                        		textonombre_dialog.setTextSize(15);
                        		final EditText nombre_dialog = new EditText(login.this);
                        		nombre_dialog.setTextSize(13);
                        		TextView textoapellido_dialog = new TextView(login.this);
                        		textoapellido_dialog.setTextSize(15);
                        		final EditText apellido_dialog = new EditText(login.this);
                        		apellido_dialog.setTextSize(13);
                        		row1.addView(nombre_dialog);
                        		row1.addView(apellido_dialog);
                        		TextView textoemail_dialog = new TextView(login.this);
                        		textoemail_dialog.setText(globalapp.get_lang(17));
                        		textoemail_dialog.setTextSize(15);
                        		final EditText email_dialog = new EditText(login.this);
                        		email_dialog.setTextSize(13);
                        		// The email keyboard and password masking apply only to input. The
                        		// values are still read as plain text when a button is tapped.
                        		email_dialog.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        		TextView textopassword_dialog = new TextView(login.this);
                        		textopassword_dialog.setText(globalapp.get_lang(18));
                        		textopassword_dialog.setTextSize(15);
                        		final EditText password_dialog = new EditText(login.this);
                        		password_dialog.setTextSize(13);
                        		password_dialog.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        		TextView pie_dialog = new TextView(login.this);
                        		pie_dialog.setText(globalapp.get_lang(19));
                        		pie_dialog.setTextSize(13);
                        		// The order of the addView calls sets the vertical order: heading,
                        		// name label, name row, email, password, and footer text. The
                        		// button row comes last, at the end of the method.
                        		layout_dialog.addView(encabezado_dialog,encabezado_dialog_param);
                        		layout_dialog.addView(textonombre_dialog);
                        		layout_dialog.addView(table1);
                        		layout_dialog.addView(textoemail_dialog);
                        		layout_dialog.addView(email_dialog);
                        		layout_dialog.addView(textopassword_dialog);
                        		layout_dialog.addView(password_dialog);
                        		layout_dialog.addView(pie_dialog);
                        		Button boton_crear = new Button(login.this);
                        		boton_crear.setText(globalapp.get_lang(20));
                        		boton_crear.setBackgroundResource(R.drawable.button_green);
                        		boton_crear.setTextColor(Color.WHITE);
                        		boton_crear.setOnClickListener(new View.OnClickListener() {
                        			public void onClick(View v) {
                        				// Each field is trimmed, HTML-encoded and has its spaces
                        				// turned into %20. For example, " Mary Ann " becomes
                        				// "Mary%20Ann".
                        				String nombre = nombre_dialog.getText().toString().trim();
                                		nombre = TextUtils.htmlEncode(nombre);
                                		nombre = nombre.replace(" ", "%20");
                                		String apellido = apellido_dialog.getText().toString().trim();
                                		apellido = TextUtils.htmlEncode(apellido);
                                		apellido = apellido.replace(" ", "%20");
                                		String email = email_dialog.getText().toString().trim();
                                		email = TextUtils.htmlEncode(email);
                                		email = email.replace(" ", "%20");
                                		String password = password_dialog.getText().toString().trim();
                                		password = TextUtils.htmlEncode(password);
                                		password = password.replace(" ", "%20");
                                		// The form closes before validation. After a blank-field
                                		// message, the user must tap the Android button again to
                                		// reopen it.
                                		alert.cancel();
                                		// Encoding leaves an empty string empty, so this check
                                		// still catches fields that were blank or only spaces.
                                		if (nombre.equals("") || apellido.equals("") || email.equals("") || password.equals("")) {
                                			AlertDialog.Builder alert = new AlertDialog.Builder(login.this);
                                			alert.setMessage(globalapp.get_lang(21));
                                			alert.setNeutralButton(globalapp.get_lang(179), new DialogInterface.OnClickListener() {
                                				public void onClick(DialogInterface dialog, int whichButton) {
                                					dialog.cancel();
                                				}
                                			});
                                			alert.show();	
                                		} else {
                                    	    	// A new spinner is created, because the outer one
                                    	    	// was already cancelled when the form opened.
                                    	    	final ProgressDialog mSpinner = new ProgressDialog(login.this);
                                    			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    			mSpinner.setMessage(globalapp.get_lang(27) + "...");
                                    		mSpinner.show();
                                    	    final Handler handler = new Handler() {
                                    	    	public void handleMessage(Message receivemessage) {
                                    	    		switch (receivemessage.what) {
                                    	    		case HttpConnection.DID_ERROR:
                                    	    			mSpinner.cancel();
                                    	    		break;
                                    	    		case HttpConnection.DID_SUCCEED:
                                    	    			mSpinner.cancel();
                                    	    			String message = (String) receivemessage.obj;
                                    	    			if (globalapp.response_ok(message)) {
                                    	    				String[] salida = message.split("[|]");
                                    	    				// The reply is accepted only when its second field
                                    	    				// is "ok". The server's stored names in fields 2 and
                                    	    				// 3 then replace the local ones. session_id stays as
                                    	    				// set by the initial device login.
                                    	    				if (salida[1].equals("ok")) {
                                    	    					globalapp.user_firstname = salida[2];
                                    	    					globalapp.user_lastname = salida[3];
                                    	    					if (globalapp.user_firstname.length()>12) {
                                    	    		        		globalapp.user_firstname = globalapp.user_firstname.substring(0,12);
                                    	    		        	}
                                    	    					ir_lobby();
                                    	    				} else {
                                    	    					AlertDialog.Builder alert = new AlertDialog.Builder(login.this);
                                    	    	    			alert.setMessage(globalapp.get_lang(21));
                                    	    	    			alert.setNeutralButton(globalapp.get_lang(179), new DialogInterface.OnClickListener() {
                                    	    	    				public void onClick(DialogInterface dialog, int whichButton) {
                                    	    	    					dialog.cancel();
                                    	    	    				}
                                    	    	    			});
                                    	    	    			alert.show();
                                    	    				}
                                    	    			} else {
                                    	    				AlertDialog.Builder alert = new AlertDialog.Builder(login.this);
                                	    	    			alert.setMessage(globalapp.get_lang(21));
                                	    	    			alert.setNeutralButton(globalapp.get_lang(179), new DialogInterface.OnClickListener() {
                                	    	    				public void onClick(DialogInterface dialog, int whichButton) {
                                	    	    					dialog.cancel();
                                	    	    				}
                                	    	    			});
                                	    	    			alert.show();
                                    	    			}
                                    	    		}
                                    	    	}
                                    	    };
                                    	    // The four encoded fields and the device id are joined
                                    	    // as a query string and base64-encoded. The result is
                                    	    // posted as the single key parameter.
                                    	    new HttpConnection(handler).post(globalapp.url + "android/change_name_v14.php", "key=" + globalapp.String_to_base64("user_firstname=" + nombre + "&user_lastname=" + apellido + "&user_email=" + email + "&user_password=" + password + "&deviceid=" + globalapp.deviceId));
                                		}
                        			}
                        		});
                        		Button boton_cancelar = new Button(login.this);
                        		boton_cancelar.setText(globalapp.get_lang(13));
                        		boton_cancelar.setBackgroundResource(R.drawable.button_blue);
                        		boton_cancelar.setTextColor(Color.WHITE);
                        		boton_cancelar.setOnClickListener(new View.OnClickListener() {
                        			public void onClick(View v) {
                        				// Cancelling only closes the form. No login follows, and
                        				// the user stays on this screen.
                        				alert.cancel();
                        			}
                        		});
                        		Button boton_restaurar = new Button(login.this);
                        		boton_restaurar.setText(globalapp.get_lang(22));
                        		boton_restaurar.setBackgroundResource(R.drawable.button_blue);
                        		boton_restaurar.setTextColor(Color.WHITE);
                        		boton_restaurar.setOnClickListener(new View.OnClickListener() {
                            	    public void onClick(View v) {
                            	    	// The email is only trimmed. The password gets the same
                            	    	// encoding as in the create handler, so both handlers send
                            	    	// the same password form.
                            	    	String email = email_dialog.getText().toString().trim();
                                		String password = password_dialog.getText().toString().trim();
                                		// encoded as the create button sends it
                                		password = TextUtils.htmlEncode(password);
                                		password = password.replace(" ", "%20");
                                		alert.cancel();
                                		// A blank email or password shows text 25, and no request
                                		// is sent.
                                		if (email.equals("") || password.equals("")) {
                                			AlertDialog.Builder alert = new AlertDialog.Builder(login.this);
                        	    			alert.setMessage(globalapp.get_lang(25));
                        	    			alert.setNeutralButton(globalapp.get_lang(179), new DialogInterface.OnClickListener() {
                        	    				public void onClick(DialogInterface dialog, int whichButton) {
                        	    					dialog.cancel();
                        	    				}
                        	    			});
                        	    			alert.show();	
                                		} else {
                                    	    // Restore shows no spinner. Every outcome ends by
                                    	    // running click_button_android again. A network error
                                    	    // does this at once. Any reply first shows text 23 for
                                    	    // "ok" or 24 otherwise, and runs it once that message
                                    	    // is dismissed.
                                    	    final Handler handler = new Handler() {
                                    	    	public void handleMessage(Message receivemessage) {
                                    	    		switch (receivemessage.what) {
                                    	    		case HttpConnection.DID_ERROR:
                                    	    			click_button_android(button_android);
                                    	    		break;
                                    	    		case HttpConnection.DID_SUCCEED:
                                    	    			String message = (String) receivemessage.obj;
                                    	    			if (globalapp.response_ok(message)) {
                                    	    				final String[] salida = message.split("[|]");
                                    	    				if (salida[1].equals("ok")) {
                                    	    					final AlertDialog.Builder alert = new AlertDialog.Builder(login.this);
                                    	    	    			alert.setMessage(globalapp.get_lang(23));
                                    	    	    			alert.setNeutralButton(globalapp.get_lang(179), new DialogInterface.OnClickListener() {
                                    	    	    				public void onClick(DialogInterface dialog, int whichButton) {
                                    	    	    					dialog.cancel();
                                    	    	    					click_button_android(button_android);
                                    	    	    				}
                                    	    	    			});
                                    	    	    			alert.show();
                                    	    				} else {
                                    	    					final AlertDialog.Builder alert = new AlertDialog.Builder(login.this);
                                	    	    	    		alert.setMessage(globalapp.get_lang(24));
                                	    	    	    		alert.setNeutralButton(globalapp.get_lang(179), new DialogInterface.OnClickListener() {
                                	    	    	    			public void onClick(DialogInterface dialog, int whichButton) {
                                	    	    	    				dialog.cancel();
                                	    	    	    				click_button_android(button_android);
                                	    	    	    			}
                                	    	    	    		});
                                	    	    	    		alert.show();
                                    	    				}
                                    	    			} else {
                                    	    				final AlertDialog.Builder alert = new AlertDialog.Builder(login.this);
                            	    	    	    		alert.setMessage(globalapp.get_lang(24));
                            	    	    	    		alert.setNeutralButton(globalapp.get_lang(179), new DialogInterface.OnClickListener() {
                            	    	    	    			public void onClick(DialogInterface dialog, int whichButton) {
                            	    	    	    				dialog.cancel();
                            	    	    	    				click_button_android(button_android);
                            	    	    	    			}
                            	    	    	    		});
                            	    	    	    		alert.show();
                                    	    			}
                                    	    		}
                                    	    	}
                                    	    };
                                    	    // Like the create request, the fields are sent
                                    	    // base64-encoded in the key parameter, here to
                                    	    // restore_v14.php.
                                    	    new HttpConnection(handler).post(globalapp.url + "android/restore_v14.php", "key=" + globalapp.String_to_base64("user_email=" + email + "&user_password=" + password + "&deviceid=" + globalapp.deviceId));	
                                    		}
                                    	}
                            	});
                        		// The buttons sit in one row: create, cancel, restore. The top
                        		// padding of 20 separates the row from the footer text.
                        		final TableLayout table2 = new TableLayout(login.this);
                        		table2.setStretchAllColumns(true);
                        		table2.setShrinkAllColumns(true);
                        		TableRow row2 = new TableRow(login.this);
                        		row2.addView(boton_crear);
                        		row2.addView(boton_cancelar);
                        		row2.addView(boton_restaurar);
                        		table2.addView(row2);
                        		table2.setPadding(2, 20, 2, 2);
                        		layout_dialog.addView(table2);
                        		// The content is set only after every child view has been added,
                        		// then the form is shown.
                        		alert.setContentView(layout_principal,param);
                        		alert.setTitle("Spades Online");
                        		alert.show();
							} else {
								// A named account goes straight to the lobby, with the first name
								// capped at 12 characters as in the other paths.
								if (globalapp.user_firstname.length()>12) {
				        			globalapp.user_firstname = globalapp.user_firstname.substring(0,12);
				        		}
								mSpinner.cancel();
								ir_lobby();
							}
						} else {
							// A passing reply with an empty session id shows text 26, with no
							// automatic retry.
							mSpinner.cancel();
							AlertDialog.Builder alert = new AlertDialog.Builder(login.this);
							alert.setMessage(globalapp.get_lang(26));
							alert.setNeutralButton(globalapp.get_lang(179), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							});
							alert.show();
						}
					} else {
						mSpinner.cancel();
    					// A reply that fails response_ok is retried after 500 ms, just like a
    					// network error.
    					postDelayed(new Runnable() { public void run() { click_button_android(button_android); } }, 500);
					}
				break;
				}
			}
		};
		new HttpConnection(handler).get(globalapp.url + "android/login_android_v14.php?key=" + globalapp.String_to_base64("ver=" + ver + "&deviceid=" + globalapp.deviceId));
	}
	
	/**
	 * Registers the Facebook session with the game server. It sends the profile fields that
	 * SampleRequestListener stored, along with the access token and device id. Fields 1 to 4 of
	 * the reply set the session, uid, version and version_name. Any failure, network or reply,
	 * reposts mLoginFacebook after 500 ms, so attempts continue until a reply passes response_ok.
	 */
	public void login_facebook() {
		final ProgressDialog mSpinner = new ProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(globalapp.get_lang(27) + "...");
		mSpinner.show();
		String ver = getResources().getString(R.string.version_number);
		final Handler handler = new Handler() {
			public void handleMessage(Message receivemessage) {
				switch (receivemessage.what) {
				case HttpConnection.DID_ERROR:
					globalapp.session_id = "";
					mSpinner.cancel();
					mHandler.postDelayed(mLoginFacebook, 500);
				break;
				case HttpConnection.DID_SUCCEED:
					String message = (String) receivemessage.obj;
					if (globalapp.response_ok(message)) {
						final String[] temp = message.split("[|]");
						globalapp.session_id = temp[1];
						globalapp.user_uid = temp[2];
						// version and version_name are set only on this login path.
						globalapp.version = temp[3];
						globalapp.version_name = temp[4];
						mSpinner.cancel();
						ir_lobby();
					} else {
						mSpinner.cancel();
						mHandler.postDelayed(mLoginFacebook, 500);
					}
				break;
				}
			}
		};
		// Names reach this URL already HTML-encoded with spaces as %20 from onComplete. The whole
		// string is then base64-encoded into key.
		new HttpConnection(handler).get(globalapp.url + "android/login_facebook_v17.php?key=" + globalapp.String_to_base64("user_id=" + globalapp.user_uid + "&user_firstname=" + globalapp.user_firstname + "&user_lastname=" + globalapp.user_lastname + "&user_picture=" + globalapp.user_picture + "&ver=" + ver + "&access_token=" + globalapp.user_access_token + "&deviceid=" + globalapp.deviceId + "&user_email=" + globalapp.user_email));
	}
	
	/** A failed sign-in login asks again after 500 ms. */
	private Runnable mLoginFacebook = new Runnable() {
		// A single shared instance, so both failure branches of login_facebook post the same
		// Runnable.
		public void run() {
			login_facebook();
		}
	};

	/**
	 * Fetches the five-name ranking. A network error or a reply that fails response_ok reschedules
	 * this Runnable after 100 ms. Polling therefore continues until a good reply arrives or the
	 * isFinishing check stops it.
	 */
	private Runnable mUpdateRank = new Runnable() {
		public void run() {
			// a retry that falls due after the screen has closed asks for nothing
			if (isFinishing()) return;
			final Handler handler = new Handler() {
				public void handleMessage(Message receivemessage) {
					switch (receivemessage.what) {
					case HttpConnection.DID_ERROR:
						mHandler.postDelayed(mUpdateRank, 100);
					break;
					case HttpConnection.DID_SUCCEED:
						String message = (String) receivemessage.obj;
						if (globalapp.response_ok(message)) {
							// Only the parts present are written, and the other views keep their
							// layout text. For example, "r|1234|Ann|Bob" sets textTop5 to text 196
							// followed by ": 1234", then "#1 - Ann" and "#2 - Bob".
							String[] temp = message.split("[|]");
							if (temp.length>1) {
								textTop5.setText(globalapp.get_lang(196)+": "+temp[1]);
							}
							if (temp.length>2) {
								textRank1.setText("#1 - "+temp[2]);
							}
							if (temp.length>3) {
								textRank2.setText("#2 - "+temp[3]);
							}
							if (temp.length>4) {
								textRank3.setText("#3 - "+temp[4]);
							}
							if (temp.length>5) {
								textRank4.setText("#4 - "+temp[5]);
							}
							if (temp.length>6) {
								textRank5.setText("#5 - "+temp[6]);
							}
						} else {
							mHandler.postDelayed(mUpdateRank, 100);
						}
					break;
					}
				}
			};
			// A plain GET with no key parameter, so the ranking does not depend on who is signed
			// in.
			new HttpConnection(handler).get(globalapp.url + "android/get_rank5_names.php");
		}
	};
	
	/**
	 * Starting the lobby with request code 0 leaves this activity on the back stack beneath it.
	 */
	private void ir_lobby() {
		Intent myIntent = new Intent(getApplicationContext(), lobby.class);
		startActivityForResult(myIntent, 0);
	}

}
