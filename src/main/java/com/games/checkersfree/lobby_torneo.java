/*
 * Runs the tournament lobby screen. About five seconds after it opens, it fetches tournament data
 * from the server. Then it either builds a stage ladder with enter, finish and share buttons, or
 * shows a promotional web page when the user's tournament limit is reached and the app is not
 * paid. Tapping enter starts a join handshake: create_tournament_request (check=0) schedules
 * SendJoin1 (check=1, repeated while the server answers wait) or SendJoin2 (check=2), and
 * SendJoin2 copies the opponent into globalapp and launches the game. The shared flag
 * globalapp.torneo_esperando must stay set for the create and check=1 replies to act, and
 * juego_iniciado stops the join steps once a game has started. Timers live on three Handlers, and
 * onStop clears all of them and sends a table cancel.
 */
package com.games.checkersfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.games.checkersfree.connection.HttpConnection;
import com.games.checkersfree.facebook.BaseDialogListener;

/**
 * Activity built entirely in code with no inflated layout; iniciar and inicia each discard the
 * current views and create new ones.
 */
public class lobby_torneo extends Activity {
    
	/**
	 * Runs mUpdateTimeTask, the get_user poll; SendJoin2 removes it while a check=2 request is out
	 * and reposts it after each reply.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set only by IniciaJuego and cleared only in onRestart; while true the join steps, share
	 * buttons and finish confirmation do nothing.
	 */
	private boolean juego_iniciado = false;
	/**
	 * Queue for the CreateGame1 and CreateGame2 join steps, kept separate so they can be removed
	 * without touching the poll.
	 */
	private Handler timerCreateGame = new Handler();
	/**
	 * Delays the session-expired dialog that is posted when a join step gets an "error" reply.
	 */
	private Handler mHandlerCerrarSesion = new Handler();
	
	/**
	 * Rebuilt on each inicia call; buttonEntrar's label also serves as the waiting-state marker
	 * read by its listener and by SendJoin1, so the field must point at the button currently on
	 * screen.
	 */
	private ScrollView scroll;
	private LinearLayout layout_principal, layout_contenido;
	private TableRow table1, table2, table3;
	private TextView textDesc, textRonda1, textRonda2, textCuartos, textSemi, textFinal, textCampeon;
	private Button buttonEntrar, buttonTerminar, buttonPublicar;
    /**
     * One dialog reused for initial loading and for the check=2 join; iniciar creates it, and
     * onStop cancels it without a null check.
     */
    private ProgressDialog mSpinner;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
        // Only shows the spinner and schedules the first poll; the real screen appears once
        // get_user succeeds.
        iniciar();
    }
    
    @Override
    public void onStop() {
    	
    	// Sent on every stop, even when no table was requested; it keeps retrying every 500 ms
    	// until a reply passes response_ok.
    	cancel_table_request();
    	// With the shared flag cleared, any create or check=1 reply still in flight is ignored by
    	// its flag check.
    	globalapp.torneo_esperando = false;
    	
    	// Removes only the copies queued on timerCreateGame; the 500 ms retries inside SendJoin1
    	// and the request methods are posted on each request's own handler and are not on this
    	// queue.
    	timerCreateGame.removeCallbacks(CreateGame1);
		timerCreateGame.removeCallbacks(CreateGame2);
        
    	// mSpinner was created in iniciar, which runs from onCreate and onRestart, so it exists
    	// here.
    	mSpinner.cancel();
    	mHandler.removeCallbacks(mUpdateTimeTask);
    	mHandlerCerrarSesion.removeCallbacks(cerrar_sesion_timeout);
    	
    	super.onStop();
    }
    
    @Override
    public void onRestart() {
    	
    	// The whole screen is rebuilt after a restart. onStop cleared the waiting state, so the
    	// stage shown has to be fetched again; a game launched from here has ended.
    	juego_iniciado = false;
    	iniciar();
    	super.onRestart();
    }
    
    /**
     * Resets the activity to an empty translucent layout with a loading spinner and schedules
     * get_user 5000 ms later; runs from both onCreate and onRestart.
     */
    private void iniciar() {
    	// Placeholder so SendJoin1 can read buttonEntrar before inicia runs; its empty label never
    	// equals the waiting label, which always ends in "...".
    	buttonEntrar = new Button(this);
    	
    	layout_principal = new LinearLayout(this);
    	layout_principal.setBackgroundColor(Color.parseColor("#20FFFFFF"));
    	layout_principal.setOrientation(LinearLayout.VERTICAL);
    	setContentView(layout_principal);
    	
    	mSpinner = new ProgressDialog(this);
    	// Window features must be requested before the dialog is shown, which is why this precedes
    	// show().
    	mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	mSpinner.setMessage(globalapp.get_lang(95) + "...");
    	mSpinner.show();
    	
    	// First poll; every later get_user call is scheduled by get_user's own retries or by
    	// SendJoin2.
    	mHandler.postDelayed(mUpdateTimeTask, 5000);
    }
    
    /**
     * Builds the tournament screen from parametros, which get_user must have filled first.
     * parametros[7] is the stage from "0" to "5", parametros[1] to [6] are the figures shown for
     * each stage, and parametros[8] is compared with parametros[1] to allow entry.
     */
    private void inicia() {
    	
    	// Example: global_limite_torneos 3 and user_limite_torneos 2 gives 3 > 2, so the ladder is
    	// built; with a user value of 3 the promo page is shown unless globalapp.paid is true.
    	if (globalapp.global_limite_torneos > globalapp.user_limite_torneos || globalapp.paid) {
    	
	    	// Every view is rebuilt from scratch, so calling inicia again after a new poll or a
	    	// join reply replaces the whole screen.
	    	layout_principal.removeAllViews();
	    	
	    	layout_contenido = new LinearLayout(this);
	    	layout_contenido.setOrientation(LinearLayout.VERTICAL);
	    	
	    	table1 = new TableRow(this);
	    	table1.setPadding(20, 5, 20, 5);
	    	
	    	table2 = new TableRow(this);
	    	table2.setPadding(20, 5, 20, 2);
	    	
	    	table3 = new TableRow(this);
	    	table3.setPadding(20, 2, 20, 5);
	    	
	    	buttonEntrar = new Button(this);
	    	buttonEntrar.setBackgroundResource(R.drawable.button_madera);
	    	buttonEntrar.setTextColor(Color.WHITE);
			// Toggles between idle and waiting. A tap while waiting cancels the join, and a tap
			// while idle starts one.
			buttonEntrar.setOnClickListener(new OnClickListener() {  
			    public void onClick(View v) {
			    	
			    	// The waiting state is recognised only by the button's label, get_lang(96)
			    	// followed by "...".
			    	if (buttonEntrar.getText().equals(globalapp.get_lang(96)+"...")) {
			    		
			    		// Restores the idle label and description for the stage, mirroring the
			    		// stage branches further down.
			    		if (parametros[7].equals("0")) {
			    			// INSCRIPTO
			    			buttonEntrar.setText(globalapp.get_lang(97));
			    			textDesc.setText(globalapp.get_lang(103)+" "+parametros[1]+" "+globalapp.get_lang(104)+" "+parametros[2]+" "+globalapp.get_lang(40)+".");
			    			
			    			// Example: parametros[1] "-50" and parametros[8] "30" give 30 < 50, so
			    			// entry is disabled and the text explains the shortfall. A non-numeric
			    			// value throws NumberFormatException inside the click handler.
			    			if (Integer.parseInt(parametros[8]) < Math.abs(Integer.parseInt(parametros[1]))) {
			    				buttonEntrar.setEnabled(false);
			    				textDesc.setText(globalapp.get_lang(105)+" "+Math.abs(Integer.parseInt(parametros[1]))+" "+globalapp.get_lang(106)+" "+parametros[8]);
			    			}
			    		}
			    		else if (parametros[7].equals("1")) {
			    			// PASO A 2° RONDA
			    			buttonEntrar.setText(globalapp.get_lang(98));
			    			textDesc.setText(globalapp.get_lang(107)+" "+parametros[2]+" "+globalapp.get_lang(112)+" "+parametros[3]+" "+globalapp.get_lang(40)+". "+globalapp.get_lang(113)+".");
			    		}
			    		else if (parametros[7].equals("2")) {
			    			// PASO A CUARTOS DE FINAL
			    			buttonEntrar.setText(globalapp.get_lang(99));
			    			textDesc.setText(globalapp.get_lang(108)+" "+parametros[3]+" "+globalapp.get_lang(112)+" "+parametros[4]+" "+globalapp.get_lang(40)+". "+globalapp.get_lang(113)+".");
			    		}
			    		else if (parametros[7].equals("3")) {
			    			// PASO A SEMIFINAL
			    			buttonEntrar.setText(globalapp.get_lang(100));
			    			textDesc.setText(globalapp.get_lang(109)+" "+parametros[4]+" "+globalapp.get_lang(112)+" "+parametros[5]+" "+globalapp.get_lang(40)+". "+globalapp.get_lang(113)+".");
			    		}
			    		else if (parametros[7].equals("4")) {
			    			// PASO A FINAL
			    			buttonEntrar.setText(globalapp.get_lang(101));
			    			textDesc.setText(globalapp.get_lang(110)+" "+parametros[5]+" "+globalapp.get_lang(112)+" "+parametros[6]+" "+globalapp.get_lang(40)+". "+globalapp.get_lang(113)+".");
			    		}
			    		else if (parametros[7].equals("5")) {
			    			// CAMPEÓN
			    			buttonEntrar.setText(globalapp.get_lang(102));
			    			textDesc.setText(globalapp.get_lang(111)+" "+parametros[6]+" "+globalapp.get_lang(114));
			    		}
			    		// Undoes the yellow background set when waiting began.
			    		buttonEntrar.setBackgroundResource(R.drawable.button_madera);
			    		
			    		// The flag is cleared before the cancel request. A poll that lands in
			    		// between would otherwise rebuild the screen still in the waiting state,
			    		// and a join reply still on its way is dropped; the join steps still queued are
			    		// removed.
			    		globalapp.torneo_esperando = false;
			    		timerCreateGame.removeCallbacks(CreateGame1);
			    		timerCreateGame.removeCallbacks(CreateGame2);
			    		cancel_table_request();
			    	}
			    	else {
			    		
			    		// Switches the label to the waiting marker that the cancel branch and
			    		// SendJoin1 test for.
			    		buttonEntrar.setText(globalapp.get_lang(96)+"...");
		    			textDesc.setText(globalapp.get_lang(115));
		    			buttonEntrar.setBackgroundResource(R.drawable.button_yellow);
			    		
			    		// After a game, juego_iniciado stays true until onRestart, so the label
			    		// changes but no request is sent.
			    		if (!juego_iniciado) {
			    			
			    			globalapp.torneo_esperando = true;
			    			
			    			// Starts the handshake at check=0; the reply decides whether check=1
			    			// or check=2 follows.
			    			create_tournament_request();
			    		}
			    	}
			    }
			});
			
			buttonTerminar = new Button(this);
			buttonTerminar.setTextColor(Color.WHITE);
			
			buttonPublicar = new Button(this);
			buttonPublicar.setTextColor(Color.WHITE);
			buttonPublicar.setText(globalapp.get_lang(117));
			buttonPublicar.setBackgroundResource(R.drawable.button_blue);
			
			table1.addView(buttonEntrar);
	    	
	    	scroll = new ScrollView(this);
	    	scroll.setVerticalScrollBarEnabled(true);
	    	scroll.setHorizontalScrollBarEnabled(false);
	    	scroll.setBackgroundColor(Color.parseColor("#40000000"));
	    	
	    	textDesc = new TextView(this);
	    	textDesc.setBackgroundColor(Color.parseColor("#80000000"));
	    	textDesc.setTextColor(Color.parseColor("#FFFFFF"));
	    	textDesc.setTextSize(14);
	    	textDesc.setGravity(Gravity.LEFT);
	    	
	    	// Each stage branch sets the enter and finish buttons and attaches a share listener
	    	// with its own description; when parametros[7] is outside "0" to "5", none of these
	    	// run.
	    	if (parametros[7].equals("0")) {
	    		buttonEntrar.setText(globalapp.get_lang(97));
	    		buttonEntrar.setEnabled(true);
				textDesc.setText(globalapp.get_lang(103)+" "+parametros[1]+" "+globalapp.get_lang(104)+" "+parametros[2]+" "+globalapp.get_lang(40)+".");
				
				// Same entry check as in the click handler: entry is disabled when parametros[8]
				// is below the absolute value of parametros[1].
				if (Integer.parseInt(parametros[8]) < Math.abs(Integer.parseInt(parametros[1]))) {
					buttonEntrar.setEnabled(false);
					textDesc.setText(globalapp.get_lang(105)+" "+Math.abs(Integer.parseInt(parametros[1]))+" "+globalapp.get_lang(106)+" "+parametros[8]);
				}
				
				// At stage 0 the finish button keeps its confirm listener but stays disabled.
				buttonTerminar.setEnabled(false);
				buttonTerminar.setText(globalapp.get_lang(118));
				buttonTerminar.setBackgroundResource(R.drawable.button_red);
				
				// Opens a stream.publish dialog through login.mFacebook. The link parameter is set
				// only when globalapp.shop is "android" or "amazon" and is left out for any other
				// value.
				buttonPublicar.setOnClickListener(new OnClickListener() {  
	    			public void onClick(View v) {
	    				
	    				if (!juego_iniciado) {
	    					Bundle parameters = new Bundle();
	    					parameters.putString("app_id", login.APP_ID);
	    					parameters.putString("display", "touch");
	    					parameters.putString("picture", globalapp.url+"images/ganador.jpg");
	    					
	    					if (globalapp.shop.equals("android"))
	    	    				parameters.putString("link", "https://market.android.com/details?id=com.games.checkersfull");
	    					else if (globalapp.shop.equals("amazon"))
	    						parameters.putString("link", globalapp.url_app_paid_amazon);
	    					
	    					parameters.putString("name", "Truco Argentino Multijugador para Android");
	    					parameters.putString("description", globalapp.user_firstname + " esta comenzando un nuevo torneo de Truco Argentino!.");
	    					parameters.putString("caption", "Truco Argentino Multijugador para Android");
	
	    					// SampleDialogListener ignores the dialog result, so nothing on this
	    					// screen changes after sharing.
	    					login.mFacebook.dialog(lobby_torneo.this, "stream.publish", parameters, new SampleDialogListener());
	    				}
	    			}
	    		});
				
	    		
	    	}
	    	else if (parametros[7].equals("1")) {
	    		buttonEntrar.setText(globalapp.get_lang(98));
	    		buttonEntrar.setEnabled(true);
				textDesc.setText(globalapp.get_lang(107)+" "+parametros[2]+" "+globalapp.get_lang(112)+" "+parametros[3]+" "+globalapp.get_lang(40)+". "+globalapp.get_lang(113)+".");
				
				buttonTerminar.setEnabled(true);
				buttonTerminar.setText(globalapp.get_lang(118));
				buttonTerminar.setBackgroundResource(R.drawable.button_red);
				
				// Same share dialog as stage 0, with a description for clearing the first round.
				buttonPublicar.setOnClickListener(new OnClickListener() {  
	    			public void onClick(View v) {
	    				
	    				if (!juego_iniciado) {
	    					Bundle parameters = new Bundle();
	    					parameters.putString("app_id", login.APP_ID);
	    					parameters.putString("display", "touch");
	    					parameters.putString("picture", globalapp.url+"images/ganador.jpg");
	    					
	    					if (globalapp.shop.equals("android"))
	    	    				parameters.putString("link", "https://market.android.com/details?id=com.games.checkersfull");
	    					else if (globalapp.shop.equals("amazon"))
	    						parameters.putString("link", globalapp.url_app_paid_amazon);
	    					
	    					parameters.putString("name", "Truco Argentino Multijugador para Android");
	    					parameters.putString("description", globalapp.user_firstname + " supero la primera ronda del torneo de Truco Argentino! Va por la segunda ronda.");
	    					parameters.putString("caption", "Truco Argentino Multijugador para Android");
	
	    					login.mFacebook.dialog(lobby_torneo.this, "stream.publish", parameters, new SampleDialogListener());
	    				}
	    			}
	    		});
	    	}
	    	else if (parametros[7].equals("2")) {
	    		buttonEntrar.setText(globalapp.get_lang(99));
	    		buttonEntrar.setEnabled(true);
				textDesc.setText(globalapp.get_lang(108)+" "+parametros[3]+" "+globalapp.get_lang(112)+" "+parametros[4]+" "+globalapp.get_lang(40)+". "+globalapp.get_lang(113)+".");
				
				buttonTerminar.setEnabled(true);
				buttonTerminar.setText(globalapp.get_lang(118));
				buttonTerminar.setBackgroundResource(R.drawable.button_red);
				
				// Same share dialog, with the quarter-final description.
				buttonPublicar.setOnClickListener(new OnClickListener() {  
	    			public void onClick(View v) {
	    				
	    				if (!juego_iniciado) {
	    					Bundle parameters = new Bundle();
	    					parameters.putString("app_id", login.APP_ID);
	    					parameters.putString("display", "touch");
	    					parameters.putString("picture", globalapp.url+"images/ganador.jpg");
	    					
	    					if (globalapp.shop.equals("android"))
	    	    				parameters.putString("link", "https://market.android.com/details?id=com.games.checkersfull");
	    					else if (globalapp.shop.equals("amazon"))
	    						parameters.putString("link", globalapp.url_app_paid_amazon);
	    					
	    					parameters.putString("name", "Truco Argentino Multijugador para Android");
	    					parameters.putString("description", globalapp.user_firstname + " avanz\u00f3 a cuartos de final del torneo de Truco Argentino! Ha dejado atras las rondas iniciales.");
	    					parameters.putString("caption", "Truco Argentino Multijugador para Android");
	
	    					login.mFacebook.dialog(lobby_torneo.this, "stream.publish", parameters, new SampleDialogListener());
	    				}
	    			}
	    		});
	    	}
	    	else if (parametros[7].equals("3")) {
	    		buttonEntrar.setText(globalapp.get_lang(100));
	    		buttonEntrar.setEnabled(true);
				textDesc.setText(globalapp.get_lang(109)+" "+parametros[4]+" "+globalapp.get_lang(112)+" "+parametros[5]+" "+globalapp.get_lang(40)+". "+globalapp.get_lang(113)+".");
				
				buttonTerminar.setEnabled(true);
				buttonTerminar.setText(globalapp.get_lang(118));
				buttonTerminar.setBackgroundResource(R.drawable.button_red);
				
				// Same share dialog, with the semi-final description.
				buttonPublicar.setOnClickListener(new OnClickListener() {  
	    			public void onClick(View v) {
	    				
	    				if (!juego_iniciado) {
	    					Bundle parameters = new Bundle();
	    					parameters.putString("app_id", login.APP_ID);
	    					parameters.putString("display", "touch");
	    					parameters.putString("picture", globalapp.url+"images/ganador.jpg");
	    					
	    					if (globalapp.shop.equals("android"))
	    	    				parameters.putString("link", "https://market.android.com/details?id=com.games.checkersfull");
	    					else if (globalapp.shop.equals("amazon"))
	    						parameters.putString("link", globalapp.url_app_paid_amazon);
	    					
	    					parameters.putString("name", "Truco Argentino Multijugador para Android");
	    					parameters.putString("description", globalapp.user_firstname + " paso a la semifinal del torneo de Truco Argentino! Va por un lugar en la final.");
	    					parameters.putString("caption", "Truco Argentino Multijugador para Android");
	
	    					login.mFacebook.dialog(lobby_torneo.this, "stream.publish", parameters, new SampleDialogListener());
	    				}
	    			}
	    		});
	    	}
	    	else if (parametros[7].equals("4")) {
	    		buttonEntrar.setText(globalapp.get_lang(101));
	    		buttonEntrar.setEnabled(true);
				textDesc.setText(globalapp.get_lang(110)+" "+parametros[5]+" "+globalapp.get_lang(112)+" "+parametros[6]+" "+globalapp.get_lang(40)+". "+globalapp.get_lang(113)+".");
				
				buttonTerminar.setEnabled(true);
				buttonTerminar.setText(globalapp.get_lang(118));
				buttonTerminar.setBackgroundResource(R.drawable.button_red);
				
				// Same share dialog, with the final description.
				buttonPublicar.setOnClickListener(new OnClickListener() {  
	    			public void onClick(View v) {
	    				
	    				if (!juego_iniciado) {
	    					Bundle parameters = new Bundle();
	    					parameters.putString("app_id", login.APP_ID);
	    					parameters.putString("display", "touch");
	    					parameters.putString("picture", globalapp.url+"images/ganador.jpg");
	    					
	    					if (globalapp.shop.equals("android"))
	    	    				parameters.putString("link", "https://market.android.com/details?id=com.games.checkersfull");
	    					else if (globalapp.shop.equals("amazon"))
	    						parameters.putString("link", globalapp.url_app_paid_amazon);
	    					
	    					parameters.putString("name", "Truco Argentino Multijugador para Android");
	    					parameters.putString("description", globalapp.user_firstname + " es finalista del torneo de Truco Argentino! Va por una nueva copa.");
	    					parameters.putString("caption", "Truco Argentino Multijugador para Android");
	
	    					login.mFacebook.dialog(lobby_torneo.this, "stream.publish", parameters, new SampleDialogListener());
	    				}
	    			}
	    		});
	    	}
	    	else if (parametros[7].equals("5")) {
	    		// Champion stage: entry is disabled and the finish button is relabelled with
	    		// get_lang(102) on a green background, which routes it to the automatic close
	    		// below.
	    		buttonEntrar.setText(globalapp.get_lang(119));
	    		buttonEntrar.setEnabled(false);
				textDesc.setText(globalapp.get_lang(111)+" "+parametros[6]+" "+globalapp.get_lang(114));
				
				buttonTerminar.setEnabled(true);
				buttonTerminar.setText(globalapp.get_lang(102));
				buttonTerminar.setBackgroundResource(R.drawable.button_green);
				
				buttonPublicar.setOnClickListener(new OnClickListener() {  
	    			public void onClick(View v) {
	    				
	    				if (!juego_iniciado) {
	    					Bundle parameters = new Bundle();
	    					parameters.putString("app_id", login.APP_ID);
	    					parameters.putString("display", "touch");
	    					// Only the champion stage uses a different picture.
	    					parameters.putString("picture", globalapp.url+"images/campeon.jpg");
	    					
	    					if (globalapp.shop.equals("android"))
	    	    				parameters.putString("link", "https://market.android.com/details?id=com.games.checkersfull");
	    					else if (globalapp.shop.equals("amazon"))
	    						parameters.putString("link", globalapp.url_app_paid_amazon);
	    					
	    					parameters.putString("name", "Truco Argentino Multijugador para Android");
	    					parameters.putString("description", globalapp.user_firstname + " se consagro campe\u00f3n de Truco Argentino! Ha sumando una nueva copa a su vitrina.");
	    					parameters.putString("caption", "Truco Argentino Multijugador para Android");
	
	    					login.mFacebook.dialog(lobby_torneo.this, "stream.publish", parameters, new SampleDialogListener());
	    				}
	    			}
	    		});
	    	}
	    	
	    	// The branch depends on the label set above: stages 0 to 4 get a confirm dialog, and
	    	// any other label sends the close request right away.
	    	if (buttonTerminar.getText().equals(globalapp.get_lang(118))) {
		    	buttonTerminar.setOnClickListener(new OnClickListener() {  
	    		    public void onClick(View v) {
	    		    	
	    		    	if (!juego_iniciado) {
	    		    		AlertDialog.Builder alertbox = new AlertDialog.Builder(lobby_torneo.this);
	    		    		alertbox.setMessage(globalapp.get_lang(120));
	    		    		alertbox.setPositiveButton(globalapp.get_lang(121), new DialogInterface.OnClickListener() {
	    		    		    public void onClick(DialogInterface arg0, int arg1) {
	    		    		    	
	    		    		    	// Disabled while the request is out; tournament_close_request
	    		    		    	// re-enables it when the server answers anything other than
	    		    		    	// "ok".
	    		    		    	buttonTerminar.setEnabled(false);
	    		    		    	tournament_close_request();
	    		    		    }
	    		    		});
	    		    		alertbox.setNegativeButton(globalapp.get_lang(122), new DialogInterface.OnClickListener() {
	    		    		    public void onClick(DialogInterface arg0, int arg1) {
	    		    		    	arg0.cancel();
	    		    		    }
	    		    		});
	    		    		alertbox.show();
	    		    	}
	    			}
	    		});
	    	}
	    	else {
	    		buttonTerminar.setEnabled(false);
	    		// Reached at stage 5, or when parametros[7] matched no stage and the label stayed
	    		// empty, so building the screen itself sends the close request.
	    		tournament_close_request();
	    	}
			
	    	textDesc.setPadding(10, 10, 10, 10);
	    	
	    	textRonda1 = new TextView(this);
	    	// The current stage's row gets a green tint and white text, and the other rows are
	    	// dimmed; the same pattern repeats for each row below.
	    	if (parametros[7].equals("0")) {
	    		textRonda1.setBackgroundColor(Color.parseColor("#4000FF00"));
	    		textRonda1.setTextColor(Color.parseColor("#FFFFFFFF"));
	    	}
	    	else {
	    		textRonda1.setBackgroundColor(Color.parseColor("#40FFFFFF"));
	    		textRonda1.setTextColor(Color.parseColor("#60000000"));
	    	}
	    	textRonda1.setTextSize(18);
	    	textRonda1.setGravity(Gravity.CENTER_HORIZONTAL);
	    	// The first round is always shown with a leading minus before parametros[1], while the
	    	// entry check uses Math.abs, so the sign stored in the value does not affect that
	    	// comparison.
	    	textRonda1.setText(globalapp.get_lang(124)+" (-"+parametros[1]+" "+globalapp.get_lang(40)+")");
	    	textRonda1.setPadding(10, 3, 3, 10);
	    	
	    	textRonda2 = new TextView(this);
	    	if (parametros[7].equals("1")) {
	    		textRonda2.setBackgroundColor(Color.parseColor("#4000FF00"));
	    		textRonda2.setTextColor(Color.parseColor("#FFFFFFFF"));
	    	}
	    	else {
	    		textRonda2.setBackgroundColor(Color.parseColor("#40FFFFFF"));
	    		textRonda2.setTextColor(Color.parseColor("#60000000"));
	    	}
	    	textRonda2.setTextSize(18);
	    	textRonda2.setGravity(Gravity.CENTER_HORIZONTAL);
	    	textRonda2.setText(globalapp.get_lang(125)+" (+"+parametros[2]+" "+globalapp.get_lang(40)+")");
	    	textRonda2.setPadding(10, 3, 3, 10);
	    	
	    	textCuartos = new TextView(this);
	    	if (parametros[7].equals("2")) {
	    		textCuartos.setBackgroundColor(Color.parseColor("#4000FF00"));
	    		textCuartos.setTextColor(Color.parseColor("#FFFFFFFF"));
	    	}
	    	else {
	    		textCuartos.setBackgroundColor(Color.parseColor("#40FFFFFF"));
	    		textCuartos.setTextColor(Color.parseColor("#60000000"));
	    	}
	    	textCuartos.setTextSize(18);
	    	textCuartos.setGravity(Gravity.CENTER_HORIZONTAL);
	    	textCuartos.setText(globalapp.get_lang(126)+" (+"+parametros[3]+" "+globalapp.get_lang(40)+")");
	    	textCuartos.setPadding(10, 3, 3, 10);
	    	
	    	textSemi = new TextView(this);
	    	if (parametros[7].equals("3")) {
	    		textSemi.setBackgroundColor(Color.parseColor("#4000FF00"));
	    		textSemi.setTextColor(Color.parseColor("#FFFFFFFF"));
	    	}
	    	else {
	    		textSemi.setBackgroundColor(Color.parseColor("#40FFFFFF"));
	    		textSemi.setTextColor(Color.parseColor("#60000000"));
	    	}
	    	textSemi.setTextSize(18);
	    	textSemi.setGravity(Gravity.CENTER_HORIZONTAL);
	    	textSemi.setText(globalapp.get_lang(127)+" (+"+parametros[4]+" "+globalapp.get_lang(40)+")");
	    	textSemi.setPadding(10, 3, 3, 10);
	    	
	    	textFinal = new TextView(this);
	    	if (parametros[7].equals("4")) {
	    		textFinal.setBackgroundColor(Color.parseColor("#4000FF00"));
	    		textFinal.setTextColor(Color.parseColor("#FFFFFFFF"));
	    	}
	    	else {
	    		textFinal.setBackgroundColor(Color.parseColor("#40FFFFFF"));
	    		textFinal.setTextColor(Color.parseColor("#60000000"));
	    	}
	    	textFinal.setTextSize(18);
	    	textFinal.setGravity(Gravity.CENTER_HORIZONTAL);
	    	textFinal.setText(globalapp.get_lang(128)+" (+"+parametros[5]+" "+globalapp.get_lang(40)+")");
	    	textFinal.setPadding(10, 3, 3, 10);
	    	
	    	textCampeon = new TextView(this);
	    	if (parametros[7].equals("5")) {
	    		textCampeon.setBackgroundColor(Color.parseColor("#4000FF00"));
	    		textCampeon.setTextColor(Color.parseColor("#FFFFFFFF"));
	    	}
	    	else {
	    		textCampeon.setBackgroundColor(Color.parseColor("#40FFFFFF"));
	    		textCampeon.setTextColor(Color.parseColor("#60000000"));
	    	}
	    	textCampeon.setTextSize(18);
	    	textCampeon.setGravity(Gravity.CENTER_HORIZONTAL);
	    	textCampeon.setText(globalapp.get_lang(129)+" (+"+parametros[6]+" "+globalapp.get_lang(40)+")");
	    	textCampeon.setPadding(10, 3, 3, 10);
	    	
	    	table2.addView(buttonTerminar);
	    	table3.addView(buttonPublicar);
	    	
	    	// The scroll view holds one vertical column: enter button, description, the six stage
	    	// rows, then finish and share.
	    	layout_principal.addView(scroll);
	    	scroll.addView(layout_contenido);
	    	layout_contenido.addView(table1);
	    	layout_contenido.addView(textDesc);
	    	
	    	layout_contenido.addView(textRonda1);
	    	layout_contenido.addView(textRonda2);
	    	layout_contenido.addView(textCuartos);
	    	layout_contenido.addView(textSemi);
	    	layout_contenido.addView(textFinal);
	    	layout_contenido.addView(textCampeon);
	    	
	    	layout_contenido.addView(table2);
	    	layout_contenido.addView(table3);
	    	
	    	// Exceptions from dismissing the spinner are swallowed so the screen still finishes
	    	// building.
	    	try {
			    if (mSpinner.isShowing())
			    	mSpinner.cancel();
			} catch (Exception e) { }
	    	
	    	// Resumes a join that was waiting when the screen was rebuilt: the waiting look is
	    	// restored and a new check=0 request is sent.
	    	if (globalapp.torneo_esperando) {
	    		buttonEntrar.setText(globalapp.get_lang(96)+"...");
				textDesc.setText(globalapp.get_lang(115));
				buttonEntrar.setBackgroundResource(R.drawable.button_yellow);
				
				if (!juego_iniciado) {
					globalapp.torneo_esperando = true;
	    			create_tournament_request();
				}
	    	}
    	}
    	else {
    		// Limit reached and not paid: the screen shows a web page instead of the ladder.
    		mSpinner.cancel();
    		
    		layout_principal.removeAllViews();
    		
    		LinearLayout layout_contenido = new LinearLayout(this);
            layout_contenido.setBackgroundColor(Color.parseColor("#00000000"));
            layout_contenido.setOrientation(LinearLayout.VERTICAL);
            
            scroll = new ScrollView(this);
	    	scroll.setVerticalScrollBarEnabled(true);
	    	scroll.setHorizontalScrollBarEnabled(false);
            
            layout_contenido.setPadding(3, 3, 3, 3);
            // This local shadows the parametros field only inside this branch; it holds layout
            // sizes, not server data.
            LinearLayout.LayoutParams parametros = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

        	WebView wb = new WebView(this);
        	// The page is chosen by query parameters: op=2, the user's language, the user id and
        	// funcionalidad=torneos.
        	wb.loadUrl(globalapp.url_app_promo+"?op=2&lang="+globalapp.user_lang+"&user_id="+globalapp.user_uid+"&funcionalidad=torneos");
        	layout_contenido.addView(wb, parametros);
        	
        	Button buttonIrUrl = new Button(this);
        	LinearLayout.LayoutParams parametros2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	
        	LinearLayout.LayoutParams parametros3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		parametros3.setMargins(0, 10, 0, 0);
    		
    		// The button to the paid app is added only when globalapp.shop is "android".
    		if (globalapp.shop.equals("android")) {
	    		buttonIrUrl.setText(Html.fromHtml("<b>"+globalapp.get_lang(158)+"</b>"));
	            buttonIrUrl.setBackgroundResource(R.drawable.button_green_2);
	            buttonIrUrl.setTextColor(Color.parseColor("#FFFFFF"));
	            buttonIrUrl.setPadding(8, 8, 8, 8);
	            buttonIrUrl.setOnClickListener(new OnClickListener() {  
	    			public void onClick(View v) {
	    				
	    				// Opens globalapp.url_app_paid in a browser, then finishes this activity
	    				// and ends the process with System.exit(0).
	    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(globalapp.url_app_paid));
	    				startActivity(browserIntent);
	    				finish();
	    				
	    				System.runFinalizersOnExit(true);
	        			System.exit(0);
	    			}
	    			});
	            
	            layout_contenido.addView(buttonIrUrl, parametros3);
    		}
        	
        	scroll.addView(layout_contenido, parametros2);
    		layout_principal.addView(scroll, parametros2);
    	}
    }
    
    /**
     * Polls android_get_tournament.php and, on a reply that passes response_ok, stores it in
     * parametros and rebuilds the screen. A failed request is retried after 500 ms, and a rejected
     * reply after 1000 ms.
     */
    public void get_user() {
		
		Handler handler = new Handler() {
			public void handleMessage(Message message) {
				switch (message.what) {
				case HttpConnection.DID_ERROR: // request failed
					
					mHandler.postDelayed(mUpdateTimeTask, 500);
					
					break;
	
				case HttpConnection.DID_SUCCEED: // response received
					
					// Any exception here, such as a reply with fewer than ten fields or a
					// non-numeric parametros[9], is swallowed and no retry is posted, so polling
					// stops until SendJoin2 reposts mUpdateTimeTask.
					try {
						
						String salida = (String) message.obj;
						
						if (globalapp.response_ok(salida)) {
							
							// The field is overwritten in place, so inicia and the enter listener
							// always see the latest reply.
							parametros = salida.split("[|]");
							
							// Actualizo el nivel maximo a jugar
							globalapp.user_limite_torneos = Integer.parseInt(parametros[9]);
							
							// inicia uses the limit just stored, so this reply can switch the
							// screen between the ladder and the promo page.
							inicia();
						} else {
							
							mHandler.postDelayed(mUpdateTimeTask, 1000);
						}
					} catch (Exception e1) { }
					
					break;
				}
	
			}
		};
	
		HttpConnection conn = new HttpConnection(handler);
		// Runs asynchronously; the handler above receives the result on the thread that created
		// it.
		conn.get(globalapp.url+"php/android_get_tournament.php");
		
	}
    
    /**
     * Join step check=1, run by CreateGame1. It keeps polling while the server answers "wait" and
     * hands off to SendJoin2 on "join". When globalapp.torneo_esperando_cancel is set, it sends
     * cancel_table.php instead.
     */
    public void SendJoin1() {
    	
    	try {
	    	// Cancel path: every pending join step and the session dialog are dropped before the
	    	// table is released.
	    	if (globalapp.torneo_esperando_cancel) {
	    		
	    		timerCreateGame.removeCallbacks(CreateGame1);
	    		timerCreateGame.removeCallbacks(CreateGame2);
	    		
	    		mHandlerCerrarSesion.removeCallbacks(cerrar_sesion_timeout);
	    		
	    		// The cancel request goes out only while the screen is still in the waiting state
	    		// and no game has started.
	    		if (buttonEntrar.getText().equals(globalapp.get_lang(96)+"...") && !juego_iniciado) {
	    			Handler handler = new Handler() {
	        			public void handleMessage(Message message) {
	        				switch (message.what) {
	        				case HttpConnection.DID_ERROR: // request failed
	        					// Either outcome calls onStop() directly, which sends another
	        					// table cancel, clears the waiting flag, removes all timers and
	        					// dismisses the spinner.
	        					onStop();
	        					
	        					break;
	        	
	        				case HttpConnection.DID_SUCCEED: // response received
	        					
	        					onStop();
	        					break;
	        				}
	        	
	        			}
	        		};
	        		
	        		HttpConnection conn = new HttpConnection(handler);
	        		conn.get(globalapp.url+"php/cancel_table.php");
	    		}
	    	}
	    	else {
	    	
	    		// No check=1 request is sent once a game has started.
	    		if (!juego_iniciado) {
			    	Handler handler = new Handler() {
			    		public void handleMessage(Message message) {
			
			    			switch (message.what) {
					    			case HttpConnection.DID_ERROR: // request failed
					    				
					    				// A failed request is retried after 500 ms.
					    				postDelayed(new Runnable() { public void run() { SendJoin1(); } }, 500);
					    				
					    				break;
					
					    			case HttpConnection.DID_SUCCEED: // response received
					    				
					    				String salida = (String) message.obj;
					    				
					    				if (globalapp.response_ok(salida)) {
					    					// A reply that arrives after the player cancelled, or
					    					// after a game started, is ignored.
					    					if (!juego_iniciado && globalapp.torneo_esperando) {
					    			
							    				// This local array shadows the parametros field, so
							    				// inicia calls in the branches below still use the
							    				// data from the last get_user.
							    				String[] parametros = salida.split("[|]");
							    				
							    				if (parametros[1].equals("wait")) {
							    					
							    					// "wait" schedules another check=1 after
							    					// globalapp.delay_join, so SendJoin1 loops until the
							    					// server gives another answer.
							    					timerCreateGame.postDelayed(CreateGame1, globalapp.delay_join);
						        					if (mSpinner.isShowing())
				                                		mSpinner.cancel();
						        					globalapp.torneo_esperando = true;
							    				} else if (parametros[1].equals("exit")) {
							    					
							    					if (mSpinner.isShowing())
		                                        		mSpinner.cancel();
							    					
			                                		// Rebuilds the screen from the last polled data; the
			                                		// waiting flag is cleared only after inicia returns.
			                                		inicia();
			                                		
			                                		globalapp.torneo_esperando = false;
							    				} else if (parametros[1].equals("join")) {
							    					
							    					if (!juego_iniciado) {
							    				
							    						// The flag is cleared here, so a later check=1 or
							    						// create reply is ignored while SendJoin2 takes
							    						// over.
							    						timerCreateGame.postDelayed(CreateGame2, globalapp.delay_join);
							    						
							    						globalapp.torneo_esperando = false;
							    					}
							    				} else if (parametros[1].equals("error")) {
							    					
							    					// Shows the session-expired dialog after 300 ms and
							    					// stops the waiting state.
							    					mHandlerCerrarSesion.postDelayed(cerrar_sesion_timeout, 300);
							    					globalapp.torneo_esperando = false;
							    				} else {
							    					// Any other answer ends the waiting state, shows a
							    					// toast and redraws the idle screen.
							    					globalapp.torneo_esperando = false;
							    					Toast.makeText(getApplicationContext(), globalapp.get_lang(116), Toast.LENGTH_SHORT).show();
							    					inicia();
							    				}
					    					}
					    				} else {
					    					// A rejected reply is retried after 500 ms on this
					    					// handler, like a failed request.
					    					postDelayed(new Runnable() { public void run() { SendJoin1(); } }, 500);
					    				}
					
			    					break;
					
			    			}
			
			    		}
			    	};
		
			    	HttpConnection conn = new HttpConnection(handler);
			    	// Sent asynchronously; the reply's second pipe field selects the branch above.
			    	conn.get(globalapp.url+"php/join.php?check=1");
	    		}
	    	}
    	} catch (Exception e1) { }
    	
    }
    
    /**
     * Join step check=2, run by CreateGame2. On "join" it stores the opponent and game id and
     * starts the game, on "wait" or a failure it reschedules itself, and after every received
     * reply it resumes the get_user poll.
     */
    public void SendJoin2() {
    	
    	try {
	    	if (!juego_iniciado) {
			    
			    // The spinner is shown once for the whole check=2 loop; a reschedule that finds it
			    // already showing leaves it as is.
			    if (!mSpinner.isShowing()) {
			    	mSpinner.setMessage(globalapp.get_lang(138)+"...");
					mSpinner.show();
			    }
			    
			    // Stops the poll so a screen rebuild cannot run while the game is being joined.
			    mHandler.removeCallbacks(mUpdateTimeTask);
			    
			    Handler handler = new Handler() {
			        public void handleMessage(Message message) {
			
			            switch (message.what) {
			                case HttpConnection.DID_ERROR: // request failed
			                    
			                    try {
			                    	if (mSpinner.isShowing())
			                    		mSpinner.cancel();
			                    } catch (Exception e2) { }
			                    
			                    // A failed request repeats after globalapp.delay_join with no
			                    // retry limit.
			                    timerCreateGame.postDelayed(CreateGame2, globalapp.delay_join);
			                    
			                    break;
			
			                case HttpConnection.DID_SUCCEED: // response received
			                	
			                	String salida = (String) message.obj;
			                	
			                	if (globalapp.response_ok(salida)) {
			                		if (!juego_iniciado) {
			                			
			                			String[] parametros = salida.split("[|]");
		                				
		                				if (parametros[1].equals("join")) {
		                					
		                					// The opponent's id, name, picture and points and the
		                					// game id are read from fields 6 to 10 of the reply
		                					// into globalapp for the game activity.
		                					globalapp.player2_id = parametros[6];
		                					globalapp.player2_name = parametros[7];
		                					globalapp.player2_pic = parametros[8];
		                					globalapp.player2_points = parametros[9];
		                					globalapp.game_id = parametros[10];
		                					
		                					// The game starts only when the reply carries a game
		                					// id; an empty id shows a toast and ends this step
		                					// with no reschedule.
		                					if (!globalapp.game_id.equals("")) {
			                					
		                						IniciaJuego();
			                    			
		                					} else {
		                						
		                						try {
				                					
		                							Toast.makeText(getApplicationContext(), globalapp.get_lang(90), Toast.LENGTH_SHORT).show();
				                					
				                					if (mSpinner.isShowing())
		                		                		mSpinner.cancel();
		                							
		                						} catch (Exception e1) { }
		                					}
					                    	
			                					
		                				} else if (parametros[1].equals("wait")) {
		                					
		                					// Unlike SendJoin1, "wait" here keeps the spinner
		                					// showing and only reschedules itself.
		                					timerCreateGame.postDelayed(CreateGame2, globalapp.delay_join);
		                				
		                				} else if (parametros[1].equals("exit")) {
		                					
		                					try {
			                					Toast.makeText(getApplicationContext(), globalapp.get_lang(92), Toast.LENGTH_SHORT).show();
			                					
			                					if (mSpinner.isShowing())
	                		                		mSpinner.cancel();
		                						
			    		            		} catch (Exception e1) { }
		    		                    	
		                				} else if (parametros[1].equals("error")) {
		                					// On "error" the session-expired dialog is shown and
		                					// no further join step is scheduled.
		                					mHandlerCerrarSesion.postDelayed(cerrar_sesion_timeout, 300);
		                				}
			                		}
			                	} else {
			                		
			                		try {
			                			
			                			if (mSpinner.isShowing())
	                		        		mSpinner.cancel();
			                			
			    		            } catch (Exception e1) { }
			                		
		            		        // A rejected reply also reschedules check=2, and a toast is
		            		        // shown on each attempt.
		            		        timerCreateGame.postDelayed(CreateGame2, globalapp.delay_join);
				                    	
		            		    	Toast.makeText(getApplicationContext(), globalapp.get_lang(92), Toast.LENGTH_SHORT).show();
			                	}
			
			                	// Runs for every received reply, even after IniciaJuego, so
			                	// get_user polls again after globalapp.delay_tables.
			                	mHandler.postDelayed(mUpdateTimeTask, globalapp.delay_tables);
			                    break;
			
			            }
			
			        }
			    };
			
			    HttpConnection conn = new HttpConnection(handler);
			    conn.get(globalapp.url+"php/join.php?check=2");
	    	}
    	} catch (Exception e1) { }
    }
    
    /**
     * Asks the server to drop this player's table. It repeats every 500 ms until the reply passes
     * response_ok.
     */
    private void cancel_table_request() {
    	Handler handler = new Handler() {
    		public void handleMessage(Message message) {

    			switch (message.what) {
		    			case HttpConnection.DID_ERROR: // request failed
		    				
		    				// The retry is posted on this request's own handler, so none of the
		    				// removeCallbacks calls on the activity's handlers stops it.
		    				postDelayed(new Runnable() { public void run() { cancel_table_request(); } }, 500);
		    				
		    				break;
		
		    			case HttpConnection.DID_SUCCEED: // response received
		    				
		    				String response_create = (String) message.obj;
		    				// Only the response_ok test ends the loop; the content of an accepted
		    				// reply is not inspected.
		    				if (!globalapp.response_ok(response_create)) {
		    					postDelayed(new Runnable() { public void run() { cancel_table_request(); } }, 500);
		    				}
		
		    				break;
		
    			}

    		}
    	};

    	HttpConnection conn = new HttpConnection(handler);
    	conn.get(globalapp.url+"php/cancel_table.php");
    }
    
    /**
     * Join step check=0 for tournaments. "new" waits in check=1, and "join" goes straight to
     * check=2. Failures and rejected replies are resent after 500 ms.
     */
    private void create_tournament_request() {
    	Handler handler = new Handler() {
    		public void handleMessage(Message message) {

    			switch (message.what) {
		    			case HttpConnection.DID_ERROR: // request failed
		    				
		    				postDelayed(new Runnable() { public void run() { create_tournament_request(); } }, 500);
		    				
		    				break;
		
		    			case HttpConnection.DID_SUCCEED: // response received
		    				
		    				String response_create = (String) message.obj;
		    				if (globalapp.response_ok(response_create)) {
		    				
		    					// The reply is ignored if the player cancelled, or a game started,
		    					// while the request was out.
		    					if (!juego_iniciado && globalapp.torneo_esperando) {
		    					
			    					String[] parametros_create = response_create.split("[|]");
		            				
		            				// "new" means no opponent is ready yet, so check=1 polling
		            				// starts after globalapp.delay_join.
		            				if (parametros_create[1].equals("new")) {
		            					
		            					if (!juego_iniciado)
		            						timerCreateGame.postDelayed(CreateGame1, globalapp.delay_join);
		            				
		            				} else if (parametros_create[1].equals("join")) {
		            					
		            					if (!juego_iniciado)
		            						timerCreateGame.postDelayed(CreateGame2, globalapp.delay_join);
		                				
		            				} else if (parametros_create[1].equals("error")) {
		            					
		            					// Any other accepted answer besides these three is
		            					// ignored, which leaves the screen in the waiting state
		            					// with no step scheduled.
		            					mHandlerCerrarSesion.postDelayed(cerrar_sesion_timeout, 300);
		            				}
		    					}
		    				} else {
		    					
		    					postDelayed(new Runnable() { public void run() { create_tournament_request(); } }, 500);
		    				}
		
		    				break;
		
    			}

    		}
    	};

    	HttpConnection conn = new HttpConnection(handler);
    	// The tournament=1 parameter marks this check=0 request as a tournament join.
    	conn.get(globalapp.url+"php/join.php?check=0"+"&tournament=1");
    }
    
    /**
     * Finishes the tournament. On "ok" it opens the lobby on tab 5. Any other parsed reply shows a
     * long toast and re-enables the finish button. Failures are resent after 500 ms.
     */
    private void tournament_close_request() {
    	Handler handler = new Handler() {
    		public void handleMessage(Message message) {

    			switch (message.what) {
		    			case HttpConnection.DID_ERROR: // request failed
		    				
		    				postDelayed(new Runnable() { public void run() { tournament_close_request(); } }, 500);
		    				
		    				break;
		
		    			case HttpConnection.DID_SUCCEED: // response received
		    				
		    				String response_create = (String) message.obj;
		    				if (globalapp.response_ok(response_create)) {
		    				
		    					// Once a game has started, an accepted reply is ignored and the
		    					// finish button stays disabled.
		    					if (!juego_iniciado) {
		    					
			    					String[] parametros_create = response_create.split("[|]");
		            				
		            				if (parametros_create[1].equals("ok")) {
		            					
		            					Intent myIntent = new Intent(getApplicationContext(), lobby.class);
								        myIntent.putExtra("tab_select", 5);
								        // Started for a result with request code 0; this activity
								        // stays on the back stack.
								        lobby_torneo.this.startActivityForResult(myIntent, 0);
		            				
		            				} else {
		            					
		            					Toast.makeText(getApplicationContext(), globalapp.get_lang(123), Toast.LENGTH_LONG).show();
		            					
		            					// Lets the player try again after the server refuses to
		            					// close the tournament.
		            					buttonTerminar.setEnabled(true);
		            				}
		    					}
		    				} else {
		    					
		    					postDelayed(new Runnable() { public void run() { tournament_close_request(); } }, 500);
		    				}
		
		    				break;
		
    			}

    		}
    	};

    	HttpConnection conn = new HttpConnection(handler);
    	conn.get(globalapp.url+"php/android_tournament_close.php");
    }
    
    /**
     * Launches the game activity after check=2 returns a game id.
     */
    public void IniciaJuego() {
    	
    	try {
	    	if (mSpinner.isShowing())
	    		mSpinner.cancel();
    	} catch (Exception e1) { }
    	
    	// Set before starting the game so every join step still queued or in flight becomes a
    	// no-op; only onRestart clears it.
    	juego_iniciado = true;
    	
		Intent myIntent = new Intent(getApplicationContext(), game.class);
		startActivityForResult(myIntent, 0);
    }
    
    /**
     * Body of the poll; it is scheduled on mHandler and calls get_user.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
	   	public void run() {
	   		get_user();
	   	}
	};
	
	/**
	 * Dialog shown after an "error" reply from a join step; its only button opens the login
	 * activity, and this activity is not finished.
	 */
	private Runnable cerrar_sesion_timeout = new Runnable() {
	   	public void run() {
	   		AlertDialog.Builder alertbox = new AlertDialog.Builder(lobby_torneo.this);
			alertbox.setNeutralButton(globalapp.get_lang(179), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface arg0, int arg1) {
			    	
			    	Intent myIntent = new Intent(getApplicationContext(), login.class);
    		        startActivityForResult(myIntent, 0);
			    }
			});
			alertbox.setMessage(globalapp.get_lang(76));
			alertbox.show();
	   	}
	};
	   
	/**
	 * Result listener for the share dialogs; onComplete does nothing.
	 */
	public class SampleDialogListener extends BaseDialogListener {
		
		@Override
		public void onComplete(Bundle values) { }
	}
	
	/**
	 * Runs one check=1 step. It first removes any other queued copies, so several posts made close
	 * together collapse into a single request.
	 */
	private Runnable CreateGame1 = new Runnable() {
		public void run() {
			timerCreateGame.removeCallbacks(CreateGame1);
			if (!juego_iniciado) SendJoin1();
		}
	};
	
	/**
	 * Same as CreateGame1 but for the check=2 step.
	 */
	private Runnable CreateGame2 = new Runnable() {
		public void run() {
			timerCreateGame.removeCallbacks(CreateGame2);
			if (!juego_iniciado) SendJoin2();
		}
	};
	
	/**
	 * Last accepted get_user reply split on "|"; inicia and the enter listener index it, so it
	 * must be set before inicia first runs.
	 */
	private String[] parametros;
	
}
