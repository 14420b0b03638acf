/*
 * Shows the list returned by the friends_back request, under a header count, in one scrollable
 * column. onCreate builds the empty layout, shows a spinner and calls get_friends 100 ms later. An
 * OK reply is split on '|' and passed to lee_datos, which adds one row per entry and closes the
 * spinner; an error or a reply that is not OK repeats the request every 500 ms. The list is loaded
 * once, with no paging and no reload on resume.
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
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.games.checkersfree.connection.HttpConnection;

public class lobby_friends_back extends Activity {
	
	private LinearLayout layout_principal;
    private LinearLayout layout_contenido;
	private ProgressDialog mSpinner;
	private ScrollView scroll;
        
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
       
        mSpinner = new ProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(globalapp.get_lang(227)+"...");
		mSpinner.show();
       
        LinearLayout.LayoutParams param;
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);        
        layout_principal=new LinearLayout(this);
        layout_principal.setOrientation(LinearLayout.VERTICAL);
        layout_principal.setBackgroundResource(R.drawable.style3_fondo);
        setContentView(layout_principal,param);        
        
        
        scroll=new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setBackgroundColor(Color.parseColor("#88000000"));
        layout_principal.addView(scroll,param);
        
        layout_contenido=new LinearLayout(this);
        layout_contenido.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(layout_contenido,param);
                
    	Handler mHandler = new Handler();
		// get_friends runs on the main thread's looper 100 ms after onCreate returns.
		mHandler.postDelayed(new Runnable() { public void run() { get_friends();} }, 100);
        
    }
    
    /**
     * arr[1] is the number of entries to draw and arr[2] the number shown in the header, and both
     * must parse as ints. The array must hold at least 3 + 3*arr[1] fields: arr[1] = 2 reads
     * indexes 3 to 8, and a shorter array throws ArrayIndexOutOfBoundsException.
     */
    private void lee_datos(String[] arr){
    	
		int cant=Integer.parseInt(arr[1]);
    	int cant_seguidores=Integer.parseInt(arr[2]);
    	
        LinearLayout.LayoutParams param;
		param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		
    	TextView seguidores=new TextView(this);
		seguidores.setText(globalapp.get_lang(240)+": "+cant_seguidores);
		seguidores.setBackgroundColor(Color.parseColor("#00000000"));
		seguidores.setTextColor(Color.parseColor("#FFFFFF"));
		seguidores.setGravity(Gravity.CENTER_HORIZONTAL+Gravity.CENTER_VERTICAL);
		seguidores.setPadding((int)(2*globalapp.screen_mult),(int)(5*globalapp.screen_mult),(int)(2*globalapp.screen_mult),(int)(5*globalapp.screen_mult));
        seguidores.setTextSize((int)(2*6*globalapp.screen_mult));
    	layout_contenido.addView(seguidores,param);
		// A count of 0 leaves only the header, shows a long toast with the text of get_lang(241),
		// and skips the loop below.
		if(cant == 0){
			Toast.makeText(this, globalapp.get_lang(241), Toast.LENGTH_LONG).show();
		}
            
        // Each entry takes 3 fields, starting at index 3
        for(int n=1; n<=cant; n++){
 
    		// m is a final copy of n for the click listener. Entry m starts at (m-1)*3+3 and
    		// holds, in order, the picture, the name and the value passed first to
    		// mostrar_historial; m=2 gives indexes 6, 7 and 8.
    		final int m=n;
    		LinearLayout row=new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);    		
        	
            ImageView imagen=new ImageView(this);        	
        	imagen=globalapp.image_array(arr[0+(m-1)*3+3],this);
        	imagen.setPadding((int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2));        	
        	imagen.setBackgroundResource(R.drawable.shape2);
        	imagen.setClickable(true);
        	imagen.setAdjustViewBounds(true);
    		TableRow.LayoutParams imagen_param = new TableRow.LayoutParams((int) (50 * globalapp.screen_mult), (int) (50 * globalapp.screen_mult));
            row.addView(imagen,imagen_param);
            imagen.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {        			
        			// Passes the entry's third field and then its name.
        			globalapp.mostrar_historial(lobby_friends_back.this, arr[(m-1)*3+3+2],arr[(m-1)*3+3+1]);
        		}
    		});
       	
        	TextView nombre=new TextView(this);
        	nombre.setText(Html.fromHtml("<b><u>"+arr[(m-1)*3+3+1]+"</u></b>"));
        	nombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14*globalapp.screen_mult);
        	nombre.setGravity(Gravity.LEFT);
        	nombre.setTextColor(Color.rgb(255, 255, 255));
        	nombre.setPadding((int) (4*globalapp.screen_mult),0,0,0);
        	nombre.setGravity(Gravity.CENTER_HORIZONTAL+Gravity.CENTER_VERTICAL);
        	LinearLayout.LayoutParams param_nombre;
        	param_nombre = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
        	
            row.addView(nombre,param_nombre);

        	param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	layout_contenido.addView(row,param);
            
        }

        // The spinner from onCreate is closed only here, so it stays up while requests keep
        // failing.
        if(mSpinner.isShowing()){
    		mSpinner.cancel();
    	}
	}
  
    //Get Amigos
    private void get_friends(){

    	// A failed response asks for the same request again after 500 ms.
    	Handler handler = new Handler() {
    		@Override
    		public void handleMessage(Message message) {
    			switch (message.what) {
    				
    				case HttpConnection.DID_ERROR:
    					// postDelayed runs on this handler itself, and each retry builds a new
    					// handler and connection.
    					postDelayed(new Runnable() { public void run() { get_friends(); } }, 500);
    				break;
    			
    				case HttpConnection.DID_SUCCEED:
    					String respuesta = (String) message.obj;
    					
    					if(globalapp.response_ok(respuesta)){
    						String[] arr=respuesta.split("[|]");
    						lee_datos(arr);
    					}else{
    						postDelayed(new Runnable() { public void run() { get_friends(); } }, 500);
    					}
    				break;
    			}
    		}
    	};

    	HttpConnection connector = new HttpConnection(handler);
    	connector.get(globalapp.url+"php/android_get_friends_back_v2.php");    
        
    }
    
}
