/*
 * Shows a global chat room that polls the server, lists the newest messages at the top and posts
 * new ones. onCreate schedules the mUpdateChat runnable, which calls get_chat, refreshes the
 * private-message counter and reschedules itself every globalapp.delay_chat ms. onStop removes
 * that runnable and onRestart schedules it again. get_chat splits each reply into four-field
 * records and hands each one to add_chat, which keeps at most limite_mensajes rows. ultimo_id,
 * read from each reply, is sent as the desde parameter by both the poll and send_chat, and a wake
 * lock is held between onResume and onPause.
 */
package com.games.checkersfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.games.checkersfree.connection.HttpConnection;

public class lobby_chat extends Activity {
	private TextView textNumPM;
	private Button buttonPM, buttonEnviar;
	private EditText editMensaje;
	private TableLayout tableChat;
	/**
	 * n_rowChat counts rows in tableChat up to limite_mensajes; ultimo_id starts at 0 for the
	 * first poll and is replaced by field 1 of every parsed reply.
	 */
	private int n_rowChat = 0, limite_mensajes = 250, ultimo_id = 0;
	private PowerManager pm;
	private PowerManager.WakeLock wl;
    private ProgressDialog mSpinner;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.lobby_chat);

		textNumPM = (TextView)findViewById(R.id.textNumPM);
		buttonPM = (Button)findViewById(R.id.buttonPM);
		buttonPM.setText(globalapp.get_lang(169));
		textNumPM.setText(String.valueOf(globalapp.user_num_pm));
		// The counter is greyed out when there are no private messages.
		if(globalapp.user_num_pm == 0) textNumPM.setEnabled(false);
		else textNumPM.setEnabled(true);

    		mSpinner = new ProgressDialog(this);
    		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);

		editMensaje = (EditText)findViewById(R.id.editMensaje);
		buttonEnviar = (Button)findViewById(R.id.buttonEnviar);
		tableChat = (TableLayout)findViewById(R.id.tableChat);
		tableChat.setPadding(3, 3, 3, 3);
		editMensaje.setClickable(true);
		buttonEnviar.setClickable(true);
		editMensaje.setText("");

		//se declaran los hilos para mostrar el chat y enviar datos a todos los usuarios
        	mHandler.postDelayed(mUpdateChat, 500);

	    	//muestra spinner de inicio...
	    	mSpinner.setMessage(globalapp.get_lang(64)+"...");
	    	// It stays up until get_chat handles a successful reply or onStop cancels it, so
	    	// failed requests leave it showing.
	    	mSpinner.show();

		if(globalapp.shop.equals("android")) {
			if((globalapp.paid && globalapp.show_admob_paid == 1) || (!globalapp.paid && globalapp.show_admob_free == 1)) {
				if(globalapp.show_admob_chat == 1) { 
					// no se carga ningun anuncio
				}
			}
		}
		else if(globalapp.shop.equals("amazon")) {
			if(globalapp.show_admob_amazon == 1) { 
				if(globalapp.show_admob_chat == 1) { 
					// no se carga ningun anuncio
				}
			}
		}

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on while held; the lock is only created here and is
		// taken in onResume.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
    
	}

	@Override
	public void onStop() {
    		mSpinner.cancel();
		// Stops polling while the screen is not visible; onRestart starts it again.
		mHandler.removeCallbacks(mUpdateChat);
  		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// onStart is not overridden, so the chain started in onCreate covers the first visible
		// period and this post restarts it after onStop removed it.
		mHandler.postDelayed(mUpdateChat, 500);
	}

    @Override
    public void onDestroy() {
      try{
      // Any exception thrown by the superclass teardown is caught and ignored.
      super.onDestroy();
      }
      catch(Exception e2){}
	}

	@Override    
	public void onResume() {
		// Wake locks are reference counted by default, so this acquire relies on the matching
		// release in onPause to keep the count balanced.
		wl.acquire();
	        super.onResume();
    	}

	@Override    
    	public void onPause() {
		wl.release();
	        super.onPause();
   	}
    	
    	public void clickPM(View view) {
		globalapp.clickPM(this);
    	}


	/**
	 * Builds one chat row from the sender's avatar and the message. Tapping the avatar opens that
	 * user's history. The message is rendered as HTML in a green bubble for the user's own
	 * messages or a white one for others.
	 */
	private void add_chat(final String user_id, String nombre, String imagen, String mensaje, Boolean mensaje_propio) {
		TableRow row = new TableRow(this);
		TableRow tblhijo = new TableRow(this);
		tblhijo.setGravity(Gravity.CENTER_VERTICAL);
		tblhijo.setPadding(0, 2, 0, 2);
		tblhijo.setWeightSum((float) 100.0);
		TableRow.LayoutParams param = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		param.weight = (float) 1.00;
		param.setMargins(0, 0, 3, 0);
		param.gravity = Gravity.LEFT;

      		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		// The text column gets the screen width minus 50 and 35 scaled units; a 480 px display
		// with screen_mult 1 gives 395 px.
		width = (int)(width - 50*globalapp.screen_mult - 35*globalapp.screen_mult);

		TableRow.LayoutParams param2;
		param2 = new TableRow.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		param2.weight = (float) 1.00;
		param2.setMargins(0, 0, 0, 0);
		param2.gravity = Gravity.LEFT;
  
		ImageView image = new ImageView(this);
		image = globalapp.image_array(imagen, this);

		tblhijo.addView(image, param);

		image.setClickable(true);
		image.setOnClickListener(new View.OnClickListener(){
		    @Override
		    public void onClick(View v){
			globalapp.mostrar_historial(lobby_chat.this, user_id, nombre);
		    }
		});

		TextView texto = new TextView(this);
		texto.setText(Html.fromHtml(mensaje));
		texto.setPadding(10, 5, 10, 5);

		texto.setTextSize(13*globalapp.screen_mult);
		if(mensaje_propio) texto.setBackgroundResource(R.drawable.globo_green);
		else texto.setBackgroundResource(R.drawable.globo_white);

		texto.setTextColor(Color.rgb(30, 30, 30));

		tblhijo.addView(texto, param2);

		// New rows go in at index 0 so the newest is on top. Until 250 rows exist the count grows.
		// After that, the row at index 249 (the oldest, at the bottom) is removed before each
		// insert, so the table stays at 250.
		if(n_rowChat <= limite_mensajes-1) {
			tableChat.addView(tblhijo, 0);
			n_rowChat++;
		}
		else {
			tableChat.removeViewsInLayout(limite_mensajes-1, 1);
			tableChat.addView(tblhijo, 0);
		}


    	}

	public void clickEnviar(View view){
		// Only an empty field is skipped, so whitespace-only text is still sent. The field is
		// cleared right after the request starts, without waiting for its reply.
		if(!editMensaje.getText().toString().equals("")){
			String mensaje = editMensaje.getText().toString();

			send_chat(mensaje);
			editMensaje.setText("");
		}
	}

    	private Handler mHandler = new Handler();
    
    	private Runnable mUpdateChat = new Runnable() {
        	public void run() {
           		// Dropping any queued copy first keeps a single pending poll even if the runnable
           		// was posted more than once.
           		mHandler.removeCallbacks(mUpdateChat);

           		// get_chat only starts the request; its messages are added later, when the reply
           		// reaches its own handler.
           		get_chat();

			textNumPM.setText(String.valueOf(globalapp.user_num_pm));
			if(globalapp.user_num_pm == 0) textNumPM.setEnabled(false);
			else textNumPM.setEnabled(true);

           		mHandler.postDelayed(this, globalapp.delay_chat);
		}
	};

	//datos recibidos del server
	private void get_chat() {
    		Handler mHandler = new Handler(){
        		@Override
        		public void handleMessage(Message msg) {
            			switch (msg.what) {
                			case HttpConnection.DID_SUCCEED:
					    		mSpinner.cancel();

							String response = (String)msg.obj;

							if(globalapp.response_ok(response)) {
								String[] datos = response.split("[|]");

								if(datos.length > 1) {
									// Field 1 becomes the next desde value; a non-numeric field 1
									// makes Integer.valueOf throw.
									ultimo_id = Integer.valueOf(datos[1]);
									// From index 2 each record is user_id, imagen, mensaje,
									// nombre. The bound i < length-3 keeps i+3 in range, so a
									// trailing partial record is skipped. With 10 fields, records
									// start at 2 and 6, and i=10 ends the loop.
									for(int i=2; i<datos.length-3; i=i+4) {
										String user_id = datos[i+0];
										String imagen = datos[i+1];
										String mensaje = datos[i+2];
										String nombre = datos[i+3];

										// A record counts as the user's own when its user_id
										// equals globalapp.user_uid. Since each record is inserted
										// at the top, the last record in a reply ends up first.
										if(user_id.equals(globalapp.user_uid.toString())) add_chat(user_id, nombre, imagen.toString(), mensaje.toString(), true);
										else add_chat(user_id, nombre, imagen.toString(), mensaje.toString(), false);
									}
								}
							}
							
                    				break;
                			// Error and other message types are ignored, leaving the table and
                			// ultimo_id unchanged until the next poll.
                			default:
                    				break;
					}
			}
    		};
    
		HttpConnection conn = new HttpConnection(mHandler);
    		conn.get(globalapp.url+"php/android_send_chatglobal_v47.php?mensaje=&desde="+String.valueOf(ultimo_id));
	}


		/**
		 * Posts a message through the same endpoint as the poll but ignores the reply, so the
		 * message appears only when a later get_chat returns it.
		 */
		private void send_chat(String mensaje) {
    			//Send data to server
			String mensaje_s = TextUtils.htmlEncode(mensaje);
			// HTML-escaping comes first so the inserted ". " is not escaped, and URI encoding
			// comes last so the whole text fits in the query. For example, "a<b", a newline and
			// "c" become "a&lt;b. c", then "a%26lt%3Bb.%20c".
			mensaje_s = mensaje_s.replace("\n", ". ");
			mensaje_s = Uri.encode(mensaje_s);
    
			Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
            				switch (msg.what) {
                				default:
							return;
					}
				}
			};

			HttpConnection conn = new HttpConnection(mHandler);
    			conn.get(globalapp.url+"php/android_send_chatglobal_v47.php?mensaje="+mensaje_s+"&desde="+String.valueOf(ultimo_id));
		}

}
