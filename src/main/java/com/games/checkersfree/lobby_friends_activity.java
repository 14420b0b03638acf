/*
 * Shows a paged feed of friends' game results. onResume clears the list and starts mUpdateScroll,
 * a 200 ms poll that posts mGetFriends once the view is scrolled near the bottom; get_friends then
 * asks for the page starting at offset desde. An OK reply goes to lee_datos, which adds two rows
 * per entry, advances desde and restarts the poll, so the poll pauses while a page is being
 * fetched. n_resume tags each request so that replies from before the latest resume are ignored,
 * and onStop removes the queued runnables.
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
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.games.checkersfree.connection.HttpConnection;

public class lobby_friends_activity extends Activity {
	
	private LinearLayout layout_principal;
    private LinearLayout layout_contenido;
	private ProgressDialog mSpinner;
	private Handler mHandlerScroll = new Handler();
	private ScrollView scroll;
    /**
     * Number of entries shown since the last resume. It is sent as the offset of the next request
     * and compared with 280 to stop paging.
     */
    private int desde=0;    
    private int arr_id=0;
    private int arr_max=0;    
    /**
     * If a page arrives after onStop, lee_datos still re-posts the poll; with this flag false,
     * that poll neither fetches nor re-posts itself.
     */
    private boolean scroll_listo=true;
    /**
     * Background of the current entry's two rows. lee_datos swaps it between the two values after
     * each entry, so neighbouring entries alternate.
     */
    private String color="#558888FF";
    /**
     * Fetches started since the last resume. While desde is still 0, the poll fetches only when
     * this is 0, so an empty first page is not requested again; the poll just keeps running.
     */
    private int n_request=0;
    /** Counts the resumes: a page asked for before the last one is dropped when it arrives. */
    private int n_resume=0;
    /**
     * Posted by the poll and by get_friends' handler for retries; onResume and onStop remove any
     * queued copy.
     */
    private Runnable mGetFriends = new Runnable() { public void run() { get_friends();} };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
       
        LinearLayout.LayoutParams param;
        
        mSpinner = new ProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(globalapp.get_lang(227)+"...");
       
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
                
    }
    
    @Override
	public void onResume() {
    	
    	// Rows from before are dropped so the list is rebuilt from offset 0; lee_datos re-adds the
    	// header because desde is reset to 0 below.
    	layout_contenido.removeAllViews();
    	
    	if(mSpinner.isShowing()){
    		mSpinner.cancel();
    	}
    	mSpinner.show();
    	desde=0;
    	n_request=0;
    	n_resume++;
    	scroll_listo=true;
    	// Starts the scroll poll that triggers the first fetch, in place of one still queued from
    	// before. With an empty list, the bottom check passes right away.
    	mHandlerScroll.removeCallbacks(mUpdateScroll);
    	mHandlerScroll.removeCallbacks(mGetFriends);
    	mHandlerScroll.postDelayed(mUpdateScroll, 200);
    	super.onResume();
	}
    
    @Override
    public void onStop() {
    	// Stops polling and the pending request; a page already requested is dropped if it
    	// arrives after the next resume.
    	mSpinner.cancel();
    	scroll_listo=false;
    	mHandlerScroll.removeCallbacks(mUpdateScroll);
    	mHandlerScroll.removeCallbacks(mGetFriends);
    	super.onStop();
    }   
    
    // Polls the scroll position and loads the next page once the bottom is near
    private Runnable mUpdateScroll = new Runnable() {
		public void run() { 		
    		// Bottom edge of the visible area in content coordinates: the scroll offset plus the
    		// ScrollView's bottom.
    		int scrolled=scroll.getScrollY()+scroll.getBottom();
    		
    		boolean llego_al_fondo=false;
    		// Near the bottom means the visible edge has passed 80% of the content's bottom.
    		// Example: a content bottom of 1000 gives 800, and scrollY 300 with a view bottom of
    		// 600 gives 900, so the next page is fetched.
    		if(layout_contenido.getBottom()/1.25 < scrolled){
    			llego_al_fondo=true;
    		}
    		if(scroll_listo){
    			// A fetch ends this poll without re-posting it, and lee_datos restarts it once the
    			// page is shown. While desde is 0, only the first fetch after a resume is allowed;
    			// otherwise the poll runs again in 200 ms.
    			if(llego_al_fondo && (desde != 0 || n_request <= 0)){
					n_request++;
	        		// n_request is counted when the fetch is scheduled, 500 ms before the request
	        		// starts, not when the reply arrives.
	        		mHandlerScroll.postDelayed(mGetFriends, 500);
    			}else{
    				mHandlerScroll.postDelayed(mUpdateScroll, 200);	
    			}    			
    			
    		}
	   
		}};
			
    /**
     * Builds the rows for one page. arr is the reply split on '|'; entries start at index 2, and
     * indexes 0 and 1 are not read here.
     */
    private void lee_datos(String[] arr){        
        
		LinearLayout.LayoutParams param;
    	
    	// desde is 0 only for the first page after a resume, so the header appears once, at the
    	// top.
    	if(desde == 0){
    		
    		param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    		
        	TextView seguidores=new TextView(this);
    		seguidores.setText("Activity of your friends");
    		seguidores.setBackgroundColor(Color.parseColor("#00000000"));
    		seguidores.setTextColor(Color.parseColor("#FFFFFF"));
    		seguidores.setGravity(Gravity.CENTER_HORIZONTAL+Gravity.CENTER_VERTICAL);
    		seguidores.setPadding((int)(2*globalapp.screen_mult),(int)(5*globalapp.screen_mult),(int)(2*globalapp.screen_mult),(int)(5*globalapp.screen_mult));
            seguidores.setTextSize((int)(2*6*globalapp.screen_mult));
        	layout_contenido.addView(seguidores,param);
    	
    	}
    	
    	// Each entry takes 11 fields, starting at index 2
    	for(int m=2; m+11<=arr.length; m+=11){
    		
    		// The loop bound keeps only complete entries: with a length of 24, entries start at 2
    		// and 13, and m=24 stops because 35 > 24. n is a final copy so each click listener
    		// reads its own entry.
    		final int n=m;    		
    		// Counted per entry, so the next request's offset equals the total number of entries
    		// shown.
    		desde++;
    		boolean mano_up=false;
    		// A code of 1 or 3 in field 9 gives the up hand and the Won label; any other value
    		// gives the down hand and Lost.
    		if(arr[n+9].equals("1") || arr[n+9].equals("3")){
    			mano_up=true;
    		}

			LinearLayout row=new LinearLayout(this);
			
            row.setOrientation(LinearLayout.HORIZONTAL); 
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundColor(Color.parseColor(color));
            row.setPadding( (int) (globalapp.screen_mult * 6), (int) (globalapp.screen_mult * 8),
             		(int) (globalapp.screen_mult * 6), (int) (globalapp.screen_mult * 2));			
    		
    		ImageView user1_pic=new ImageView(this);
        	// Field 3 is the first player's picture address. The ImageView created above is
        	// replaced by the one globalapp.image_array returns.
        	user1_pic=globalapp.image_array(arr[n+3],this);        	
        	user1_pic.setPadding((int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2));
        	user1_pic.setBackgroundResource(R.drawable.shape2);
        	user1_pic.setClickable(true);
        	user1_pic.setAdjustViewBounds(true);
    		TableRow.LayoutParams imagen_param = new TableRow.LayoutParams((int) (50 * globalapp.screen_mult), (int) (50 * globalapp.screen_mult));    		
            row.addView(user1_pic,imagen_param);
            user1_pic.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {        			
        			// Opens the first player's history with fields 1 and 2 of this entry.
        			globalapp.mostrar_historial(lobby_friends_activity.this, arr[n+1],arr[n+2]);
        		}
    		});
            
            ImageView mano_pic=new ImageView(this);
        	if(mano_up){
        		mano_pic=globalapp.image_array(globalapp.url+"images/mano_up.png",this);
        	}else{
        		mano_pic=globalapp.image_array(globalapp.url+"images/mano_down.png",this);
        	}        	
    		mano_pic.setPadding((int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2));
    		mano_pic.setAdjustViewBounds(true);
            row.addView(mano_pic,imagen_param);

            
            TextView user1_nombre=new TextView(this);
            user1_nombre.setText("  "+arr[n+2]);
            user1_nombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14*globalapp.screen_mult);
            user1_nombre.setGravity(Gravity.LEFT);
            user1_nombre.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            user1_nombre.setTextColor(Color.rgb(240, 240, 240));
            user1_nombre.setPadding( (int) (3*globalapp.screen_mult), 0, 0, 0);
            TableRow.LayoutParams nombre_param = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            row.addView(user1_nombre,nombre_param);         
            
            TextView timestamp=new TextView(this);
            // Field 0 must parse as an int; otherwise parseInt throws NumberFormatException and
            // the rest of the page is not built. globalapp.time_to_text turns the number into
            // text, and " ago" is appended.
            timestamp.setText(" "+globalapp.time_to_text(Integer.parseInt(arr[n+0]))+" ago");
            timestamp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14*globalapp.screen_mult);
            timestamp.setGravity(Gravity.LEFT);
            timestamp.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            timestamp.setTextColor(Color.rgb(240, 240, 240));
            timestamp.setPadding( (int) (3*globalapp.screen_mult), 0, 0, 0);
            row.addView(timestamp,nombre_param); 
            
    		param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	layout_contenido.addView(row,param);


        	// Second row of the same entry: the score from fields 7 and 8, then the opponent's
        	// name (field 5) and picture (field 6).
        	LinearLayout row2=new LinearLayout(this);
			
            row2.setOrientation(LinearLayout.HORIZONTAL); 
            row2.setGravity(Gravity.CENTER_VERTICAL);
            row2.setBackgroundColor(Color.parseColor(color));
            row2.setPadding( (int) (globalapp.screen_mult * 6), (int) (globalapp.screen_mult * 2),
             		(int) (globalapp.screen_mult * 6), (int) (globalapp.screen_mult * 8));	

    		TextView result=new TextView(this);
            if(mano_up){
                result.setText("Won "+arr[n+7]+"|"+arr[n+8]+" against ");
            }else{
                result.setText("Lost "+arr[n+7]+"|"+arr[n+8]+" against ");
            }            
            result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14*globalapp.screen_mult);
            result.setGravity(Gravity.LEFT);
            result.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            result.setTextColor(Color.rgb(240, 240, 240));
            result.setPadding( (int) (3*globalapp.screen_mult), 0, 0, 0);
            row2.addView(result,nombre_param);        	
        	
    		TextView user2_nombre=new TextView(this);
    		user2_nombre.setText(arr[n+5]+"  ");
    		user2_nombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14*globalapp.screen_mult);
            user2_nombre.setGravity(Gravity.LEFT);
            user2_nombre.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            user2_nombre.setTextColor(Color.rgb(240, 240, 240));
            user2_nombre.setPadding( (int) (3*globalapp.screen_mult), 0, 0, 0);
            row2.addView(user2_nombre,nombre_param);
            
            ImageView user2_pic=new ImageView(this);
        	user2_pic=globalapp.image_array(arr[n+6],this);        	
        	user2_pic.setPadding((int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2));
        	user2_pic.setBackgroundResource(R.drawable.shape2);
        	user2_pic.setClickable(true);
        	user2_pic.setAdjustViewBounds(true);
            row2.addView(user2_pic,imagen_param);
            user2_pic.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {        			
        			// Opens the opponent's history with fields 4 and 5.
        			globalapp.mostrar_historial(lobby_friends_activity.this, arr[n+4],arr[n+5]);
        		}
    		});
            
    		param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	layout_contenido.addView(row2,param);   
        	
        	// Swapped only after both rows are built, so an entry's two rows share one colour.
        	if(color.equals("#558888FF")){
        		color="#5588DD88";
        	}else{
        		color="#558888FF";
        	}

    	}
    	
    	// Closes the spinner shown in onResume when the first page arrives, even an empty one.
    	if(mSpinner.isShowing()){
    		mSpinner.cancel();
    	}
		// Restarts polling for the next page. Once more than 280 entries are shown, the poll is
		// not restarted and the list stops growing until the next resume.
		if(desde<=280){
			mHandlerScroll.postDelayed(mUpdateScroll, 200);	
		}
	}
    

  //Get Amigos
    private void get_friends(){
    	
    	// what 1 retries the request after 500 ms. what 2 carries the response text, and a
    	// response that is not OK is retried the same way.
    	final int pedido=n_resume;
    	// pedido records the resume count at request time; the first check drops any reply tagged
    	// with an older count.
    	Handler handler = new Handler() {
    		@Override
    		public void handleMessage(Message message) {
    			if(pedido!=n_resume) return;
    			switch (message.what) {
    				
    				case HttpConnection.DID_ERROR:
    					// Retries post mGetFriends again, not the poll, and leave n_request
    					// unchanged; there is no limit on retries.
    					mHandlerScroll.postDelayed(mGetFriends, 500);
    				break;
    			
    				case HttpConnection.DID_SUCCEED:
    					String respuesta = (String) message.obj;
    					
    					if(globalapp.response_ok(respuesta)){
    						// split takes a regular expression, and [|] matches a literal pipe; a
    						// bare | would match the empty string.
    						String[] arr=respuesta.split("[|]");
    						lee_datos(arr);
    					}else{
    						mHandlerScroll.postDelayed(mGetFriends, 500);
    					}
    				break;
    			}
    		}
    	};

    	HttpConnection connector = new HttpConnection(handler);
    	// desde tells the server how many entries are already shown, so each request asks for the
    	// entries after them.
    	connector.get(globalapp.url+"php/android_get_friends_activity.php?desde="+desde);     
    }
    
}
