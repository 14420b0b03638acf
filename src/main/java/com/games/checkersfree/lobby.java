/*
 * Hosts the lobby as a tab container for six activity screens. It also runs several repeating
 * server polls, each a Runnable that re-posts itself on its own Handler. mCheckServer reloads a
 * pipe-separated configuration into globalapp fields every 60 s, and mGetUser refreshes the
 * player's stats every 30 s. mReloadGame looks for a 1-vs-1 proposal, then either opens the game
 * screen or rejects through mAbandonar, while mTorneo shows a waiting toast every 20 s. onCreate
 * starts these loops and quit() removes them all and really closes the activity; the overridden
 * finish() only asks for confirmation, and the finalizar flag decides whether onStop triggers it.
 */
package com.games.checkersfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.games.checkersfree.connection.HttpConnection;
import com.games.checkersfree.facebook.BaseDialogListener;
import com.games.checkersfree.facebook.Facebook;

public class lobby extends TabActivity {
	
    /**
     * Each loop has its own Handler so one Runnable can be cancelled without touching the others;
     * they are created with the activity, so every callback runs on the UI thread.
     */
    private Handler mHandlerCheckServer = new Handler();
    private Handler mHandlerGetUser = new Handler();
    private Handler mHandlerReloadGame = new Handler();
    private Handler mHandlerAbandonar = new Handler();
    private Handler mHandlerAlertBox = new Handler();
    private Handler mHandlerTorneo = new Handler();
    private Facebook mFacebook;
    /**
     * Exit-confirmation dialog; finish() replaces it with a new instance each time, and onPause,
     * onResume and finish cancel whichever instance is showing.
     */
    private Dialog alert_back;
    /**
     * Description for the feed post built in onCreate, taken from the "publicar" extra; it is null
     * when the extra is absent.
     */
    private String publicar="";
    /**
     * When true, onStop calls the overridden finish(), which shows the exit dialog. The help and
     * notification menu items set it false so leaving for them skips that once, and onStop then
     * sets it back to true.
     */
    private boolean finalizar = true;
    /**
     * Promo WebView, created in onCreate only when the lobby alert box is due, and placed into the
     * dialog that mAlertBox builds 2.5 s later.
     */
    private WebView wb;
    private TabHost tabHost;
    
    /**
     * Keeps re-posting itself every 20 s whatever the flag says, and shows the toast only while
     * globalapp.torneo_esperando is true; only quit() stops it.
     */
    private Runnable mTorneo = new Runnable() {
        public void run() {
        	if (globalapp.torneo_esperando){
        		Toast.makeText(getApplicationContext(),globalapp.get_lang(96)+" ("+globalapp.get_lang(45)+")", Toast.LENGTH_SHORT).show();
        	}
        	mHandlerTorneo.postDelayed(mTorneo, 20000);
        }
     };

    /**
     * The next call is scheduled 30 s later whether or not this request succeeds; get_user's own
     * 500 ms retries run alongside this cycle.
     */
    private Runnable mGetUser = new Runnable() {
        public void run() {
        	get_user();
            mHandlerGetUser.postDelayed(mGetUser, 30000);
        }
     };
     
     /** Comprobamos los datos del servidor **/
     private Runnable mCheckServer = new Runnable() {
         // Each run makes one HttpConnection request with a fresh Handler, and the next run is
         // scheduled only from that Handler's reply. The chain therefore has a single request
         // outstanding at a time.
         public void run() {
         	/** Mensaje recibido del Thread (1: fallo de conexion, 2: respuesta recibida) **/
         	Handler handler = new Handler() {     
         	    @Override
         	    public void handleMessage(Message msg) {
         	    	// a reply that comes after quit() starts nothing again
         	    	if (isFinishing()) return;
         	    	// Only these two message codes schedule another check.
         	    	switch (msg.what) {
	         	    	case HttpConnection.DID_ERROR:
	         	    		mHandlerCheckServer.postDelayed(mCheckServer, 500);
	         	    		break;
	         	    	case HttpConnection.DID_SUCCEED:
	         	    		String get_user = (String) msg.obj;
	         	    		if (globalapp.response_ok(get_user)){
	         	    			// The split pattern "[|]" matches a literal pipe, since a bare "|"
	         	    			// is regex alternation. Fields 1 to 37 are read by fixed position,
	         	    			// so the server's field order must match these indices. A shorter
	         	    			// reply throws ArrayIndexOutOfBoundsException, and a non-numeric
	         	    			// int field throws NumberFormatException, out of handleMessage
	         	    			// before the next check is posted.
	         	    			String[] temp = get_user.split("[|]");
	     	            		// globalapp.url is the base of every request and is replaced here,
	     	            		// so later requests, including this loop's next run, go to the URL
	     	            		// the server returned.
	     	            		globalapp.url = temp[1];
	     	            		globalapp.url_domain = temp[2];
	     	            		globalapp.url_uri = temp[3];
	     	            		globalapp.last_version = temp[4];
	     	            		globalapp.last_version_name = temp[5];
	     	            		globalapp.version_min = temp[6];
	     	            		globalapp.global_limite_partidos = Integer.parseInt(temp[7]);
	     	            		globalapp.delay_tables = Integer.parseInt(temp[8]);
	     	            		globalapp.delay_game = Integer.parseInt(temp[9]);
	     	            		globalapp.limite_mensajes_chat = Integer.parseInt(temp[10]);
	     	            		globalapp.porcentaje_bonus = Integer.parseInt(temp[11]);
	     	            		globalapp.delay_join = Integer.parseInt(temp[12]);
	     	            		globalapp.delay_game_iniciaapi = Integer.parseInt(temp[13]);
	     	            		globalapp.delay_game_iniciatiempo = Integer.parseInt(temp[14]);
	     	            		globalapp.delay_game_iniciastats = Integer.parseInt(temp[15]);
	     	            		globalapp.delay_chat = Integer.parseInt(temp[16]);
	     	            		globalapp.url_app_paid = temp[17];
	     	            		globalapp.url_app_promo = temp[18];
	     	            		globalapp.show_lobby_alertbox = Integer.parseInt(temp[19]);
	     	            		globalapp.show_tournament = Integer.parseInt(temp[20]);
	     	            		globalapp.limite_tiempo_jugar = Integer.parseInt(temp[21]);
	     	            		globalapp.url_app_paid_amazon = temp[22];
	     	            		globalapp.global_limite_torneos = Integer.parseInt(temp[23]);
	     	            		globalapp.show_admob_free = Integer.parseInt(temp[24]);
	     	            		globalapp.show_admob_paid = Integer.parseInt(temp[25]);
	     	            		globalapp.show_admob_amazon = Integer.parseInt(temp[26]);
	     	            		globalapp.show_admob_chat = Integer.parseInt(temp[27]);
	     	            		globalapp.show_admob_tables = Integer.parseInt(temp[28]);
	     	            		globalapp.max_hands = Integer.parseInt(temp[29]);
	     	            		globalapp.max_timeout = Integer.parseInt(temp[30]);
	     	            		globalapp.android_max_connections = Integer.parseInt(temp[31]);
	     	            		globalapp.android_so_timeout = Integer.parseInt(temp[32]);
	     	            		globalapp.android_connection_timeout = Integer.parseInt(temp[33]);
	     	            		globalapp.url_facebook_publish = temp[34];
	     	            		globalapp.moderadores = temp[35];
	     	            		// The previous text is kept so the dialog below appears only when
	     	            		// the server sends a different alert, not on every 60 s refresh.
	     	            		String text_alert_ant = globalapp.text_alert;
	     	            		globalapp.text_alert = temp[36];
	     	            		globalapp.delay_img_load = Integer.parseInt(temp[37]);
	     	            		if (!text_alert_ant.equals(globalapp.text_alert) && !globalapp.text_alert.equals("") && !globalapp.text_alert.equals("null")){
	     	            			// The alert is "title_message_flag", split on underscores. Any
	     	            			// part count other than three, for example a message that
	     	            			// itself contains an underscore, shows nothing.
	     	            			// "Notice_Servers restart_1" gives a blocking dialog titled
	     	            			// Notice.
	     	            			String[] text_alert_message = globalapp.text_alert.split("[_]");
	     	            			if (text_alert_message.length == 3){
	     	            				AlertDialog.Builder builder = new AlertDialog.Builder(lobby.this);
	     	            				builder.setTitle(text_alert_message[0]);
	     	            				builder.setMessage(text_alert_message[1]);
	     	            				// With flag "1" the back key cannot dismiss the dialog,
	     	            				// and its only button quits the lobby. Setting text_alert
	     	            				// to "null" makes the same server text count as changed
	     	            				// for a later lobby, so it is shown again there.
	     	            				if (text_alert_message[2].equals("1")){
	     	            					builder.setCancelable(false);
	     	            					builder.setNeutralButton(globalapp.get_lang(8), new DialogInterface.OnClickListener() {
	     	            						public void onClick(DialogInterface dialog, int id) {
	     	            							globalapp.text_alert = "null";
	     	            							dialog.cancel();
	     	            							quit();
	     	            						}
	     	            					});
	     	            				}else{
	     	            					builder.setCancelable(true);
	     	            					builder.setNeutralButton(globalapp.get_lang(4), new DialogInterface.OnClickListener() {
	     	            						public void onClick(DialogInterface dialog, int id) {
	     	            							dialog.cancel();
	     	            						}
	     	            					});
	     	            				}
	     	            				
	     	            				AlertDialog alert = builder.create();
	     	            				// A failure to show the dialog is ignored, and the next
	     	            				// check is still scheduled below.
	     	            				try{
	     	            					alert.show();
	     	            				}catch(Exception e){
	     	            				}
	     	            			}
	     	            		}
	         	            	// A valid reply waits 60 s; a reply rejected by response_ok
	         	            	// retries after 500 ms, the same as a connection error.
	         	            	mHandlerCheckServer.postDelayed(mCheckServer, 60000);
	         	    		}else{
	         	    			mHandlerCheckServer.postDelayed(mCheckServer, 500);
	         	    		}
	         	    		break;
         	    	}
         	    }
         	};
     		HttpConnection oCon = new HttpConnection(handler);
			oCon.get(globalapp.url+"android_config_server.php");
         }
      };
      
      /** Comprobamos si algún otro jugador nos propuso jugar una partida 1 vs 1 **/
      private Runnable mReloadGame = new Runnable() {
          public void run() {
          	/** Mensaje recibido del Thread (1: fallo de conexion, 2: respuesta recibida) **/
          	Handler handler = new Handler() {     
          	    @Override
          	    public void handleMessage(Message msg) {
          	    	if (isFinishing()) return;
          	    	switch (msg.what) {
	         	    	case HttpConnection.DID_ERROR:
	         	    		// A failure or a bad reply is retried after 500 ms; a reply without a
	         	    		// proposal polls again 10 s later, and answering one resumes the polling.
	         	    		mHandlerReloadGame.postDelayed(mReloadGame, 500);
	         	    		break;
	         	    	case HttpConnection.DID_SUCCEED:
	         	    		String reload_game = (String) msg.obj;
	         	    		if (globalapp.response_ok(reload_game)){
		         	            // With "ok", positions 2 to 6 carry the opponent id, name,
		         	            // picture, points and the game id. These are stored in globalapp
		         	            // before the question is asked, so the game activity opened on
		         	            // acceptance can read them from there.
		         	            String salida[] = reload_game.split("[|]");
		         	            if(salida[1].equals("ok")){
		         	            	globalapp.player2_id = salida[2];
		         	            	globalapp.player2_name = salida[3];
		         	            	globalapp.player2_pic = salida[4];
		         	            	globalapp.player2_points = salida[5];
		         	            	globalapp.game_id = salida[6];
		         	            	
		         	            	// The dialog cannot be dismissed with back, and no poll is
		         	            	// scheduled while it is open, so polling resumes only when one
		         	            	// of the two buttons is pressed.
		         	            	AlertDialog.Builder builder = new AlertDialog.Builder(lobby.this);
		         	            	builder.setMessage(globalapp.get_lang(150));
		         	            	builder.setCancelable(false);
		         	            	builder.setPositiveButton(globalapp.get_lang(148), new DialogInterface.OnClickListener() {
		         	            		public void onClick(DialogInterface dialog, int id) {
		         	            			dialog.cancel();
		         	            			// The next poll is queued 10 s ahead before the game
		         	            			// screen opens, so polling continues while the game is
		         	            			// in front.
		         	            			mHandlerReloadGame.postDelayed(mReloadGame, 10000);
		        	            		    Intent myIntent = new Intent(getApplicationContext(), game.class);
		        	            		    startActivityForResult(myIntent, 0);
		         	            		}
		         	            	});
		         	            	builder.setNegativeButton(globalapp.get_lang(149), new DialogInterface.OnClickListener() {
		         	            		public void onClick(DialogInterface dialog, int id) {
		         	            			// Rejecting sends php/android_abandon_game.php through
		         	            			// mAbandonar after 500 ms and resumes polling in 10 s.
		         	            			mHandlerAbandonar.postDelayed(mAbandonar, 500);
		         	            			mHandlerReloadGame.postDelayed(mReloadGame, 10000);
		         	            			dialog.cancel();
		         	            		}
		         	            	});
		         	            	
		         	            	AlertDialog alert = builder.create();
		         	            	alert.show();
		         	            }else{
		         	            	mHandlerReloadGame.postDelayed(mReloadGame, 10000);
		         	            }
	         	    		}else{
	         	    			mHandlerReloadGame.postDelayed(mReloadGame, 500);
	         	    		}
	         	    		break;
          	    	}
          	    }
          	};
          	HttpConnection oCon = new HttpConnection(handler);
  			oCon.get(globalapp.url+"php/android_reload_game.php");
         }
      };
      
      /** Abandonamos la propuesta de jugar partida 1 vs 1 de otro jugador
       */
      private Runnable mAbandonar = new Runnable() {
          // Repeats the abandon request every 500 ms until a reply passes response_ok, with no
          // limit on the number of attempts; quit() removes a pending retry.
          public void run() {
        	  Handler handler = new Handler() {     
            	    @Override
            	    public void handleMessage(Message msg) {
            	    	switch (msg.what) {
	         	    	case HttpConnection.DID_ERROR:
	         	    		mHandlerAbandonar.postDelayed(mAbandonar, 500);
	         	    		break;
	         	    	case HttpConnection.DID_SUCCEED:
	         	    		String abandonar = (String) msg.obj;
	         	    		if (!globalapp.response_ok(abandonar)){
	         	    			mHandlerAbandonar.postDelayed(mAbandonar, 500);
	         	    		}
	         	    		break;
            	    	}
            	    }
            };
        	HttpConnection oCon = new HttpConnection(handler);
        	oCon.get(globalapp.url+"php/android_abandon_game.php");
          }
       };
      
      private Runnable mAlertBox = new Runnable() {
          public void run() {
        	  	// Builds a translucent, title-less dialog with a close button above the promo
        	  	// page. It relies on wb being set, and onCreate creates wb in the same UI-thread
        	  	// pass that posts this runnable 2.5 s ahead.
        	  	final Dialog alert = new Dialog(lobby.this, android.R.style.Theme_Translucent_NoTitleBar);
        		
                /** Añadimos los parametros al dialog **/
        		LinearLayout.LayoutParams parametros = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
        		
    	        /** Creo un contenedor principal **/
    	        LinearLayout layout_contenido = new LinearLayout(lobby.this);
    	        layout_contenido.setOrientation(LinearLayout.VERTICAL);
    	        
    	        /** Boton continuar **/
    	        Button continuar = new Button(lobby.this);
    	        continuar.setText(globalapp.get_lang(4));
    	        continuar.setBackgroundResource(R.drawable.button_green);
                continuar.setTextColor(0xFFFFFFFF);
    	        View.OnClickListener clickContinuar = new View.OnClickListener(){
    	            public void onClick(View v) {
    	            	alert.cancel();
    	            }
    	        };
    	        continuar.setOnClickListener(clickContinuar);
    	        LinearLayout.LayoutParams parametros2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    	        layout_contenido.addView(continuar, parametros2);
    	        
    	        /** Añadimos el wv **/
    	        layout_contenido.addView(wb, parametros);
    	        
    	        layout_contenido.setPadding(20,20,20,20);
    	        alert.setContentView(layout_contenido);
    	        alert.show();
          }
       };
       
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the tabs, styles the selected one and reads the launch extras. It then starts the
        // loops with staggered first delays (user data 0.5 s, challenges 1 s, tournament toast 20
        // s, config 60 s) and may open a feed-post dialog.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobby);
        
    	/** Reseteamos algunas funciones por si acaso se quedaron activas **/
    	mHandlerCheckServer.removeCallbacks(mCheckServer);
        mHandlerGetUser.removeCallbacks(mGetUser);
        mHandlerReloadGame.removeCallbacks(mReloadGame);
        mHandlerAbandonar.removeCallbacks(mAbandonar);
        mHandlerTorneo.removeCallbacks(mTorneo);
        
        /** Configuramos Facebook **/
        mFacebook = new Facebook(login.APP_ID);
        // Starts as an empty dialog so onPause and onResume can call isShowing() on it before
        // finish() builds the real one.
        alert_back = new Dialog(lobby.this, android.R.style.Theme_Dialog);
        
        /** Recurso imagen **/
        Resources res = getResources();
        
        /** Configuración del Intent para la primera tab **/
        Intent intentTab1 = new Intent().setClass(this, lobby_online.class);
        
        /** Configuración del Intent para la segunda tab **/
        Intent intentTab2 = new Intent().setClass(this, lobby_ranking.class);
        
        /** Configuración del Intent para la tercera tab **/
        Intent intentTab3 = new Intent().setClass(this, lobby_profile.class);
        
        /** Configuración del Intent para la cuarta tab **/
        Intent intentTab4 = new Intent().setClass(this, lobby_tables.class);
        
        /** Configuración del Intent para la sexta tab **/
        Intent intentTab6 = new Intent().setClass(this, lobby_chat.class);
        
        /** Configuración del Intent para la septima tab **/
        Intent intentTab7 = new Intent().setClass(this, lobby_torneo.class);
        
        /** Obtenemos la instancia del control TabHost **/
        tabHost = (TabHost) findViewById(android.R.id.tabhost);

        /** Creamos las tabs que se van a usar **/
        TabHost.TabSpec TabSpec1 = tabHost.newTabSpec("tid1");
        // Every spec uses the tag "tid1"; tabs in this class are selected by index through
        // setCurrentTab, not by tag.
        TabHost.TabSpec TabSpec2 = tabHost.newTabSpec("tid1");
        TabHost.TabSpec TabSpec3 = tabHost.newTabSpec("tid1");
        TabHost.TabSpec TabSpec4 = tabHost.newTabSpec("tid1");
        TabHost.TabSpec TabSpec6 = tabHost.newTabSpec("tid1");
        TabHost.TabSpec TabSpec7 = tabHost.newTabSpec("tid1");

        /** Indicamos el nombre y añadimos una imagen a las tabs **/
        TabSpec1.setIndicator(globalapp.get_lang(56), res.getDrawable(R.drawable.users32)).setContent(intentTab1);
        TabSpec2.setIndicator(globalapp.get_lang(57), res.getDrawable(R.drawable.linedpaper32)).setContent(intentTab2);
        TabSpec3.setIndicator(globalapp.get_lang(65), res.getDrawable(R.drawable.contactcard32)).setContent(intentTab3);
        TabSpec4.setIndicator(globalapp.get_lang(94), res.getDrawable(R.drawable.check32_2)).setContent(intentTab4);
        TabSpec6.setIndicator(globalapp.get_lang(66), res.getDrawable(R.drawable.chat32)).setContent(intentTab6);
        TabSpec7.setIndicator(globalapp.get_lang(164), res.getDrawable(R.drawable.torneo32)).setContent(intentTab7);

        /** Añadimos las tabs a la instancia del TabHost **/
        tabHost.addTab(TabSpec1);
        // Tabs are added as online, ranking, profile, chat, tables, and tournament last, giving
        // indices 0 to 4 plus 5 when tournaments are shown. The spec variable numbers do not match
        // these indices.
        tabHost.addTab(TabSpec2);
        tabHost.addTab(TabSpec3);
        tabHost.addTab(TabSpec6);
        tabHost.addTab(TabSpec4);

        // Uses whatever value globalapp holds when the lobby is created; the later config refresh
        // does not add or remove this tab.
        if (globalapp.show_tournament == 1){
            tabHost.addTab(TabSpec7);
        }
        
        /** Establecemos el estilo para cada TAB **/
        for(int i=0;i<tabHost.getTabWidget().getTabCount();i++) {
        	// Every tab first gets the dim background and a grey 11 sp title; the tab current
        	// after adding, index 0, is then highlighted below.
        	tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#33FFFFFF"));
        	TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
        	tv.setTextColor(Color.parseColor("#333333"));
        	tv.setTextSize(11);
        }
        TextView tv = (TextView) tabHost.getCurrentTabView().findViewById(android.R.id.title);
	  	tv.setTextColor(Color.parseColor("#000000"));
	  	tv.setTextSize(11);
	  	tabHost.getCurrentTabView().setBackgroundColor(Color.parseColor("#88FFFFFF"));
	  	// On each change, every tab is reset to the dim style and only the new current tab is
	  	// highlighted. Text size is left as set once above.
	  	tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String id) {
                for(int i=0;i<tabHost.getTabWidget().getTabCount();i++){
                	tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#33FFFFFF"));
                	TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                	tv.setTextColor(Color.parseColor("#333333"));
                }
                TextView tv = (TextView) tabHost.getCurrentTabView().findViewById(android.R.id.title);
    		  	tv.setTextColor(Color.parseColor("#000000"));
                tabHost.getCurrentTabView().setBackgroundColor(Color.parseColor("#88FFFFFF"));
            }
        });
        
    	/** Tab seleccionada **/
    	int tab_select = getIntent().getIntExtra("tab_select",4);
    	int publicar_st = getIntent().getIntExtra("publicar_st",0);
    	publicar = getIntent().getStringExtra("publicar");    	
    	tabHost.setCurrentTab(tab_select);
    	
    	/** Comienza a obtener los datos del servidor **/
    	mHandlerCheckServer.postDelayed(mCheckServer, 60000);
    	mHandlerGetUser.postDelayed(mGetUser, 500);
    	mHandlerReloadGame.postDelayed(mReloadGame, 1000);
    	
    	// The global flag is set before posting, so a recreated lobby in the same process does not
    	// show the promo again.
    	if (globalapp.show_lobby_alertbox == 1 && !globalapp.showed_lobby_alertbox){
        	globalapp.showed_lobby_alertbox = true;
    		mHandlerAlertBox.postDelayed(mAlertBox, 2500);
    		wb = new WebView(this);
            // The promo page receives the user's language, id and shop as query parameters.
            wb.loadUrl(globalapp.url+"php/android_lobby_promo_v13.php?lang="+globalapp.user_lang+"&user_id="+globalapp.user_uid+"&shop="+globalapp.shop);
    	}
    	
    	/** Publicamos si es necesario **/
    	if (publicar_st == 1){
    		// With publicar_st equal to 1, a stream.publish dialog opens. The link depends on
    		// globalapp.shop, and any shop other than "android" or "amazon" gets no link.
    		Bundle parameters = new Bundle();
            parameters.putString("app_id", login.APP_ID);
            parameters.putString("picture",  globalapp.url+"images/logo_fb.jpg");
            if (globalapp.shop.equals("android")){
            	parameters.putString("link", "https://market.android.com/details?id=com.games.checkersfull");
            }else if (globalapp.shop.equals("amazon")){
            	parameters.putString("link", globalapp.url_app_paid_amazon);
            }
            parameters.putString("name", globalapp.get_lang(142));
            parameters.putString("description", publicar);
            parameters.putString("caption", globalapp.user_firstname+" "+globalapp.get_lang(163));
            mFacebook.dialog(lobby.this, "stream.publish", parameters, new SampleDialogListener());
    	}
    	
    	/** Reseteamos el estado de espera de torneo y lanzamos
    	 * el aviso periódico mTorneo
    	**/
    	globalapp.torneo_esperando = false;
    	globalapp.torneo_esperando_cancel = false;
    	mHandlerTorneo.postDelayed(mTorneo, 20000);
    }
    
    @Override
    public void onStop() {
    	// With finalizar true, leaving the lobby goes through the overridden finish(), which shows
    	// the exit confirmation instead of closing. With false, the one-time skip is used up and
    	// reset.
    	if (finalizar){
    		finish();
    	}else{
    		finalizar = true;
    	}
    	super.onStop();
    }
    
    @Override
    public void onPause() {
    	// Closes an exit confirmation still on screen when the lobby is paused; errors from the
    	// dialog are ignored.
    	try{
        	if (alert_back.isShowing()){
        		alert_back.cancel();
        	}
    	}catch(Exception e){
    		
    	}
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	try{
        	if (alert_back.isShowing()){
        		alert_back.cancel();
        	}
    	}catch(Exception e){
    		
    	}
    	
    	/** Si necesitamos publicar **/
    	if (globalapp.facebook_publish && globalapp.user_red.equals("facebook")){
    		// The flag is cleared before the dialog opens, so a pending post is offered only once,
    		// and only to users on the facebook network.
    		globalapp.facebook_publish = false;
    		
    		Bundle parameters = new Bundle();
            parameters.putString("app_id", login.APP_ID);
            parameters.putString("picture", globalapp.facebook_publish_img);
            // The link follows the shop the same way as in onCreate, but the android case uses the
            // URL from globalapp.facebook_publish_url.
            if (globalapp.shop.equals("android")){
            	parameters.putString("link", globalapp.facebook_publish_url);
            }else if (globalapp.shop.equals("amazon")){
            	parameters.putString("link", globalapp.url_app_paid_amazon);
            }
            parameters.putString("name", globalapp.get_lang(142));
            parameters.putString("caption", globalapp.facebook_publish_title);
            parameters.putString("description", globalapp.facebook_publish_description);
            mFacebook.dialog(lobby.this, "stream.publish", parameters, new SampleDialogListener());
    	}
    	
    	super.onResume();
    }
    
    @Override
    public void finish() {
    	// This override never calls super.finish(), so every call to finish(), including the one
    	// from onStop, only shows a dialog. Continue just closes the dialog; the second button
    	// calls quit(), which is the path that really closes the lobby.
    	try{
        	if (alert_back.isShowing()){
        		alert_back.cancel();
        	}
    	}catch(Exception e){
    		
    	}
    	
    	// A new dialog is built each time, so both click listeners act on the instance that is
    	// shown.
    	alert_back = new Dialog(lobby.this, android.R.style.Theme_Dialog);
        alert_back.setTitle(globalapp.get_lang(191));
        
        LinearLayout layout_principal = new LinearLayout(lobby.this);
        layout_principal.setOrientation(LinearLayout.HORIZONTAL);
        layout_principal.setPadding(5, 5, 5, 5);
        
        Button continuar = new Button(lobby.this);
        continuar.setText(globalapp.get_lang(4));
        continuar.setBackgroundResource(R.drawable.button_black);
        continuar.setTextColor(0xFFFFFFFF);
        View.OnClickListener clickContinuar = new View.OnClickListener(){
            public void onClick(View v) {
            	alert_back.cancel();
            }
        };
        continuar.setOnClickListener(clickContinuar);
        
        Button cancelar = new Button(lobby.this);
        cancelar.setText(globalapp.get_lang(192));
        cancelar.setBackgroundResource(R.drawable.button_black);
        cancelar.setTextColor(0xFFFFFFFF);
        View.OnClickListener clickCancelar = new View.OnClickListener(){
            public void onClick(View v) {
            	alert_back.cancel();
            	finalizar = true;
            	quit();
            }
        };
        cancelar.setOnClickListener(clickCancelar);
        
        layout_principal.addView(continuar);
        layout_principal.addView(cancelar);
        
        alert_back.setContentView(layout_principal);
        try{
        	alert_back.show();
    	}catch(Exception e){
    		
    	}
    }
    
    /**
     * Removes every pending polling runnable, marks tournament waiting as cancelled, then calls
     * the real Activity.finish(). Requests already in flight still deliver replies, which
     * mCheckServer and mReloadGame ignore through isFinishing().
     */
    public void quit(){
    	mHandlerCheckServer.removeCallbacks(mCheckServer);
        mHandlerGetUser.removeCallbacks(mGetUser);
        mHandlerReloadGame.removeCallbacks(mReloadGame);
        mHandlerAbandonar.removeCallbacks(mAbandonar);
        mHandlerTorneo.removeCallbacks(mTorneo);
        mHandlerAlertBox.removeCallbacks(mAlertBox);
        globalapp.torneo_esperando_cancel = true;
        super.finish();
    	super.onStop();
    }
    
    /**
     * Sends one request to php/get_user.php carrying the last measured round-trip time.
     */
    public void get_user(){
    	Handler handler = new Handler() {
    		// Captured when the Handler is built, just before the request is sent. A send at 1000
    		// ms and a valid reply at 1350 ms store 350 ms, which is reported with the next
    		// request.
    		final long ini_delay_conexion = System.currentTimeMillis();
     		
     	    @Override
     	    public void handleMessage(Message msg) {
     	    	switch (msg.what) {
	     	    	case HttpConnection.DID_SUCCEED:
                        String temp_delay = (String) msg.obj;
                        if (globalapp.response_ok(temp_delay)){
                        	globalapp.delay_conexion = System.currentTimeMillis() - ini_delay_conexion; 
                        	String[] temp = temp_delay.split("[|]");
                        	// Fields 5 to 24 are read by position; indices 2 to 4 and 10 are not
                        	// read here.
                        	if (temp[1].equals("ok")){
                        		globalapp.user_picture = temp[5];
                        		globalapp.user_puntos = temp[6];
                        		globalapp.user_partidos_jugados = temp[7];
                        		globalapp.user_partidos_ganados = temp[8];
                        		globalapp.user_partidos_perdidos = temp[9];
                        		globalapp.tournament_win = temp[11];
                        		globalapp.tournament_round = temp[12];
                        		globalapp.user_rank = temp[13];
                        		globalapp.user_rank_dia = temp[14];
                        		globalapp.user_rank_semana = temp[15];
                        		globalapp.user_rank_torneos = temp[16];
                        		globalapp.user_partidos_racha = temp[17];
                        		globalapp.user_limite_partidos = Integer.parseInt(temp[18]);
                        		
    	                		// The toast appears only when the server's value is higher than
    	                		// the stored one. With 12 stored and 15 received, 15 is stored and
    	                		// the user is told once; an equal or lower value changes nothing.
    	                		if (Integer.parseInt(temp[19]) > globalapp.user_last_pm){
    	                			globalapp.user_last_pm = Integer.parseInt(temp[19]);
    	                			Toast.makeText(getApplicationContext(), globalapp.get_lang(178), Toast.LENGTH_LONG).show();
    	                		}
                        		globalapp.user_num_pm = Integer.parseInt(temp[20]);
                        		globalapp.user_limite_torneos = Integer.parseInt(temp[21]);
                        		globalapp.user_red = temp[22];
                        		globalapp.delay_conexion_nivel = Integer.parseInt(temp[23]);
                        		globalapp.user_red_uid = temp[24];
                        	}
                        }else{
                        	// Failures and bad replies call get_user() again after 500 ms, in
                        	// addition to the 30 s cycle from mGetUser.
                        	postDelayed(new Runnable() { public void run() { get_user(); } }, 500);
                        }
     	            break;
     	    	case HttpConnection.DID_ERROR:
     	    		// The retry is posted on this per-request Handler and starts a fresh request
     	    		// with its own timer.
     	    		postDelayed(new Runnable() { public void run() { get_user(); } }, 500);
     	            break;
     	        } 
     	    }
     	};
 		HttpConnection oCon = new HttpConnection(handler);
		oCon.get(globalapp.url+"php/get_user.php?user_id="+globalapp.user_uid+"&delay_conexion="+globalapp.delay_conexion);
	}
    
    @Override
  	public boolean onCreateOptionsMenu(Menu menu) {
  		MenuInflater inflater = getMenuInflater();
  		inflater.inflate(R.menu.ini_menu, menu);
  		return true;
  	}

  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  		switch (item.getItemId()) {
  		// Friends and share leave finalizar true, so the onStop after opening them still goes
  		// through the exit confirmation.
  		case R.id.inimenu_pm:
  			globalapp.clickPM(this);
  			return true;
  		case R.id.inimenu_friends:
  			Intent myIntent = new Intent(this, lobby_friends_main.class);
        	startActivityForResult(myIntent, 0);
        	return true;
  		case R.id.inimenu_info:
  			// Opening the notification settings sets finalizar false, so the onStop that follows
  			// skips the exit confirmation.
  			finalizar = false;
	        Intent myIntent1 = new Intent(getApplicationContext(), notification_config.class);
	        startActivityForResult(myIntent1, 0);
  			return true;
  		case R.id.inimenu_share:
  			Intent share = new Intent(Intent.ACTION_SEND);
	        share.setType("text/plain");
	        String shareBody = globalapp.get_lang(218);
	        share.putExtra(Intent.EXTRA_TEXT, shareBody);
	        startActivity(Intent.createChooser(share, "Share"));
  			return true;
  		case R.id.inimenu_help:
  			finalizar = false;
	        Intent myIntent2 = new Intent(getApplicationContext(), lobby_help.class);
	        startActivityForResult(myIntent2, 0);
	        return true;
		case R.id.inimenu_exit:
  			// finalizar is set before quit(), so the onStop that follows the close also leaves the
  			// flag set.
  			finalizar = true;
  			quit();
  			return true;
        default:
  			return super.onOptionsItemSelected(item);
  		}
  	}
    
    /**
     * Used as the callback of both feed-post dialogs; completion does nothing, so the dialog's
     * result values are ignored.
     */
    public class SampleDialogListener extends BaseDialogListener {
    	@Override
        public void onComplete(Bundle values) {
    	}
    } 
}
