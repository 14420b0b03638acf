/*
 * Shows a scrollable list of people, each as a row with a picture, a position number, an
 * underlined name and a count, fetched from the server once the screen is built. onCreate shows a
 * spinner and builds a background layout holding a dark scroll view with one vertical column, then
 * calls get_friends 100 ms later. get_friends sends an HTTP GET. When globalapp.response_ok
 * accepts the reply, its Handler splits it on '|' and passes the fields to lee_datos. lee_datos
 * appends a header and one row per entry to layout_contenido, then closes the spinner.
 */
package com.games.checkersfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.games.checkersfree.connection.HttpConnection;

public class lobby_friends_pop extends Activity {

    
	/**
	 * Shown from onCreate until lee_datos has built the rows, so it stays up while requests keep
	 * failing.
	 */
	private ProgressDialog mSpinner;
	/**
	 * Vertical column inside the scroll view; lee_datos appends the header text and every row
	 * here.
	 */
	private LinearLayout layout_contenido;
	private LinearLayout layout_principal;
	private ScrollView scroll;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		//spinner
		mSpinner = new ProgressDialog(lobby_friends_pop.this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage( globalapp.get_lang(227)+"..." );
		mSpinner.show();

		// The same FILL_PARENT params object is used for the root layout, the scroll view and the
		// inner column.
		LayoutParams param_fill = new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
		layout_principal = new LinearLayout( lobby_friends_pop.this );
		layout_principal.setOrientation( LinearLayout.VERTICAL);
		layout_principal.setBackgroundResource(R.drawable.style3_fondo);
		this.setContentView(layout_principal, param_fill);
		
        scroll = new ScrollView( lobby_friends_pop.this );
        scroll.setVerticalScrollBarEnabled( true );
        scroll.setHorizontalScrollBarEnabled( false );
        // Alpha 0x88 over black, so the style3_fondo background of layout_principal shows through,
        // darkened.
        scroll.setBackgroundColor( Color.parseColor("#88000000") ); 
        layout_principal.addView( scroll, param_fill );

        layout_contenido = new LinearLayout( lobby_friends_pop.this );
        layout_contenido.setOrientation( LinearLayout.VERTICAL );
        scroll.addView( layout_contenido, param_fill );

		// The Handler is created on the main thread, so get_friends runs there after onCreate
		// returns. The Handler it creates also belongs to that thread, which lee_datos needs
		// because it adds views.
		new Handler().postDelayed(new Runnable() {  
		    public void run() {  
		    	get_friends();
		    }  
		}, 100L);		
	}
	
	private void lee_datos( final String[] arr ) {

		// arr[1] holds the entry count, and a non-numeric value throws NumberFormatException here.
		// With cant = 2 the loop reads up to arr[10], so the reply needs at least 11 fields.
		int cant = Integer.parseInt(arr[1]);
		
		LayoutParams param_fill = new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
		
		TextView seguidores = new TextView( this );
		seguidores.setText( globalapp.get_lang(234) );
		seguidores.setBackgroundColor( Color.parseColor("#00000000") );
		seguidores.setTextColor( Color.parseColor("#FFFFFF") );
		seguidores.setGravity(Gravity.CENTER);
		// Sizes are scaled by screen_mult and truncated by the int cast: with screen_mult 1.5 the
		// padding of 2 becomes 3 px, and with 1.25 it becomes 2 px (2.5 truncated).
		seguidores.setPadding((int) (2*globalapp.screen_mult), (int) (5*globalapp.screen_mult), (int) (2*globalapp.screen_mult), (int) (5*globalapp.screen_mult));
		seguidores.setTextSize( (int)(12*globalapp.screen_mult) );
		layout_contenido.addView( seguidores, param_fill );
		
		// The header is added either way, so an empty list shows only the header plus this toast.
		if( cant == 0 ) {
			Toast.makeText( lobby_friends_pop.this , globalapp.get_lang(235), Toast.LENGTH_LONG).show();
		}

		// each entry uses 4 fields starting at index 3: image, name, user id, count
		for( int n=1; n<=cant; n++ ) {

			// Final copy of n, so each click listener keeps the index of its own entry.
			final int m=n;
			
			LinearLayout row = new LinearLayout( this );
			row.setOrientation( LinearLayout.HORIZONTAL );

    		//image
	        ImageView imagen = new ImageView( this );
	        // For m = 2 the image is at arr[7], and the name, user id and count are at arr[8],
	        // arr[9] and arr[10].
	        imagen = globalapp.image_array( arr[(4*(m-1))+0+3+0], lobby_friends_pop.this );
	        imagen.setPadding((int)(globalapp.screen_mult*2),(int)(globalapp.screen_mult*2),(int)(globalapp.screen_mult*2),(int)(globalapp.screen_mult*2));
	        imagen.setBackgroundResource(R.drawable.shape2);
	        imagen.setClickable(true);
	        imagen.setAdjustViewBounds(true);
	        // TableRow.LayoutParams extends LinearLayout.LayoutParams, so the horizontal row
	        // accepts it as a fixed square of 50*screen_mult px, for example 75 px at 1.5.
	        TableRow.LayoutParams imagen_param = new TableRow.LayoutParams((int)(50*globalapp.screen_mult), (int)(50*globalapp.screen_mult));
	        row.addView( imagen, imagen_param );

	        imagen.setOnClickListener( new OnClickListener(){
			    public void onClick(View v) {
			    	// Opens the history for the tapped entry, passing its user id first and then
			    	// its name.
			    	globalapp.mostrar_historial( lobby_friends_pop.this , arr[(4*(m-1))+0+3+2], arr[(4*(m-1))+0+3+1] );
			    }
			});		
	        
	        //rank
	        TextView rank = new TextView(this);
	        // The rank is the 1-based loop position, not a field of the reply.
	        rank.setText( Html.fromHtml("<b>"+m+"</b> -") );
	        rank.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14*globalapp.screen_mult );
	        rank.setGravity(Gravity.LEFT);
	        rank.setTextColor(Color.rgb(255, 255,255));
	        rank.setPadding((int)(4*globalapp.screen_mult), 0, 0, 0);
	        // This second setGravity replaces the LEFT set above, so the text ends up centered.
	        rank.setGravity(Gravity.CENTER);
	        LayoutParams param_rank = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT );
	        row.addView( rank, param_rank );	        
	        
	        //nombre
	        TextView nombre = new TextView(this);
	        // Html.fromHtml renders the bold and underline tags, and the name is inserted into the
	        // markup exactly as received.
	        nombre.setText( Html.fromHtml("<b><u>"+arr[(4*(m-1))+0+3+1]+"</u></b>") );
	        nombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14*globalapp.screen_mult );
	        nombre.setGravity(Gravity.LEFT);
	        nombre.setTextColor(Color.rgb(255, 255,255));
	        nombre.setPadding((int)(4*globalapp.screen_mult), 0, 0, 0);
	        nombre.setGravity(Gravity.CENTER);
	        LayoutParams param_nombre = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT );
	        row.addView( nombre, param_nombre );

	        //cantidad
	        TextView cantidad = new TextView(this);
	        cantidad.setText( Html.fromHtml("- "+arr[(4*(m-1))+0+3+3]+" "+globalapp.get_lang(236)) );
	        cantidad.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14*globalapp.screen_mult );
	        cantidad.setGravity(Gravity.LEFT);
	        cantidad.setTextColor(Color.rgb(255, 255,255));
	        cantidad.setPadding((int)(4*globalapp.screen_mult), 0, 0, 0);
	        cantidad.setGravity(Gravity.CENTER);
	        LayoutParams param_cantidad = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT );
	        row.addView( cantidad, param_cantidad );
	        
	        LayoutParams param_row = new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
	        layout_contenido.addView( row, param_row );			
		}
		
        // isShowing is false once the dialog has been dismissed, so cancel runs only while the
        // dialog is still up.
        if (mSpinner.isShowing()) {
            mSpinner.cancel();
         }
		
	}	
	
	/**
	 * Requests the list. A failed check or a message of what 1 makes it request again after
	 * 500 ms.
	 */
	private void get_friends() {
		
		// Each attempt makes a new Handler and a new connection, and retries are posted on this
		// same Handler, so every retry runs on the main thread.
		final Handler mHandler = new Handler() {
		    public void handleMessage(Message msg) {
		        switch (msg.what) {
		            case HttpConnection.DID_SUCCEED:
		            	final String response = (String)msg.obj; 
						
						if(globalapp.response_ok(response)) {
		            		// A character class is used because split takes a regex, and a bare |
		            		// would match the empty string.
		            		final String[] arr = response.split("[|]");
		            		lee_datos(arr);
						}
						else {
							postDelayed(new Runnable() { public void run() { get_friends(); } }, 500);
						}		            	
		            	break;
		            case HttpConnection.DID_ERROR: 
		            	postDelayed(new Runnable() { public void run() { get_friends(); } }, 500);
		            	break;
		        }
		   }
		};
		
		//peticion
		final String url = globalapp.url + "php/android_get_friends_pop_v2.php";

		HttpConnection conn = new HttpConnection(mHandler);
		conn.get(url);
	}
	
	
}
