/*
 * Runs one networked checkers match. The screen polls a server game endpoint on a timer and splits
 * each pipe-separated reply into fields. Those fields go into a datagame object, which draws the
 * board on 64 square ImageViews and fills in the player pictures, names, points and turn marker.
 * Square taps are checked against datagame's valid-move data: one kind of tap highlights squares,
 * and another sends a move. Move, draw and continue replies go through the same api_game_procesa
 * path as the poll. One Handler per loop drives the game poll, chat poll, move clock, click
 * cooldown, abandon retries and delayed quit, and quit() removes them all before the Activity
 * closes.
 */
package com.games.checkersfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.games.checkersfree.connection.HttpConnection;

/**
 * Calls to finish(), including the one the default back-key handling makes, only open a leave
 * prompt. The screen really closes only through quit(), which calls super.finish().
 */
public class game extends Activity {

/**
 * Every Handler is built while the Activity is constructed, so its runnables run on the main
 * thread and may touch views. Each loop has its own Handler, which lets quit() cancel each loop
 * separately with removeCallbacks.
 */
private Handler mHandlerApi = new Handler();
private Handler mHandlerQuit = new Handler();
private Handler mHandlerClick = new Handler();
private Handler mHandlerTime = new Handler();
private Handler mHandlerAbandonar = new Handler();
private Handler mHandlerMessage = new Handler();

private AudioManager audio;
/**
 * Holds the game state shared by every runnable and reply handler: playing flag, click gate, turn,
 * pieces, valid moves, clock value, timeouts, draw flags and chat history.
 */
private datagame data = new datagame();

/**
 * Saved copy of the global sound setting. onPause stores the current value here and forces sound
 * off, and onResume copies it back.
 */
private String sound_state_prev = globalapp.sound_state;
/**
 * One listener shared by every sound thread; it releases each MediaPlayer when its clip ends, so
 * players are not left open.
 */
private final MediaPlayer.OnCompletionListener liberar = new MediaPlayer.OnCompletionListener() {
	public void onCompletion(MediaPlayer mp) { mp.release(); }
};
/**
 * Counts consecutive replies whose action is "end". A fresh game update resets it to 0, and
 * reaching 3 ends the match.
 */
private int reintentos = 0;
/**
 * Counts failed abandon attempts. It is never reset, so failures from separate leave requests add
 * up toward the limit of 3.
 */
private int intentos_abandonar = 0;
/**
 * 1 while a draw offer or draw prompt is still allowed this turn. It is set to 0 after either one
 * and set back to 1 when the turn returns to this player.
 */
private int st_show_tables = 1;
	
private ImageButton buttonSound;
private ImageButton buttonMessage;
	
// ImageViews players
private ImageView imageP1,imageP2,imageP1F,imageP2F;

// TextViews players
private TextView textP1_points,textP2_points,textP1_name,textP2_name,textP1_tiempo,textP2_tiempo;

//alert cuando se cierra
private Dialog alert_back; 
/**
 * api_game_procesa calls isShowing() on this dialog, so onCreate gives it a placeholder before the
 * first reply can arrive.
 */
private Dialog alert_tablas;

/**
 * The number after imageF is the square index used by clickFicha, by click_valido and by the
 * positions in the pieces and highlight strings. imageTurno shows the turn.
 */
private ImageView
imageF0,imageF1,imageF2,imageF3,imageF4,imageF5,imageF6,imageF7,imageF8,imageF9,
imageF10,imageF11,imageF12,imageF13,imageF14,imageF15,imageF16,imageF17,imageF18,imageF19,
imageF20,imageF21,imageF22,imageF23,imageF24,imageF25,imageF26,imageF27,imageF28,imageF29,
imageF30,imageF31,imageF32,imageF33,imageF34,imageF35,imageF36,imageF37,imageF38,imageF39,
imageF40,imageF41,imageF42,imageF43,imageF44,imageF45,imageF46,imageF47,imageF48,imageF49,
imageF50,imageF51,imageF52,imageF53,imageF54,imageF55,imageF56,imageF57,imageF58,imageF59,
imageF60,imageF61,imageF62,imageF63,imageTurno;

// WakeLock
private WakeLock wl;
/**
 * Only used in onCreate to create the wake lock.
 */
private PowerManager pm;

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The layout must be set before any findViewById call below, or each lookup returns null.
	setContentView(R.layout.game);
	
	audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	buttonSound = (ImageButton)findViewById(R.id.buttonSound);	
	buttonMessage = (ImageButton)findViewById(R.id.buttonMessage);
	
	imageP1 = (ImageView) findViewById(R.id.imageP1);
	imageP2 = (ImageView) findViewById(R.id.imageP2);
	imageP1F = (ImageView) findViewById(R.id.imageP1F);
	imageP2F = (ImageView) findViewById(R.id.imageP2F);

	textP1_points = (TextView) findViewById(R.id.textP1_points);
	textP2_points = (TextView) findViewById(R.id.textP2_points);
	textP1_name = (TextView) findViewById(R.id.textP1_name);
	textP2_name = (TextView) findViewById(R.id.textP2_name);
	textP1_tiempo = (TextView) findViewById(R.id.textP1_tiempo);
	textP2_tiempo = (TextView) findViewById(R.id.textP2_tiempo);
	
	// Eight squares are looked up per group, in the same index order that every datagame call
	// passes them.
	imageF0 = (ImageView) findViewById(R.id.imageF0);
	imageF1 = (ImageView) findViewById(R.id.imageF1);
	imageF2 = (ImageView) findViewById(R.id.imageF2);
	imageF3 = (ImageView) findViewById(R.id.imageF3);
	imageF4 = (ImageView) findViewById(R.id.imageF4);
	imageF5 = (ImageView) findViewById(R.id.imageF5);
	imageF6 = (ImageView) findViewById(R.id.imageF6);
	imageF7 = (ImageView) findViewById(R.id.imageF7);
	
	imageF8 = (ImageView) findViewById(R.id.imageF8);
	imageF9 = (ImageView) findViewById(R.id.imageF9);
	imageF10 = (ImageView) findViewById(R.id.imageF10);
	imageF11 = (ImageView) findViewById(R.id.imageF11);
	imageF12 = (ImageView) findViewById(R.id.imageF12);
	imageF13 = (ImageView) findViewById(R.id.imageF13);
	imageF14 = (ImageView) findViewById(R.id.imageF14);
	imageF15 = (ImageView) findViewById(R.id.imageF15);
	
	imageF16 = (ImageView) findViewById(R.id.imageF16);
	imageF17 = (ImageView) findViewById(R.id.imageF17);
	imageF18 = (ImageView) findViewById(R.id.imageF18);
	imageF19 = (ImageView) findViewById(R.id.imageF19);
	imageF20 = (ImageView) findViewById(R.id.imageF20);
	imageF21 = (ImageView) findViewById(R.id.imageF21);
	imageF22 = (ImageView) findViewById(R.id.imageF22);
	imageF23 = (ImageView) findViewById(R.id.imageF23);
	
	imageF24 = (ImageView) findViewById(R.id.imageF24);
	imageF25 = (ImageView) findViewById(R.id.imageF25);
	imageF26 = (ImageView) findViewById(R.id.imageF26);
	imageF27 = (ImageView) findViewById(R.id.imageF27);
	imageF28 = (ImageView) findViewById(R.id.imageF28);
	imageF29 = (ImageView) findViewById(R.id.imageF29);
	imageF30 = (ImageView) findViewById(R.id.imageF30);
	imageF31 = (ImageView) findViewById(R.id.imageF31);
	
	imageF32 = (ImageView) findViewById(R.id.imageF32);
	imageF33 = (ImageView) findViewById(R.id.imageF33);
	imageF34 = (ImageView) findViewById(R.id.imageF34);
	imageF35 = (ImageView) findViewById(R.id.imageF35);
	imageF36 = (ImageView) findViewById(R.id.imageF36);
	imageF37 = (ImageView) findViewById(R.id.imageF37);
	imageF38 = (ImageView) findViewById(R.id.imageF38);
	imageF39 = (ImageView) findViewById(R.id.imageF39);
	
	imageF40 = (ImageView) findViewById(R.id.imageF40);
	imageF41 = (ImageView) findViewById(R.id.imageF41);
	imageF42 = (ImageView) findViewById(R.id.imageF42);
	imageF43 = (ImageView) findViewById(R.id.imageF43);
	imageF44 = (ImageView) findViewById(R.id.imageF44);
	imageF45 = (ImageView) findViewById(R.id.imageF45);
	imageF46 = (ImageView) findViewById(R.id.imageF46);
	imageF47 = (ImageView) findViewById(R.id.imageF47);
	
	imageF48 = (ImageView) findViewById(R.id.imageF48);
	imageF49 = (ImageView) findViewById(R.id.imageF49);
	imageF50 = (ImageView) findViewById(R.id.imageF50);
	imageF51 = (ImageView) findViewById(R.id.imageF51);
	imageF52 = (ImageView) findViewById(R.id.imageF52);
	imageF53 = (ImageView) findViewById(R.id.imageF53);
	imageF54 = (ImageView) findViewById(R.id.imageF54);
	imageF55 = (ImageView) findViewById(R.id.imageF55);
	
	imageF56 = (ImageView) findViewById(R.id.imageF56);
	imageF57 = (ImageView) findViewById(R.id.imageF57);
	imageF58 = (ImageView) findViewById(R.id.imageF58);
	imageF59 = (ImageView) findViewById(R.id.imageF59);
	imageF60 = (ImageView) findViewById(R.id.imageF60);
	imageF61 = (ImageView) findViewById(R.id.imageF61);
	imageF62 = (ImageView) findViewById(R.id.imageF62);
	imageF63 = (ImageView) findViewById(R.id.imageF63);
	
	imageTurno = (ImageView) findViewById(R.id.imageTurno);
	
	// The icon follows the shared global setting; any value other than "off" shows the sound-on
	// image.
	if (globalapp.sound_state.equals("off")) {
		buttonSound.setImageResource(R.drawable.sound_off);
	}else{
		buttonSound.setImageResource(R.drawable.sound_on);
	}
	
	// Placeholder dialogs, so the isShowing() checks in onPause, onResume and api_game_procesa
	// have an object to call before finish() or showTablas() replace them.
	alert_back = new Dialog(game.this,android.R.style.Theme_Dialog);		
	alert_tablas = new Dialog(game.this,android.R.style.Theme_Dialog); 
	
	//Pantalla siempre encendida
    pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // The screen-bright lock is acquired in onResume and released in onPause, so it is held only
    // while the screen is in the foreground.
    wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
    
    // Both flags must be set before the first poll. Every reply handler checks jugando, and
    // clickFicha2 drops taps while the click gate is false.
    data.setJugando(true); 
    data.setClickHabilitado(true); 

	// The first game poll runs after 1 s. Each later poll is scheduled by api_game_procesa with
	// globalapp.delay_game.
	mHandlerApi.postDelayed(mUpdateApi,1000); 
	// The chat poll runs on its own loop, independent of the game poll, and reschedules itself in
	// mUpdateMessage.
	mHandlerMessage.postDelayed(mUpdateMessage,globalapp.delay_chat);
}

@Override
public void finish() {
	// An earlier leave prompt is cancelled before the field is replaced, so a second back press
	// does not leave an older dialog on screen with no reference to close it.
	try{
		if (alert_back.isShowing()) {
			alert_back.cancel();		
		}
    }catch (Exception e){}
	
	alert_back = new Dialog(game.this,android.R.style.Theme_Dialog);		
	// Title and button texts come from globalapp.get_lang using its numeric keys.
	alert_back.setTitle(globalapp.get_lang(191));
	
    LinearLayout layout_principal = new LinearLayout(game.this);        
    layout_principal.setOrientation(LinearLayout.HORIZONTAL);
    layout_principal.setPadding(5, 5, 5, 5);
    
    // "continuar" only closes the prompt; the game and all its loops keep running.
    Button continuar = new Button(game.this);
    continuar.setText(globalapp.get_lang(190)); 
    continuar.setBackgroundResource(R.drawable.button_black);
    continuar.setTextColor(Color.WHITE); 
    continuar.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
    	    alert_back.cancel();
        }
    });
    
    // This button is the leave choice. It closes the prompt, shows a toast and posts mAbandonar
    // after 200 ms, which tells the server the player is leaving and then calls quit().
    Button cancelar = new Button(game.this);
    cancelar.setText(globalapp.get_lang(149));
    cancelar.setBackgroundResource(R.drawable.button_black);
    cancelar.setTextColor(Color.WHITE); 
    cancelar.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
        	alert_back.cancel();
        	Toast.makeText(game.this.getApplicationContext(),globalapp.get_lang(199)+"..." , Toast.LENGTH_LONG).show();
        	mHandlerAbandonar.postDelayed(mAbandonar, 200);
        }
    });
    layout_principal.addView(continuar);
    layout_principal.addView(cancelar);
    alert_back.setContentView(layout_principal);
    
    // Dialog.show() can throw when the Activity window is no longer valid. The exception is
    // swallowed, so the prompt simply does not appear.
    try{   	
    	alert_back.show();
    }catch (Exception e){}
}

/**
 * Order matters here. jugando is cleared first, so any reply still in flight sees it and does not
 * reschedule. Then every pending runnable is removed; mUpdateTime never checks jugando, so this
 * removal is the only thing that stops the clock. super.finish() skips the overridden finish() and
 * its prompt.
 */
public void quit(){
	data.setJugando(false);
	mHandlerApi.removeCallbacks(mUpdateApi);
	mHandlerClick.removeCallbacks(mHabilitarClick);
	mHandlerTime.removeCallbacks(mUpdateTime);
	mHandlerQuit.removeCallbacks(mQuit);
	mHandlerMessage.removeCallbacks(mUpdateMessage);
	mHandlerAbandonar.removeCallbacks(mAbandonar);
	  
    super.finish();
	super.onStop();
}

@Override
public void onPause(){
	// Pairs with wl.acquire() in onResume. onResume always runs before onPause, so the lock is
	// held when this release runs.
	wl.release();
	// The current setting is saved, then sound is forced off. Sound threads started by replies
	// that arrive while paused then play nothing.
	sound_state_prev = globalapp.sound_state.toString();
	globalapp.sound_state = "off";
	buttonSound.setImageResource(R.drawable.sound_off);
	
	// A leave prompt is not kept across leaving the foreground.
	try{
		if (alert_back.isShowing()) {
			alert_back.cancel();		
		}
	}catch (Exception e){}
	
	super.onPause();
}

@Override
public void onResume(){
	// Runs after onCreate on first start as well, so this is where the wake lock is first
	// acquired.
	wl.acquire();
	// Restores the value onPause saved, and the icon below is brought back in line with it.
	globalapp.sound_state = sound_state_prev.toString();
	if (globalapp.sound_state.equals("off")) {
		buttonSound.setImageResource(R.drawable.sound_off);
	}else{
		buttonSound.setImageResource(R.drawable.sound_on);
	}
	
	// A leave prompt is also dismissed on return, so the player comes back to the board with no
	// dialog open.
	try{
		if (alert_back.isShowing()) {
			alert_back.cancel();		
		}
	}catch (Exception e){}
	
	super.onResume();	
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent msg) {
	// Volume keys adjust the music stream, which MediaPlayer plays on; other keys return what
	// the default handling returns, so back goes on to finish().
	boolean handled = super.onKeyDown(keyCode, msg);
    switch (keyCode) {
	    case KeyEvent.KEYCODE_VOLUME_UP:
	    	audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); 
	    	return true;
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	    	audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	    	return true;
    }
    return handled;
}

/**
 * Posted 1.5 s after the third "end" reply so the toast shown there can be read before the screen
 * closes.
 */
private Runnable mQuit = new Runnable() {
	public void run() {
		quit(); 
	}
};

/**
 * Re-opens the click gate 800 ms after clickFicha2 sends a move, whether or not the server has
 * answered.
 */
private Runnable mHabilitarClick = new Runnable() {
	public void run() {
		data.setClickHabilitado(true); 
	}
};
  
/**
 * Clears any queued copy first, so at most one poll is pending. It polls only while playing, and
 * passes true so a successful reply schedules the next poll.
 */
private Runnable mUpdateApi = new Runnable() {
    public void run() {
		mHandlerApi.removeCallbacks(mUpdateApi); 
		if (data.getJugando()) { api_game(true);}
    }
};  

/**
 * Chat poll. A reply whose field 1 is "ok" carries a new opponent message in field 2. That message
 * is shown as a toast and added to the chat history, and the message button turns green until
 * clickMessage resets it. Error and success both reschedule after globalapp.delay_chat, but a run
 * after jugando turns false sends nothing and ends the loop.
 */
private Runnable mUpdateMessage = new Runnable() {
    public void run() {
		mHandlerMessage.removeCallbacks(mUpdateMessage); 
		if (data.getJugando()){ 
			// Built inside run() on the main thread, so handleMessage can show toasts and change
			// the button.
			Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					switch(msg.what){
						case HttpConnection.DID_ERROR : 
							mHandlerMessage.postDelayed(mUpdateMessage,globalapp.delay_chat);
							break;
						case HttpConnection.DID_SUCCEED : 
							String response = (String) msg.obj;
							if (globalapp.response_ok(response)) { 
								// The pipe is wrapped in brackets because split() takes a regex,
								// and a bare "|" would split between every character.
								String[] arr = response.split("[|]");
								if (arr[1].equals("ok")){
									// The toast shows the message as plain text. The history keeps
									// the raw HTML, which clickMessage renders with Html.fromHtml.
									String mensaje = Html.fromHtml(arr[2]).toString();
									Toast.makeText(game.this.getApplicationContext(),globalapp.player2_name+" "+globalapp.get_lang(159)+": "+mensaje.toString(),Toast.LENGTH_LONG).show();
									playBeep_Time(); 
									data.addMsgChat(globalapp.player2_name+" "+globalapp.get_lang(159)+": "+arr[2]);
									buttonMessage.setBackgroundResource(R.drawable.button_green_2);
								}
							}	
							mHandlerMessage.postDelayed(mUpdateMessage,globalapp.delay_chat);
							break;
					}
	    		}
			};
			new HttpConnection(handler).get(globalapp.url+"php/android_get_chatgame.php"); 
		}
    }
}; 

/**
 * Sends the abandon request. An accepted reply calls quit(). A connection error or a rejected
 * reply adds one failure and retries after 500 ms, until the third failure calls quit() anyway.
 * Example: error, error, error leads to two retries, then quit.
 */
private Runnable mAbandonar = new Runnable() {
	public void run() {
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case HttpConnection.DID_ERROR : 
						intentos_abandonar += 1;
						if (intentos_abandonar >= 3){
							quit(); 
						}else{
							mHandlerAbandonar.postDelayed(mAbandonar,500);
						}
						break;
					case HttpConnection.DID_SUCCEED : 
						String response = (String) msg.obj;
						if (globalapp.response_ok(response)){
							quit(); 
						}else{
							intentos_abandonar += 1;
							if (intentos_abandonar >= 3){
								quit(); 
							}else{
								mHandlerAbandonar.postDelayed(mAbandonar,500);
							}
						}
						break;
				}
    		}
		};
		new HttpConnection(handler).get(globalapp.url+"php/android_abandon_game.php"); 
	}
};

/**
 * Clock tick every 750 ms. The stored value counts up, and both labels show limite_tiempo_jugar
 * minus it; with a limit of 60 and a value of 10 they show 50, and the value becomes 11. A value
 * of -1 (waiting for a reply) or one above the limit shows 0 in both. The tick always reschedules
 * itself, so only quit() or the restart in api_game_procesa stops it.
 */
private Runnable mUpdateTime = new Runnable() {
    public void run() {
    	if (data.getTiempoRestante()>=0 && data.getTiempoRestante()<=globalapp.limite_tiempo_jugar){
    		textP1_tiempo.setText(String.valueOf(globalapp.limite_tiempo_jugar-data.getTiempoRestante()));
    		textP2_tiempo.setText(String.valueOf(globalapp.limite_tiempo_jugar-data.getTiempoRestante()));
    		data.setTiempoRestante(data.getTiempoRestante()+1); 
    		// Turn 1 is this player's turn, the same test clickFicha uses. The clock of the player
    		// who is not moving gets alpha 00 text and background, which makes it invisible.
    		if (data.getTurno()==1){
    			textP2_tiempo.setTextColor(Color.parseColor("#00FFFFFF"));
    			textP2_tiempo.setBackgroundColor(Color.parseColor("#00222222"));
    			// Warning zone: with a limit of 60, values from 52 on turn the label red, that is
    			// when 8 or fewer are shown. On this player's own turn a beep also plays on every
    			// tick in that zone.
    			if(data.getTiempoRestante()>=globalapp.limite_tiempo_jugar-8){
    				textP1_tiempo.setTextColor(Color.parseColor("#FFFFFFFF"));
    				textP1_tiempo.setBackgroundColor(Color.parseColor("#A0FF0000"));
    				playBeep_Time();
    			}else{
    				textP1_tiempo.setTextColor(Color.parseColor("#FFFFFFFF"));
        			textP1_tiempo.setBackgroundColor(Color.parseColor("#00222222"));
    			}	
    		}else{
    			textP1_tiempo.setTextColor(Color.parseColor("#00FFFFFF"));
    			textP1_tiempo.setBackgroundColor(Color.parseColor("#00222222"));
    			// The opponent's clock turns red the same way, but without the beep.
    			if(data.getTiempoRestante()>=globalapp.limite_tiempo_jugar-8){
    				textP2_tiempo.setTextColor(Color.parseColor("#FFFFFFFF"));
    				textP2_tiempo.setBackgroundColor(Color.parseColor("#A0FF0000"));
    			}else{
    				textP2_tiempo.setTextColor(Color.parseColor("#FFFFFFFF"));
    				textP2_tiempo.setBackgroundColor(Color.parseColor("#00222222"));
    			}	
    		}
    	}else{
    		// Out-of-range or waiting state: both clocks read 0 and are made invisible.
    		textP1_tiempo.setText("0");
    		textP2_tiempo.setText("0"); 
    		textP1_tiempo.setTextColor(Color.parseColor("#00FFFFFF"));
			textP1_tiempo.setBackgroundColor(Color.parseColor("#00222222"));
			textP2_tiempo.setTextColor(Color.parseColor("#00FFFFFF"));
			textP2_tiempo.setBackgroundColor(Color.parseColor("#00222222"));
    	} 
    	mHandlerTime.postDelayed(mUpdateTime,750); 
    }
}; 

/**
 * Turn sound. It plays only when the global setting is exactly "on", and it reads that setting at
 * call time, so clickSound and onPause take effect at once.
 */
private void playBeep_Turno(){		
	if (globalapp.sound_state.equals("on")) {
		// Each sound uses a new MediaPlayer on its own thread, released when it completes; errors
		// while creating or starting it are ignored so a sound can never stop the game.
		Thread t = new Thread() {
	        public void run() {
				try {	   
					MediaPlayer mMediaPlayer = MediaPlayer.create(game.this,R.raw.turno);
					mMediaPlayer.setLooping(false);
					mMediaPlayer.setVolume(1,1);
					mMediaPlayer.setOnCompletionListener(liberar);
					mMediaPlayer.start();
				}catch(Exception e){}
	        }
	    };
	  t.start();
    }
}

/**
 * Same pattern as playBeep_Turno with the clock-warning clip; used by the clock and by incoming
 * chat.
 */
private void playBeep_Time(){		
    if (globalapp.sound_state.equals("on")) {
		Thread t = new Thread() {
	        public void run() {
				try {	   
					MediaPlayer mMediaPlayer = MediaPlayer.create(game.this,R.raw.beep_time);
					mMediaPlayer.setLooping(false);
					mMediaPlayer.setVolume(1,1);
					mMediaPlayer.setOnCompletionListener(liberar);
					mMediaPlayer.start();
				}catch(Exception e){}
	        }
	    };
	  t.start();
    }
}

/**
 * Same pattern with the piece-move clip; called when a reply's pieces string differs from the
 * stored one.
 */
private void playBeep_Ficha(){		
    if (globalapp.sound_state.equals("on")) {
		Thread t = new Thread() {
	        public void run() {
				try {	   
					MediaPlayer mMediaPlayer = MediaPlayer.create(game.this,R.raw.sound_ficha);
					mMediaPlayer.setLooping(false);
					mMediaPlayer.setVolume(1,1);
					mMediaPlayer.setOnCompletionListener(liberar);
					mMediaPlayer.start();
				}catch(Exception e){}
	        }
	    };
	  t.start();
    }
}

/**
 * Same pattern with the error clip; called when a player's timeout count rises.
 */
private void playBeep_Error(){		
    if (globalapp.sound_state.equals("on")) {
		Thread t = new Thread() {
	        public void run() {
				try {	   
					MediaPlayer mMediaPlayer = MediaPlayer.create(game.this,R.raw.sound_error);
					mMediaPlayer.setLooping(false);
					mMediaPlayer.setVolume(1,1);
					mMediaPlayer.setOnCompletionListener(liberar);
					mMediaPlayer.start();
				}catch(Exception e){}
	        }
	    };
	  t.start();
    }
}

/**
 * Asks this player to answer the opponent's draw offer. Yes sends clickTables(1) and no sends
 * clickTables(0); both show toast 216 and close the prompt.
 */
private void showTablas() {
	alert_tablas = new Dialog(game.this,android.R.style.Theme_Dialog);		
	alert_tablas.setTitle(globalapp.get_lang(214));

    LinearLayout layout_principal = new LinearLayout(game.this);        
    layout_principal.setOrientation(LinearLayout.HORIZONTAL);
    layout_principal.setPadding(5, 5, 5, 5);
    
    Button boton_si = new Button(game.this);
    boton_si.setText("          "+globalapp.get_lang(121)+"          ");
    boton_si.setBackgroundResource(R.drawable.button_black);
    boton_si.setTextColor(Color.WHITE); 
    
    boton_si.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
        	clickTables(1);
    		Toast.makeText(game.this.getApplicationContext(),globalapp.get_lang(216), Toast.LENGTH_SHORT).show();
    		alert_tablas.cancel();
        }
    });
    
    Button boton_no = new Button(game.this);
    boton_no.setText("          "+globalapp.get_lang(122)+"          ");
    boton_no.setBackgroundResource(R.drawable.button_black);
    boton_no.setTextColor(Color.WHITE); 
    boton_no.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
    	clickTables(0);
    	Toast.makeText(game.this.getApplicationContext(),globalapp.get_lang(216), Toast.LENGTH_SHORT).show();
    	alert_tablas.cancel();
        }
    });
    layout_principal.addView(boton_si);
    layout_principal.addView(boton_no);
    // The dialog cannot be cancelled, so back cannot dismiss it; the player must pick yes or no.
    alert_tablas.setCancelable(false);
    alert_tablas.setContentView(layout_principal);
    
    try{
    	alert_tablas.show();
    }catch (Exception e){
    	
    }
}

// Menu
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Items come from R.menu.game_menu, and onOptionsItemSelected handles them by id.
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.game_menu, menu);
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    // A draw can be offered only on this player's turn and once per turn, because st_show_tables
    // goes to 0 here and returns to 1 when the turn comes back. Otherwise toast 215 is shown.
    switch (item.getItemId()) {
        case R.id.gamemenu_draw:
			if (data.getTurno()==1 && st_show_tables==1){
				clickTables(1);
				st_show_tables = 0;
				Toast.makeText(getApplicationContext(), globalapp.get_lang(216),Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getApplicationContext(), globalapp.get_lang(215),Toast.LENGTH_SHORT).show();
			}
            return true;
        case R.id.gamemenu_chat:
        	// Opens the lobby_chat screen with request code 0; the game loops keep running
        	// underneath it.
        	Intent myIntent = new Intent(getApplicationContext(), lobby_chat.class);
        	startActivityForResult(myIntent, 0);
            return true;
        case R.id.gamemenu_help:
        	// The help page is loaded from the server in the user's language inside a WebView that
        	// fills the dialog.
        	AlertDialog.Builder alert = new AlertDialog.Builder(this);
        	LayoutParams parametros = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        	LinearLayout layout_contenido = new LinearLayout(this);
        	layout_contenido.setOrientation(LinearLayout.VERTICAL);
        	WebView wb = new WebView(this);
        	wb.loadUrl(globalapp.url+"php/android_help.php?lang="+globalapp.user_lang);
        	layout_contenido.addView(wb, parametros);
        	alert.setView(layout_contenido);
        	alert.setNeutralButton(globalapp.get_lang(179), new DialogInterface.OnClickListener(){                  
		    	public void onClick(DialogInterface dialog, int whichButton){
		        dialog.cancel();
		    	}
            });
        	try{
        		alert.show();
        	}catch(Exception e){}
        	return true;
        // Same abandon path as the leave prompt, but with no confirmation step.
        case R.id.gamemenu_exit:
        	Toast.makeText(getApplicationContext(),globalapp.get_lang(199)+"..." , Toast.LENGTH_LONG).show();
        	mHandlerAbandonar.postDelayed(mAbandonar, 200);
            return true;    
        default:
            return super.onOptionsItemSelected(item);
    }
}

//Sound
public void clickSound(View view){
	// Flips the shared global flag. Every playBeep method reads it when called, so the change
	// covers sounds started after this tap.
	if (globalapp.sound_state.equals("on")) {
		globalapp.sound_state = "off";
		buttonSound.setImageResource(R.drawable.sound_off);
	}else{
		globalapp.sound_state = "on";
		buttonSound.setImageResource(R.drawable.sound_on);
	}
}

//Fichas
public void clickFicha(View v) {
	// Acts only on this player's turn. Every highlight is cleared first, then the tapped square's
	// index is found and checked with data.click_valido. A result of 1 passes the square to
	// setValidosClick. A result of 2 highlights only that square and sends it as the destination
	// of a move from data.getMueveDesde(). Any other result leaves the board cleared.
	if (data.getTurno() == 1){ //yo debo mover
		// Get Valores validos limpios
		String arr_clear[] = ("0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_"+
		"0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_").split("[_]"); //dejo fondos transparentes, sin validos
		// The all-zero list sets no square as highlighted. String.split drops the empty piece
		// after the final underscore, so every entry is "0".
		data.resalta_validos(arr_clear,
				imageF0,imageF1,imageF2,imageF3,imageF4,imageF5,imageF6,imageF7,
				imageF8,imageF9,imageF10,imageF11,imageF12,imageF13,imageF14,imageF15,
				imageF16,imageF17,imageF18,imageF19,imageF20,imageF21,imageF22,imageF23,
				imageF24,imageF25,imageF26,imageF27,imageF28,imageF29,imageF30,imageF31,
				imageF32,imageF33,imageF34,imageF35,imageF36,imageF37,imageF38,imageF39,
				imageF40,imageF41,imageF42,imageF43,imageF44,imageF45,imageF46,imageF47,
				imageF48,imageF49,imageF50,imageF51,imageF52,imageF53,imageF54,imageF55,
				imageF56,imageF57,imageF58,imageF59,imageF60,imageF61,imageF62,imageF63);
		
		// Called with -1, which matches no square index from 0 to 63.
		data.resalta_fondo(-1,
				imageF0,imageF1,imageF2,imageF3,imageF4,imageF5,imageF6,imageF7,
				imageF8,imageF9,imageF10,imageF11,imageF12,imageF13,imageF14,imageF15,
				imageF16,imageF17,imageF18,imageF19,imageF20,imageF21,imageF22,imageF23,
				imageF24,imageF25,imageF26,imageF27,imageF28,imageF29,imageF30,imageF31,
				imageF32,imageF33,imageF34,imageF35,imageF36,imageF37,imageF38,imageF39,
				imageF40,imageF41,imageF42,imageF43,imageF44,imageF45,imageF46,imageF47,
				imageF48,imageF49,imageF50,imageF51,imageF52,imageF53,imageF54,imageF55,
				imageF56,imageF57,imageF58,imageF59,imageF60,imageF61,imageF62,imageF63);
		
		// If the tapped view is not a square, or click_valido returns anything other than 1 or 2,
		// m stays -1 and op stays 0, so neither branch below runs.
		int m = -1, op = 0, n = 0;
		
		// Each pair checks one square; n equals the imageF suffix, and only the view whose id
		// matches can set m and op. click_valido may be called up to three times for the tapped
		// square.
		n = 0;
		if (v.getId() == R.id.imageF0){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 1;
		if (v.getId() == R.id.imageF1){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 2;
		if (v.getId() == R.id.imageF2){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 3;
		if (v.getId() == R.id.imageF3){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}		
		n = 4;
		if (v.getId() == R.id.imageF4){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 5;
		if (v.getId() == R.id.imageF5){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 6;
		if (v.getId() == R.id.imageF6){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 7;
		if (v.getId() == R.id.imageF7){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 8;
		if (v.getId() == R.id.imageF8){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 9;
		if (v.getId() == R.id.imageF9){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 10;
		if (v.getId() == R.id.imageF10){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 11;
		if (v.getId() == R.id.imageF11){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 12;
		if (v.getId() == R.id.imageF12){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 13;
		if (v.getId() == R.id.imageF13){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 14;
		if (v.getId() == R.id.imageF14){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 15;
		if (v.getId() == R.id.imageF15){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 16;
		if (v.getId() == R.id.imageF16){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 17;
		if (v.getId() == R.id.imageF17){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 18;
		if (v.getId() == R.id.imageF18){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 19;
		if (v.getId() == R.id.imageF19){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 20;
		if (v.getId() == R.id.imageF20){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 21;
		if (v.getId() == R.id.imageF21){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 22;
		if (v.getId() == R.id.imageF22){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 23;
		if (v.getId() == R.id.imageF23){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 24;
		if (v.getId() == R.id.imageF24){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 25;
		if (v.getId() == R.id.imageF25){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 26;
		if (v.getId() == R.id.imageF26){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 27;
		if (v.getId() == R.id.imageF27){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 28;
		if (v.getId() == R.id.imageF28){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 29;
		if (v.getId() == R.id.imageF29){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 30;
		if (v.getId() == R.id.imageF30){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 31;
		if (v.getId() == R.id.imageF31){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 32;
		if (v.getId() == R.id.imageF32){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 33;
		if (v.getId() == R.id.imageF33){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 34;
		if (v.getId() == R.id.imageF34){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 35;
		if (v.getId() == R.id.imageF35){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 36;
		if (v.getId() == R.id.imageF36){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 37;
		if (v.getId() == R.id.imageF37){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 38;
		if (v.getId() == R.id.imageF38){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 39;
		if (v.getId() == R.id.imageF39){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 40;
		if (v.getId() == R.id.imageF40){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 41;
		if (v.getId() == R.id.imageF41){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 42;
		if (v.getId() == R.id.imageF42){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 43;
		if (v.getId() == R.id.imageF43){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 44;
		if (v.getId() == R.id.imageF44){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 45;
		if (v.getId() == R.id.imageF45){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 46;
		if (v.getId() == R.id.imageF46){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 47;
		if (v.getId() == R.id.imageF47){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 48;
		if (v.getId() == R.id.imageF48){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 49;
		if (v.getId() == R.id.imageF49){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 50;
		if (v.getId() == R.id.imageF50){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 51;
		if (v.getId() == R.id.imageF51){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 52;
		if (v.getId() == R.id.imageF52){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 53;
		if (v.getId() == R.id.imageF53){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 54;
		if (v.getId() == R.id.imageF54){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 55;
		if (v.getId() == R.id.imageF55){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 56;
		if (v.getId() == R.id.imageF56){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 57;
		if (v.getId() == R.id.imageF57){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 58;
		if (v.getId() == R.id.imageF58){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 59;
		if (v.getId() == R.id.imageF59){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 60;
		if (v.getId() == R.id.imageF60){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 61;
		if (v.getId() == R.id.imageF61){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 62;
		if (v.getId() == R.id.imageF62){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		n = 63;
		if (v.getId() == R.id.imageF63){ if (data.click_valido(n)>0 ){if ( data.click_valido(n) == 1 ){ m = n; op = 1;}else if ( data.click_valido(n) == 2 ){ m = n; op = 2; }}}
		
		// Type 1 tap: the square index goes to data.setValidosClick along with all 64 squares.
		if (op == 1){
			data.setValidosClick(m, 
					imageF0,imageF1,imageF2,imageF3,imageF4,imageF5,imageF6,imageF7,
					imageF8,imageF9,imageF10,imageF11,imageF12,imageF13,imageF14,imageF15,
					imageF16,imageF17,imageF18,imageF19,imageF20,imageF21,imageF22,imageF23,
					imageF24,imageF25,imageF26,imageF27,imageF28,imageF29,imageF30,imageF31,
					imageF32,imageF33,imageF34,imageF35,imageF36,imageF37,imageF38,imageF39,
					imageF40,imageF41,imageF42,imageF43,imageF44,imageF45,imageF46,imageF47,
					imageF48,imageF49,imageF50,imageF51,imageF52,imageF53,imageF54,imageF55,
					imageF56,imageF57,imageF58,imageF59,imageF60,imageF61,imageF62,imageF63);
		}else if (op == 2){
			// Type 2 tap: only square m is marked "2", so only the chosen destination stays
			// highlighted while the move request is pending.
			String arr_clear2[] = ("0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_"+
			"0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_0_").split("[_]"); //dejo fondos transparentes, sin validos
			arr_clear2[m] = "2";
			data.resalta_validos(arr_clear2,
					imageF0,imageF1,imageF2,imageF3,imageF4,imageF5,imageF6,imageF7,
					imageF8,imageF9,imageF10,imageF11,imageF12,imageF13,imageF14,imageF15,
					imageF16,imageF17,imageF18,imageF19,imageF20,imageF21,imageF22,imageF23,
					imageF24,imageF25,imageF26,imageF27,imageF28,imageF29,imageF30,imageF31,
					imageF32,imageF33,imageF34,imageF35,imageF36,imageF37,imageF38,imageF39,
					imageF40,imageF41,imageF42,imageF43,imageF44,imageF45,imageF46,imageF47,
					imageF48,imageF49,imageF50,imageF51,imageF52,imageF53,imageF54,imageF55,
					imageF56,imageF57,imageF58,imageF59,imageF60,imageF61,imageF62,imageF63);
			// m is between 0 and 63 here, because op is 2 only when some square's id matched.
			clickFicha2(m);	
		}
	}
}

/**
 * Click gate: closes the gate, and mHabilitarClick reopens it 800 ms later, so a second tap inside
 * that window sends nothing. The clock goes to -1 so it shows 0 until a reply sets a new value. An
 * accepted reply whose field 1 is not "error" is processed with reload false, so it does not start
 * a second poll loop.
 */
public void clickFicha2(int pos){ 
	if (data.getClickHabilitado()){
		data.setClickHabilitado(false); 
		// Any earlier re-enable is removed before posting, so only one is pending and the 800 ms
		// counts from this tap.
		mHandlerClick.removeCallbacks(mHabilitarClick);
		mHandlerClick.postDelayed(mHabilitarClick, 800);
		data.setTiempoRestante(-1); //Set timer Neutro, hasta recibir respuesta
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case HttpConnection.DID_ERROR : 
						Toast.makeText(getApplicationContext(),globalapp.get_lang(133)+"...", Toast.LENGTH_SHORT).show();
						break;
					case HttpConnection.DID_SUCCEED : 
						String response = (String) msg.obj; 
						if (globalapp.response_ok(response)){
							String[] arreglo = response.split("[|]");
							if (!arreglo[1].equals("error")){api_game_procesa(response.toString(),false);}
						}else{
							Toast.makeText(getApplicationContext(),globalapp.get_lang(133)+"...", Toast.LENGTH_SHORT).show();
						}	
						break;
				}
    		}
		};
		// action=1 is a move; desde comes from the selection stored in datagame, and hasta is the
		// tapped square.
		new HttpConnection(handler).get(globalapp.url+"php/accion.php?action=1&desde="+data.getMueveDesde()+"&hasta="+pos);
	}
}

/**
 * action=2 sends the draw choice. op 1 comes from the menu offer and the yes button, op 0 from the
 * no button. The reply is handled the same way as a move reply.
 */
public void clickTables(int op){
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case HttpConnection.DID_ERROR : 
					Toast.makeText(getApplicationContext(),globalapp.get_lang(133)+"...", Toast.LENGTH_SHORT).show();
					break;
				case HttpConnection.DID_SUCCEED : 
					String response = (String) msg.obj; 
					if (globalapp.response_ok(response)){
						String[] arreglo = response.split("[|]");
						if (!arreglo[1].equals("error")){api_game_procesa(response.toString(),false);}
					}else{
						Toast.makeText(getApplicationContext(),globalapp.get_lang(133)+"...", Toast.LENGTH_SHORT).show();
					}	
					break;
			}
		}
	};
	new HttpConnection(handler).get(globalapp.url+"php/accion.php?action=2&op="+op);
}

// Click Foto/Nombre
public void click_imgPlayer1(View v){
	// Opens the history for the local user's id, using the name now shown for player 1.
	globalapp.mostrar_historial(game.this,globalapp.user_uid,textP1_name.getText().toString()); 
}

public void click_imgPlayer2(View v){
	// Opens the history for the opponent's id, using the name now shown for player 2.
	globalapp.mostrar_historial(game.this,globalapp.player2_id,textP2_name.getText().toString());
}

// ClicMessage
public void clickMessage(View view){
    // Chat dialog: a text field above the history, which is stored as HTML and rendered with
    // Html.fromHtml. Opening it resets the message button to black, which clears the new-message
    // highlight.
    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
    LinearLayout layout_principal = new LinearLayout(this);
	layout_principal.setOrientation(LinearLayout.VERTICAL);
	
	ScrollView scroll = new ScrollView(this);  
    scroll.setVerticalScrollBarEnabled(true);
    scroll.setHorizontalScrollBarEnabled(false);   
	layout_principal.addView(scroll);
		
	final EditText input = new EditText(this);
	TextView mensajes = new TextView(this);
	mensajes.setTextColor(Color.WHITE);

	LinearLayout layout_contenido = new LinearLayout(this);
	scroll.addView(layout_contenido);	
	
	layout_contenido.setOrientation(LinearLayout.VERTICAL);
	layout_contenido.addView(input);     
	layout_contenido.addView(mensajes);
	mensajes.setText(Html.fromHtml(data.getMsgChat())); 
	
	alert.setView(layout_principal);
 
	alert.setPositiveButton(globalapp.get_lang(67), new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	    	String value = input.getText().toString().trim(); 

			// Validar con TextUtils
			value = TextUtils.htmlEncode(value);
	    	// Example: "  hi there " is trimmed to "hi there", htmlEncode leaves it as is, and
	    	// this step gives "hi%20there". Uri.encode("hi there") then sends it as hi%20there,
	    	// and the history shows "hi there".
	    	value = value.replace(" ","%20"); 
	    	
	    	String msg_output = value.toString(); 
	    	
	    	// Input that is blank after trimming sends nothing; the dialog still closes below.
	    	if (!(value.equals(""))){
				Handler handler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						switch(msg.what){
							case HttpConnection.DID_ERROR : 
								Toast.makeText(getApplicationContext(),globalapp.get_lang(160), Toast.LENGTH_SHORT).show();
								break;
							case HttpConnection.DID_SUCCEED : 
								String response = (String) msg.obj; 
								if (globalapp.response_ok(response)){
									String[] arr = response.split("[|]");
									if (!arr[1].equals("ok")){
										Toast.makeText(getApplicationContext(),globalapp.get_lang(160), Toast.LENGTH_SHORT).show();
									}else{
										// The entry keeps the HTML-encoded text with %20 turned
										// back into spaces. When Html.fromHtml renders it, encoded
										// characters such as &lt; show as the original characters.
										data.addMsgChat("<b><u>"+globalapp.get_lang(135)+"</u></b>: "+msg_output.toString().replace("%20"," ")); 
									}
								}	
								break;
						}
		    		}
				};
				// the encoded text may contain '&', '#' or '+', so it is escaped for the query string
				new HttpConnection(handler).get(globalapp.url+"php/android_send_chatgame.php?msg="+Uri.encode(value.replace("%20"," "))); 
	    	} 
	    	// Runs whether or not a request was sent; the reply is handled after the dialog has
	    	// closed.
	    	dialog.cancel();	    	
	    }
	});

	alert.setNegativeButton(globalapp.get_lang(13), new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	      	dialog.cancel();
	    }
	});
 
	// The title is a fixed string, not a get_lang entry.
	alert.setTitle("Game chat");	
	try{
		alert.show();
	}catch (Exception e){
		
	}
	// Runs even if show() failed, so the new-message highlight is cleared on every tap.
	buttonMessage.setBackgroundResource(R.drawable.button_black);
}

public void click_continuar(){
	// Sent only while the player state is 2; on any network or reply failure it calls itself again
	// after 500 ms.
	if (data.getPlayerState() == 2){
		// The clock shows 0 until a reply sets a new value.
		data.setTiempoRestante(-1); //Set timer Neutro, hasta recibir respuesta
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case HttpConnection.DID_ERROR : 
						// postDelayed belongs to this Handler. The retry calls click_continuar
						// again, and that call does nothing once the player state is no longer 2,
						// so the retries stop on their own.
						postDelayed(new Runnable() { public void run() { click_continuar(); } }, 500);
						break;
					case HttpConnection.DID_SUCCEED : 
						String response = (String) msg.obj; 
						if (globalapp.response_ok(response)){
							String[] arreglo = response.split("[|]");
							if (!arreglo[1].equals("error")){api_game_procesa(response.toString(),false);}
						}else{
							postDelayed(new Runnable() { public void run() { click_continuar(); } }, 500);
						}	
						break;
				}
    		}
		};
		new HttpConnection(handler).get(globalapp.url+"php/accion.php?action=3");
	}
}

/**
 * Applies one server reply to the screen. The reply is split on pipes: field 1 is the action and
 * the last field must be "endok". Field 19 is an update stamp that must be larger than the stored
 * one. reload is true only on the poll path, and then the next poll is scheduled at the end.
 */
public void api_game_procesa(String salida, boolean reload){
	if (data.getJugando()){ 
		String[] arreglo; 
		String accion,check_string;
		arreglo = salida.split("[|]");
		accion = arreglo[1];
		// A reply cut short does not end with "endok", so it fails the check below and is ignored.
		check_string = arreglo[arreglo.length-1];
		try{ 
			// Example: with a stored stamp of 100, a reply stamped 100 is ignored and one stamped
			// 101 is applied. This drops duplicate or out-of-order replies from the poll and the
			// action requests. The catch below also covers a failed parse or a missing field, and
			// the next poll is still scheduled.
			if (accion.equals("game") && check_string.equals("endok") && (data.getGameLastUpdate()<Long.parseLong(arreglo[19])) ){
				
				data.setGameLastUpdate(Long.parseLong(arreglo[19])); // set LastUpdate
				reintentos = 0;

				data.setGameState(arreglo[2]);
				// State 1 redraws the running game; state 2 shows the final result.
				if (data.getGameState()==1){
					// Checked before setFichas replaces the stored pieces, so the sound plays only
					// when the board changed.
					if (!data.getFichas().equals(arreglo[11])){ playBeep_Ficha();}
					
					// Fields 15 and 16 are compared with the counts stored before setTimeOut runs
					// below. Example: stored 1 and reply 2 shows a toast with 2 out of
					// globalapp.max_timeout and plays the error sound.
					if (Integer.parseInt(arreglo[15]) > data.getP1TimeOut()){
						Toast.makeText(game.this.getApplicationContext(),arreglo[5]+": "+globalapp.get_lang(136)+" " +Integer.parseInt(arreglo[15])+" "+globalapp.get_lang(188)+" "+globalapp.max_timeout+" "+globalapp.get_lang(189), Toast.LENGTH_LONG).show();
						playBeep_Error();
					}
					if ((Integer.parseInt(arreglo[16]) > data.getP2TimeOut())){ 
						Toast.makeText(game.this.getApplicationContext(),arreglo[6]+": "+globalapp.get_lang(136)+" " +Integer.parseInt(arreglo[16])+" "+globalapp.get_lang(188)+" "+globalapp.max_timeout+" "+globalapp.get_lang(189), Toast.LENGTH_LONG).show();
						playBeep_Error();
					}	

					// Checked before setTurno: a turn going from 0 to 1 beeps and allows one draw
					// offer again.
					if (data.getTurno()==0 && arreglo[12].equals("1")){ playBeep_Turno(); st_show_tables = 1;}
					try{ // ( Variable local st_show_tables, para mostrar tables cuando alguien mueva )
							// The draw prompt opens when field 23 is 1 while the stored opponent
							// flag was 0, the prompt is not already showing, and st_show_tables is
							// 1. A stored own flag of 1 that field 22 now reports as 0 shows toast
							// 217. A parse error here skips only these notices.
							if ((data.getP2Tablas()==0) && (st_show_tables==1) && (Integer.parseInt(arreglo[23])==1) && (alert_tablas.isShowing()==false ) ){ showTablas(); st_show_tables = 0;}
							if ((data.getP1Tablas()==1) && (Integer.parseInt(arreglo[22])==0) ){ Toast.makeText(getApplicationContext(),globalapp.get_lang(217),Toast.LENGTH_SHORT).show();}
					}catch (Exception e){}
					
					// Stored only after the checks above, which need the previous flags.
					data.setTablas(Integer.parseInt(arreglo[22]),Integer.parseInt(arreglo[23])); 
					data.setTurno(Integer.parseInt(arreglo[12]),imageTurno);
					data.setFichas(arreglo[11],
							imageF0,imageF1,imageF2,imageF3,imageF4,imageF5,imageF6,imageF7,
							imageF8,imageF9,imageF10,imageF11,imageF12,imageF13,imageF14,imageF15,
							imageF16,imageF17,imageF18,imageF19,imageF20,imageF21,imageF22,imageF23,
							imageF24,imageF25,imageF26,imageF27,imageF28,imageF29,imageF30,imageF31,
							imageF32,imageF33,imageF34,imageF35,imageF36,imageF37,imageF38,imageF39,
							imageF40,imageF41,imageF42,imageF43,imageF44,imageF45,imageF46,imageF47,
							imageF48,imageF49,imageF50,imageF51,imageF52,imageF53,imageF54,imageF55,
							imageF56,imageF57,imageF58,imageF59,imageF60,imageF61,imageF62,imageF63);
					
					// Field 20 becomes the valid-move data that click_valido and setValidosClick
					// read on the next tap.
					data.setValidos(arreglo[20]);
					data.setPlayerState(Integer.parseInt(arreglo[17]));
					data.setPlayer(Integer.parseInt(arreglo[13]),imageP1F,imageP2F);
					data.setPic(arreglo[7],arreglo[8],imageP1,imageP2);
					data.setName(arreglo[5], arreglo[6], textP1_name, textP2_name); 
					data.setTimeOut(Integer.parseInt(arreglo[15]), Integer.parseInt(arreglo[16]));
					data.setPuntos(Integer.parseInt(arreglo[9]), Integer.parseInt(arreglo[10]), textP1_points, textP2_points);
					// Field 14 becomes the clock value. The clock loop is removed and posted
					// again, so only one tick chain runs and it starts 650 ms after each update.
					data.setTiempoRestante(Integer.parseInt(arreglo[14]));
					data.setTimeOut(Integer.parseInt(arreglo[15]), Integer.parseInt(arreglo[16]));
					mHandlerTime.removeCallbacks(mUpdateTime); 
					mHandlerTime.postDelayed(mUpdateTime,650); 
				}else if (data.getGameState()==2){
					// Polling stops here. Fields 9 and 10 are compared to pick win, loss or a tie
					// message (key 213). If either is the string "999", message 37 replaces the
					// score text.
					data.setJugando(false); 
					AlertDialog.Builder builder = new AlertDialog.Builder(game.this);
		    	    if (Integer.parseInt(arreglo[9])>Integer.parseInt(arreglo[10])){
		    	    	if (!arreglo[9].equals("999") && !arreglo[10].equals("999")){
		    	    		builder.setMessage(globalapp.get_lang(35)+" "+arreglo[9]+" | "+arreglo[10]);
		    	    		// Only a win with normal scores fills the globalapp publish fields,
		    	    		// with the opponent's picture and the final scores.
		    	    		globalapp.facebook_publish = true;
							globalapp.facebook_publish_url = globalapp.url_facebook_publish;
							globalapp.facebook_publish_img = globalapp.player2_pic; //el rival
							globalapp.facebook_publish_title = globalapp.user_firstname+" "+globalapp.get_lang(193); // Yo			
							globalapp.facebook_publish_description = globalapp.get_lang(194)+" "+arreglo[9]+" "+globalapp.get_lang(81)+" "+arreglo[10]+" "+globalapp.get_lang(80)+" "+globalapp.player2_name+". "+globalapp.get_lang(195);
		    	    	}else{
		    	    		builder.setMessage(globalapp.get_lang(35)+" "+globalapp.get_lang(37));
		    	    	}
		    	    }else if (Integer.parseInt(arreglo[9])<Integer.parseInt(arreglo[10])){
		    	    	if (!arreglo[9].equals("999") && !arreglo[10].equals("999")){
		    	    		builder.setMessage(globalapp.get_lang(36)+" "+arreglo[9]+" | "+arreglo[10]);
		    	    	}else{
		    	    		builder.setMessage(globalapp.get_lang(36)+" "+globalapp.get_lang(37));
		    	    	}
		    	    }else{
		    	    	builder.setMessage(globalapp.get_lang(213));
		    	    }
		    	    // The result dialog cannot be cancelled; its one button closes it and calls
		    	    // quit().
		    	    builder.setCancelable(false);
		    	    builder.setNeutralButton(globalapp.get_lang(8), new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	        	   dialog.cancel();
		    	        	   quit();
		    	           }
		    	    });
		    	    builder.create().show();
				}
			}else if (accion.equals("end")){
				// Example: three "end" replies in a row with no fresh game update in between reach
				// 3. Playing then stops, toast 140 is shown and the screen closes 1.5 s later.
				reintentos += 1;
				if (reintentos==3){
					data.setJugando(false);
					Toast.makeText(getApplicationContext(),globalapp.get_lang(140), Toast.LENGTH_LONG).show();
					mHandlerQuit.postDelayed(mQuit,1500);
				}	
			}
		}catch(Exception e){}
		
		// Only the poll path passes reload true. Action replies pass false, so they update the
		// screen without starting a second poll chain.
		if (reload && data.getJugando()) { mHandlerApi.postDelayed(mUpdateApi,globalapp.delay_game); }
	}
}

/**
 * Requests api.php and sends an accepted reply to api_game_procesa with the same reload flag. A
 * reply that arrives after playing has stopped is ignored. A rejected reply retries after 500 ms
 * through this Handler's own postDelayed.
 */
public void api_game(boolean reload){
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case HttpConnection.DID_ERROR : 
					// On a connection failure (what 1) the same request is reissued after 500 ms,
					// for as long as the game is still being played.
					if (data.getJugando()) {postDelayed(new Runnable() { public void run() { api_game(reload); } }, 500);}
					break;
				case HttpConnection.DID_SUCCEED : 
					String response = (String) msg.obj;
					if (data.getJugando()){
						if (globalapp.response_ok(response)){
							api_game_procesa(response, reload);
						}else{
							postDelayed(new Runnable() { public void run() { api_game(reload); } }, 500);
						}
					}
					break;
			}
		}
	};
	// Every call makes a new HttpConnection with a fresh Handler, so each retry has its own reply
	// handler.
	new HttpConnection(handler).get(globalapp.url+"php/api.php"); 
}

}
