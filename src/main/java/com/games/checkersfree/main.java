/*
 * Drives the start-up screen through a chain of server requests, each posted on mHandler only
 * after the one before it succeeds: server config, language names, language texts, device status,
 * image cache, then mPreloadListo, which enables Continue. A connection error, or a reply that
 * globalapp.response_ok rejects, re-posts the same step after 500 ms, so a step repeats until the
 * server answers well. Results are shared through static fields of globalapp, which the language
 * and Continue handlers read later. Continue compares the installed version and the device status
 * from the server to open login, show a notice or end the process. A screen-dim wake lock is held
 * between onResume and onPause.
 */
package com.games.checkersfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.games.checkersfree.connection.HttpConnection;

import java.util.UUID;

public class main extends Activity {
	
	private Button buttonLang;
	private Button buttonContinuar;
	/**
	 * Four status boxes. check1 turns checked once the config reply is read, check2 after the
	 * language texts load, and check3 after the image preload ends. check4 shows whether the
	 * installed version is at least the server's latest. Red text marks a failed or outdated step.
	 */
	private CheckBox check1;
	private CheckBox check2;
	private CheckBox check3;
	private CheckBox check4;
 	private ProgressBar progressBar1;
 	private TextView textMensaje;
 	private TableRow tableMensaje;
    /**
     * Built from globalapp.lang_list once the language list arrives, and used by the language
     * dialog. It is null before then, which is why buttonLang stays disabled until the language
     * texts, the step after the list, have loaded.
     */
    private ArrayAdapter<String> adapter;    
    
    private PowerManager pm;
    /**
     * Created in onCreate, acquired in onResume and released in onPause, so each acquire is
     * matched by one release while the activity is in the foreground.
     */
    private PowerManager.WakeLock wl;
    
 	/**
 	 * Created during construction on the main thread, so every runnable posted here, the chain
 	 * steps and their retries, runs on the UI thread. onStop removes pending posts from this
 	 * handler.
 	 */
 	private Handler mHandler = new Handler();
    
    /**
     * Loads one image through globalapp.image_array, then moves the given progress bar forward by
     * one.
     */
    public class ThreadImages implements Runnable {
    	ImageView obj;
    	String url;
    	ProgressBar p;
    	
    	/**
    	 * Keeps the target view, the image address and the bar to advance.
    	 */
    	public ThreadImages(ImageView obj,String url, ProgressBar p ) {
            this.obj = obj;
            this.url = url;
            this.p = p;
        }
        
        public void run() {
        	
        	obj = globalapp.image_array(url, main.this);
    		// Reads the current progress and adds one, so n finished runs leave the bar n steps
    		// further than it started.
    		p.setProgress(p.getProgress()+1);
            
        }
    }
    
  /**
   * A second main-thread handler, used by the image-cache worker thread to post progress updates
   * back to the UI thread.
   */
  private Handler mHandler2 = new Handler();
    
    private Runnable mCheckServer = new Runnable() {
        @Override
        public void run() {
    		// The first three steps set progress to the fixed values 1, 2 and 3 on this scale of
    		// 20. The image-cache step later replaces the maximum with the image count.
    		progressBar1.setMax(20);	
    		
        	// Manejo el mensaje.
        	Handler handler = new Handler() {
        		// HttpConnection reports the request outcome as a message: DID_ERROR for a
        		// connection failure, or DID_SUCCEED with the reply text in msg.obj. Any other
        		// what value is ignored.
        		@Override public void handleMessage(Message msg) {
        			switch(msg.what) {
        	        case HttpConnection.DID_ERROR: // error de conexion
        	        	check1.setTextColor(Color.parseColor("#FF5555"));
        	        	// Retries the whole request after 500 ms. There is no retry limit, so the
        	        	// screen waits here until the server can be reached.
        	        	mHandler.postDelayed(mCheckServer, 500);
        	            break;
        	        case HttpConnection.DID_SUCCEED: // respuesta recibida
        	        	String result = (String)msg.obj;
       	        	
        	        	
        	        	// A reply is used only when response_ok accepts it; otherwise the else
        	        	// branch treats it like a connection error.
        	        	if (globalapp.response_ok(result)==true) {

             					check1.setChecked(true);
        	        			check1.setTextColor(Color.parseColor("#FFFFFF"));
        	        		
	                			progressBar1.setProgress(1);
	                			
	                			// va separado por "|" , primero validamos que devuelve
	                			String[] separated = result.split("[|]");	
	                			
	                			// The installed build number, kept as a string resource and parsed
	                			// as an int below, so it must contain only digits.
	                			String x = getResources().getString(R.string.version_number);
	                			
	                			// The reply is positional: index 0 holds the status and indices 1
	                			// to 37 hold the settings. A reply with fewer fields throws
	                			// ArrayIndexOutOfBoundsException, and a non-numeric field meant as
	                			// a number throws NumberFormatException, inside this handler.
	                			// Replacing globalapp.url here means every later step builds its
	                			// request on the base URL the server returns.
	                			globalapp.url = separated[1];
	                			globalapp.url_domain = separated[2];
	                			globalapp.url_uri = separated[3];
	                			globalapp.last_version = separated[4];
	                			globalapp.last_version_name = separated[5];
	                			globalapp.version_min = separated[6];
	                			globalapp.global_limite_partidos = Integer.parseInt(separated[7]);
	                			globalapp.delay_tables= Integer.parseInt(separated[8]);
	                			globalapp.delay_game= Integer.parseInt(separated[9]);
	                			globalapp.limite_mensajes_chat= Integer.parseInt(separated[10]);
	                			globalapp.porcentaje_bonus= Integer.parseInt(separated[11]);	
	                			globalapp.delay_join= Integer.parseInt(separated[12]);	
	                			globalapp.delay_game_iniciaapi= Integer.parseInt(separated[13]);
	                			globalapp.delay_game_iniciatiempo= Integer.parseInt(separated[14]);
	                			globalapp.delay_game_iniciastats= Integer.parseInt(separated[15]);	
	                			globalapp.delay_chat= Integer.parseInt(separated[16]);
	                			
	                			globalapp.url_app_paid= separated[17];
	                			globalapp.url_app_promo= separated[18];
	                			
	                			globalapp.show_lobby_alertbox = Integer.parseInt(separated[19]);
	                			globalapp.show_tournament= Integer.parseInt(separated[20]);
	                			globalapp.limite_tiempo_jugar = Integer.parseInt(separated[21]);
	                			
	                			globalapp.url_app_paid_amazon= separated[22];
	                			globalapp.global_limite_torneos= Integer.parseInt(separated[23]);
	                			globalapp.show_admob_free = Integer.parseInt(separated[24]);
	                			globalapp.show_admob_paid= Integer.parseInt(separated[25]);
	                			globalapp.show_admob_amazon = Integer.parseInt(separated[26]);
	                			globalapp.show_admob_chat= Integer.parseInt(separated[27]);
	                			globalapp.show_admob_tables = Integer.parseInt(separated[28]);
	                			
	                			
	                			globalapp.max_hands = Integer.parseInt(separated[29]);
	                			globalapp.max_timeout = Integer.parseInt(separated[30]);

	                			globalapp.android_max_connections = Integer.parseInt(separated[31]);
	                			globalapp.android_so_timeout = Integer.parseInt(separated[32]);
	                			globalapp.android_connection_timeout = Integer.parseInt(separated[33]);

	                			globalapp.url_facebook_publish = separated[34];
	                			globalapp.moderadores = separated[35];
	                			
	                			globalapp.text_alert="null";
	                			
	                			globalapp.delay_img_load = Integer.parseInt(separated[37]);
	                			
	                			// Both sides are plain integers. For example, installed 14 against
	                			// latest 15 unchecks check4 and paints it red, while installed 15
	                			// or 16 checks it and paints it white. The same comparison is made
	                			// again when Continue is pressed.
	                			int ver_actual = Integer.parseInt(x);
	                			int ver_ultima = Integer.parseInt(globalapp.last_version);
	                			
	                			if (ver_actual >= ver_ultima)
	                			{
	                				check4.setChecked(true);
	                				check4.setTextColor(Color.parseColor("#FFFFFF"));
	                				
	                			}
	                			else
	                			{
	                				check4.setChecked(false);
	                				check4.setTextColor(Color.parseColor("#FF5555"));
	                				
	                			}
	                			
	                			
	                			// traigo las listas de idiomas
	                        	mHandler.postDelayed(mLangList,100);
	             
	                			if (globalapp.shop.equals("android")==true)
	                			{		                				
	                				if ((globalapp.paid==true)&&(globalapp.show_admob_paid==1))
	                				{
	                					// no hago nada
	                				}
	                				else
	                					if (globalapp.paid==true)
	                					{
	                						// no hago nada
	                					}
	                					else
	                					{
	                						if (globalapp.show_admob_free==1)
	                						{
	                							// no hago nada
	                						}
	                					}  				
	                			}
	                			
	                			
	                			if (globalapp.shop.equals("amazon")==true)
	                			{		                				
	                				if ((globalapp.paid==true)&&(globalapp.show_admob_amazon==1))
	                				{
	                					// no hago nada
	                				}    				
	                			}
	                			
                    		}
	        			else
	        			{                			
			           		 // The reply arrived but failed response_ok, so the step is marked red
			           		 // and retried after 500 ms, just as on a connection error.
			           		 check1.setTextColor(Color.parseColor("#FF5555"));
			        	     mHandler.postDelayed(mCheckServer, 500);
			        	}
        	        	
        	           break;
        			}
        		}
        	};
        	
        	// Se conecta y prepara para traer los datos.
        	HttpConnection connection = new HttpConnection(handler);

        	// Modo GET en este ejemplo.
        	connection.get(globalapp.url+"android_config_server.php");
			
        }
    };
    
    

    /**
     * Second step: fetches the language names, posted by the config step once its reply is read.
     */
    private Runnable mLangList = new Runnable() {
        @Override
        public void run() {
    		
        	// Manejo el mensaje.
        	Handler handler = new Handler() {
        		@Override public void handleMessage(Message msg) {
        			switch(msg.what) {
        	        case HttpConnection.DID_ERROR: // error de conexion
        	        	check2.setTextColor(Color.parseColor("#FF5555"));
               
        	        	// Retries only this step, using the base URL already taken from the config
        	        	// reply.
        	        	mHandler.postDelayed(mLangList, 500);
        	            break;
        	            
        	        case HttpConnection.DID_SUCCEED: // respuesta recibida
        	        	String result = (String)msg.obj;
       	        	
        	        	
        	        	if (globalapp.response_ok(result)==true) { 
        	        		progressBar1.setProgress(2);
                			
        	        		// Cleared before refilling, so a retry, or a rerun of the chain after
        	        		// onRestart, does not leave duplicate names.
        	        		globalapp.lang_list.clear();
        	        		
                			// va separado por "|" , primero validamos que devuelve
                			String[] separated = result.split("[|]");
                				
                			// empiezo desde 1 asi me salteo el el estado ok|error
                			for (int i = 1; i < separated.length; i++) {
                			
                				// Each field after the status is one language name, decoded from
                				// HTML to plain text. For example, "ok|A|B" gives lang_list ["A",
                				// "B"], and a name's position becomes the language index used by
                				// user_lang.
                				globalapp.lang_list.add(Html.fromHtml(separated[i]).toString());
                			}
             
                    		// The adapter takes lang_list as its data, so the position picked in
                    		// the language dialog is the same index into lang_list. It is rebuilt
                    		// on each successful run.
                    		adapter = new ArrayAdapter<String>(main.this, android.R.layout.simple_spinner_dropdown_item, globalapp.lang_list);
                   
               
                            // traigo el contenido de los idiomas
                  	 		mHandler.postDelayed(mLangContent,100);
                            
        	        	}
        	        	else
        	        	{
        	        		check2.setTextColor(Color.parseColor("#FF5555"));
        	        		
        	        		mHandler.postDelayed(mLangList, 500);
        	        	}
        	        	

        	        	
        	           break;
        			}
        		}
        	};
        	
        	// Se conecta y prepara para traer los datos.
        	HttpConnection connection = new HttpConnection(handler);

        	// Modo GET en este ejemplo.
        	connection.get(globalapp.url+"android_config_lang_list.php");
			
        }
    };
    
    
    /**
     * Third step: fetches every text of every language in one flat reply and files them into
     * globalapp.lang_0 to lang_5.
     */
    private Runnable mLangContent = new Runnable() {
        @Override
        public void run() {
    		
        	// Manejo el mensaje.
        	Handler handler = new Handler() {
        		@Override public void handleMessage(Message msg) {
        			switch(msg.what) {
        	        case HttpConnection.DID_ERROR: // error de conexion
        	        	check2.setTextColor(Color.parseColor("#FF5555"));
        	        	mHandler.postDelayed(mLangContent, 500);
        	            break;
        	            
        	        case HttpConnection.DID_SUCCEED: // respuesta recibida
        	        	String result = (String)msg.obj;
       	        	
        	        	
        	        	if (globalapp.response_ok(result)==true) {

                			// Progress 3 of the 20 set by the config step.
                			progressBar1.setProgress(3);
        	        		
                			check2.setChecked(true);
      						check2.setTextColor(Color.parseColor("#FFFFFF"));
           
      						// Enabled only now, when the names adapter exists and the text tables
      						// that get_lang reads are filled.
      						buttonLang.setEnabled(true);
      						                            
     
                			// va separado por "|" , primero validamos que devuelve
                			String[] separated = result.split("[|]");	
                			
                			// Reply layout: index 1 is the number of languages, index 2 the number
                			// of texts per language, and from index 3 the texts in language order.
                			// For example, 2 and 3 put indices 3 to 5 into lang_0 and 6 to 8 into
                			// lang_1, so the reply needs 3 + languages × texts fields.
                			int n_lang_list = Integer.parseInt(separated[1]);
                			int n_lang_content = Integer.parseInt(separated[2]);
                			
                			// k walks the flat reply across both loops; i is the language index
                			// and j the text index within it.
                			int k = 3; int i = 0; int j = 0;
                			
                			for (i = 0; i < n_lang_list; i++) {
                				for (j = 0; j < n_lang_content; j++) {
                										                			
                					// Only languages 0 to 5 have a list, so texts for a language
                					// index of 6 or more are not stored. k still moves past them,
                					// because it advances on every inner pass.
                					if (i == 0) globalapp.lang_0.add(Html.fromHtml(separated[k]).toString());
                					if (i == 1) globalapp.lang_1.add(Html.fromHtml(separated[k]).toString());
                					if (i == 2) globalapp.lang_2.add(Html.fromHtml(separated[k]).toString());
                					if (i == 3) globalapp.lang_3.add(Html.fromHtml(separated[k]).toString());
                					if (i == 4) globalapp.lang_4.add(Html.fromHtml(separated[k]).toString());
                					if (i == 5) globalapp.lang_5.add(Html.fromHtml(separated[k]).toString());
                				
                				k=k+1;
                				}
                			}          			
                			                
                			// get_lang(5) now resolves against the tables just filled.
                			textMensaje.setText(globalapp.get_lang(5));
                			textMensaje.setVisibility(View.VISIBLE);
                			tableMensaje.setVisibility(View.VISIBLE);
                			
                            // consulto el estado del dispositivo
                  	 		mHandler.postDelayed(mDeviceStatus,100);
                            
        	        	}
        	        	else
        	        	{
        	        		check2.setTextColor(Color.parseColor("#FF5555"));
        	        		mHandler.postDelayed(mLangContent, 500);
        	        	}
        	        	

                    		
        	           break;
        			}
        		}
        	};
        	
        	// Se conecta y prepara para traer los datos.
        	HttpConnection connection = new HttpConnection(handler);

        	// Modo GET en este ejemplo.
        	connection.get(globalapp.url+"android_config_lang_content.php");
			
        }
    };
    
    /**
     * Fifth step: fetches a list of images to preload and loads them on a separate thread, moving
     * the progress bar per image, then posts mPreloadListo.
     */
    private Runnable mCache = new Runnable() {
        @Override
        public void run() {
    		
        	// Manejo el mensaje.
        	Handler handler = new Handler() {
        		@Override public void handleMessage(Message msg) {
        			switch(msg.what) {
        	        case HttpConnection.DID_ERROR: // error de conexion
        	        	check3.setTextColor(Color.parseColor("#FF5555"));
        	        	mHandler.postDelayed(mCache, 500);
        	        	
        	            break;
        	        case HttpConnection.DID_SUCCEED: // respuesta recibida
        	        	String result = (String)msg.obj;
       	        	
        	        	
        	        	if (globalapp.response_ok(result)==true) {

                			// va separado por "|" , primero validamos que devuelve
                			final String[] separated = result.split("[|]");

                    		// The image loads run on this new thread rather than the main thread.
                    		// It is started once per successful reply and is not tied to mHandler.
                    		new Thread(new Runnable() {
                                public void run() {

                                	// The bar's maximum becomes the number of image fields, which
                                	// is the reply length minus the status field.
                                	progressBar1.setMax(separated.length-1);
                                	
                                	// si no hay nada actualizo el progress a 1 por las dudas que no me quede colgado
                        			if (separated.length-1 == 0) 
                        			{
                        				// A reply carrying only the status gives a count of 0, so
                        				// the bar is set to 1 of 1 to show the step as done.
                        				progressBar1.setMax(1);
                        				progressBar1.setProgress(1); 
                        			}
                        			
                                    for(int i = 1; i < separated.length; i++) {
                                    	final int j = i + 1;
                                    	
                                    	// Each image has its own try, so a failing load is
                                    	// swallowed, its progress post is skipped and the loop
                                    	// goes on to the next image.
                                    	try{
                                        ImageView obj = new ImageView(main.this);
                                    	obj = globalapp.image_array(separated[i], main.this);
                                    	
                                                // Views are changed on the main thread, so the
                                                // progress value is posted through mHandler2. j is a
                                                // final copy of the loop count for use inside the
                                                // runnable.
                                                mHandler2.post(new Runnable() {
                                                                                public void run() {
                                                                                		progressBar1.setProgress(j);                                                                                		
                                                                                }
                                                });
                                    	
                                    	}
                                    	catch (Exception e) 
                                    		{
                                    		
                                    		}  
                                        }

                                    // Posted after the loop however many images failed, so the
                                    // last step runs once the whole list has been tried.
                                    mHandler.postDelayed(mPreloadListo, 100);
                                    
                     
                                }
                            }).start();
                			
                			
        	        	}
        	        	else
        	        	{
        	        		// Validación: Ha ocurrido algún error.
                        	check3.setTextColor(Color.parseColor("#FF5555"));
        	        		// Same 500 ms retry as a connection error; check3 stays unchecked
        	        		// until the preload finishes.
        	        		mHandler.postDelayed(mCache, 500);
        	        	}
        	        	

                    		
        	           break;
        			}
        		}
        	};
        	
        	// Se conecta y prepara para traer los datos.
        	HttpConnection connection = new HttpConnection(handler);

        	// Modo GET en este ejemplo.
        	connection.get(globalapp.url+"php/android_cache.php");
			
        }
    };
    
  
    
    /**
     * Fourth step: reports this device's identity and build to the server and reads back whether
     * it may play, whether it counts as paid and whether to ask for a rating. It then posts the
     * image-cache step.
     */
    private Runnable mDeviceStatus = new Runnable() {
        @Override
        public void run() {
    		
        	// The paid flag goes into the query as 0 or 1.
        	int in_paid=0;
        	if (globalapp.paid==true) in_paid=1;
        	
        	// Manejo el mensaje.
        	Handler handler = new Handler() {
        		@Override public void handleMessage(Message msg) {
        			switch(msg.what) {
        	        case HttpConnection.DID_ERROR: // error de conexion
        	        	// Unlike the other steps, a failure here changes no check box; it only
        	        	// retries after 500 ms.
        	        	mHandler.postDelayed(mDeviceStatus, 500);
        	        	
        	            break;
        	        case HttpConnection.DID_SUCCEED: // respuesta recibida
        	        	String result = (String)msg.obj;
       	        	
        	        	if (globalapp.response_ok(result)==true) {

                			// va separado por "|" , primero validamos que devuelve
                			String[] separated = result.split("[|]");	      							
                			
                			// "ok" sets device_status to 1, and "blocked" with 2 or 3 sets that
                			// status. Any other value leaves device_status as it was. In every
                			// case the chain still moves on to the image cache.
                			if (separated[1].equals("ok")) {
                				globalapp.device_status = 1;
                				
                				// "-1" in the second field marks this device as paid from here on.
                				if (separated[2].equals("-1")) { globalapp.paid=true;}
                				
                				// "0" in the third field shows the rating prompt.
                				if (separated[3].equals("0")) {
                					//hago el alert para calificar

                					AlertDialog.Builder alertbox = new AlertDialog.Builder(main.this);
                					
                					// Rate now: opens this package's store page, then sends vote
                					// 1.
                					alertbox.setPositiveButton(globalapp.get_lang(203),new DialogInterface.OnClickListener() {
                						public void onClick(DialogInterface arg0, int arg1) {
                							arg0.cancel();	

		        	                 		Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
		                 					
		        	                 		// a device without the store app has nothing to open it
		        	                 		try {
		        	                 			startActivity(browserIntent);
		        	                 		} catch (ActivityNotFoundException e) { }
                							
                							// Sent whether or not the store page could be opened.
                							califico("1");

                                        }       
                                    });  
                                    
                					
                					// Later: closes the prompt and sends nothing.
                					alertbox.setNeutralButton(globalapp.get_lang(204),new DialogInterface.OnClickListener() {
                						public void onClick(DialogInterface arg0, int arg1) {
                							arg0.cancel();

                                        }       
                                    });       
                                    
                					
                					// Never: sends vote 2.
                					alertbox.setNegativeButton(globalapp.get_lang(205),new DialogInterface.OnClickListener() {
                						public void onClick(DialogInterface arg0, int arg1) {
                							arg0.cancel();	
                							

                							califico("2");
                							
                                        }       
                                    });             
                                    
                                    alertbox.setTitle(globalapp.get_lang(201));
       
                                    // Back or a tap outside dismisses the prompt, and then no vote
                                    // is sent.
                                    alertbox.setCancelable(true);
                					
                                    alertbox.setMessage(globalapp.get_lang(202));
                                    
                                    alertbox.show();

                				}
                				
                			}
                			else
                			if (separated[1].equals("blocked")) {
                				
                				// A blocked reply with any other second field keeps the earlier
                				// device_status.
                				if (separated[2].equals("2")) { globalapp.device_status = 2;}
                				else
                					if (separated[2].equals("3")) { globalapp.device_status = 3;}
                				
                				
                			}
                			
                			
                            // traigo cache de imagenes
                  	 		mHandler.postDelayed(mCache,100);
                            
        	        	}
        	        	else
        	        	{
        	        		// Validación: Ha ocurrido algún error.
        	        		mHandler.postDelayed(mDeviceStatus, 500);
        	        	}
        	        	

                    		
        	           break;
        			}
        		}
        	};
        	
        	// Se conecta y prepara para traer los datos.
        	HttpConnection connection = new HttpConnection(handler);
        	
        	// Joins the device identity and build details, the paid flag, the package name and the
        	// shop into one query string.
        	String tmp = "deviceid="+globalapp.deviceId +
        				 "&devicemodel="+Build.MODEL +
        				 "&deviceversion="+Build.VERSION.RELEASE + 
        				 "&devicemanufacturer="+Build.MANUFACTURER + 
        				 "&deviceproduct="+Build.PRODUCT + 
        				 "&devicedevice="+Build.DEVICE +
        				 "&paid="+in_paid +
        				 "&package="+getApplicationContext().getPackageName()+
        				 "&shop="+globalapp.shop;
        	
        	// The whole query string is passed through globalapp.String_to_base64 and sent as the
        	// single key parameter.
        	String enc = globalapp.String_to_base64(tmp);
        	
        	// Modo GET en este ejemplo.
        	connection.get(globalapp.url+"android/device_status_v14.php?key="+enc);
			
        }
    };
    
    /**
     * Last step: marks check3 done and enables Continue. onRestart treats an enabled Continue as
     * the sign that the chain has finished.
     */
    private Runnable mPreloadListo = new Runnable() {
        @Override
        public void run() {

    			check3.setChecked(true);
    			check3.setTextColor(Color.parseColor("#FFFFFF"));
    		
    		// Label in the currently chosen language.
    		buttonContinuar.setText(globalapp.get_lang(4));
    		
    		buttonContinuar.setEnabled(true);

        }
    };
    
    @Override
        
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
      
        // Set while this activity exists and cleared in onDestroy.
        globalapp.app_iniciada=true;
        
        // The notification service is started on every onCreate, and the intent is kept in
        // globalapp.
        globalapp.intent_service = new Intent(this, NotificationService.class);
		startService(globalapp.intent_service);

		globalapp.screen_scale = getResources().getDisplayMetrics().density;
		// Width in density-independent pixels, which is pixels divided by density. For example,
		// 1200 px at density 2.0 gives 600 dp and a multiplier of 1.9, while 1080 px at 3.0 gives
		// 360 dp and 1.0.
		globalapp.screen_width_dp = getResources().getDisplayMetrics().widthPixels / globalapp.screen_scale;
		
		if (globalapp.screen_width_dp>=600)
				{
					globalapp.screen_mult=1.9f;
				}
				else
        		{
					globalapp.screen_mult=1.0f;
        		}	
        
        
     		buttonLang = (Button) findViewById(R.id.buttonLang);
     		buttonContinuar = (Button) findViewById(R.id.buttonContinuar);
     		check1 =  (CheckBox) findViewById(R.id.check1);
     		check2 =  (CheckBox) findViewById(R.id.check2);
     		check3 =  (CheckBox) findViewById(R.id.check3);
     		check4 =  (CheckBox) findViewById(R.id.check4);
      		progressBar1 =  (ProgressBar) findViewById(R.id.progressBar1);
      		textMensaje  = (TextView) findViewById(R.id.textMensaje);
      		tableMensaje  =(TableRow) findViewById(R.id.tableMensaje);
      		
            try{
	            // Builds the device id from three hashes. The ANDROID_ID hash fills the high 64
	            // bits of the UUID. The telephony device-id hash, shifted left 32 and combined
	            // with the SIM serial hash, fills the low 64.
	            final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
	            final String tmDevice, tmSerial, androidId;
	            // Prefixing "" turns a null value into the text "null", so hashCode below never
	            // runs on null.
	            tmDevice = "" + tm.getDeviceId();
	            tmSerial = "" + tm.getSimSerialNumber();
	            androidId = "" + Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
	            UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
	            globalapp.deviceId = deviceUuid.toString();
            } catch (Exception e){
            	globalapp.deviceId= "";
            }
            
		// Both stay disabled until the chain enables them: the language button after the texts
		// load, and Continue in the last step.
		buttonContinuar.setEnabled(false);
		buttonLang.setEnabled(false);
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
		// Created here but held only between onResume and onPause.
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag"); 
		
 	 	// Starts the chain 100 ms after the layout is set.
 	 	mHandler.postDelayed(mCheckServer,100);
		
		
    }

    @Override
    public void onStop() {
    	
    	// Drops step posts still waiting on mHandler. A request already sent still delivers its
    	// message to its own handler, which can post the next step.
    	mHandler.removeCallbacks(mCheckServer);
    	mHandler.removeCallbacks(mLangList);
    	mHandler.removeCallbacks(mLangContent);
    	mHandler.removeCallbacks(mCache);
    	mHandler.removeCallbacks(mPreloadListo);
    	
        super.onStop();        
         
    }

    @Override
    public void onRestart() {
    	super.onRestart();
    	// onStop dropped the start-up steps still to come: they run again until Continue is enabled
    	if (!buttonContinuar.isEnabled()) mHandler.postDelayed(mCheckServer,100);
    }
    
    @Override
    public void onDestroy() {
    	
    	globalapp.app_iniciada=false;
        super.onDestroy();        
         
    }
    
    @Override
    	public void onResume() {
    		// Acquired each time the activity comes to the foreground, so the screen stays on
    		// while the start-up steps run.
    		wl.acquire();
    	
    		super.onResume();
    	}

    @Override
    	public void onPause() {
    		// Released here to balance the acquire in onResume.
    		wl.release();
    	
    		super.onPause();
    	}
    
    
    /**
     * Sends the rating vote together with the device id. Both outcomes are ignored, so a failed
     * send is not retried.
     */
    private void califico(String voto)
    {
    	// Manejo el mensaje.
    	Handler handler = new Handler() {
    		@Override public void handleMessage(Message msg) {
    			switch(msg.what) {
    	        case HttpConnection.DID_ERROR: // error de conexion

    	          	
    	            break;
    	        case HttpConnection.DID_SUCCEED: // respuesta recibida

    	        	
    	           break;
    			}
    		}
    	};
    	
    	// Se conecta y prepara para traer los datos.
    	HttpConnection connection = new HttpConnection(handler);

    	// Modo GET en este ejemplo.
    	connection.get(globalapp.url+"android/device_califico.php?device_id="+globalapp.deviceId+"&califico="+voto.toString());
    }
    
    	/**
    	 * Opens a dialog listing the languages from adapter. Picking one sets globalapp.user_lang
    	 * and relabels the screen's controls with get_lang in the chosen language.
    	 */
    	public void click_buttonLang(View v) {
     	    
    		AlertDialog alertDialog = new AlertDialog.Builder(main.this).setTitle(globalapp.get_lang(3))
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(

                             DialogInterface dialog, int which) {

                     // which is the tapped row, equal to the index into lang_list and into the
                     // lang_0 to lang_5 tables.
                     globalapp.user_lang = which;

                     buttonLang.setText(globalapp.lang_list.get(which));
                     check1.setText(globalapp.get_lang(0));
                     check2.setText(globalapp.get_lang(1));
                     check3.setText(globalapp.get_lang(2));
                     check4.setText(globalapp.get_lang(9));
                     
                     buttonContinuar.setText(globalapp.get_lang(4));
                     
                     textMensaje.setText(globalapp.get_lang(5));
                     
                     dialog.dismiss();

                     }

             }).create();

     alertDialog.show(); 
    	
    	}
    
        /**
         * Decides where Continue leads from device_status and the version numbers in the config
         * reply, which are set by the time Continue is enabled. For status 1 with a minimum of 10:
         * installed 9 shows the must-update message and exits; installed 12 with latest 15 shows
         * the newer version's name, then opens login; installed 15 opens login at once. Status 2
         * shows the blocked message and exits. Status 3 sends unpaid devices to the paid app and
         * exits, and lets paid ones through. Any other status does nothing.
         */
        public void click_buttonContinuar(View v) { 
     	    
        	// Parsed as in the config step; last_version and version_min come from that reply.
        	String x = getResources().getString(R.string.version_number);
  			int ver_actual = Integer.parseInt(x);   			
  			int ver_ultima = Integer.parseInt(globalapp.last_version);
  			int ver_min = Integer.parseInt(globalapp.version_min);
		
	   		 if (globalapp.device_status==1)
	   		 {
	            				
       			if (ver_min > ver_actual)
       			{

       					AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

       					alertbox.setNeutralButton(globalapp.get_lang(8),new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface arg0, int arg1) {
    							arg0.cancel();

    							finish();
    							// The dialog's only button ends the process after finishing the
    							// activity, so the app does not go on below the minimum version.
    							System.runFinalizersOnExit(true);
    					   		System.exit(0);	
                             }       
                        });       
                         	
                         alertbox.setMessage(globalapp.get_lang(7));
                         alertbox.show();
                            
       			}
       			else
           	{

           			if (ver_actual < ver_ultima)
       				{
               				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

           					alertbox.setNeutralButton(globalapp.get_lang(4),new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface arg0, int arg1) {
        							arg0.cancel();
	
                                    // Login opens only when the notice is closed with its button.
                                    continuar();
	                                    				
        						}       
                            });       
                             	
                             alertbox.setMessage(globalapp.get_lang(6)+": "+globalapp.last_version_name);
                             alertbox.show();    				
           				
           				
               				
       				}
       				else
       				{
                				// Up to date: opens login at once.
                				continuar();	    			
       				}
                			
           	}
           	
	   		 }
	   		 else
	   		 if (globalapp.device_status==2)
			 {
		   			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

					alertbox.setNeutralButton(globalapp.get_lang(8),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.cancel();
	
							finish();
							System.runFinalizersOnExit(true);
					   		System.exit(0);	
	                     }       
	                 });       
	                  	
					alertbox.setMessage(globalapp.get_lang(28));
					alertbox.show();
								
			 }
			 else
			 if (globalapp.device_status==3)
			 {
				 	// A paid device is let through even with status 3.
				 	if (globalapp.paid==false) {
					 AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

						alertbox.setNeutralButton(globalapp.get_lang(8),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.cancel();
									
								Intent browserIntent =null;
								
								// The link depends on the shop: the Amazon link for "amazon", and
								// the general paid-app link otherwise.
								if (globalapp.shop.equals("amazon")==true)  browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(globalapp.url_app_paid_amazon));
		                 		else
		                 		browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(globalapp.url_app_paid));
		         	
									startActivity(browserIntent);
								
								// Ends the process right after handing the link to the viewer.
								finish();
								System.runFinalizersOnExit(true);
						   		System.exit(0);
							
		                     }       
		                 });       
									                         	
							alertbox.setMessage(globalapp.get_lang(29));
							alertbox.show();
					}
					else
					{
						continuar();
					}
			}
	   		 
     	}
        
        /**
         * Opens the login screen without finishing this one, so this screen stays in the back
         * stack.
         */
        private void continuar() {

     			Intent myIntent = new Intent(getApplicationContext(), login.class);	
     			startActivity(myIntent);
     			
		}
        
        @Override
    	public boolean onCreateOptionsMenu(Menu menu) {
    		
    		// Fills the options menu from main_menu; returning true lets it show.
    		MenuInflater inflater = getMenuInflater();
    		inflater.inflate(R.menu.main_menu, menu);
    		
    		return true;
    	}
    	
    	/**
    	 * Only the notification-settings item is handled here. Other items go to the superclass,
    	 * and its result is returned.
    	 */
    	@Override
    	public boolean onOptionsItemSelected(MenuItem item) {
    		boolean retorno = true;
    		
    		switch(item.getItemId()) {
    		case R.id.mainmenu_config:
    			// Abro la configuracion de notificaciones
    			Intent myIntent1 = new Intent(getApplicationContext(), notification_config.class);	
    			// Opened with request code 0.
    			startActivityForResult(myIntent1, 0);
     			
    			break;

    		default:
    			retorno = super.onOptionsItemSelected(item);
    			break;
    		}
    		
    		
    		return retorno;
    	}
        
    	
}
