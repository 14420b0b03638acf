/*
 * Runs the lobby screen that lists open game tables, polls the server for them and lets the user
 * create, join or cancel a table until a game starts. On each onResume that is not a plain pause
 * return, the screen is rebuilt empty and get_user loads the user's stats into globalapp. It then
 * posts mInicia, which builds either a promo page (match limit reached and not paid) or the table
 * list, and starts the mUpdateTimeTask poll that feeds get_tables and create_table. Creating a
 * table starts the SendJoin1/CreateGame1 loop that waits for a rival. Accepting a rival, or
 * joining another table, leads to SendJoin2/CreateGame2, and from there to IniciaJuego, which
 * launches the game activity. The flags juego_iniciado and juego_pausado are checked by every HTTP
 * reply handler so that late replies are dropped once the screen is paused or a game has begun,
 * and juego_creado records whether the user currently owns a waiting table.
 */
package com.games.checkersfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.games.checkersfree.connection.HttpConnection;

public class lobby_tables extends Activity {
	// variables globales
	private ProgressDialog mSpinner;

	/**
	 * Root view handed to setContentView; replaced by a new instance every time onResume takes its
	 * rebuild branch, so views built earlier are discarded with it.
	 */
	private LinearLayout layout_principal;
	/**
	 * Container that wraps the scroll area; mInicia adds either the promo scroll or the table
	 * scroll to it.
	 */
	private LinearLayout layout_contenido;
	/**
	 * Receives one TableRow per server table plus a footer text; create_table clears and refills
	 * it on each accepted poll.
	 */
	private TableLayout  table;
	/**
	 * Outer table holding the create-buttons row (table branch only) above layout_contenido.
	 */
	private TableLayout  table_crearmesas;
	private TableRow     fila_crearmesas;
	/**
	 * Enabled or disabled by create_table according to juego_creado, so a user with a waiting
	 * table cannot open a second one.
	 */
	private Button       buttonCrear;
	private Button       buttonCrearClave;
	private ScrollView   scroll;
	/**
	 * Schedules only CreateGame1 and CreateGame2, so removing table-poll callbacks on mHandler
	 * never cancels a pending join check.
	 */
	private Handler      timerCreateGame = new Handler();
	/**
	 * Drives the periodic table-list poll through mUpdateTimeTask.
	 */
	private Handler      mHandler = new Handler();
	/**
	 * Runs mUpdateUser and then mInicia, the two startup steps; onStop and IniciaJuego remove both
	 * so neither fires after leaving.
	 */
	private Handler      mHandlerUpdateUser = new Handler();
	/**
	 * Posts cerrar_sesion_timeout, the dialog that sends the user back to login when a reply
	 * reports a session problem.
	 */
	private Handler      mHandlerCerrarSesion = new Handler();
	/**
	 * Static, so the last split table response is shared by all instances of this activity and
	 * outlives any single one.
	 */
	private static String lv_arr[];
	/**
	 * True until the first successful create_table; that call dismisses the spinner shown since
	 * onCreate.
	 */
	private boolean es_inicio    = true;
	/**
	 * Starts true so the first onResume takes the rebuild branch; onResume clears it and
	 * IniciaJuego sets it again when a game is launched.
	 */
	private boolean juego_iniciado = true;
	/**
	 * Set by onPause and cleared by onResume; reply handlers skip their work and stop rescheduling
	 * while it is true.
	 */
	private boolean juego_pausado  = false;
	/**
	 * Recomputed by create_table on every accepted poll: it becomes true only when a row still
	 * waiting for a second player belongs to the current user.
	 */
	private boolean juego_creado   = false;
	/**
	 * Starts at -1 so that the first timestamp the server sends (any value above -1) is accepted;
	 * replies carrying an older or equal timestamp are ignored.
	 */
	private long last_timestamp  = -1;
	private PowerManager pm;
    /**
     * Created in onCreate, acquired in onResume and released in onPause, so the screen stays
     * bright only while the lobby is in front.
     */
    private PowerManager.WakeLock wl;
    //-----------------------------------------------------------------------------------------------------------------
    // called on create
    //-----------------------------------------------------------------------------------------------------------------	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the spinner and the wake lock are set up here; the views are built in onResume,
        // which always follows onCreate.
        super.onCreate(savedInstanceState);    
        
        // mostramos spinner mientras pedimos los datos
		mSpinner = new ProgressDialog(lobby_tables.this);
        // The title feature must be requested before show(), otherwise the dialog window has
        // already been created with a title.
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The message is looked up by index in globalapp's language table; SendJoin2 and the robot
        // join later reuse this same dialog with other messages.
        mSpinner.setMessage(globalapp.get_lang(75) + "...");
        mSpinner.show();
        // Set WakeLock to keep the screen on
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	// The lock is only created here; it stays inactive until onResume acquires it.
    	wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");        
    }
    //-----------------------------------------------------------------------------------------------------------------
    // called on resume
    //-----------------------------------------------------------------------------------------------------------------	
	@Override
    public void onResume() {
		// resume wakelock
		wl.acquire();        
		// desactivracion para inicio forzado en pause
		if ((juego_iniciado == false) && (juego_pausado == true)) {
			// This branch is taken only when coming back from a pause with no game started. After
			// IniciaJuego, juego_iniciado is true, so returning from the game goes to the else
			// branch and the whole screen is rebuilt.
			juego_iniciado = false;
			juego_pausado  = false;
			// pedimos nuevamente las mesas
			mHandler.removeCallbacks(mUpdateTimeTask);
	    	// The existing views are kept, and only table polling is restarted after half a
	    	// second; the earlier removeCallbacks keeps a second poll from being queued.
	    	mHandler.postDelayed(mUpdateTimeTask, 500);
		}
		// activracion para juegos en pause
		else {
			// Clearing both flags before any request is sent lets the reply handlers started below
			// accept their responses.
			juego_iniciado = false;
			juego_pausado  = false;
			// defimimos el fondo de pantalla de la actividad y su layout principal
			layout_principal = new LinearLayout(this);
	        // "#00FFFFFF" has alpha 00, so the layout is fully transparent and the window
	        // background shows through.
	        layout_principal.setBackgroundColor(Color.parseColor("#00FFFFFF"));
	        layout_principal.setOrientation(LinearLayout.VERTICAL);

	        // Orientation is left at the LinearLayout default (horizontal); it holds a single
	        // scroll view.
	        layout_contenido = new LinearLayout(this);
	        layout_contenido.setBackgroundColor(Color.parseColor("#00000000"));
	
			// The fresh root is installed first; removeAllViews on the new, empty layouts then
			// leaves nothing to remove.
			setContentView(layout_principal);
			layout_principal.removeAllViews();
			layout_contenido.removeAllViews();
	
			// actualizamos datos del usuario y luego pedimos las mesas
			mHandlerUpdateUser.removeCallbacks(mUpdateUser);
			// User data is loaded before the tables because mInicia decides which screen to build
			// from the limits get_user stores.
			mHandlerUpdateUser.postDelayed(mUpdateUser, 500);
		}
        // super.onResume runs after the state above has been set up.
        super.onResume();
    }
    //-----------------------------------------------------------------------------------------------------------------
    // called on pause
    //-----------------------------------------------------------------------------------------------------------------	
	@Override
    public void onPause() {
		// release wakelock
	    wl.release();
		// Any HTTP reply that arrives while paused now finds juego_pausado true and neither
		// updates the screen nor reschedules itself.
		juego_pausado = true;
		// Stops the pending table poll; onResume restarts it. Join checks already scheduled on
		// timerCreateGame may still fire, but SendJoin1 and SendJoin2 send nothing while paused.
		mHandler.removeCallbacks(mUpdateTimeTask);
        super.onPause();
    }	
    //-----------------------------------------------------------------------------------------------------------------
    // called on stop
    //-----------------------------------------------------------------------------------------------------------------	
	@Override
    public void onStop() {
		// The spinner is closed so that its window does not outlive the visible activity.
		mSpinner.cancel();
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandlerUpdateUser.removeCallbacks(mUpdateUser);
        // mInicia shares mHandlerUpdateUser with mUpdateUser, so both are removed from that
        // handler.
        mHandlerUpdateUser.removeCallbacks(mInicia);
        // si estamos esperando mesa cancelamos
		if ((juego_creado == true) && (juego_iniciado == false)) {
			// preparamos el handler para obtener respuesta
			Handler handler = new Handler() {
		    	// The cancel reply is not used; the handler only exists because HttpConnection
		    	// reports through one.
		    	@Override
		    	public void handleMessage(Message message) {
		            switch (message.what) {
			            // respuesta correcta...
			            case HttpConnection.DID_SUCCEED: {
					    	break;
			            }
		            }
		    	}
			};
			// enviamos la request y obtenemos la salida para el handler
			HttpConnection connection = new HttpConnection(handler);
			// Sent only when the user owns a waiting table and no game has started, so leaving the
			// lobby does not leave that table open on the server.
			connection.get(globalapp.url + "php/cancel_table.php");
		}
        super.onStop();
    }
    //-----------------------------------------------------------------------------------------------------------------
    // called on destroy
    //-----------------------------------------------------------------------------------------------------------------	
    public void onDestroy() {
    	// Any exception from the framework teardown is swallowed, so onDestroy always returns
    	// normally.
    	try {
          super.onDestroy();
    	}
		catch (Exception e1) { }
    }
    //-----------------------------------------------------------------------------------------------------------------
    // runnables
    //-----------------------------------------------------------------------------------------------------------------
    // obtenemos datos de usuarios
    private Runnable mUpdateUser = new Runnable() {
    	// Runs get_user, whose success path in turn posts mInicia.
    	public void run() {
        	get_user();
        }
    };
    // definimos la pantalla de mesas
	private Runnable mInicia = new Runnable() {
    	// Builds one of two screens. With global_limite_partidos 5 and user_limite_partidos 5 on
    	// an unpaid copy, 5 <= 5 selects the promo page; with user_limite_partidos 4 the table
    	// list is built and polling starts.
    	public void run() {
    		// definimos la pantalla para esperar partidos
    		if ((globalapp.global_limite_partidos <= globalapp.user_limite_partidos) && (globalapp.paid == false)) {
            	// cancelamos spinner activado desde el onCreate
    			mSpinner.cancel();
    			// anuncios desactivados
        		if(globalapp.shop.equals("android")) {
    				if (((globalapp.paid == true) && (globalapp.show_admob_paid == 1)) || ((globalapp.paid == false) && (globalapp.show_admob_free == 1))) {
    					if(globalapp.show_admob_tables == 1) {
    					}
    				}
        		}
        		else if(globalapp.shop.equals("amazon")) {
	                if(globalapp.show_admob_amazon == 1) {
    					if(globalapp.show_admob_tables == 1) {
    					}
	                }
        		}
        		// activamos layouts
        		LinearLayout layout_promo = new LinearLayout(lobby_tables.this);
		        // Transparent container for the promo web page and, on the android shop, the
		        // purchase button.
		        layout_promo.setBackgroundColor(Color.parseColor("#00000000"));
		        layout_promo.setOrientation(LinearLayout.VERTICAL);
		        //
		        table_crearmesas = new TableLayout(lobby_tables.this);
		        // padding
		        table_crearmesas.setPadding(3, 3, 3, 3);
		        // scrollview
	    	    scroll = new ScrollView(lobby_tables.this);
	    	    scroll.setVerticalScrollBarEnabled(true);
	    	    scroll.setHorizontalScrollBarEnabled(false);
    			// paddings
    			layout_promo.setPadding(3, 3, 3, 3);

    			// FILL_PARENT on both axes lets the WebView take the whole promo area.
    			LinearLayout.LayoutParams parametros=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    			WebView wb = new WebView(lobby_tables.this);
    			// The promo page receives op=1, the user's language, the user id and the shop in
    			// its query string.
    			wb.loadUrl(globalapp.url_app_promo + "?op=1&lang=" + globalapp.user_lang + "&user_id=" + globalapp.user_uid + "&shop=" + globalapp.shop);
    			layout_promo.addView(wb, parametros);

    			Button buttonIrUrl = new Button(lobby_tables.this);
    		    // Shared width-filling, content-height parameters used when nesting the scroll and
    		    // container layers below.
    		    LinearLayout.LayoutParams parametros2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		    LinearLayout.LayoutParams parametros3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		    // The purchase button gets a 10-pixel top margin to separate it from the web page.
    		    parametros3.setMargins(0, 10, 0, 0);
    		    // The purchase button is added only when the shop is "android".
    		    if(globalapp.shop.equals("android")) {
        		    buttonIrUrl.setText(Html.fromHtml("<b>" + globalapp.get_lang(158) + "</b>"));
                    buttonIrUrl.setBackgroundResource(R.drawable.button_green_2);
	     	        buttonIrUrl.setTextColor(Color.parseColor("#FFFFFF"));
	     	        buttonIrUrl.setPadding(8, 8, 8, 8);
	     	        buttonIrUrl.setOnClickListener(new View.OnClickListener() {
                	    public void onClick(View v) {
                	    	Intent browserIntent;

              				if(globalapp.shop.equals("amazon")) {
              					browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(globalapp.url_app_paid_amazon));       
              				}
              				else {
              					// The chosen store URL is opened with ACTION_VIEW, which hands it
              					// to the browser or store app.
              					browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(globalapp.url_app_paid));       
              				}
              				startActivity(browserIntent);
                	    }
	     	        });

    	    		layout_promo.addView(buttonIrUrl, parametros3);
    		    } 

    			// terminamos de agregar los objetos...
    			scroll.addView(layout_promo, parametros2);
    	    	//
    			layout_contenido.addView(scroll, parametros2);
    	    	// Nesting, outermost first, is layout_principal, table_crearmesas,
    	    	// layout_contenido, scroll and layout_promo.
    	    	table_crearmesas.addView(layout_contenido, parametros2);
    	    	// The promo branch starts no table polling, so the list is not requested while
    	    	// this page is shown.
    	    	layout_principal.addView(table_crearmesas, parametros2);
            }
    		else { 
    			// anuncios desactivados
            	if(globalapp.shop.equals("android")) {
    				if (((globalapp.paid == true) && (globalapp.show_admob_paid == 1)) || ((globalapp.paid == false) && (globalapp.show_admob_free == 1))) {
    					if(globalapp.show_admob_tables == 1) {
    					}
    				}
            	}
            	else if(globalapp.shop.equals("amazon")) {
	                if(globalapp.show_admob_amazon == 1) {
    					if(globalapp.show_admob_tables == 1) {
    					}
	                }
            	}
    			
          		// instanciamos los controles...	    				   
    	       	table_crearmesas = new TableLayout(lobby_tables.this);
    	       	// Table branch: the create buttons go in a row above the scrolling list inside
    	       	// this outer table.
    	       	table_crearmesas.setPadding(3, 3, 3, 3);
    	       	    
    	       	fila_crearmesas = new TableRow(lobby_tables.this);
    	       	fila_crearmesas.setGravity(Gravity.CENTER_VERTICAL);
    	    	fila_crearmesas.setPadding(0, 2, 0, 2);
    	    	
    			// Label, size and colours come from globalapp; the text size scales with
    			// screen_mult.
    			buttonCrear = new Button(lobby_tables.this);
    			buttonCrear.setText(globalapp.get_lang(73));
    			buttonCrear.setTextSize(11 * globalapp.screen_mult);
    			buttonCrear.setBackgroundResource(R.drawable.button_madera);
    			buttonCrear.setTextColor(Color.WHITE);
    			buttonCrear.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v) {
                		try {
                			// A user who already has a waiting table gets no response from this
                			// button.
                			if (juego_creado == false) {
		                		Toast toast2 = Toast.makeText(getApplicationContext(), globalapp.get_lang(71) + "...", Toast.LENGTH_SHORT);
		    					toast2.show();
		                		//
		                		buttonCrear_click();
                			}
                		}
						catch (Exception e1) { }
                	}
    	        });
    			// Private-table button; it works only when juego_creado is false.
    			buttonCrearClave = new Button(lobby_tables.this);
    			buttonCrearClave.setText(globalapp.get_lang(74));
    			buttonCrearClave.setTextSize(11 * globalapp.screen_mult);
    			buttonCrearClave.setBackgroundResource(R.drawable.button_madera);
    			buttonCrearClave.setTextColor(Color.WHITE);
    			buttonCrearClave.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v) {
                		// Paid users are asked for a password; unpaid users are shown the purchase
                		// prompt with the tag "crearmesaclave".
                		if (juego_creado == false) {
    	                	// ingresa clave
    	                    if(globalapp.paid) {
    	                    	ingresa_clave();
    	                    }
    	                    else {
    	                    	globalapp.show_paid(lobby_tables.this, "crearmesaclave");
    	                    }
                		}
                	}
    	        });

                // Both buttons use weight 100, so they split the row width equally.
                TableRow.LayoutParams params1 = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                params1.weight=100;
                
                fila_crearmesas.addView(buttonCrear, params1);
        	    fila_crearmesas.addView(buttonCrearClave, params1);
    	        // scrollview
    	        scroll = new ScrollView(lobby_tables.this);
    	        scroll.setVerticalScrollBarEnabled(true);
    	        scroll.setHorizontalScrollBarEnabled(false);
    	        // tablalayout
    			table = new TableLayout(lobby_tables.this);
    			// padding
    			table.setPadding(3, 3, 3, 3);
    			// Stretching and shrinking all columns makes the rows fit the screen width whether
    			// names are short or long.
    			table.setStretchAllColumns(true);
    			table.setShrinkAllColumns(true);
    			// terminamos de agregar los objetos...
    			scroll.addView(table);
    			layout_contenido.addView(scroll);
    			table_crearmesas.addView(fila_crearmesas);
    			table_crearmesas.addView(layout_contenido);
    			// The buttons row is added first, so it stays fixed above the scrolling list; the
    			// table poll is then scheduled half a second later.
    			layout_principal.addView(table_crearmesas);
    			// actualizamos mesas
    	    	mHandler.postDelayed(mUpdateTimeTask, 500);
    		}
    	}
    };  
    // actualizamos lista de mesas
	private Runnable mUpdateTimeTask = new Runnable() {
    	// Removing before calling get_tables keeps at most one pending poll; get_tables schedules
    	// the next one itself when its reply arrives.
    	public void run() {
            mHandler.removeCallbacks(mUpdateTimeTask);
        	get_tables();
        }
    };
    // cerrar sesion
    private Runnable cerrar_sesion_timeout = new Runnable() {
        // Shows a message with one button, which opens the login activity.
        public void run() {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(lobby_tables.this);
            alertbox.setNeutralButton(globalapp.get_lang(179), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface arg0, int arg1) { 
	            	//definimos el intent...
					Intent myIntent = new Intent(getApplicationContext(), login.class);
				    // The result of login is not handled here.
				    startActivityForResult(myIntent, 0);
	            }
            });
            alertbox.setMessage(globalapp.get_lang(76));
            alertbox.show();     
    	}
    };
    // comprobamos la primera solicitud de juego
    private Runnable CreateGame1 = new Runnable() {
    	// Checks the join state for a table the user created; it is scheduled by SendJoin1 itself
    	// after a "wait" reply.
    	public void run() {
    		timerCreateGame.removeCallbacks(CreateGame1);
    		// Passes when either flag is false and the user may still play (under the limit or
    		// paid); SendJoin1 repeats the stricter test that both flags are false before sending.
    		if (((juego_iniciado == false) || (juego_pausado == false)) && ((globalapp.global_limite_partidos > globalapp.user_limite_partidos) || (globalapp.paid == true))) {
    			SendJoin1();
    		}
    	}
    };
    // comprobamos la segunda solicitud de juego
    private Runnable CreateGame2 = new Runnable() {
    	// Runs the second-stage check after the user accepts a rival or after a join request to
    	// another table is granted.
    	public void run() {
    		timerCreateGame.removeCallbacks(CreateGame2);
    		// Same gate as CreateGame1; SendJoin2 then requires both flags to be false.
    		if (((juego_iniciado == false) || (juego_pausado == false)) && ((globalapp.global_limite_partidos > globalapp.user_limite_partidos) || (globalapp.paid == true))) {
    			SendJoin2();
    		}
    	}
    };
    //-----------------------------------------------------------------------------------------------------------------
    // funciones
    //-----------------------------------------------------------------------------------------------------------------
	// obtenemos informacion del usuario
    public void get_user() {
    	// preparamos el handler para obtener respuesta
		Handler handler = new Handler() {
	    	// The reply is a pipe-separated string whose field 1 says whether the user is valid.
	    	@Override
	    	public void handleMessage(Message message) {
	            switch (message.what) {
		            // respuesta correcta...
		            case HttpConnection.DID_SUCCEED: {
		            	// obtenemoe los datos del login
	        		    String response = (String)message.obj;
        				// Stays null unless the reply passes response_ok; the other path returns
        				// before temp is read.
        				String temp[] = null;
        		    	
        				// convertimos en array la respues
        				if (globalapp.response_ok(response)) {
        					// The pattern "[|]" is a character class, so the split is on a literal
        					// pipe rather than on regex alternation.
        					temp = response.split("[|]");
        				}
        				else {
        					// A reply that fails response_ok is retried every 500 ms with no limit
        					// on attempts.
        					postDelayed(new Runnable() { public void run() { get_user(); } }, 500);
        					break;
        				}
        				
        				// Fields are read by fixed position: 6 points, 7 to 9 games played, won
        				// and lost, 11 and 12 tournament data, 13 to 16 ranks, 17 streak, 18 match
        				// limit, 21 tournament limit. Fields 10, 19 and 20 are not read.
        				if (temp[1].equals("ok")) {
        				    // puntos
        				    globalapp.user_puntos = temp[6];
        				    // estadisticas de partidos
        				    globalapp.user_partidos_jugados = temp[7];
        				    // Values are stored as the server's strings; only the two limits are
        				    // converted to int.
        				    globalapp.user_partidos_ganados = temp[8];
        				    globalapp.user_partidos_perdidos = temp[9];
        				    globalapp.tournament_win = temp[11];
        				    globalapp.tournament_round = temp[12];
        				    // rank
        				    globalapp.user_rank = temp[13];
        				    globalapp.user_rank_dia = temp[14];
        				    globalapp.user_rank_semana = temp[15];
        				    globalapp.user_rank_torneos = temp[16];
        				    // partidos racha
        				    globalapp.user_partidos_racha = temp[17];
        				    // limite de partidos
        				    globalapp.user_limite_partidos = Integer.parseInt(temp[18]);
        				    // limite de torneos
        				    globalapp.user_limite_torneos = Integer.parseInt(temp[21]);
        				    // actualizamos puntos y definimos la pantalla de inicio...
        				    mHandlerUpdateUser.postDelayed(mInicia, 500);
        				}
        				else {
        					// cerrar sesion
        					mHandlerCerrarSesion.postDelayed(cerrar_sesion_timeout, 300);
        				}
		        	    // With user data stored, mInicia can test user_limite_partidos against the
		        	    // global limit.
		        	    break;
		            }
		            // A network failure also retries after 500 ms, through this handler's own
		            // postDelayed.
		            case HttpConnection.DID_ERROR: {
		            	// obtenemos los datos del usuario
		            	postDelayed(new Runnable() { public void run() { get_user(); } }, 500);
		            }
	            }
	    	}
		};
		//
		HttpConnection connection = new HttpConnection(handler);
		// The user id is appended to the query as it is; get_user only reads the user's data.
		connection.get(globalapp.url + "php/get_user.php?user_id=" + globalapp.user_uid);
    }
	// pedimos la clave para crear una mesa privada
    public void ingresa_clave() {
        // Asks for the password of a new private table; on confirm the value goes to
        // ingresa_clave_request.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        TextView mensajes = new TextView(this);

        mensajes.setTextColor(Color.WHITE);

        // Local variable that hides the field of the same name, so the screen's own
        // layout_contenido is left untouched.
        LinearLayout layout_contenido = new LinearLayout(this);
        layout_contenido.setOrientation(LinearLayout.VERTICAL);

        layout_contenido.addView(mensajes);
        layout_contenido.addView(input);

        mensajes.setText(globalapp.get_lang(165));
        alert.setView(layout_contenido);
        alert.setPositiveButton(globalapp.get_lang(179), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
	        	// Surrounding spaces are trimmed, so an input made only of spaces counts as empty.
	        	String value = input.getText().toString().trim();
				// A non-empty password sends the create request; any exception it throws is
				// ignored.
				if (value.equals("") == false) {
					try {
						ingresa_clave_request(value);
					}
					catch (Exception e1) { }
				}
                else {
                	// With an empty password the dialog is closed and a long toast is shown;
                	// nothing is sent.
                	dialog.cancel();
                	Toast toast2 = Toast.makeText(getApplicationContext(),globalapp.get_lang(77), Toast.LENGTH_LONG);
					toast2.show();
                }
        	}
        });

        alert.setNegativeButton(globalapp.get_lang(13), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		// Cancel closes the dialog without any request.
        		dialog.cancel();
        	}
        });
        
        alert.show();
    }
    // cuadro de conversacion
    public void pregunta_clave(final String clave, final String mesa) {
        // Called by a row's join button with that table's password field and table id.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        TextView mensajes = new TextView(this);

        mensajes.setTextColor(Color.WHITE);

        // Local layout, separate from the field of the same name, that stacks the message over the
        // input.
        LinearLayout layout_contenido = new LinearLayout(this);
        layout_contenido.setOrientation(LinearLayout.VERTICAL);

        layout_contenido.addView(mensajes);
        layout_contenido.addView(input);

        mensajes.setText(globalapp.get_lang(165));
        
        // An empty password field marks an open table, so no dialog is shown and the join request
        // goes straight out.
        if (clave.equals("")) {
        	pregunta_clave_request(clave, mesa);
        }
        else {
        	// For a protected table the typed password is checked by the server in
        	// clave_correcta_request.
        	alert.setView(layout_contenido);
            alert.setPositiveButton(globalapp.get_lang(179), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
    	        	String value = input.getText().toString().trim();
    				if (value.equals("") == false) {
    					try {
    						// The dialog is passed along so that the request handler can close it
    						// once the server answers "join".
    						clave_correcta_request(mesa, value, dialog);
    					}
    					catch (Exception e1) { }
    				}
                    else {
                    	Toast toast2 = Toast.makeText(getApplicationContext(),globalapp.get_lang(79) + "...", Toast.LENGTH_LONG);
    					toast2.show();

                    	// An empty entry shows a toast and closes the dialog; no request is made.
                    	dialog.cancel();
                    }
            	}
            });

            alert.setNegativeButton(globalapp.get_lang(13), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		dialog.cancel();
            	}
            });
            
            alert.show();
        }
    }
	// llenamos el arreglo
    public void create_table(final String datos[]) {
        // Rebuilds the list from the split reply. Index 0 is skipped, and each table then takes 17
        // fields: 0 id, 1 and 2 player names, 3 to 5 the vs text, 6 and 8 pictures, 7 and 9 user
        // ids, 10 password, 11 and 12 ranks, 13 and 14 points, 15 and 16 connection levels.
        TableRow fila;
        TableRow.LayoutParams rowSpanLayout;
        TextView p1_nombre;
        TextView p2_nombre;
        TextView vs;
        ImageView imagen1;
        ImageView imagen2;
        Button buttonJoin;
        
        try {
	        // limpiamos el layout
	        table.removeAllViews();
	        //
	        juego_creado = false;
	        // llenamos nuestro layout con las mesas (17 campos por mesa)...
	        for (int i = 1 ; i + 16 < datos.length ; i = i + 17) {
	        	// A final copy of i, so the click listeners read this row's fields after the loop
	        	// has moved on.
	        	final int j = i;
	        	// instanciamos las nuevas columnas
	        	fila = new TableRow(lobby_tables.this);
	        	fila.setGravity(Gravity.CENTER_VERTICAL);
	        	fila.setPadding(0, 2, 0, 2);
	        	// instanciamos los controles...
	           	String p1_nombre_split[] = datos[i+1].split(" ");
	        	p1_nombre = new TextView(lobby_tables.this);
	        	final String p1_nombre_mostrado;
	        	String nombre_cortado = "";
	        	if (p1_nombre_split.length > 1) {
	        		// The rank and points line is shown only when the rank is neither empty nor
	        		// "0".
	        		if ((datos[i+11].equals("") == false) && (datos[i+11].equals("0") == false)) {
	        			p1_nombre.setText(Html.fromHtml("<b>" + p1_nombre_split[0] + " " + p1_nombre_split[1].substring(0, 1) + ".</b><br><font color='#03FAFA'># " + datos[i+11] + "</font><font color='#C0C0C0'>&nbsp;-&nbsp;" + datos[i+13] + " p</font><br><font color='" + globalapp.get_colorconexion(datos[i+15]) + "'>" + globalapp.get_lang(198) + " " + globalapp.get_nivelconexion(datos[i+15]) + "</font>"));
	        		}
					else {
	    	        	p1_nombre.setText(Html.fromHtml("<b>" + p1_nombre_split[0] + " " + p1_nombre_split[1].substring(0, 1) + ".</b><br><font color='" + globalapp.get_colorconexion(datos[i+15]) + "'>" + globalapp.get_lang(198) + " " + globalapp.get_nivelconexion(datos[i+15]) + "</font>"));
	        		}
	        		// The short name used later as the title of the history view for player 1.
	        		p1_nombre_mostrado = p1_nombre_split[0] + " " + p1_nombre_split[1].substring(0, 1);
	        		// First word only, used in this row's join button label.
	        		nombre_cortado = p1_nombre_split[0];
	        	}
	        	else {
	        		if ((datos[i+11].equals("") == false) && (datos[i+11].equals("0") == false)) {
	        			p1_nombre.setText(Html.fromHtml("<b>" + p1_nombre_split[0] + "</b><br><font color='#03FAFA'># " + datos[i+11] + "</font><font color='#C0C0C0'>&nbsp;-&nbsp;" + datos[i+13] + " p</font><br><font color='" + globalapp.get_colorconexion(datos[i+15]) + "'>" + globalapp.get_lang(198) + " " + globalapp.get_nivelconexion(datos[i+15]) + "</font>"));
	        		}
	        		else {
	        			p1_nombre.setText(Html.fromHtml("<b>" + p1_nombre_split[0] + "</b><br><font color='" + globalapp.get_colorconexion(datos[i+15]) + "'>" + globalapp.get_lang(198) + " " + globalapp.get_nivelconexion(datos[i+15]) + "</font>"));
	        		}
	        		p1_nombre_mostrado = p1_nombre_split[0];
	        		nombre_cortado = p1_nombre_split[0];
	        	}
	        	// DIP units scaled by screen_mult keep the text size consistent across screen
	        	// densities.
	        	p1_nombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11 * globalapp.screen_mult);
	        	p1_nombre.setGravity(Gravity.RIGHT);
	        	p1_nombre.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
	        	p1_nombre.setTextColor(Color.rgb(240, 240, 240));
	        	fila.addView(p1_nombre);
	        	// foto...
	        	imagen1 = new ImageView(lobby_tables.this);
	        	// image_array returns its own view, which replaces the one created on the previous
	        	// line.
	        	imagen1 = globalapp.image_array(datos[i+6], lobby_tables.this);
	        	imagen1.setClickable(true);
	        	imagen1.setBackgroundResource(R.drawable.shape2);
	        	imagen1.setPadding((int)(globalapp.screen_mult * 2), (int)(globalapp.screen_mult * 2), (int)(globalapp.screen_mult * 2), (int)(globalapp.screen_mult * 2));
	        	fila.addView(imagen1);
	        	final String tmp = p1_nombre_mostrado;
				imagen1.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v) {
                		// Opens player 1's history using the user id at offset 7 and the short
                		// name.
                		globalapp.mostrar_historial(lobby_tables.this, datos[j+7], tmp);
                	}
    	        });

	        	vs = new TextView(lobby_tables.this);
	        	// A "1" at offset 3 shows the text at offsets 4 and 5 joined by a language string;
	        	// any other value shows a fixed label.
	        	if (datos[i+3].equals("1") == true) {
	        		vs.setText(datos[i+4] + " " + globalapp.get_lang(81) + " " + datos[i+5]);
	        	}
				else {
	    	        vs.setText(globalapp.get_lang(80));
	        	}
	        	vs.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11 * globalapp.screen_mult);
	        	vs.setGravity(Gravity.CENTER);
	        	vs.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	        	vs.setTextColor(Color.rgb(255, 246, 106));
	        	fila.addView(vs);
	        	// boton de entrar o foto del player2
	        	if (datos[i+2].equals("") == true) {
		        	// instanciamos el botón de acción...
		        	buttonJoin = new Button(lobby_tables.this);

		        	// Span 2 lets the button fill the two columns that the second player's picture
		        	// and name take on a full row.
		        	rowSpanLayout = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        	rowSpanLayout.span = 2;
		        	fila.addView(buttonJoin, rowSpanLayout);

	        		// A table id of "0" makes the button start a game through join_robot.php
	        		// instead of joining a user's table.
	        		if (datos[i+0].equals("0") == true) {
	    	     		buttonJoin.setText(globalapp.get_lang(82) + " " + nombre_cortado);
	    	     		buttonJoin.setTextSize(11 * globalapp.screen_mult);
	    	     		buttonJoin.setBackgroundResource(R.drawable.button_madera_2);
	    	     		buttonJoin.setTextColor(Color.WHITE);
	    	     		buttonJoin.setOnClickListener(new View.OnClickListener() {
        	                public void onClick(View v) {
        	                	// Unpaid users who have reached the match limit see the purchase
        	                	// prompt instead of joining.
        	                	if (((globalapp.global_limite_partidos <= globalapp.user_limite_partidos) && (globalapp.paid == false))) {
    	    	                	globalapp.show_paid(lobby_tables.this, "crearmesaclave");
        	                	}
        	                	else {
	        	                    try {
	        	                    	// iniciamos el spinner para esperar respuesta
	        	                    	if (mSpinner.isShowing() == false) {
	        	                    		mSpinner.setMessage(globalapp.get_lang(83) + "...");
	        	    						mSpinner.show();
	        	                    	}
	        	        		    	// preparamos el handler para obtener respuesta
	        	        				Handler handler = new Handler() {
	        	        			    	@Override
	        	        			    	public void handleMessage(Message message) {
	        	        			            switch (message.what) {
	        	        				            // respuesta correcta...
	        	        				            case HttpConnection.DID_SUCCEED: {
	        	        				            	// salida
	        	        						    	String response = (String)message.obj;
	        	        	        					String salida[] = null;
	        	        									        						    	
        	        		        					// Reply fields 1 to 5 hold the opponent's id, name,
        	        		        					// picture, points and the game id.
        	        		        					if (globalapp.response_ok(response) == true) {
        	        		        						// convertimos en array la respuesta del servidor...
        	        		        						
        	        		        						salida = response.split("[|]");
        	        		        						
        	        		        						// The game starts only if none has started yet;
        	        		        						// otherwise the reply just closes the spinner.
        	        		        						if ((juego_iniciado == false)) {
	        	        		        					    // inicia juego con el primer join robot...
	        	        		        					    globalapp.player2_id = salida[1];
		        	        		        				globalapp.player2_name = salida[2];
		        	        		        				globalapp.player2_pic = salida[3];
		        	        		        				globalapp.player2_points = salida[4];
		        	        		        				globalapp.game_id = salida[5];
	        	        		        					
		        	        		        				// IniciaJuego closes the spinner itself and switches
		        	        		        				// to the game screen.
		        	        		        				IniciaJuego();
        	        		        						}
	        	        		        					else {
	        	        		        						if (mSpinner.isShowing() == true) {
					        	    								mSpinner.cancel();
					        	    							}
	        	        		        					}
        	        		        					}
        	        		        					else {
        	        		        						if (mSpinner.isShowing() == true) {
        	        		        							mSpinner.cancel();
					        	    						}
        	        		        					}
	        	        				            	break;
	        	        			            }
	        	        			            // On a network error only the spinner is closed; the
	        	        			            // robot join is not retried.
	        	        			            case HttpConnection.DID_ERROR: { // cuando estamos desconectados...	        
	        	        			            	if (mSpinner.isShowing() == true) {
        	        	        	        		    mSpinner.cancel();
        	        	        			    	}
	        	        			            	break;
	        	        			            }
	        	        			            default:
	        	        			            	break;
	        	        				       }
	        	        			    	}
	        	        				};
	        	        				// enviamos la request y obtenemos la salida para el handler
	        	        				HttpConnection connection = new HttpConnection(handler);
	        	        				connection.get(globalapp.url + "php/join_robot.php");		
	        	                    }
	        	                    catch (Exception e1) {
	        	                    	// An exception while sending also closes the spinner, so
	        	                    	// the screen is not left blocked.
	        	                    	if (mSpinner.isShowing() == true) {
        	        	        		    mSpinner.cancel();
        	        			    	}
	        	                    }
        	                	}
        	                }
		     	        });
	    	     		// While the user owns a waiting table, joining another table is disabled.
	    	     		if (juego_creado == true) {
	    	     			buttonJoin.setEnabled(false);
	    	     		}
	    	     		else {
	    	     			buttonJoin.setEnabled(true);
	    	     		}
	        		}
	        		else {
	        			// An open table whose creator id matches the current user gets a cancel
	        			// button instead of a join button.
	        			if (datos[i+7].equals(globalapp.user_uid) == true) {
	        				// Setting this in the loop marks the user as owning a table; the
	        				// create buttons are disabled after the loop.
	        				juego_creado = true;
	        				buttonJoin.setText(globalapp.get_lang(84));
				     		buttonJoin.setTextSize(11 * globalapp.screen_mult);
				     		buttonJoin.setBackgroundResource(R.drawable.button_red);
				     		buttonJoin.setTextColor(Color.WHITE);
				     		buttonJoin.setOnClickListener(new View.OnClickListener() {
	        	                public void onClick(View v) {
	        	                	try {
	        	                		// cancel_table_request reports through a toast; the row
	        	                		// goes away when the next poll no longer lists it.
	        	                		cancel_table_request();
	        	                	}
	        	                    catch (Exception e1) { }
	        	                }
			     	        });
	        			}
	        			else {
		        			// Another user's open table: joining goes through pregunta_clave with
		        			// this table's password field and id.
		        			buttonJoin.setText(globalapp.get_lang(82) + " " + nombre_cortado);
				     		buttonJoin.setTextSize(11 * globalapp.screen_mult);
				     		buttonJoin.setBackgroundResource(R.drawable.button_madera_2);
				     		buttonJoin.setTextColor(Color.WHITE);
				     		buttonJoin.setOnClickListener(new View.OnClickListener() {
	        	                public void onClick(View v) {
	        	                	if (((globalapp.global_limite_partidos <= globalapp.user_limite_partidos) && (globalapp.paid == false))) {
	    	    	                	globalapp.show_paid(lobby_tables.this, "crearmesaclave");
	        	                	}
	        	                	else {
										// j+10 is the password (empty for open tables) and j+0 the
										// table id.
										pregunta_clave(datos[j+10], datos[j+0]);
	        	                	}
	        	                }
			     	        });
		     	    		if (juego_creado == true) {
		     	    			buttonJoin.setEnabled(false);
		     	    		}
		     	    		else {
		     	    			buttonJoin.setEnabled(true);
		     	    		}
	        			}
	        		}
	    	    }
	        	else {
	        		// The table already has two players, so the second player's picture and name
	        		// are shown instead of a button.
	        		imagen2 = new ImageView(lobby_tables.this);
	        		imagen2 = globalapp.image_array(datos[i+8], lobby_tables.this);
	        		imagen2.setClickable(true);
	                imagen2.setBackgroundResource(R.drawable.shape2);
	        		imagen2.setPadding((int)(globalapp.screen_mult * 2), (int)(globalapp.screen_mult * 2), (int)(globalapp.screen_mult * 2), (int)(globalapp.screen_mult * 2));
	        		fila.addView(imagen2);
	        		//
		        	String p2_nombre_split[] = datos[i+2].split(" ");
		        	p2_nombre = new TextView(lobby_tables.this);
		        	String p2_nombre_mostrado = "";
		        	if (p2_nombre_split.length > 1) {
		        		if ((datos[i+12].equals("") == false) && (datos[i+12].equals("0") == false)) {
		        			p2_nombre.setText(Html.fromHtml("<b>" + p2_nombre_split[0] + " " + p2_nombre_split[1].substring(0, 1) + ".</b><br><font color='#03FAFA'># " + datos[i+12] + "</font><font color='#C0C0C0'>&nbsp;-&nbsp;" + datos[i+14] + " p</font><br><font color='" + globalapp.get_colorconexion(datos[i+16]) + "'>" + globalapp.get_lang(198) + " " + globalapp.get_nivelconexion(datos[i+16]) + "</font>"));
		        		}
						else {
		        			p2_nombre.setText(Html.fromHtml("<b>" + p2_nombre_split[0] + " " + p2_nombre_split[1].substring(0, 1) + ".</b><br><font color='" + globalapp.get_colorconexion(datos[i+16]) + "'>" + globalapp.get_lang(198) + " " + globalapp.get_nivelconexion(datos[i+16]) + "</font>"));
		        		}
		        		p2_nombre_mostrado = p2_nombre_split[0] + " " + p2_nombre_split[1].substring(0, 1);
		        	}
					else {
		        		if ((datos[i+12].equals("") == false) && (datos[i+12].equals("0") == false)) {
		        			p2_nombre.setText(Html.fromHtml("<b>" + p2_nombre_split[0] + "</b><br><font color='#03FAFA'># " + datos[i+12] + "</font><font color='#C0C0C0'>&nbsp;-&nbsp;" + datos[i+14] + " p</font><br><font color='" + globalapp.get_colorconexion(datos[i+16]) + "'>" + globalapp.get_lang(198) + " " + globalapp.get_nivelconexion(datos[i+16]) + "</font>"));
		        		}
		        		else {
		        			p2_nombre.setText(Html.fromHtml("<b>" + p2_nombre_split[0] + "</b><br><font color='" + globalapp.get_colorconexion(datos[i+16]) + "'>" + globalapp.get_lang(198) + " " + globalapp.get_nivelconexion(datos[i+16]) + "</font>"));
		        		}
		        		p2_nombre_mostrado = p2_nombre_split[0];
		        	}
		        	p2_nombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11 * globalapp.screen_mult);
		        	// Left gravity mirrors player 1's right gravity, so both names sit next to the
		        	// central vs text.
		        	p2_nombre.setGravity(Gravity.LEFT);
		        	p2_nombre.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		        	p2_nombre.setTextColor(Color.rgb(240, 240, 240));
		        	fila.addView(p2_nombre);
		        	final String tmp2 = p2_nombre_mostrado;
					imagen2.setOnClickListener(new View.OnClickListener() {
	                	public void onClick(View v) {
	                		// Opens player 2's history using the user id at offset 9.
	                		globalapp.mostrar_historial(lobby_tables.this, datos[j+9], tmp2);
	                	}
	    	        });
	        	}
	        	// The row is added only after all of its cells exist, so each row appears
	        	// complete.
	        	table.addView(fila);
	        }

	        // pie de la lista
	        TextView pie = new TextView(lobby_tables.this);
	        // The footer text is parsed as HTML, so the language string may carry markup.
	        pie.setText(Html.fromHtml(globalapp.get_lang(86)));
        	pie.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11 * globalapp.screen_mult);
        	pie.setGravity(Gravity.CENTER);
        	pie.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        	pie.setTextColor(Color.rgb(225, 225, 225));
        	pie.setPadding(0,15,0,0);
	        table.addView(pie);

        	// Uses the final value of juego_creado after all rows have been read.
        	if (juego_creado == true) {
        		buttonCrear.setEnabled(false);
        		buttonCrearClave.setEnabled(false);
        	}
        	else {
        		buttonCrear.setEnabled(true);
        		buttonCrearClave.setEnabled(true);
        	}
	        
        	// hacemos visibles las tablas...
        	if (es_inicio == true) {
	        	es_inicio = false;
	        	if (mSpinner.isShowing() == true) {
	        		mSpinner.cancel();
		    	}
	        }
        }
        catch (Exception e) { }
    }
    // solicitamos la lista de mesas periodicamente...
    public void get_tables() {
    	// Fetches the table list; each reply schedules the next poll, so one call keeps polling
    	// going at globalapp.delay_tables intervals.
    	try {
	    	// preparamos el handler para obtener respuesta
			Handler handler = new Handler() {
		    	@Override
		    	public void handleMessage(Message message) {
		            switch (message.what) {
			            // respuesta correcta...
			            case HttpConnection.DID_SUCCEED: {
			            	// salida
					    	String response = (String)message.obj;
		    				
							// Replies are applied only while the screen is active; otherwise the
							// reply is read but not used.
							if (globalapp.response_ok(response) == true) {
								if ((juego_iniciado == false) && (juego_pausado == false)) {
			            			// activamos el arreglo de mesas...
			            			lv_arr = response.split("[|]");
					    			try {
			            				// si estamos en el endok y la ultima respuesta es mas actualizada...
					    				if ((lv_arr[lv_arr.length - 1].equals("endok") == true) && (last_timestamp < Long.parseLong(lv_arr[lv_arr.length - 2]))) {
					    					// actualizamos el last_timestamp a la ultima resupesta mas actualizada correcta
					    					last_timestamp = Long.parseLong(lv_arr[lv_arr.length - 2]);
				            				// actualizamos...
				            				create_table(lv_arr);	
					    				}
					    			}
					    			catch (Exception e1) { }
								}
			    			}
							// volvemos a pedir las mesas...
							if ((juego_iniciado == false) && (juego_pausado == false)) {
		            			// Polling continues only while active, so pausing or starting a
		            			// game ends the loop until onResume restarts it.
		            			mHandler.postDelayed(mUpdateTimeTask, globalapp.delay_tables);
							}
							break;
			            }
			            case HttpConnection.DID_ERROR: {
			            	// reintentamos
	    					mHandler.postDelayed(mUpdateTimeTask, globalapp.delay_tables);
	    					break;
			            }
		            }
		    	}
			};
			// enviamos la request y obtenemos la salida para el handler
			HttpConnection connection = new HttpConnection(handler);
			// The server address comes from globalapp.url; no parameters are sent.
			connection.get(globalapp.url + "php/android_get_tables_v47.php");
		}
        catch (Exception e1) { }
    }
    // comprobamos si un rival pide entrar a nuestra mesa
    public void SendJoin1() {
		// Asks join.php (check=1) whether a rival wants to enter the user's own table; it is
		// re-run through CreateGame1 while the server says "wait".
		try {
	        // comprobamos entrada de rivales...
	        if (juego_iniciado == false) {
	        	if (juego_pausado == false) {
			    	// preparamos el handler para obtener respuesta
					Handler handler = new Handler() {
				    	@Override
				    	public void handleMessage(Message message) {
				            switch (message.what) {
				            	// cuando estamos desconectados...
				            	case HttpConnection.DID_ERROR: {
				            		Toast toast2 = Toast.makeText(getApplicationContext(),globalapp.get_lang(90), Toast.LENGTH_SHORT);
				            		toast2.show();
				            		postDelayed(new Runnable() { public void run() { SendJoin1(); } }, 500);
				            		break;
				            	}
					            // respuesta correcta...
					            case HttpConnection.DID_SUCCEED: {
					            	// salida
							    	String response = (String)message.obj;
						        	String salida[] = null;
						        	AlertDialog alert;
							    	String txt_conexion;										        						    	
							    	
						        	// A reply is used only if it is well formed and the lobby is
						        	// still active.
						        	if (globalapp.response_ok(response) == true) {
						        		if ((juego_iniciado == false) && (juego_pausado == false)) {
							        		salida = response.split ("[|]");
							        		
							        		// join wait
							        		if (salida[1].equals("wait") == true) {
							        			timerCreateGame.postDelayed(CreateGame1, globalapp.delay_join);
							        			// si se estaba mostrando el spinner para esperar respuesta...
							                	if(mSpinner.isShowing() == true) {
					    	  						mSpinner.cancel();
					  			        		}
							            	}
							        		// join exit
					        				else if (salida[1].equals("exit") == true) {
							        			if (mSpinner.isShowing() == true) {
							        				mSpinner.cancel();
							        			}
							        		}
							        		// join
					        				else if (salida[1].equals("join") == true) {
							        			// no pedimos al mismo usuario
							            		if ((salida[6].equals(globalapp.user_uid) == false)) {
								        		    //definimos builder para dialog
								        		    AlertDialog.Builder builder = new AlertDialog.Builder(lobby_tables.this);
								        		    //
								        		    if (salida[4].equals("") == true) {
									        			String txt_conexion1 = globalapp.get_lang(211);
									            	    // A connection value of "0" keeps the first language
									            	    // text; any other value uses the second text plus
									            	    // the level name.
									            	    if (salida[7].equals("0") != true) {
									            	    	txt_conexion1 = globalapp.get_lang(212) + " " + globalapp.get_nivelconexion(salida[7]);
									            	    }
									            	    txt_conexion = txt_conexion1;
								        		    	builder.setMessage(salida[2] + " [ " + salida[5] + " " + globalapp.get_lang(40) + " ] " + globalapp.get_lang(88) + ". " + txt_conexion);
								        		    }
								        		    else {
									        			String txt_conexion1 = globalapp.get_lang(211);
									            	    if (salida[7].equals("0") != true) {
									            	    	txt_conexion1 = globalapp.get_lang(212) + " " + globalapp.get_nivelconexion(salida[7]);
									            	    }
									            	    txt_conexion = txt_conexion1;
								        		    	builder.setMessage(salida[2] + " [ #" + salida[4] + " | " + salida[5] + " " + globalapp.get_lang(40) + " ] " + globalapp.get_lang(88) + ". " + txt_conexion);
								        		    }
								        		    // Not cancelable, so the user must pick one of the
								        		    // three buttons.
								        		    builder.setCancelable(false);
								        		    // si damos aceptar se asigna una segunda joinreq a la mesa seleccionada...
								        		    builder.setPositiveButton(globalapp.get_lang(87), new DialogInterface.OnClickListener() {
								    	                public void onClick(DialogInterface dialog, int id) {
								    	                	if ((juego_iniciado == false) && (juego_pausado == false)) {
									        					timerCreateGame.postDelayed(CreateGame2, globalapp.delay_join);
									        				}
								    	                	dialog.cancel();
								    	                }
								    	            });
								    	            // si damos cancel se cancela la mesa...
								        		    builder.setNegativeButton(globalapp.get_lang(13), new DialogInterface.OnClickListener() {
								    	                public void onClick(DialogInterface dialog, int id) {
								    	                	try {
								    	                		cancel_table_request();
									    	                	dialog.cancel();
								    	                	}
								    	                	catch (Exception e1) {
								    	                		dialog.cancel();
								    	                	}
								    	                }
								    	            });
								        		    // creamos una nueva mesa...
												    builder.setNeutralButton(globalapp.get_lang(89), new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															try {
							    	                			buttonCrear_click();
						    	                				dialog.cancel();
							    	                		}
					    	                				catch (Exception e1) {
					    	                					dialog.cancel();
					    	                				}
					    	                			}
												    });
								        		    //
								        			alert = builder.create();
								        			// icono
								        			ImageView imagen = new ImageView(lobby_tables.this);
								        			// The rival's picture, loaded through image_array,
								        			// is used as the dialog icon.
								        			imagen = globalapp.image_array(salida[3], lobby_tables.this);
								        			alert.setTitle(salida[2]);
								        			alert.setIcon(imagen.getDrawable());
								        			alert.show();
								        			// reproducimos sonido si se desea...
												    playBeep_Time();
							            		}
						        			}
							        		// error
							        		else if (salida[1].equals("error") == true) {
							        			// "error" is treated as a lost session and shows the
							        			// login dialog.
							        			mHandlerCerrarSesion.postDelayed(cerrar_sesion_timeout, 300);
							        		}
							        		else {
			            						// Any other status shows a toast and stops the wait
			            						// loop.
			            						Toast toast2 = Toast.makeText(getApplicationContext(),globalapp.get_lang(90), Toast.LENGTH_SHORT);
							        			toast2.show();
							        		}
		    							}
									}
									else {
				    					// A reply that fails response_ok is retried after 500 ms
				    					// with a toast.
				    					Toast toast2 = Toast.makeText(getApplicationContext(),globalapp.get_lang(90), Toast.LENGTH_SHORT);
					        			toast2.show();
				    					postDelayed(new Runnable() { public void run() { SendJoin1(); } }, 500);
									}
					            	break;
				            }
				            default:
				            	break;
					       }
				    	}
					};
					// enviamos la request y obtenemos la salida para el handler
					HttpConnection connection = new HttpConnection(handler);
					// check=1 is the first stage of the join exchange; SendJoin2 uses check=2.
					connection.get(globalapp.url + "php/join.php?check=1");
		        }
	        }
		}
		catch (Exception e1) { }
    }
    // pedimos segunda mesa
    public void SendJoin2() {
		// Second stage of a join: waits for join.php (check=2) to return the game data, re-running
		// through CreateGame2 while the server says "wait".
		try {	
			if (juego_iniciado == false) {
		        if (juego_pausado == false) {
	        		// si no se estaba mostrando el spinner para esperar respuesta...
	        		if (mSpinner.isShowing() == false) {
	            		mSpinner.setMessage(globalapp.get_lang(91) + "...");
	                	mSpinner.show();
	            	}
	        		// Table polling is paused during the exchange; each successful reply below
	        		// restarts it.
	        		mHandler.removeCallbacks(mUpdateTimeTask);
	        		//
	        		// preparamos el handler para obtener respuesta
					Handler handler = new Handler() {
				    	@Override
				    	public void handleMessage(Message message) {
				            switch (message.what) {
				            	// cuando estamos desconectados...
				            	case HttpConnection.DID_ERROR: {
				            		try {
				            			if (mSpinner.isShowing() == true) {
				            				mSpinner.cancel();
				            			}
				            		}
				            		catch (Exception e1) { }
				            		timerCreateGame.postDelayed(CreateGame2, globalapp.delay_join);
				            		break;
				            	}
					            // respuesta correcta...
					            case HttpConnection.DID_SUCCEED: {
			        		    	// salida
							    	String response = (String)message.obj;
						        	String salida[] = null;
							    	
						        	if (globalapp.response_ok(response) == true) {
						        		if ((juego_iniciado == false) && (juego_pausado == false)) {
			        						salida = response.split("[|]");
	
			        						// join
			        						if (salida[1].equals("join") == true) {
			        							// obtenemos datos del player2
			    					        	globalapp.player2_id = salida[6];
			    				    			globalapp.player2_name = salida[7];
			    				    			globalapp.player2_pic = salida[8];
			    				    			globalapp.player2_points = salida[9];
			    				    			globalapp.game_id = salida[10];
			    				    			//
												if (globalapp.game_id.equals("") == false) {
													// iniciamos el modo...
													IniciaJuego();							            
					    						}
												else {
													try {
														Toast toast2 = Toast.makeText(getApplicationContext(), globalapp.get_lang(90), Toast.LENGTH_SHORT);
					    				    			toast2.show();
					    				    			// si se estaba mostrando el spinner para esperar respuesta...
					    				    			if (mSpinner.isShowing() == true) {
					    				    				mSpinner.cancel();
					    				    			}
													}
									            	catch (Exception e1) { }
												}
			            					}
			        						// wait
			        						else if (salida[1].equals("wait") == true) {
			        							timerCreateGame.postDelayed(CreateGame2, globalapp.delay_join);
			        						}
											else if (salida[1].equals("exit") == true) {
							                	try {
					    				    		Toast toast2 = Toast.makeText(getApplicationContext(), globalapp.get_lang(92), Toast.LENGTH_SHORT);
				    				    			toast2.show();
				    				    			// si se estaba mostrando el spinner para esperar respuesta...
				    				    			if (mSpinner.isShowing() == true) {
				    				    				mSpinner.cancel();
				    				    			}
							                	}
								            	catch (Exception e1) { }							            		
											}
			        						// error
			        						else if (salida[1].equals("error") == true) {
			    					        	mHandlerCerrarSesion.postDelayed(cerrar_sesion_timeout, 300);
			    					        }
						        		}
						        	}
					        		else { 
					        			try {
					        				// si se estaba mostrando el spinner para esperar respuesta...
					    					if(mSpinner.isShowing() == true) {
					    						mSpinner.cancel();
					    					}
					        			}
					        			catch (Exception e1) { }
					        			//
						    			timerCreateGame.postDelayed(CreateGame2, globalapp.delay_join);
			    				    	Toast toast2 = Toast.makeText(getApplicationContext(), globalapp.get_lang(92), Toast.LENGTH_SHORT);
		    				    		toast2.show();
					        		}
					        		//
					        		mHandler.postDelayed(mUpdateTimeTask, globalapp.delay_tables);
					            	break;
				            }
				            default:
				            	break;
					       }
				    	}
					};
					// enviamos la request y obtenemos la salida para el handler
					HttpConnection connection = new HttpConnection(handler);
					connection.get(globalapp.url + "php/join.php?check=2");
				}
		    }
		}
		catch (Exception e1) { }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // functions
    //-----------------------------------------------------------------------------------------------------------------
    // creamos la mesa al presionar crear mesa
    private void buttonCrear_click() {
        // Unpaid users at the match limit get the purchase prompt, and no table is created.
        if (((globalapp.global_limite_partidos <= globalapp.user_limite_partidos) && (globalapp.paid == false))) {
        	globalapp.show_paid(lobby_tables.this, "crearmesaclave");
        }
        else {
        	// preparamos el handler para obtener respuesta
			Handler handler = new Handler() {
		    	@Override
		    	public void handleMessage(Message message) {
		            switch (message.what) {
			            // respuesta correcta...
			            case HttpConnection.DID_SUCCEED: {
			            	// salida
			            	String response = (String)message.obj;
				        	String salida[] = null;
					    	
							// A reply is acted on only while the lobby is active.
							if (globalapp.response_ok(response) == true) {
								if ((juego_iniciado == false) && (juego_pausado == false)) {
				        			// convertimos en array la respuesta del servidor...
				        			salida = response.split("[|]");
				        			
				        			// new
				        			if (salida[1].equals("new") == true) {
				        				SendJoin1();
		        						Toast toast2 = Toast.makeText(getApplicationContext(), globalapp.get_lang(72) + "...", Toast.LENGTH_SHORT);
		    				    		toast2.show();
				        			}
				        			
									// "exit" is checked on its own; it shows the session dialog.
									if (salida[1].equals("exit") == true) {
						            	mHandlerCerrarSesion.postDelayed(cerrar_sesion_timeout, 300);
						        	}
								}
				        	}
				        	else {
				        		// error
				        		postDelayed(new Runnable() { public void run() { buttonCrear_click(); } }, 500);
				        	}
			            	break;
			            }
			            case HttpConnection.DID_ERROR: {
			            	// reintentamos
			        		postDelayed(new Runnable() { public void run() { buttonCrear_click(); } }, 500);
			            	break;
				        }
		            }
		    	}
			};
			// enviamos la request y obtenemos la salida para el handler
			HttpConnection connection = new HttpConnection(handler);
			// check=0 asks for a new public table.
			connection.get(globalapp.url + "php/create_table.php?check=0");
        }
    }
    
    /**
     * Creates a private table with the given password and, on "new", starts the rival wait like
     * buttonCrear_click.
     */
    private void ingresa_clave_request(final String value) {
    	// preparamos el handler para obtener respuesta
		Handler handler = new Handler() {
	    	@Override
	    	public void handleMessage(Message message) {
	            switch (message.what) {
		            // respuesta correcta...
		            case HttpConnection.DID_SUCCEED: {
		            	// salida
				    	String response = (String)message.obj;
				    	String salida[] = null;
							
						// Replies are read only while the lobby is active; "new" and "exit" are
						// the only statuses handled.
						if (globalapp.response_ok(response) == true) {
							if ((juego_iniciado == false) && (juego_pausado == false)) {
								// convertimos en array la respuesta del servidor...
			        			salida = response.split("[|]");
			        			
			        			// new
			        			if (salida[1].equals("new") == true) {
			        				SendJoin1();
	        						Toast toast2 = Toast.makeText(getApplicationContext(), globalapp.get_lang(72) + "...", Toast.LENGTH_SHORT);
	    				    		toast2.show();
			        			}
			        			else {
									if (salida[1].equals("exit") == true) {
						                // cerrar sesion
						            	mHandlerCerrarSesion.postDelayed(cerrar_sesion_timeout, 300);
						        	}
			        			}
							}
			        	}
			        	else {
			        		// error
			        		postDelayed(new Runnable() { public void run() { ingresa_clave_request(value); } }, 500);
			        	}
		            	break;
				    }
		            case HttpConnection.DID_ERROR: {// cuando estamos desconectados...	        
			    		// reintentamos
			    		postDelayed(new Runnable() { public void run() { ingresa_clave_request(value); } }, 500);
			    		break;
			        }
		            default:
		           		break;
		        }
		    }
		};
		// enviamos la request y obtenemos la salida para el handler
		HttpConnection connection = new HttpConnection(handler);
        // The password is URL-encoded so characters such as '&' or spaces do not break the query
        // string.
        connection.get(globalapp.url + "php/create_table_clave.php?clave=" + Uri.encode(value));
	}
	
    /**
     * Joins an open table by id; a "join" reply moves straight to SendJoin2.
     */
    private void pregunta_clave_request(final String clave, final String mesa) {
    	// preparamos el handler para obtener respuesta
		Handler handler = new Handler() {
	    	@Override
	    	public void handleMessage(Message message) {
	            switch (message.what) {
		            // respuesta correcta...
		            case HttpConnection.DID_SUCCEED: {
		            	// salida
				    	String response = (String)message.obj;
				    	String salida[] = null;
						
						if (globalapp.response_ok(response) == true) {
							if ((juego_iniciado == false) && (juego_pausado == false)) {
						        // convertimos en array la respuesta del servidor...
						        salida = response.split("[|]");
						        
					        	// join
					        	if (salida[1].equals("join") == true) {
					        		// SendJoin2 shows the spinner and polls for the game data.
					        		SendJoin2();
								}
				            	else if (salida[1].equals("exit") == true) {
				                	// cerrar sesion
			    					mHandlerCerrarSesion.postDelayed(cerrar_sesion_timeout, 300);
				            	}
				            	// error
				            	else if (salida[1].equals("error") == true) {
									// "error" here shows a toast only; it is not treated as a lost
									// session.
									Toast toast2 = Toast.makeText(getApplicationContext(),globalapp.get_lang(78), Toast.LENGTH_SHORT);
						            toast2.show();
				            	}
							}
			        	}
			        	else {
			        		// error
			        		postDelayed(new Runnable() { public void run() { pregunta_clave(clave, mesa); } }, 500);
			        	}
			        	break;
			        }
			        case HttpConnection.DID_ERROR: {// cuando estamos desconectados...	        
			    		// reintentamos
			    		postDelayed(new Runnable() { public void run() { pregunta_clave(clave, mesa); } }, 500);
			    		break;
			        }
		        }
		    }
		};
		//
		HttpConnection connection = new HttpConnection(handler);
        // check=1 with a table id asks to join that table; no password is sent.
        connection.get(globalapp.url + "php/create_table.php?check=1&table=" + mesa);
	}
	
    /**
     * Sends the typed password with the table id; the server decides whether it matches.
     */
    private void clave_correcta_request(final String mesa, final String clave, final DialogInterface dialog) {
		// the server checks the password
		// preparamos el handler para obtener respuesta
		Handler handler = new Handler() {
	    	@Override
	    	public void handleMessage(Message message) {
	            switch (message.what) {
		            // respuesta correcta...
		            case HttpConnection.DID_SUCCEED: {
		            	// salida
				    	String response = (String)message.obj;
				    	String salida[] = null;
						
						if (globalapp.response_ok(response) == true) {
							// Only "join", "exit" and "error" are handled; "join" closes the
							// password dialog before the second stage starts.
							if ((juego_iniciado == false) && (juego_pausado == false)) {
						        // convertimos en array la respuesta del servidor...
						        salida = response.split("[|]");
						        
					        	// join
					        	if (salida[1].equals("join") == true) {
				                	// cerramos el dialogo de la clave
					            	dialog.cancel();
					            	// segunda solicitud
					            	SendJoin2();
								}
					        	else if (salida[1].equals("exit") == true) {
					        		// cerrar sesion
					            	mHandlerCerrarSesion.postDelayed(cerrar_sesion_timeout, 300);
				            	}
				            	// error
				            	else if (salida[1].equals("error") == true) {
									// A wrong password shows a toast and leaves the user free to
									// try again.
									Toast toast2 = Toast.makeText(getApplicationContext(),globalapp.get_lang(78), Toast.LENGTH_SHORT);
					    			toast2.show();
				            	}
							}
			        	}
			        	else {
			        		// error
			        		postDelayed(new Runnable() { public void run() { clave_correcta_request(mesa, clave, dialog); } }, 500);
			        	}
			        	break;
			        }
			        case HttpConnection.DID_ERROR: {// cuando estamos desconectados...	        
			    		// reintentamos
			    		postDelayed(new Runnable() { public void run() { clave_correcta_request(mesa, clave, dialog); } }, 500);
			    		break;
			        }
		        }
		    }
		};
		// enviamos la request y obtenemos la salida para el handler
		HttpConnection connection = new HttpConnection(handler);
        connection.get(globalapp.url + "php/create_table.php?check=1&table=" + mesa + "&clave=" + Uri.encode(clave));
	}

    /**
     * Cancels the user's waiting table; a valid reply shows a toast, and anything else is retried
     * every 500 ms.
     */
    private void cancel_table_request() {
    	// preparamos el handler para obtener respuesta
		Handler handler = new Handler() {
	    	@Override
	    	public void handleMessage(Message message) {
	            switch (message.what) {
		            // respuesta correcta...
		            case HttpConnection.DID_SUCCEED: {
		            	// salida
				    	String response = (String)message.obj;
							
						// The reply content is not parsed; passing response_ok is enough to count
						// as cancelled.
						if (globalapp.response_ok(response) == true) {
								Toast toast2 = Toast.makeText(getApplicationContext(), globalapp.get_lang(85), Toast.LENGTH_SHORT);
								toast2.show();
		        		}
				        else {
			        		// error
			        		postDelayed(new Runnable() { public void run() { cancel_table_request(); } }, 500);
				        }
				      	break;
					}
		            case HttpConnection.DID_ERROR: {// cuando estamos desconectados...
				    	// reintentamos
						postDelayed(new Runnable() { public void run() { cancel_table_request(); } }, 500);
						break;
			        }
		        }
		    }
		};
		// enviamos la request y obtenemos la salida para el handler
		HttpConnection connection = new HttpConnection(handler);
        // No table id is sent; the server identifies the table by the session.
        connection.get(globalapp.url + "php/cancel_table.php");
	}
	
	/**
	 * Plays a short sound once, and only when globalapp.sound_state is "on".
	 */
	private void playBeep_Time() {
	    try {
		    if (globalapp.sound_state.equals("on")) {
		    	// A new player is created for each call; MediaPlayer.create prepares it, so start
		    	// can follow directly.
		    	MediaPlayer mMediaPlayer = MediaPlayer.create(this, R.raw.beep_time);
		        mMediaPlayer.setLooping(false);
		        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		        	// Releasing in the completion listener frees each player once its sound ends.
		        	public void onCompletion(MediaPlayer mp) { mp.release(); }
		        });
		        mMediaPlayer.start();
		    }
	    }
	    catch (Exception e1) { }
	}

    //
	// iniciamos el modo...
	public void IniciaJuego() {
    	// si se estaba mostrando el spinner para esperar respuesta...
    	try {
    		// The spinner is closed before the limit check, so it also goes away when the game
    		// does not start.
    		if (mSpinner.isShowing() == true) {
    			mSpinner.cancel();
    		}
    	}
    	catch (Exception e1) { }
    	//
    	if (((globalapp.global_limite_partidos > globalapp.user_limite_partidos) || (globalapp.paid == true))) {
			// paramos la busqueda de mesas
			juego_iniciado = true;
			// Setting juego_iniciado makes every pending reply handler ignore late responses.
			juego_pausado = false;
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandlerUpdateUser.removeCallbacks(mUpdateUser);
	    	// All lobby timers are removed so that no poll or rebuild runs behind the game screen.
	    	mHandlerUpdateUser.removeCallbacks(mInicia);
			// definimos el intent... 
			Intent myIntent = new Intent(getApplicationContext(), game.class);
			// The game runs as its own activity. When it returns, onResume finds juego_iniciado
			// true and rebuilds the lobby from get_user onward.
			startActivityForResult(myIntent, 0);
    	}
	}	
}
