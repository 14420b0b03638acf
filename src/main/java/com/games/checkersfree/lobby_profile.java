/*
 * Activity that shows the signed-in player's profile, taking every value from static fields on
 * globalapp and labelling them through globalapp.get_lang. onCreate binds the views, sets the
 * fixed labels and decides which optional views are visible. It then posts mUpdateTimeTask, which
 * calls get_user on the main thread to fill the statistics, ranks and picture; onStop removes that
 * pending task. The rest is driven by click handlers: a promo and download dialog, a paid-only
 * match history dialog built from a pipe-separated server reply, a feed publish dialog, and a
 * profile-picture change. For the picture change, clickImagenPerfil starts an image chooser with
 * SELECT_PICTURE, and onActivityResult shrinks the chosen image, uploads it as Base64 on a worker
 * thread, then reloads the picture on the UI thread.
 */
package com.games.checkersfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.games.checkersfree.connection.HttpConnection;
import com.games.checkersfree.facebook.BaseDialogListener;
import com.games.checkersfree.facebook.Facebook;

import net.iharder.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class lobby_profile extends Activity {
	
    /**
     * Filled by get_user from globalapp values on every run; textPartidos, textPublicar,
     * textHistory and textFriends only get fixed labels, set once in onCreate.
     */
    private TextView textPuntos,textNombre,textJugados,textGanados,textPerdidos,
                     textRacha,textFriends,
                     textRank,textRankDia,textRankSemana,textRankTorneos,
                     textDelayConexionNivel,textPublicar,textHistory,textPartidos,
                     textTorneos;
    private ImageView imagePerfil;
    private Button buttonDownload; 
    private ImageButton buttonEditar,buttonPublicar,buttonHistory,buttonActividad,buttonSolicitudes;
    /**
     * Holds the upload response stream; it is assigned on the worker thread started in
     * onActivityResult and closed right after it is obtained.
     */
    private InputStream is;
    /**
     * Created in onCreate and used only by clickPublicar to open the publish dialog.
     */
    private Facebook mFacebook;
    /**
     * Request code that links the chooser launched from clickImagenPerfil to the branch in
     * onActivityResult; clickFriends uses code 0, which onActivityResult ignores.
     */
    private static final int SELECT_PICTURE = 1;
    /**
     * File-system path of the picked image, resolved by getPath; null when the URI has no
     * MediaStore DATA row, and then nothing is uploaded.
     */
    private String selectedImagePath;
    private String filemanagerstring;
    /**
     * The tournament row and layout, both shown only when globalapp.show_tournament is 1.
     */
    private TableRow TableRow06;
    private LinearLayout linearLayout5;
  	
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * on the main thread, where views may be touched.
	 */
	private Handler mHandler = new Handler();
	   
	@Override
	public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
          
        // Must come before the findViewById calls below, which return null until the layout is
        // inflated.
        setContentView(R.layout.lobby_profile);
        
        // Inicializo Objetos Facebook
        mFacebook = new Facebook(login.APP_ID);
         
        imagePerfil = (ImageView) findViewById(R.id.imageProfile);      
    	textPuntos = (TextView) findViewById(R.id.textPuntos);
    	textRank = (TextView) findViewById(R.id.textRank);
    	textRankDia = (TextView) findViewById(R.id.textRankDia);
    	textRankSemana = (TextView) findViewById(R.id.textRankSemana);
    	textRankTorneos = (TextView) findViewById(R.id.textRankTorneos);
    	textNombre = (TextView) findViewById(R.id.textNombre);
    	textJugados = (TextView) findViewById(R.id.textJugados);
    	textGanados = (TextView) findViewById(R.id.textGanados);
    	textPerdidos = (TextView) findViewById(R.id.textPerdidos);
    	textTorneos = (TextView) findViewById(R.id.textTorneos);
    	textRacha = (TextView) findViewById(R.id.textRacha);
    	textDelayConexionNivel = (TextView) findViewById(R.id.textDelayConexionNivel);
    	buttonPublicar = (ImageButton) findViewById(R.id.buttonPublicar); 
    	buttonHistory = (ImageButton) findViewById(R.id.buttonHistory); 
    	    	
    	textPartidos = (TextView) findViewById(R.id.textPartidos);
    	textPublicar = (TextView) findViewById(R.id.textPublicar);
    	textHistory = (TextView) findViewById(R.id.textHistory);
    	textFriends = (TextView) findViewById(R.id.textFriends); 
    	
    	// Labels are looked up by numeric index in globalapp's language table, except textFriends,
    	// which is a fixed string.
    	textPartidos.setText(globalapp.get_lang(61));
    	textPublicar.setText(globalapp.get_lang(63));
    	textHistory.setText(globalapp.get_lang(186));
    	textFriends.setText("Friends");     	    	
    	
    	// Torneos Off?
    	linearLayout5 = (LinearLayout) findViewById(R.id.linearLayout5);  
    	TableRow06 = (TableRow) findViewById(R.id.TableRow06);   
    	
    	// Desactivar Download Button
    	buttonDownload = (Button) findViewById(R.id.buttonDownload);   	
    	buttonDownload.setText(globalapp.get_lang(185));
    	    	    	
    	// Any value other than 1 hides both views with GONE, so they also take no layout space.
    	if(globalapp.show_tournament==1)
    	{
    		TableRow06.setVisibility(View.VISIBLE);
    		linearLayout5.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		TableRow06.setVisibility(View.GONE);
    		linearLayout5.setVisibility(View.GONE);
    	}
    	   
    	   	
    	// Descargar Juego!
    	if(!globalapp.paid && globalapp.shop.equals("android")){
    		buttonDownload.setVisibility(View.VISIBLE);
    	}
    	else
    		buttonDownload.setVisibility(View.GONE); 
    			
    	// Removing first keeps at most one pending update; the 100 ms post makes get_user run
    	// after onCreate has returned.
    	mHandler.removeCallbacks(mUpdateTimeTask);
    	mHandler.postDelayed(mUpdateTimeTask, 100);       
    }
	
		
	/**
	 * Cancels a get_user that has not run yet; nothing in this class posts it again on restart, so
	 * a stop within the first 100 ms leaves the profile fields unfilled until the activity is
	 * recreated.
	 */
	public void onStop()
	{
		 mHandler.removeCallbacks(mUpdateTimeTask);
		 super.onStop();
	}
	
	/**
	 * Shows a dialog whose only content is a WebView on the promo URL, with op=3, language, user
	 * id and shop as query values; the neutral button leads to the store page.
	 */
	public void clickDownload(View view){
		   
	   AlertDialog.Builder alert = new AlertDialog.Builder(this);	
	   
	   // Both dimensions fill the parent, so the WebView takes all the space the dialog gives its
	   // custom view.
	   LayoutParams parametros = new LayoutParams(LayoutParams.MATCH_PARENT,
			   									  LayoutParams.MATCH_PARENT);
	   	   
	   LinearLayout layout_contenido = new LinearLayout(this);	  
	   layout_contenido.setOrientation(LinearLayout.VERTICAL);
	   
	   WebView wb = new WebView(this);
	   wb.loadUrl(globalapp.url_app_promo+"?op=3&lang="+globalapp.user_lang+"&user_id="+globalapp.user_uid+"&shop="+globalapp.shop);
	   layout_contenido.addView(wb, parametros);
	   
	   alert.setView(layout_contenido);
	   
	   alert.setNeutralButton(globalapp.get_lang(158), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton) {
             // The dialog is cancelled before the browser starts, so it is gone when the user
             // comes back; a shop of "amazon" picks url_app_paid_amazon, and any other shop picks
             // url_app_paid.
             dialog.cancel();
             
             Intent browserIntent;
             if(globalapp.shop.equals("amazon"))
             	browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(globalapp.url_app_paid_amazon));
             else 
             	browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(globalapp.url_app_paid));
             
             startActivity(browserIntent);
           }
      });  

      alert.show();
		
	} 
	
	
	/**
	 * Opens the friends screen; the request code 0 does not match SELECT_PICTURE, so
	 * onActivityResult does nothing when it returns.
	 */
	public void clickFriends(View view){
		
		Intent myIntent = new Intent(this,lobby_friends_main.class);
	    startActivityForResult(myIntent, 0);
	}
	
	/**
	 * Paid users get a dialog that fills with their recent matches once the server answers; unpaid
	 * users get globalapp.show_paid with the "history" key instead.
	 */
	public void clickHistory(View view){
		
		// Historial
		if(globalapp.paid)
		{
			// The dialog first holds only a loading text; handler1 replaces it when a valid reply
			// arrives.
			final Dialog alert = new Dialog(this,android.R.style.Theme_Dialog);
			final LayoutParams parametros = new LayoutParams(LayoutParams.MATCH_PARENT,
					  LayoutParams.MATCH_PARENT);
			final LinearLayout tabla = new LinearLayout(this);
					
			tabla.setOrientation(LinearLayout.VERTICAL);
			tabla.setBackgroundColor(Color.parseColor("#33000000")); 
			
			TextView loading = new TextView(this);
			loading.setText(globalapp.get_lang(11));
			loading.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			// Sizes are in dip, scaled by globalapp.screen_mult so text grows with the screen
			// multiplier; all rows below use the same 12 base.
			loading.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*globalapp.screen_mult);
			tabla.addView(loading); 

			alert.setContentView(tabla,parametros);
			alert.setTitle(globalapp.get_lang(187));
			alert.show();

			// Created on the UI thread, so handleMessage runs there and may edit views; only
			// DID_SUCCEED is handled, and any other message leaves the loading text in place.
			Handler handler1 = new Handler() {
				@Override
				public void handleMessage(Message msg) 
				{ 					
					switch (msg.what) 
					{
						case HttpConnection.DID_SUCCEED:
							
							final String response = (String) msg.obj;
							
							// A reply that fails response_ok leaves the dialog showing the loading
							// text.
							if(globalapp.response_ok(response)){
															
									// Clears the loading text before the scrollable table is added
									// in its place.
									tabla.removeAllViews();
									
									// Scroll
									final ScrollView scroll = new ScrollView(lobby_profile.this);
									tabla.addView(scroll, parametros);
									
									// Stretching and shrinking all columns makes each row fit the
									// dialog width instead of overflowing or leaving a gap.
									final TableLayout tabla_contenido = new TableLayout(lobby_profile.this);
									tabla_contenido.setStretchAllColumns(true); 
									tabla_contenido.setShrinkAllColumns(true);
							      						    									 
									scroll.addView(tabla_contenido, parametros);
									
									// The bracket makes the pipe a literal character; a bare "|"
									// as a regex would match the empty string and split between
									// every character. Field 0 is never read by the loop.
									final String[] datos=response.split("[|]");  
												
									// Cada partida ocupa 9 campos a partir del indice 1
									for (int n = 1; n + 8 < datos.length; n=n+9) 
									{	
									     // Each match is the 9 fields i..i+8, and the loop
									     // condition keeps only complete records: with 19 fields,
									     // n=1 and n=10 pass (9<19, 18<19), giving two rows; with
									     // 18 fields, only n=1 passes. The final copy lets the
									     // click listener capture this row's own index.
									     final int i = n;
									     
										 TableRow fila = new TableRow(lobby_profile.this);
										 fila.setGravity(Gravity.CENTER_VERTICAL);
										 fila.setPadding(0, 2, 0, 2);
										 
										 ImageView imagen1 = new ImageView(lobby_profile.this);
										 // The ImageView made on the line above is replaced by the
										 // one image_array builds from field i+2.
										 imagen1 = globalapp.image_array(datos[i+2], lobby_profile.this);			
										 
										 imagen1.setClickable(true);
                           				 
                           				 imagen1.setOnClickListener(new View.OnClickListener() {
                           					 
	   		       		        	    		@Override
	   		       		        	    		public void onClick(View v) {
	   		       		        	    			// Opens the match record from fields i and i+1 of
	   		       		        	    			// the shared datos array, through the index this row
	   		       		        	    			// captured.
	   		       		        	    			globalapp.mostrar_historial(lobby_profile.this, datos[i+0], datos[i+1]);
	   		       		        	    		}
	   		       		        	    		
	   		       		         });
                           				                           				 
										 LinearLayout desc = new LinearLayout(lobby_profile.this);
										 desc.setOrientation(LinearLayout.VERTICAL);										 
										 
										 TextView nombre = new TextView(lobby_profile.this);
					            		 // Field i+1 is rendered as HTML inside bold tags; field
					            		 // i+8 is parsed as an int for time_to_text, and a
					            		 // non-numeric value throws inside handleMessage, which
					            		 // has no catch.
					            		 nombre.setText(Html.fromHtml("<b>"+datos[i+1]+"</b> - "+globalapp.time_to_text(Integer.parseInt(datos[i+8]))+" ago"));
					            		 nombre.setTextColor(Color.parseColor("#ffffff"));
					            		 nombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*globalapp.screen_mult);
					            		 
					            		 TextView resultado = new TextView(lobby_profile.this);
					            		 
					            		 // Field i+7 chooses the result line. "0" and "2" show i+4
					            		 // before i+3 under label 36, "1" and "3" show i+3 before
					            		 // i+4 under label 35, and "2" and "3" add label 37; all
					            		 // of these append field i+5 with label 40. "4" shows only
					            		 // label 213, and any other code leaves the line empty.
					            		 // For example, i=1 with datos[8]="1" shows label 35,
					            		 // datos[4] - datos[5], then (datos[6] label 40).
					            		 if(datos[i+7].equals("0"))
					            		 {
					            			 resultado.setText(globalapp.get_lang(36)+" "+datos[i+4]+" - "+datos[i+3]+" ("+datos[i+5]+" "+globalapp.get_lang(40)+")");
						            		 resultado.setTextColor(Color.parseColor("#fd4c4c"));
						            		 resultado.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*globalapp.screen_mult);
					            		 }
					            		 
					            		 if(datos[i+7].equals("2"))
					            		 {
					            			 resultado.setText(globalapp.get_lang(36)+" "+globalapp.get_lang(37)+" "+datos[i+4]+" - "+datos[i+3]+" ("+datos[i+5]+" "+globalapp.get_lang(40)+")");
						            		 resultado.setTextColor(Color.parseColor("#fde24c"));
						            		 resultado.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*globalapp.screen_mult);
					            		 }
					            		 
					            		 if(datos[i+7].equals("1"))
					            		 {
					            			 resultado.setText(globalapp.get_lang(35)+" "+datos[i+3]+" - "+datos[i+4]+" ("+datos[i+5]+" "+globalapp.get_lang(40)+")");
						            		 resultado.setTextColor(Color.parseColor("#4cfd4c"));
						            		 resultado.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*globalapp.screen_mult);
					            		 }
					            		 
					            		 if(datos[i+7].equals("3"))
					            		 {
					            			 resultado.setText(globalapp.get_lang(35)+" "+globalapp.get_lang(37)+" "+datos[i+3]+" - "+datos[i+4]+" ("+datos[i+5]+" "+globalapp.get_lang(40)+")");
						            		 resultado.setTextColor(Color.parseColor("#4cf7fd"));
						            		 resultado.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*globalapp.screen_mult);
					            		 }
					            		 
					            		 if(datos[i+7].equals("4"))
					            		 {
					            			 resultado.setText(globalapp.get_lang(213));
						            		 resultado.setTextColor(Color.parseColor("#4cf7fd"));
						            		 resultado.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*globalapp.screen_mult);
					            		 }
										 
										 desc.addView(nombre);
										 desc.addView(resultado);
										
										 fila.addView(imagen1);
										 fila.addView(desc);
										
										 // Rows are appended in the order the server lists the
										 // matches.
										 tabla_contenido.addView(fila);
									}
									
									
									
							}						
																
						break;
					}
			   }
			};
					
			// Global HTTP	    	
			HttpConnection globalConn1 = new HttpConnection(handler1);
			// The request runs through HttpConnection, which reports back to handler1 through its
			// message codes.
			globalConn1.get(globalapp.url+"php/android_get_history_v2.php");
		    	
				
		}
		else
			globalapp.show_paid(lobby_profile.this,"history");
		
	}
	
		
	public void clickRankingDia(View view)
	{	
	}
	
	/*======================================================================
    =============================PERFIL===========================
    ========================================================================*/
	   	     
        public void clickImagenPerfil(View view){	
       
        	// Si version Android es Froyo o superior...
        	if(Build.VERSION.SDK_INT > 7){
        		
        		// Devices above API level 7 get a button that opens an image chooser; older ones,
        		// in the else branch, get a button that only closes the box. Both branches add a
        		// second button when user_red is "facebook".
        		AlertDialog.Builder alertbox = new AlertDialog.Builder(lobby_profile.this);

         		alertbox.setNeutralButton(globalapp.get_lang(219), new DialogInterface.OnClickListener()
         		{
         		    // do something when the button is clicked
         		    public void onClick(DialogInterface arg0, int arg1) { 
         		    	
         		    	arg0.cancel();
         		    	    
         		    	Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);

                        CharSequence cs = new String(globalapp.get_lang(220));
                        startActivityForResult(Intent.createChooser(intent, cs), SELECT_PICTURE);
                  
         		    }
         	 	});
         		
         		if(globalapp.user_red.equals("facebook")){
         		
	        		alertbox.setNegativeButton(globalapp.get_lang(221), new DialogInterface.OnClickListener()
	         		{
	         		    // do something when the button is clicked
	         		    public void onClick(DialogInterface arg0, int arg1) 
	         		    {    
	         		    	    arg0.cancel(); 
	         		    	    
	         		    	    // Runs on the UI thread once img_profile_facebook.php succeeds for
	         		    	    // this user_red_uid. It evicts the cached entry for the profile
	         		    	    // URL through delete_image_array before imageurl2 loads the same
	         		    	    // URL again.
	         		    	    Handler handler = new Handler() {
		         		    	    @Override
		         		    	    public void handleMessage(Message msg) 
		         		    	    { 					
		         		    			switch (msg.what) 
		         		    			{
		         		    				case HttpConnection.DID_SUCCEED:
		
		         		    					globalapp.delete_image_array(globalapp.url+"img_profiles/"+globalapp.user_red_uid+".jpg");
		         		    					
		         		    					new imageurl2(globalapp.url+"img_profiles/"+globalapp.user_red_uid+".jpg",imagePerfil);
	         		         		        // Storing the URL means later runs of get_user show
	         		         		        // the same picture.
	         		         		        globalapp.user_picture = globalapp.url+"img_profiles/"+globalapp.user_red_uid+".jpg";
			         		    			
		         		    			break;
		         		    			}
		         		    		}
		         		    	};
		         		    	
		         		    	// HTTP	    	
		         		    	HttpConnection conn = new HttpConnection(handler);
		         		    	conn.get(globalapp.url+"android/img_profile_facebook.php?red_uid="+globalapp.user_red_uid); 
	         		    	
	         		    }
	         	 		});
         		}
	         	 		
               	alertbox.setMessage(globalapp.get_lang(222));
               	alertbox.show();
        	}
        	else
        	{
        		AlertDialog.Builder alertbox = new AlertDialog.Builder(lobby_profile.this);

         		// On API level 7 or lower, this button only closes the box; the picture can change
         		// only through the second button.
         		alertbox.setNeutralButton(globalapp.get_lang(223), new DialogInterface.OnClickListener()
         		{
         		    // do something when the button is clicked
         		    public void onClick(DialogInterface arg0, int arg1) { 
         		    	
         		    	arg0.cancel();   		  
         		    }
         	 	});
         		
         		if(globalapp.user_red.equals("facebook")){
    		
	         		alertbox.setNegativeButton(globalapp.get_lang(224), new DialogInterface.OnClickListener()
		     		{
		     		    // do something when the button is clicked
		     		    public void onClick(DialogInterface arg0, int arg1) 
		     		    {    
		     		    	    arg0.cancel(); 
		     		    	    
		     		    	    Handler handler = new Handler() {
			         		    	    @Override
			         		    	    public void handleMessage(Message msg) 
			         		    	    { 					
			         		    			switch (msg.what) 
			         		    			{
			         		    				case HttpConnection.DID_SUCCEED:
			
			         		    					globalapp.delete_image_array(globalapp.url+"img_profiles/"+globalapp.user_red_uid+".jpg");
			         		    					
			         		    					new imageurl2(globalapp.url+"img_profiles/"+globalapp.user_red_uid+".jpg",imagePerfil);
		         		         		        globalapp.user_picture = globalapp.url+"img_profiles/"+globalapp.user_red_uid+".jpg";
				         		    			
			         		    			break;
			         		    			}
			         		    		}
			         		    	};
			         		    	
			         		    	// HTTP	    	
			         		    	HttpConnection conn = new HttpConnection(handler);
			         		    	conn.get(globalapp.url+"android/img_profile_facebook.php?red_uid="+globalapp.user_red_uid); 
		     		    	
		     		    }
		     	 		});
         		}
	         	 		
               	alertbox.setMessage(globalapp.get_lang(225));
               	alertbox.show();
        	}      
        }
        
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only a successful chooser result under SELECT_PICTURE is acted on; every other
            // result is ignored.
            if (resultCode == RESULT_OK) {
                if (requestCode == SELECT_PICTURE) {
                    try
                    {
	                	// A null data Intent or URI throws here, and the outer catch swallows it,
	                	// so nothing happens.
	                	Uri selectedImageUri = data.getData();

	                	filemanagerstring = selectedImageUri.getPath();

	                	selectedImagePath = getPath(selectedImageUri);

	                	if(selectedImagePath!=null)
	                	{                   		
		                	BitmapFactory.Options options = new BitmapFactory.Options();
	                        // Decodes at 1/8 width and height (1/64 of the pixels) to save memory,
	                        // then scales to exactly 100x100, ignoring aspect ratio: 3200x2400
	                        // becomes 400x300, then 100x100. If decodeFile returns null,
	                        // createScaledBitmap throws and the catch swallows it.
	                        options.inSampleSize = 8;
	                        
	                        // Reduzco Resolucion y Servidor
	                        Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(selectedImagePath, options),100, 100, true);
	                        ByteArrayOutputStream bao = new ByteArrayOutputStream();

	                        // JPEG at quality 80; when compress reports false, the user sees
	                        // message 226 instead and nothing is sent.
	                        boolean resultado = b.compress(Bitmap.CompressFormat.JPEG, 80, bao);
	                        
	                        if(resultado==true)
	                        {
	                      
		                        byte [] ba = bao.toByteArray();
	
		                        // The Base64 text travels as the URL-encoded form field "image".
		                        String ba1 = Base64.encodeBytes(ba);
		                        
		                        // Final so the worker thread below can read it.
		                        final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		                        nameValuePairs.add(new BasicNameValuePair("image",ba1));

		                        // The upload runs off the UI thread; the picture is updated on it
		                        // once the server has the image.
		                        new Thread() {
		                        	// The response body is never read, only opened and closed; any
		                        	// exception in the request is swallowed, so a failed upload
		                        	// leaves the old picture with no message.
		                        	public void run() {
		                        		try {
		                        			HttpClient httpclient = new DefaultHttpClient();
		                        			HttpPost httppost = new HttpPost(globalapp.url+"upload.php?user_id="+globalapp.user_uid);
		                        			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		                        			HttpResponse response = httpclient.execute(httppost);

		                        			HttpEntity entity = response.getEntity();

		                        			is = entity.getContent();
		                        			is.close();
		                        			httpclient.getConnectionManager().shutdown();
		                        
		                        			// View changes must happen on the main thread. The
		                        			// cache entry for the current user_picture is evicted
		                        			// before loading user_<uid>.jpg, which then becomes
		                        			// the new user_picture.
		                        			runOnUiThread(new Runnable() {
		                        				public void run() {
		                        					// Actualizo Imagen
		                        					globalapp.delete_image_array(globalapp.user_picture);
		            			
		                        					new imageurl2(globalapp.url+"img_profiles/user_"+globalapp.user_uid+".jpg",imagePerfil);
		                        					globalapp.user_picture = globalapp.url+"img_profiles/user_"+globalapp.user_uid+".jpg";
		                        				}
		                        			});
		                        		} catch (Exception e) {}
		                        	}
		                        }.start();
		                        
	                        }
	                        else
	                        {
	                        	AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

		                 		alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener()
		                 		{
		                 		    // do something when the button is clicked
		                 		    public void onClick(DialogInterface arg0, int arg1) { 
		                 		    	
		                 		    	arg0.cancel();   		  
		                 		    }
		                 	 	});
		                   	    alertbox.setMessage(globalapp.get_lang(226));
		                   	    alertbox.show();
	                        }
	                        
	                	}
                    }
                    catch (Exception e) {}
                }
            }
        }
        
        /**
         * Looks up the DATA column for the URI through managedQuery, whose cursor the activity
         * manages. It returns the first row's file path, or null when the query gives no cursor;
         * an empty cursor makes getString throw, and the caller's catch absorbs that.
         */
        public String getPath(Uri uri) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            if (cursor != null) {
                int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } else
            return null;
        }
		
	    /**
	     * Builds the stream.publish parameters from globalapp's current statistics; a shop other
	     * than "android" or "amazon" sends no link.
	     */
	    public void clickPublicar(View view) 
	    {    
	    	
	    	 Bundle parameters = new Bundle();
	         parameters.putString("app_id", login.APP_ID);
	         parameters.putString("picture", globalapp.url+"images/logo_fb.jpg");
	         
	         if(globalapp.shop.equals("android"))
	        	 parameters.putString("link", "https://market.android.com/details?id=com.games.checkersfull");
	         else if(globalapp.shop.equals("amazon"))
	        	 parameters.putString("link", globalapp.url_app_paid_amazon);
	         
             parameters.putString("name", globalapp.get_lang(142));
             
             // A rank of "0" means unranked, as in get_user, so the rank segment is left out of
             // the description.
             if(globalapp.user_rank.equals("0")){
	             parameters.putString("description", globalapp.get_lang(40)+": "+
            		 							 	 globalapp.user_puntos+" | "+
            		 							 	 globalapp.get_lang(143)+": "+globalapp.tournament_win+" | "+
            		 							 	 globalapp.get_lang(144)+": "+
            		 							 	 globalapp.user_partidos_jugados+" | "+
            		 							 	 globalapp.get_lang(145)+": "+
            		 							 	 globalapp.user_partidos_ganados
	             									);
             }
             else{
            	 parameters.putString("description", globalapp.get_lang(40)+": "+
            		 							 	 globalapp.user_puntos+" | "+
            		 							 	 globalapp.get_lang(51)+": #"+globalapp.user_rank+" | "+
            		 							 	 globalapp.get_lang(143)+": "+globalapp.tournament_win+" | "+
            		 							 	 globalapp.get_lang(144)+": "+
			 							 	 			globalapp.user_partidos_jugados+" | "+
			 							 	 			globalapp.get_lang(145)+": "+
			 							 	 			globalapp.user_partidos_ganados
            		 				);
             }
             
             parameters.putString("caption", globalapp.get_lang(146)+" "+globalapp.user_firstname);
                      
             mFacebook.dialog(this,
	                          "stream.publish",
		                       parameters,
		                       new SampleDialogListener());

	    }
	    
	    /**
	     * Completion is ignored; the other dialog callbacks come from BaseDialogListener.
	     */
	    public class SampleDialogListener extends BaseDialogListener 
	    {
	        public void onComplete(Bundle values) {}
	    }
	    
	    
	    /**
	     * Must run on the main thread because it sets view text; the class calls it only through
	     * mHandler. Every value is read fresh from globalapp on each call.
	     */
	    public void get_user(){ 
	    	
	    		// Seteo Datos desde globalapp
	    	    textNombre.setText(Html.fromHtml(globalapp.user_firstname+" "+globalapp.user_lastname));
	    	    textJugados.setText(Html.fromHtml("<u>"+globalapp.get_lang(58)+"</u>: <b>"+globalapp.user_partidos_jugados+"</b>"));
	    	    textGanados.setText(Html.fromHtml("<u>"+globalapp.get_lang(31)+"</u>: <b>"+globalapp.user_partidos_ganados+"</b>"));
	    	    textPerdidos.setText(Html.fromHtml("<u>"+globalapp.get_lang(32)+"</u>: <b>"+globalapp.user_partidos_perdidos+"</b>"));
	    	    
	    	    // An empty streak shows 0 and +0%. Otherwise the streak is parsed as an int and
	    	    // multiplied by porcentaje_bonus, so "3" with a bonus of 5 shows +15% bonus; a
	    	    // non-numeric streak throws.
	    	    if(globalapp.user_partidos_racha.equals(""))
                    textRacha.setText(Html.fromHtml("<u>"+globalapp.get_lang(59)+"</u>: <b>0</b> (+0% "+globalapp.get_lang(60)+")"));
                else
                    textRacha.setText( Html.fromHtml("<u>"+globalapp.get_lang(59)+"</u>: <b>"+globalapp.user_partidos_racha+"</b> (+"+(Integer.parseInt(globalapp.user_partidos_racha)*globalapp.porcentaje_bonus)+"% bonus)") );
	    	    
	    	    
	    	    textDelayConexionNivel.setText(Html.fromHtml("<u>"+globalapp.get_lang(197)+"</u>: "+globalapp.get_nivelconexion(String.valueOf(globalapp.delay_conexion_nivel))));
	    	    textTorneos.setText(globalapp.tournament_win);
	    	    
	    	    textPuntos.setText(Html.fromHtml("<b><u>"+globalapp.get_lang(40)+"</u>: "+globalapp.user_puntos+"</b>"));
	    	    
	    	    // Rank "0" is shown as "-" instead of "# 0".
	    	    if(!globalapp.user_rank.equals("0"))
	    	    	textRank.setText(Html.fromHtml("<u>"+globalapp.get_lang(51)+"</u>: # <b>"+globalapp.user_rank+"</b>"));
	    	    else 
	    	    	textRank.setText(Html.fromHtml("<u>"+globalapp.get_lang(51)+"</u>: -"));
	    	    
	    	    // Actualizar Ranking?
	    	    if(globalapp.paid)
	    	    {
	    	    	// Paid users see the weekly, daily and tournament ranks below, but each falls
	    	    	// back to "-" whenever the overall user_rank is "0". Unpaid users see label
	    	    	// 175 in a translucent colour instead.
	    	    	if(!globalapp.user_rank.equals("0"))
	    	    		textRankSemana.setText(Html.fromHtml("<u>"+globalapp.get_lang(52)+"</u>: # <b>"+globalapp.user_rank_semana+"</b>"));
	    	    	else 
	    	    		textRankSemana.setText(Html.fromHtml("<u>"+globalapp.get_lang(52)+"</u>: -"));
	    	    }
	    	    else
	    	    {
	    	    	textRankSemana.setText(Html.fromHtml("<u>"+globalapp.get_lang(52)+"</u>: "+globalapp.get_lang(175)));
	    	    	textRankSemana.setTextColor(Color.parseColor("#AA20A0FF"));
	    	    }
	    	    
	    	    // Actualizar Ranking?
	    	    if(globalapp.paid)
	    	    {
	    	    	if(!globalapp.user_rank.equals("0"))
	    	    		textRankDia.setText(Html.fromHtml("<u>"+globalapp.get_lang(53)+"</u>: # <b>"+globalapp.user_rank_dia+"</b>"));
	    	    	else 
	    	    		textRankDia.setText(Html.fromHtml("<u>"+globalapp.get_lang(53)+"</u>: -"));
	    	    }
	    	    else
	    	    {
	    	    	textRankDia.setText(Html.fromHtml("<u>"+globalapp.get_lang(53)+"</u>: "+globalapp.get_lang(175)));
	    	    	textRankDia.setTextColor(Color.parseColor("#AA20A0FF"));
	    	    }
	    	    
	    	    // Actualizar Ranking?
	    	    if(globalapp.paid)
	    	    {
	    	    	if(!globalapp.user_rank.equals("0"))
	    	    		textRankTorneos.setText(Html.fromHtml("<u>"+globalapp.get_lang(54)+"</u>: # <b>"+globalapp.user_rank_torneos+"</b>"));
	    	    	else 
	    	    		textRankTorneos.setText(Html.fromHtml("<u>"+globalapp.get_lang(54)+"</u>: -"));
	    	    }
	    	    else
	    	    {
	    	    	textRankTorneos.setText(Html.fromHtml("<u>"+globalapp.get_lang(54)+"</u>: "+globalapp.get_lang(175)));
	    	    	textRankTorneos.setTextColor(Color.parseColor("#AA20A0FF"));
	    	    }
	    	    
	            // Actualizo Imagen
	            new imageurl2(globalapp.user_picture, imagePerfil);
	            // imageurl2 is created only for its side effect of loading the URL into
	            // imagePerfil; the view is made visible at the same time.
	            imagePerfil.setVisibility(View.VISIBLE);
	    	    
	    }
	    
	    /**
	     * Posted from onCreate and removed in onStop; it exists so that get_user runs through
	     * mHandler, on the main thread.
	     */
	    private Runnable mUpdateTimeTask = new Runnable() 
	    {
	    	public void run() 
	    	{
	    		get_user();
	    	}
	    };
	    
	    
}
