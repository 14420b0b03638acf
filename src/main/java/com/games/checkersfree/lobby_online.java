/*
 * Shows a table of players from the server, with rows added in chunks as the user scrolls.
 * onCreate shows a spinner, and inicia_tabla builds a header row inside a scroll view and
 * schedules get_online. A successful reply goes to lee_datos, which fills six parallel static
 * lists, adds the first five rows and starts the mUpdateScroll poll. The poll runs every 200 ms
 * and adds up to 30 rows whenever the view nears the end of the table. onStop and onRestart pause
 * and resume the request or the poll, and n_stop makes get_online discard replies to requests sent
 * before a stop.
 */
package com.games.checkersfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.games.checkersfree.connection.HttpConnection;

import java.util.ArrayList;

public class lobby_online extends Activity {

	private ProgressDialog mSpinner;
	private TableLayout table;
	private ScrollView scroll;

	/**
	 * Last split reply. It is static, so it belongs to the class rather than to one activity
	 * instance.
	 */
	private static String[] lv_arr;
	/**
	 * Six parallel static lists in which index n holds one player across all of them, so they are
	 * filled and cleared together.
	 */
	private static ArrayList<String> arr_image_url = new ArrayList<String>();
	private static ArrayList<String> arr_username = new ArrayList<String>();
	private static ArrayList<String> arr_puntos = new ArrayList<String>();
	private static ArrayList<String> arr_partidos_jugados = new ArrayList<String>();
	private static ArrayList<String> arr_partidos_ganados = new ArrayList<String>();
	private static ArrayList<String> arr_user_id = new ArrayList<String>();

	/**
	 * mHandler runs requests and chunk additions, while mHandlerScroll runs only the scroll poll,
	 * so onStop can clear each one separately.
	 */
	private Handler mHandler = new Handler();
	private Handler mHandlerScroll = new Handler();
	
	/**
	 * arr_id is the next list index to turn into a row, and arr_max is the number of players
	 * counted. Rows are built only for indexes below arr_max.
	 */
	private int arr_id  = 0;
	private int arr_max = 0;
	/**
	 * Set to false in onStop to end the poll loop: mUpdateScroll does not repost itself while it
	 * is false.
	 */
	private boolean scroll_listo = true;
	/** Counts the stops: a reply to a request made before the last one is dropped. */
	private int n_stop = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//spinner
		mSpinner = new ProgressDialog(lobby_online.this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage( globalapp.get_lang(38)+"..." );
		mSpinner.show();
		
		// Created before inicia_tabla, which configures and nests them.
		scroll  = new ScrollView(this);
    	table   = new TableLayout(this);
		
		inicia_tabla();		
	}
	
	/**
	 * Removes both pending runnables so no rows are added and no request starts after the activity
	 * stops; onRestart starts them again.
	 */
	public void onStop() {
		mSpinner.cancel();
		scroll_listo = false;
		// Any get_online handler created before this point now sees a different n_stop and drops
		// its reply.
		n_stop++;
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandlerScroll.removeCallbacks(mUpdateScroll);
		super.onStop();
	}	

	public void onRestart() {
		super.onRestart();
		scroll_listo = true;
		// arr_max of 0 means no data has arrived yet, so the request is sent again; otherwise only
		// the scroll poll resumes.
		if (arr_max == 0) mHandler.postDelayed(mUpdateTimeTask, 100);
		else mHandlerScroll.postDelayed(mUpdateScroll, 200);
	}
	
	private Runnable mUpdateTimeTask = new Runnable() {
		   public void run() {
			   get_online();
		   }
	};

	// adds more rows when the scroll is close to the bottom of the table
	private Runnable mUpdateScroll = new Runnable() {
		   public void run() {
				// Approximates the visible bottom in content coordinates as the scroll offset plus
				// the bottom edge of the scroll view.
				int calc = scroll.getScrollY() + scroll.getBottom();
				boolean bool = false; 
				
				// True once that point passes 80% of the table's bottom. For example, a table
				// bottom of 2000 gives a threshold of 1600, and scrollY 900 with a scroll bottom
				// of 800 gives 1700, so more rows load.
				if( (table.getBottom()/1.25) < (calc) ) { bool = true; }
					
				if( scroll_listo ) {
	
					if( bool ) {
						// The chunk is added 500 ms later on mHandler, and the poll is reposted
						// only after that, so no second chunk can be scheduled in the meantime.
						mHandler.postDelayed(new Runnable() {  
							
						    public void run() {

						    	int id = arr_id;
						    	
			            		// Adds at most 30 rows starting at arr_id and stops at arr_max;
			            		// with arr_id 5 and arr_max 20 it adds rows 5 to 19. Once arr_id
			            		// reaches arr_max nothing is added, but the poll still reposts.
			            		for( int n=id; n< (id+30) && n<arr_max; n++) { 
			            			add_row(n); 
			            			arr_id++;
			            		}
						       	
			            		mHandlerScroll.postDelayed(mUpdateScroll, 200L);
			            		
						    }  
						}, 500L);				            		
					}
					else {
						mHandlerScroll.postDelayed(mUpdateScroll, 200L);
					}
				}
		   }
	};	

	
	public void lee_datos( final String[] datos ) {

		arr_image_url.clear();
		arr_username.clear();
		arr_puntos.clear();
		arr_partidos_jugados.clear();
		arr_partidos_ganados.clear();
		arr_user_id.clear();

		int i = 1;
		// Reads groups of six from index 1, and the check i+5 < length keeps only complete groups.
		// With 13 fields, groups start at 1 and 7, then i = 13 stops the loop, giving two players.
		// Field 0 is not read here.
		while( i+5<datos.length ) {
			arr_image_url.add( datos[i+0] );
			arr_username.add( datos[i+1] );
			arr_puntos.add( datos[i+2] );
			arr_partidos_jugados.add( datos[i+3] );
			arr_partidos_ganados.add( datos[i+4] );
			arr_user_id.add( datos[i+5] );
			arr_max++;
			i += 6;
		}
		
		i=0;
		// Only the first five rows are built now; the scroll poll adds the rest.
		while( i<5 && i<arr_max ) {
			add_row(i); 	
			arr_id++;	
			i++;
		}
		
		mSpinner.cancel();
		
		// Starts the poll loop that adds the remaining rows.
		mHandlerScroll.postDelayed(mUpdateScroll, 200);
		
	}
	
	
    public void add_row( final int n ) {

    		//campos
    		final TableRow fila = new TableRow(this);
    		fila.setGravity(Gravity.CENTER_VERTICAL);
    		
    		//mi usuario
    		if( arr_user_id.get(n).equals(globalapp.user_uid.toString()) ) {
    			fila.setBackgroundColor( Color.parseColor("#99A00000") );
    		}
    		
    		//image
	        ImageView imagen = new ImageView( this );
	        imagen = globalapp.image_array( arr_image_url.get(n), lobby_online.this );
	        imagen.setPadding((int)(globalapp.screen_mult*2),(int)(globalapp.screen_mult*2),(int)(globalapp.screen_mult*2),(int)(globalapp.screen_mult*2));
	        imagen.setBackgroundResource(R.drawable.shape2);
	        imagen.setClickable(true);
	        imagen.setAdjustViewBounds(true);
	        // Fixed square of 50*screen_mult px; inicia_tabla keeps column 0 from stretching.
	        TableRow.LayoutParams imagen_param = new TableRow.LayoutParams((int)(50*globalapp.screen_mult), (int)(50*globalapp.screen_mult));
	        fila.addView(imagen,imagen_param);

    		//nombre
    		final TextView nombre = new TextView(this);
    		// Shortens the name to the first word plus the initial of the second: "John Paul
    		// Smith" becomes "John P.". A single word stays as it is, and an empty second part
    		// from a double space leaves only the first word.
    		String[] p_nombre_split = arr_username.get(n).split(" ");
    		String nombre_corto = p_nombre_split[0];
    		if( p_nombre_split.length > 1 && p_nombre_split[1].length() > 0 ) {
    			nombre_corto = nombre_corto+" "+ p_nombre_split[1].substring(0,1)+".";
    		}
    		nombre.setText(nombre_corto);
    		nombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14*globalapp.screen_mult );
    		nombre.setGravity(Gravity.LEFT);
    		nombre.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    		nombre.setTextColor(Color.rgb(240,240,240));
    		nombre.setPadding((int)(3*globalapp.screen_mult), 0, 0, 0);
    		TableRow.LayoutParams nombre_param = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
    		fila.addView(nombre,nombre_param);

    		imagen.setOnClickListener( new OnClickListener(){
			    public void onClick(View v) {
			    	// Passes the shortened name shown in the row, not the full one from
			    	// arr_username.
			    	globalapp.mostrar_historial( lobby_online.this , arr_user_id.get(n), nombre.getText().toString() );
			    }
			});
    		
    		//puntos
    		TextView puntos = new TextView(this);
    		puntos.setText( arr_puntos.get(n) );
    		puntos.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14*globalapp.screen_mult );
    		puntos.setGravity(Gravity.CENTER);
    		puntos.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
    		puntos.setTextColor(Color.rgb(240,240,240));
    		// Cells are added in the same order as the header row: image, name, points, played,
    		// won.
    		fila.addView(puntos);
    
    		//jugados
    		TextView jugados = new TextView(this);
    		jugados.setText( arr_partidos_jugados.get(n) );
    		jugados.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14*globalapp.screen_mult );
    		jugados.setGravity(Gravity.CENTER);
    		jugados.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
    		jugados.setTextColor(Color.rgb(240,240,240));
    		fila.addView(jugados);        

    		//ganados
    		TextView ganados = new TextView(this);
    		ganados.setText( arr_partidos_ganados.get(n) );
    		ganados.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14*globalapp.screen_mult );
    		ganados.setGravity(Gravity.CENTER);
    		ganados.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
    		ganados.setTextColor(Color.rgb(240,240,240));
    		fila.addView(ganados);     		
    		
    		//agrega lineas
    		table.addView(fila);
    }	
	
	
    public void inicia_tabla( ) {
        		
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor( Color.parseColor("#00000000") );

        scroll.setVerticalScrollBarEnabled(true);
    	scroll.setHorizontalScrollBarEnabled(false);
    	      	
    	// Column 0 keeps the image width, columns 1 to 4 share spare width, and any column may
    	// shrink so that a row fits the screen.
    	table.setStretchAllColumns(false);
    	table.setColumnStretchable(0, false);
    	table.setColumnStretchable(1, true);
    	table.setColumnStretchable(2, true);
    	table.setColumnStretchable(3, true);
    	table.setColumnStretchable(4, true);
    	table.setShrinkAllColumns(true);    	
    	
	    final TableRow fila0 = new TableRow(this);
	    
	    //table 0
	    final TextView imagen0 = new TextView(this);
	    imagen0.setText("");
	    imagen0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, globalapp.screen_mult*14 );
	    imagen0.setGravity(Gravity.CENTER);
	    imagen0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	    imagen0.setBackgroundColor( Color.parseColor("#80000000") );
	    fila0.addView(imagen0);
	    final TextView nombre0 = new TextView(this);
	    nombre0.setText(globalapp.get_lang(39));
	    nombre0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, globalapp.screen_mult*14 );
	    nombre0.setGravity(Gravity.CENTER);
	    nombre0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	    nombre0.setTextColor(Color.rgb(255, 255,255));
	    nombre0.setBackgroundColor( Color.parseColor("#80000000") );
	    fila0.addView(nombre0);
	    final TextView puntos0 = new TextView(this);
	    puntos0.setText(globalapp.get_lang(40));
	    puntos0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, globalapp.screen_mult*14 );
	    puntos0.setGravity(Gravity.CENTER);
	    puntos0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	    puntos0.setTextColor(Color.rgb(255, 255,255));
	    puntos0.setBackgroundColor( Color.parseColor("#80000000") );
	    fila0.addView(puntos0);
	    final TextView jugados0 = new TextView(this);
	    jugados0.setText(globalapp.get_lang(41));
	    jugados0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, globalapp.screen_mult*14 );
	    jugados0.setGravity(Gravity.CENTER);
	    jugados0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	    jugados0.setTextColor(Color.rgb(255, 255,255));
	    jugados0.setBackgroundColor( Color.parseColor("#80000000") );
	    fila0.addView(jugados0);
	    final TextView ganados0 = new TextView(this);
	    ganados0.setText(globalapp.get_lang(42));
	    ganados0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, globalapp.screen_mult*14 );
	    ganados0.setGravity(Gravity.CENTER);
	    ganados0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	    ganados0.setTextColor(Color.rgb(255, 255,255));
	    ganados0.setBackgroundColor( Color.parseColor("#80000000") );
	    fila0.addView(ganados0);
	    
	    table.addView(fila0);
	    
    	scroll.addView(table);
    	
    	layout.addView(scroll);
    	
    	setContentView(layout);

        // The first request runs 100 ms later through mUpdateTimeTask, so onStop can remove it if
        // it is still pending.
        mHandler.postDelayed(mUpdateTimeTask, 100);
	}
	

	/**
	 * Retries on failure in the same way as the friends list: after 500 ms, while the screen is
	 * shown.
	 */
	public void get_online() {
		
		// Snapshot of n_stop; the reply is used only if onStop has not run since this request was
		// made.
		final int pedido = n_stop;
		// This local Handler shadows the field of the same name, hence lobby_online.this.mHandler
		// below. Retries go through the field so that onStop can remove them.
		final Handler mHandler = new Handler() {
		    public void handleMessage(Message msg) {
		        if (pedido != n_stop) return;
		        switch (msg.what) {
		            case HttpConnection.DID_SUCCEED:
		            	final String response = (String)msg.obj; 
						
						if(globalapp.response_ok(response)) {
		            		// Splits on a literal |, since a bare | in the regex would match the
		            		// empty string.
		            		lv_arr = response.split("[|]");
		            		lee_datos(lv_arr);
						}
						else {
							lobby_online.this.mHandler.postDelayed(mUpdateTimeTask, 500);
						}		            	
		            	break;
		            case HttpConnection.DID_ERROR: 
		            	lobby_online.this.mHandler.postDelayed(mUpdateTimeTask, 500);
		            	break;
		        }
		   }
		};
		
		//peticion
		final String url = globalapp.url + "php/android_get_online.php";

		HttpConnection conn = new HttpConnection(mHandler);
		conn.get(url);
	}	 
		

}
