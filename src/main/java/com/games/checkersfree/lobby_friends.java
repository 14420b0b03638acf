/*
 * Shows the user's friends list with a follower count, fetched from the server each time the
 * screen resumes. onResume clears the list and, after 100 ms, shows the spinner and calls
 * get_friends. The reply handler passes a parsed OK response to lee_datos, which builds one row
 * per friend; errors and rejected responses schedule mGetFriends to retry after 500 ms. onPause
 * removes pending posts from mHandler and bumps n_pedido, so replies to requests started earlier
 * are ignored.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.games.checkersfree.connection.HttpConnection;

public class lobby_friends extends Activity
{
    	private ScrollView scroll;
    	private LinearLayout layout_contenido, layout_principal;
    	private ProgressDialog mSpinner;
    	/**
    	 * Carries only the delayed start from onResume and the mGetFriends retries; request
    	 * replies go to a separate handler made in get_friends.
    	 */
    	private android.os.Handler mHandler = new android.os.Handler();
    	/** Counts the pauses: a reply to a request made before the last one is dropped. */
    	private int n_pedido = 0;
    	/**
    	 * Retry entry point: it fetches again without reshowing the spinner, which stays up from
    	 * the first attempt.
    	 */
    	private Runnable mGetFriends = new Runnable() {
    		public void run() {
    			get_friends();
    		}
    	};

    	@Override
    	public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);

    		mSpinner = new ProgressDialog(this);
    		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		mSpinner.setMessage(globalapp.get_lang(227)+"...");

        	// One fill-parent params object is shared by the root, the scroll view and the content
        	// column.
        	LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		layout_principal = new LinearLayout(this); 
		layout_principal.setOrientation(LinearLayout.VERTICAL);
		layout_principal.setBackgroundResource(R.drawable.style3_fondo);
  		setContentView(layout_principal, param1);  


		scroll = new ScrollView(this);
		scroll.setVerticalScrollBarEnabled(true);
		scroll.setHorizontalScrollBarEnabled(false);
		// A partly transparent black drawn over the background drawable.
		scroll.setBackgroundColor(Color.parseColor("#88000000"));

        	layout_principal.addView(scroll, param1);

		layout_contenido = new LinearLayout(this);
		layout_contenido.setOrientation(LinearLayout.VERTICAL);
        	scroll.addView(layout_contenido, param1);

    	}

    	@Override
    	public void onResume() {
		//muestra la lista de amigos
		layout_contenido.removeAllViews();	//borra lo anterior

    		// Clearing first means each resume rebuilds the list from scratch. The delayed start
    		// goes through mHandler so onPause can drop it, and a spinner already showing is
    		// cancelled before show() restarts it.
    		mHandler.postDelayed(new Runnable() { 
         			public void run() { 
    					if(mSpinner.isShowing()) mSpinner.cancel();
    					mSpinner.show();
					get_friends();
        			} 
    		}, 100); 

	        super.onResume();
   	}

    	@Override
    	public void onPause() {
		// Leaving drops the pending start or retry, the spinner and any reply still on its way;
		// onResume loads the list again.
		mHandler.removeCallbacksAndMessages(null);
		n_pedido++;
		if(mSpinner.isShowing()) mSpinner.cancel();
	        super.onPause();
   	}
    
    	/**
    	 * Expects the reply split on "|": field 1 is the friend count and field 2 the follower
    	 * count. Friend m's field k sits at (m-1)*9+3+k, so friend 2's estado (k=6) is at 18, and
    	 * two friends need at least 21 fields. Fewer fields, or a non-numeric count, make the
    	 * parsing throw.
    	 */
    	private void lee_datos(final String[] arr) {

	   // cada amigo ocupa 9 campos a partir de la posicion 3
	   final int cant = Integer.parseInt(arr[1]);
	   final int cant_seguidores = Integer.parseInt(arr[2]);

        	LinearLayout.LayoutParams param_fill = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		TextView seguidores = new TextView(this);
		seguidores.setText(globalapp.get_lang(228)+": "+cant_seguidores);
		seguidores.setBackgroundColor(Color.parseColor("#00000000"));
		seguidores.setTextColor(Color.parseColor("#FFFFFF"));
		seguidores.setGravity(Gravity.CENTER);
		seguidores.setPadding((int)(2*globalapp.screen_mult), (int)(5*globalapp.screen_mult), (int)(2*globalapp.screen_mult), (int)(5*globalapp.screen_mult));

		seguidores.setTextSize((int)(12*globalapp.screen_mult));

        	layout_contenido.addView(seguidores, param_fill);

		// A zero count still shows the follower header, with a toast in place of rows.
		if(cant == 0) Toast.makeText(this, globalapp.get_lang(229), Toast.LENGTH_LONG).show();

		for(int n=1; n<=cant; n++) {
			final int m = n;
			// Offsets used: 0 avatar image, 1 name, 2 id passed with the name to the history
			// screen, 3 a count shown when above 0, 5 hours, 6 estado, 7 game, 8 follow_back.
			// Offset 4 is not read.
			int estado = Integer.parseInt(arr[(m-1)*9+3+6]);
			int game = Integer.parseInt(arr[(m-1)*9+3+7]);
			int follow_back = Integer.parseInt(arr[(m-1)*9+3+8]);
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);

			ImageView imagen = new ImageView(this);
			imagen = globalapp.image_array(arr[(m-1)*9+3+0], this);
			// With screen_mult 1.5 the padding is 3 px.
			imagen.setPadding((int)(globalapp.screen_mult*2), (int)(globalapp.screen_mult*2), (int)(globalapp.screen_mult*2), (int)(globalapp.screen_mult*2));
			imagen.setBackgroundResource(R.drawable.shape2);
			imagen.setClickable(true);
			imagen.setAdjustViewBounds(true);

			// The avatar and the optional follow-back icon are both 50 scaled units square;
			// TableRow.LayoutParams fits a LinearLayout because it extends
			// LinearLayout.LayoutParams.
			TableRow.LayoutParams imagen_param = new TableRow.LayoutParams((int)(50*globalapp.screen_mult), (int)(50*globalapp.screen_mult));


			row.addView(imagen, imagen_param);

			imagen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					// m is a final copy of the loop index, so each listener reads its own friend's
					// fields when tapped.
					globalapp.mostrar_historial(lobby_friends.this, arr[(m-1)*9+3+2], arr[(m-1)*9+3+1]);

				}
			});


			// The extra icon is added only when follow_back is exactly 1.
			if(follow_back == 1) {
				ImageView imagen_follow_back = new ImageView(this);
				imagen_follow_back = globalapp.image_array(globalapp.url+"images/follow_back.png", this);
				imagen_follow_back.setPadding((int)(globalapp.screen_mult*2), (int)(globalapp.screen_mult*2), (int)(globalapp.screen_mult*2), (int)(globalapp.screen_mult*2));
				imagen_follow_back.setAdjustViewBounds(true);
	
	
				row.addView(imagen_follow_back, imagen_param);
			}

			TextView nombre = new TextView(this);
			nombre.setText(Html.fromHtml("<b><u>"+arr[(m-1)*9+3+1]+"</u></b>"));
			nombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14*globalapp.screen_mult);
			nombre.setGravity(Gravity.LEFT);
			nombre.setTextColor(Color.rgb(255, 255, 255));
			nombre.setPadding((int)(4*globalapp.screen_mult), 0, 0, 0);
			nombre.setGravity(Gravity.CENTER);

        		LinearLayout.LayoutParams param_nombre = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			row.addView(nombre, param_nombre);

			// When not in a game, estado 1 gets a green row with label 230. Estado 2 gets a red
			// row and estado 0 a dark row, labelled 231 or 232 plus the hours field and "h". Any
			// other estado leaves the row uncoloured and unlabelled.
			if(game == 0) {
				if(estado == 1) {
					row.setBackgroundColor(Color.parseColor("#5500A000"));
					nombre.setText(Html.fromHtml(nombre.getText()+" ["+globalapp.get_lang(230)+"]"));
				}
				else if(estado == 2) {
					row.setBackgroundColor(Color.parseColor("#55A00000"));
					nombre.setText(Html.fromHtml(nombre.getText()+" ["+globalapp.get_lang(231)+" "+arr[(m-1)*9+3+5]+"h]"));
				}
				else if(estado == 0) {
					row.setBackgroundColor(Color.parseColor("#88000000"));
					nombre.setText(Html.fromHtml(nombre.getText()+" ["+globalapp.get_lang(232)+" "+arr[(m-1)*9+3+5]+"h]"));
				}

				// The offset-3 count is appended only when above zero, in both branches.
				if(Integer.parseInt(arr[(m-1)*9+3+3]) > 0) {
					nombre.setText(Html.fromHtml(nombre.getText()+" "+globalapp.get_lang(233)+": "+arr[(m-1)*9+3+3]));
				}
			}
			else {
				// Any nonzero game overrides estado: the row turns green and is labelled playing.
				row.setBackgroundColor(Color.parseColor("#6600B000"));
				nombre.setText(Html.fromHtml(nombre.getText()+" [ playing ] "));

				if(Integer.parseInt(arr[(m-1)*9+3+3]) > 0) {
					nombre.setText(Html.fromHtml(nombre.getText()+" "+globalapp.get_lang(233)+": "+arr[(m-1)*9+3+3]));
				}
			}


        		LinearLayout.LayoutParams param_row = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layout_contenido.addView(row, param_row);

	   	}

    		// Apart from onPause and the next onResume, this success path is the only place the
    		// spinner is cancelled.
    		if(mSpinner.isShowing()) mSpinner.cancel();
	}

    	private void get_friends() {
		// The pause count is captured when the request starts; a pause before the reply arrives
		// makes it differ, so handleMessage returns early.
		final int pedido = n_pedido;
		android.os.Handler handler_get_friends = new android.os.Handler() {
        		@Override 
        		public void handleMessage(Message msg) {
        			if(pedido != n_pedido) return;
         			switch (msg.what) {
                			case HttpConnection.DID_ERROR:
						// A message with what 1 asks again after 500 ms. A non-OK response
						// does as well, so a persistent failure keeps the spinner up.
						mHandler.postDelayed(mGetFriends, 500);		//vuelve a pedir los registros
                    			break;
		         			case HttpConnection.DID_SUCCEED:
						String response = (String)msg.obj;

						// An accepted response is displayed once, and nothing fetches again until
						// the next onResume.
						if(globalapp.response_ok(response)) {
							String[] arr = response.split("[|]");

							//lee los datos obtenidos
							lee_datos(arr);

						}
						else {
							mHandler.postDelayed(mGetFriends, 500);		//vuelve a pedir los registros
						}
						break;
         					// Other message types neither retry nor cancel the spinner.
         					default: 
         						break;
				}
			}
		};
    
		HttpConnection conn = new HttpConnection(handler_get_friends);
    		// The request carries no parameters, and its reply is the only input to lee_datos.
    		conn.get(globalapp.url+"php/android_get_friends_v2.php");
	}

}
