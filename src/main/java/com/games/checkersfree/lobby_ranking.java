/*
 * Shows player leaderboards for four rankings: general, tournament, weekly and daily. Each ranking
 * is fetched by an HTTP GET and drawn as rows of a scrolling table. Loading has a required order:
 * an inicia_tabla_ method resets that ranking's lists and counters, sets rank_id and builds a
 * fresh screen with tabs and a header. Then a get_rank_ method sends the request and passes an
 * "ok" reply to a lee_datos_ method, which splits the pipe-separated fields into parallel lists,
 * draws the first five rows and starts mUpdateScroll. That poller runs every 200 ms and appends 30
 * more rows of the ranking named by rank_id when the view nears the table's end; n_pedido ties
 * replies and delayed appends to the newest request.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.games.checkersfree.connection.HttpConnection;

import java.util.ArrayList;

/**
 * Each tab tap rebuilds the whole content view. So scroll and table always refer to the views of
 * the ranking requested last, and player rows are only ever appended to that table, never removed
 * one by one.
 */
public class lobby_ranking extends Activity {
    
	/**
	 * Holds the fields of the last reply a get_rank_ handler accepted, split on the pipe
	 * character, with the status in element 0. Because it is static, every instance of this
	 * activity shares it.
	 */
	private static String[] lv_arr;
	/**
	 * Loading dialog. Each tab tap and the first load show it. lee_datos_ methods, a connection
	 * error and onStop hide it.
	 */
	private ProgressDialog mSpinner;
	/**
	 * Replaced on every inicia_tabla_ call. mUpdateScroll reads its scroll offset and bottom edge
	 * to decide when to append rows.
	 */
	private ScrollView scroll;
	/**
	 * Table of the ranking shown now. Its first child is the tab menu, then the title and the
	 * header row; the add_*_row methods append player rows after those three.
	 */
	private TableLayout table;
	/**
	 * Runs the first load posted from onCreate and the delayed 30-row appends that mUpdateScroll
	 * schedules.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Carries only mUpdateScroll, so removeCallbacks on it stops the scroll polling without
	 * touching anything queued on mHandler.
	 */
	private Handler mHandlerScroll = new Handler();
	
	/**
	 * Parallel lists for the general ranking: the same index in all seven lists is one player
	 * record. lee_datos_general adds to all of them in one step, so their sizes stay equal.
	 */
	private ArrayList<String> arr_general_image_url		= new ArrayList<String>();
	private ArrayList<String> arr_general_rank 			= new ArrayList<String>();
	private ArrayList<String> arr_general_username 		= new ArrayList<String>();
	private ArrayList<String> arr_general_puntos    	= new ArrayList<String>();
	private ArrayList<String> arr_general_partidos_jugados	= new ArrayList<String>();
	private ArrayList<String> arr_general_partidos_ganados	= new ArrayList<String>();
	private ArrayList<String> arr_general_user_id    			= new ArrayList<String>();
	/**
	 * Number of general records already drawn as rows, which is also the index of the next record
	 * to draw. It never exceeds arr_general_max.
	 */
	private int arr_general_id = 0;
	/**
	 * Number of general records parsed from the last accepted reply. It equals the size of each
	 * general list.
	 */
	private int arr_general_max = 0;
	
	/**
	 * Tournament lists, filled together by lee_datos_torneos. Unlike the general lists they hold
	 * no games-played or games-won fields, since these rows show points only.
	 */
	private ArrayList<String> arr_torneos_image_url		= new ArrayList<String>();
	private ArrayList<String> arr_torneos_rank 			= new ArrayList<String>();
	private ArrayList<String> arr_torneos_username 		= new ArrayList<String>();
	private ArrayList<String> arr_torneos_puntos    	= new ArrayList<String>();
	private ArrayList<String> arr_torneos_user_id    			= new ArrayList<String>();
	/**
	 * Rows drawn and records parsed for the tournament ranking; same meaning as the general
	 * counters.
	 */
	private int arr_torneos_id = 0;
	private int arr_torneos_max = 0;
	
	/**
	 * Weekly lists, filled together by lee_datos_semanal with the same five fields as the
	 * tournament lists.
	 */
	private ArrayList<String> arr_semanal_image_url		= new ArrayList<String>();
	private ArrayList<String> arr_semanal_rank 			= new ArrayList<String>();
	private ArrayList<String> arr_semanal_username 		= new ArrayList<String>();
	private ArrayList<String> arr_semanal_puntos    	= new ArrayList<String>();
	private ArrayList<String> arr_semanal_user_id    			= new ArrayList<String>();
	/**
	 * Rows drawn and records parsed for the weekly ranking.
	 */
	private int arr_semanal_id = 0;
	private int arr_semanal_max = 0;
	
	/**
	 * Daily lists, filled together by lee_datos_diario with the same five fields as the tournament
	 * lists.
	 */
	private ArrayList<String> arr_diario_image_url		= new ArrayList<String>();
	private ArrayList<String> arr_diario_rank 			= new ArrayList<String>();
	private ArrayList<String> arr_diario_username 		= new ArrayList<String>();
	private ArrayList<String> arr_diario_puntos    	= new ArrayList<String>();
	private ArrayList<String> arr_diario_user_id    			= new ArrayList<String>();
	/**
	 * Rows drawn and records parsed for the daily ranking.
	 */
	private int arr_diario_id = 0;
	private int arr_diario_max = 0;
	
	/**
	 * Selects which ranking's lists mUpdateScroll appends from: 0 general, 1 tournament, 2 weekly,
	 * 3 daily. The matching inicia_tabla_ method sets it.
	 */
	private int rank_id = 0;
	/**
	 * Set to true once a reply's first rows are drawn. While it is false, mUpdateScroll returns
	 * without re-posting itself, so the polling loop ends until the next lee_datos_ call.
	 */
	private boolean scroll_listo = false;
	/** Counts the ranking requests: only the newest one's reply and page loads add rows. */
	private int n_pedido = 0;
	
	/**
	 * First load, posted from onCreate. It takes the same steps as the General tab: stop polling,
	 * show the dialog, build the general table, then request the general ranking.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
	       public void run() {
	    	   scroll_listo = false;
	    	   mHandlerScroll.removeCallbacks(mUpdateScroll);
	    	    
	    	   mSpinner.setMessage(globalapp.get_lang(43)+"...");
	    	   mSpinner.show();
	    	   inicia_tabla_general();
	    	   get_rank_general();
		   }
	 };
	
	 @Override
     public void onCreate(Bundle savedInstanceState) {
         // Only placeholder views are made here. The visible screen is built by
         // inicia_tabla_general when mUpdateTimeTask runs 100 ms later on the main thread.
         super.onCreate(savedInstanceState);

         scroll 		= new ScrollView(this);
         table 			= new TableLayout(this);
         mSpinner 		= new ProgressDialog(this);
 		 // Window features of a dialog have to be requested before its content is created, so this
 		 // runs before the dialog is ever shown.
 		 mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
 		 
 		mHandler.postDelayed(mUpdateTimeTask, 100);
     }
	 
	 @Override
	    public void onStop() {
			// Hides the dialog, cancels a first load still waiting on mHandler and removes a
			// queued poll. With scroll_listo false, any mUpdateScroll posted again later returns
			// at once without adding rows.
			mSpinner.cancel();
			scroll_listo = false;
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandlerScroll.removeCallbacks(mUpdateScroll);
	    	super.onStop();
	    }
	 
	 /**
	  * Resets the general ranking state and replaces the whole content view with a new tab row,
	  * title and six-column header, so rows of any earlier ranking disappear. get_rank_general is
	  * meant to follow, and the rows it later adds go into the table built here.
	  */
	 public void inicia_tabla_general()
	    {
		 // rank_id is set before any rows exist, so the restarted poller appends general rows and
		 // not rows of the ranking shown before.
		 rank_id = 0;
		 arr_general_image_url.clear();
		 arr_general_rank.clear();
		 arr_general_username.clear();
		 arr_general_puntos.clear();
		 arr_general_partidos_jugados.clear();
		 arr_general_partidos_ganados.clear();
		 arr_general_user_id.clear();

		 // Both counters go back to zero with the lists emptied above, so lee_datos_general starts
		 // again from record 0.
		 arr_general_id = 0;
		 arr_general_max = 0;
		
		LinearLayout layout = new LinearLayout(this);
        // #00000000 is fully transparent, so whatever lies behind the layout shows through.
        layout.setBackgroundColor(Color.parseColor("#00000000"));
        
        scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(true); 
        scroll.setHorizontalScrollBarEnabled(false); 

        table = new TableLayout(this);
        table.setStretchAllColumns(false);
        
        // Column 0 holds the avatar and keeps its fixed size. Columns 1 to 5 (rank, name, points,
        // played, won) share the spare width.
        table.setColumnStretchable(0, false);
        table.setColumnStretchable(1, true);
        table.setColumnStretchable(2, true);
        table.setColumnStretchable(3, true);
        table.setColumnStretchable(4, true);
        table.setColumnStretchable(5, true);
        
        // Shrinking lets columns narrow below their content width, so a long name wraps instead of
        // pushing the row past the screen edge.
        table.setShrinkAllColumns(true);
        
        // The tabs sit in their own table with all columns stretched, so the buttons share the
        // width evenly, independent of the ranking columns below.
        TableLayout tableMenu = new TableLayout(this);
        tableMenu.setStretchAllColumns(true);
        tableMenu.setShrinkAllColumns(true);
        TableRow filaMenu = new TableRow(this);
        
        Button buttonGeneral = new Button(this);
        Button buttonTorneos = new Button(this);
        Button buttonDiario = new Button(this);
        Button buttonSemanal = new Button(this);
        
        // The tournament tab shows only when show_tournament equals 1. GONE also frees its space,
        // so the other tabs stretch across the row.
        if (globalapp.show_tournament == 1){
	         buttonTorneos.setVisibility(Button.VISIBLE);
	    } else{
    		buttonTorneos.setVisibility(Button.GONE);
	    }
     	
        buttonGeneral.setText(globalapp.get_lang(44));
        // The active tab uses button_madera and the others button_madera_2. Each inicia_tabla_
        // method swaps these to mark its own ranking.
        buttonGeneral.setBackgroundResource(R.drawable.button_madera);
        // -1 is 0xFFFFFFFF, opaque white, the same value as Color.WHITE.
        buttonGeneral.setTextColor(-1);
        buttonGeneral.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// Polling stops before the table is replaced. lee_datos_general restarts it
			    	// only after it has drawn rows from the new reply.
			    	scroll_listo = false;
		    		mHandlerScroll.removeCallbacks(mUpdateScroll);
		    		
		    		mSpinner.setMessage(globalapp.get_lang(43)+"...");
		    		mSpinner.show();
					inicia_tabla_general();
					get_rank_general();
			    }
            });
        buttonTorneos.setText(globalapp.get_lang(45));
        buttonTorneos.setBackgroundResource(R.drawable.button_madera_2);
        buttonTorneos.setTextColor(-1);
        buttonTorneos.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// The tabs built by this method load the tournament, daily and weekly rankings
			    	// only when globalapp.paid is true. Otherwise show_paid gets this activity and
			    	// a tag naming the ranking, and the current table, dialog and polling stay as
			    	// they are.
			    	if (globalapp.paid){
				    	scroll_listo = false;
			    		mHandlerScroll.removeCallbacks(mUpdateScroll);
			    		
			    		mSpinner.setMessage(globalapp.get_lang(46)+"...");
				    	mSpinner.show();
						inicia_tabla_torneos();
			    		get_rank_torneos();
			    	} else{
						globalapp.show_paid(lobby_ranking.this, "rankingtorneos");
					}
			    }
            });
        buttonDiario.setText(globalapp.get_lang(47));
        buttonDiario.setBackgroundResource(R.drawable.button_madera_2);
        buttonDiario.setTextColor(-1);
        buttonDiario.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// Same paid check as the tournament tab, with the daily ranking's own tag.
			    	if (globalapp.paid){
			    		scroll_listo = false;
			    		mHandlerScroll.removeCallbacks(mUpdateScroll);
			    		
			    		mSpinner.setMessage(globalapp.get_lang(48)+"...");
			    		mSpinner.show();
						inicia_tabla_diario();
			    		get_rank_dia();
			    	} else{
						globalapp.show_paid(lobby_ranking.this, "rankingdiario");
					}
			    }
            });
        buttonSemanal.setText(globalapp.get_lang(49));
        buttonSemanal.setBackgroundResource(R.drawable.button_madera_2);
        buttonSemanal.setTextColor(-1);
        buttonSemanal.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// Same paid check, with the weekly ranking's tag.
			    	if (globalapp.paid){
			    		scroll_listo = false;
			    		mHandlerScroll.removeCallbacks(mUpdateScroll);
			    		
			    		mSpinner.setMessage(globalapp.get_lang(50)+"...");
			    		mSpinner.show();
						inicia_tabla_semanal();
			    		get_rank_semana();
					} else{
						globalapp.show_paid(lobby_ranking.this, "rankingsemanal");
					}
				}
			});
        // On screen the tabs read General, Tournament, Weekly, Daily, which follows these addView
        // calls and not the order the buttons were created in.
        filaMenu.addView(buttonGeneral);
        filaMenu.addView(buttonTorneos);
        filaMenu.addView(buttonSemanal);
        filaMenu.addView(buttonDiario);
        // #D0000000 is black with high opacity, the same strip colour as the title below it.
        filaMenu.setBackgroundColor(Color.parseColor("#D0000000") );
        filaMenu.setPadding(0, 0, 0, 8);
		tableMenu.addView(filaMenu);
        
        // A TableLayout child that is not a TableRow spans all columns as one full-width row. That
        // keeps the menu out of the six-column grid of the rankings.
        table.addView(tableMenu);
        
        TextView titulo = new TextView(this);
    	titulo.setText(globalapp.get_lang(51));
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18 * globalapp.screen_mult);
        titulo.setGravity(Gravity.CENTER);
        titulo.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        titulo.setTextColor(Color.rgb(255,255,255));
        titulo.setPadding(0, 5, 0, 5);
        titulo.setBackgroundColor(Color.parseColor("#D0000000"));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        table.addView(titulo,layoutParams);

        // Header row. Its six cells line up with the six cells add_general_row builds (image,
        // rank, name, points, played, won), so a column added to one needs a matching cell in the
        // other.
        TableRow fila0 = new TableRow(this);
        
        // Empty cell over the avatar column; it shows no text, so no text colour is set.
        TextView imagen0 = new TextView(this);
		imagen0.setText("");
		imagen0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		imagen0.setGravity(Gravity.CENTER);
		imagen0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		// #80000000 is black at about half opacity, shared by every header cell.
		imagen0.setBackgroundColor(Color.parseColor("#80000000"));
		fila0.addView(imagen0);
		
		TextView rank0 = new TextView(this);
		rank0.setText("#");
		rank0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		rank0.setGravity(Gravity.CENTER);
        rank0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        rank0.setTextColor(Color.rgb(255,255,255));
        rank0.setBackgroundColor(Color.parseColor("#80000000"));
        fila0.addView(rank0);
        
        TextView nombre0 = new TextView(this);
        nombre0.setText(globalapp.get_lang(39));
        nombre0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
        nombre0.setGravity(Gravity.CENTER);
        nombre0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        nombre0.setTextColor(Color.rgb(255,255,255));
        nombre0.setBackgroundColor(Color.parseColor("#80000000"));
        fila0.addView(nombre0);
        
        TextView puntos0 = new TextView(this);
        puntos0.setText(globalapp.get_lang(40));
        puntos0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
        puntos0.setGravity(Gravity.CENTER);
        puntos0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        puntos0.setTextColor(Color.rgb(255,255,255));
        puntos0.setBackgroundColor(Color.parseColor("#80000000"));
        fila0.addView(puntos0);
        
        TextView jugados0 = new TextView(this);
        jugados0.setText(globalapp.get_lang(41));
        jugados0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
        jugados0.setGravity(Gravity.CENTER);
        jugados0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        jugados0.setTextColor(Color.rgb(255,255,255));
        jugados0.setBackgroundColor(Color.parseColor("#80000000"));
        fila0.addView(jugados0);
        
        TextView ganados0 = new TextView(this);
        ganados0.setText(globalapp.get_lang(42));
        ganados0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
        ganados0.setGravity(Gravity.CENTER);
        ganados0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        ganados0.setTextColor(Color.rgb(255,255,255));
        ganados0.setBackgroundColor(Color.parseColor("#80000000"));
        fila0.addView(ganados0);
        
        table.addView(fila0);
        
        // Nesting is layout, then scroll, then table. setContentView drops the previous ranking's
        // layout entirely, so only the views built here stay on screen.
        scroll.addView(table);
        layout.addView(scroll);
        setContentView(layout);
    }

     /**
      * Same rebuild as inicia_tabla_general for rank_id 1. It has four columns (image, rank, name,
      * points), the tournament tab marked active and title string 54.
      */
     public void inicia_tabla_torneos()
	    {
		 
		 rank_id = 1;
		 arr_torneos_image_url.clear();
		 arr_torneos_rank.clear();
		 arr_torneos_username.clear();
		 arr_torneos_puntos.clear();
		 arr_torneos_user_id.clear();

		 arr_torneos_id = 0;
		 arr_torneos_max = 0;
		 
		 LinearLayout layout = new LinearLayout(this);
	     layout.setBackgroundColor(Color.parseColor("#00000000"));
	     
        scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(true); 
        scroll.setHorizontalScrollBarEnabled(false); 

        table = new TableLayout(this);
        table.setStretchAllColumns(false);
        
        // This ranking has only columns 0 to 3, so columns 1 to 3 are all the stretchable ones.
        table.setColumnStretchable(0, false);
        table.setColumnStretchable(1, true);
        table.setColumnStretchable(2, true);
        table.setColumnStretchable(3, true);
        
        table.setShrinkAllColumns(true);
        
        TableLayout tableMenu = new TableLayout(this);
        tableMenu.setStretchAllColumns(true);
        tableMenu.setShrinkAllColumns(true);
        TableRow filaMenu = new TableRow(this);
        Button buttonGeneral = new Button(this);
        Button buttonTorneos = new Button(this);
        Button buttonDiario = new Button(this);
        Button buttonSemanal = new Button(this);
     	 
        if (globalapp.show_tournament == 1){
	         buttonTorneos.setVisibility(Button.VISIBLE);
	    } else{
    		buttonTorneos.setVisibility(Button.GONE);
	    }
     	
        buttonGeneral.setText(globalapp.get_lang(44));
        buttonGeneral.setBackgroundResource(R.drawable.button_madera_2);
        buttonGeneral.setTextColor(-1);
        buttonGeneral.setOnClickListener(new View.OnClickListener() {
 			    @Override
 			    public void onClick(View v) {
 			    	scroll_listo = false;
		    		mHandlerScroll.removeCallbacks(mUpdateScroll);
		    		
		    		mSpinner.setMessage(globalapp.get_lang(43)+"...");
		    		mSpinner.show();
 					inicia_tabla_general();
 					get_rank_general();
 			    }
            });
        buttonTorneos.setText(globalapp.get_lang(45));
        buttonTorneos.setBackgroundResource(R.drawable.button_madera);
        buttonTorneos.setTextColor(-1);
        // Tabs built by this method do not check globalapp.paid; each tap resets and reloads its
        // ranking directly.
        buttonTorneos.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	scroll_listo = false;
		    		mHandlerScroll.removeCallbacks(mUpdateScroll);
		    		
		    		mSpinner.setMessage(globalapp.get_lang(46)+"...");
			    	mSpinner.show();
					inicia_tabla_torneos();
					get_rank_torneos();
			    }
            });
        buttonDiario.setText(globalapp.get_lang(47));
        buttonDiario.setBackgroundResource(R.drawable.button_madera_2);
        buttonDiario.setTextColor(-1);
        buttonDiario.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	scroll_listo = false;
		    		mHandlerScroll.removeCallbacks(mUpdateScroll);
		    		
		    		mSpinner.setMessage(globalapp.get_lang(48)+"...");
		    		mSpinner.show();
					inicia_tabla_diario();
					get_rank_dia();
			    }
            });
        buttonSemanal.setText(globalapp.get_lang(49));
        buttonSemanal.setBackgroundResource(R.drawable.button_madera_2);
        buttonSemanal.setTextColor(-1);
        buttonSemanal.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	scroll_listo = false;
		    		mHandlerScroll.removeCallbacks(mUpdateScroll);
		    		
		    		mSpinner.setMessage(globalapp.get_lang(50)+"...");
		    		mSpinner.show();
					inicia_tabla_semanal();
					get_rank_semana();
					}
				});
        filaMenu.addView(buttonGeneral);
        filaMenu.addView(buttonTorneos);
        filaMenu.addView(buttonSemanal);
        filaMenu.addView(buttonDiario);
        filaMenu.setBackgroundColor(Color.parseColor("#D0000000") );
        filaMenu.setPadding(0, 0, 0, 8);
		tableMenu.addView(filaMenu);
        
        table.addView(tableMenu);
        
        TextView titulo = new TextView(this);
    	// Title text for the tournament ranking; the other tables use strings 51, 52 and 53.
    	titulo.setText(globalapp.get_lang(54));
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18 * globalapp.screen_mult);
        titulo.setGravity(Gravity.CENTER);
        titulo.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        titulo.setTextColor(Color.rgb(255,255,255));
        titulo.setPadding(0, 5, 0, 5);
        titulo.setBackgroundColor(Color.parseColor("#D0000000"));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        table.addView(titulo,layoutParams);

        TableRow fila0 = new TableRow(this);
        
        TextView imagen0 = new TextView(this);
		imagen0.setText("");
		imagen0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		imagen0.setGravity(Gravity.CENTER);
		imagen0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		imagen0.setBackgroundColor(Color.parseColor("#80000000"));
		fila0.addView(imagen0);
		
		TextView rank0 = new TextView(this);
		rank0.setText("#");
		rank0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		rank0.setGravity(Gravity.CENTER);
        rank0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        rank0.setTextColor(Color.rgb(255,255,255));
        rank0.setBackgroundColor(Color.parseColor("#80000000"));
        fila0.addView(rank0);
        
        TextView nombre0 = new TextView(this);
        nombre0.setText(globalapp.get_lang(39));
        nombre0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
        nombre0.setGravity(Gravity.CENTER);
        nombre0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        nombre0.setTextColor(Color.rgb(255,255,255));
        nombre0.setBackgroundColor(Color.parseColor("#80000000"));
        fila0.addView(nombre0);
        
        TextView puntos0 = new TextView(this);
        // The points header reuses string 45, the same text the tournament tab shows.
        puntos0.setText(globalapp.get_lang(45));
        puntos0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
        puntos0.setGravity(Gravity.CENTER);
        puntos0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        puntos0.setTextColor(Color.rgb(255,255,255));
        puntos0.setBackgroundColor(Color.parseColor("#80000000"));
        fila0.addView(puntos0);
        
        // Four header cells, matching the four cells that add_torneos_row appends per player.
        table.addView(fila0);
        
        scroll.addView(table);
        layout.addView(scroll);
        setContentView(layout);
    }
     
     /**
      * Builds the weekly screen for rank_id 2. It has the same four columns as the tournament
      * table, title string 52 and the weekly tab marked active.
      */
     public void inicia_tabla_semanal()
	    {
		 
		 rank_id = 2;
		 arr_semanal_image_url.clear();
		 arr_semanal_rank.clear();
		 arr_semanal_username.clear();
		 arr_semanal_puntos.clear();
		 arr_semanal_user_id.clear();

		 arr_semanal_id = 0;
		 arr_semanal_max = 0;
		
		 LinearLayout layout = new LinearLayout(this);
	     layout.setBackgroundColor(Color.parseColor("#00000000"));
	     
        scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(true); 
        scroll.setHorizontalScrollBarEnabled(false); 

        table = new TableLayout(this);
        table.setStretchAllColumns(false);
        
        table.setColumnStretchable(0, false);
        table.setColumnStretchable(1, true);
        table.setColumnStretchable(2, true);
        table.setColumnStretchable(3, true);
        
        table.setShrinkAllColumns(true);
        
        TableLayout tableMenu = new TableLayout(this);
        tableMenu.setStretchAllColumns(true);
        tableMenu.setShrinkAllColumns(true);
        TableRow filaMenu = new TableRow(this);
        Button buttonGeneral = new Button(this);
        Button buttonTorneos = new Button(this);
        Button buttonDiario = new Button(this);
        Button buttonSemanal = new Button(this);
     	 
        if (globalapp.show_tournament == 1){
	         buttonTorneos.setVisibility(Button.VISIBLE);
	    } else{
    		buttonTorneos.setVisibility(Button.GONE);
	    }
     	
        buttonGeneral.setText(globalapp.get_lang(44));
        buttonGeneral.setBackgroundResource(R.drawable.button_madera_2);
        buttonGeneral.setTextColor(-1);
        buttonGeneral.setOnClickListener(new View.OnClickListener() {
 			    @Override
 			    public void onClick(View v) {
 			    	scroll_listo = false;
		    		mHandlerScroll.removeCallbacks(mUpdateScroll);
		    		
		    		mSpinner.setMessage(globalapp.get_lang(43)+"...");
		    		mSpinner.show();
 					inicia_tabla_general();
 					get_rank_general();
 			    }
            });
        buttonTorneos.setText(globalapp.get_lang(45));
        buttonTorneos.setBackgroundResource(R.drawable.button_madera_2);
        buttonTorneos.setTextColor(-1);
        buttonTorneos.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	scroll_listo = false;
		    		mHandlerScroll.removeCallbacks(mUpdateScroll);
		    		
		    		mSpinner.setMessage(globalapp.get_lang(46)+"...");
			    	mSpinner.show();
					inicia_tabla_torneos();
					get_rank_torneos();
			    }
            });
        buttonDiario.setText(globalapp.get_lang(47));
        buttonDiario.setBackgroundResource(R.drawable.button_madera_2);
        buttonDiario.setTextColor(-1);
        buttonDiario.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	scroll_listo = false;
		    		mHandlerScroll.removeCallbacks(mUpdateScroll);
		    		
		    		mSpinner.setMessage(globalapp.get_lang(48)+"...");
		    		mSpinner.show();
					inicia_tabla_diario();
					get_rank_dia();
			    }
            });
        buttonSemanal.setText(globalapp.get_lang(49));
        // button_madera marks the weekly tab as the one being shown.
        buttonSemanal.setBackgroundResource(R.drawable.button_madera);
        buttonSemanal.setTextColor(-1);
        buttonSemanal.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	scroll_listo = false;
		    		mHandlerScroll.removeCallbacks(mUpdateScroll);
		    		
		    		mSpinner.setMessage(globalapp.get_lang(50)+"...");
		    		mSpinner.show();
					inicia_tabla_semanal();
					get_rank_semana();
					}
				});
        filaMenu.addView(buttonGeneral);
        filaMenu.addView(buttonTorneos);
        filaMenu.addView(buttonSemanal);
        filaMenu.addView(buttonDiario);
        filaMenu.setBackgroundColor(Color.parseColor("#D0000000") );
        filaMenu.setPadding(0, 0, 0, 8);
		tableMenu.addView(filaMenu);
        
        table.addView(tableMenu);
        
        TextView titulo = new TextView(this);
    	titulo.setText(globalapp.get_lang(52));
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18 * globalapp.screen_mult);
        titulo.setGravity(Gravity.CENTER);
        titulo.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        titulo.setTextColor(Color.rgb(255,255,255));
        titulo.setPadding(0, 5, 0, 5);
        titulo.setBackgroundColor(Color.parseColor("#D0000000"));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        table.addView(titulo,layoutParams);

        TableRow fila0 = new TableRow(this);
        
        TextView imagen0 = new TextView(this);
		imagen0.setText("");
		imagen0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		imagen0.setGravity(Gravity.CENTER);
		imagen0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		imagen0.setBackgroundColor(Color.parseColor("#80000000"));
		fila0.addView(imagen0);
		
		TextView rank0 = new TextView(this);
		rank0.setText("#");
		rank0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		rank0.setGravity(Gravity.CENTER);
        rank0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        rank0.setTextColor(Color.rgb(255,255,255));
        rank0.setBackgroundColor(Color.parseColor("#80000000"));
        fila0.addView(rank0);
        
        TextView nombre0 = new TextView(this);
        nombre0.setText(globalapp.get_lang(39));
        nombre0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
        nombre0.setGravity(Gravity.CENTER);
        nombre0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        nombre0.setTextColor(Color.rgb(255,255,255));
        nombre0.setBackgroundColor(Color.parseColor("#80000000"));
        fila0.addView(nombre0);
        
        TextView puntos0 = new TextView(this);
        // The weekly points header uses string 40, as the general table does, rather than the
        // tournament label.
        puntos0.setText(globalapp.get_lang(40));
        puntos0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
        puntos0.setGravity(Gravity.CENTER);
        puntos0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        puntos0.setTextColor(Color.rgb(255,255,255));
        puntos0.setBackgroundColor(Color.parseColor("#80000000"));
        fila0.addView(puntos0);
        
        table.addView(fila0);
        
        scroll.addView(table);
        layout.addView(scroll);
        setContentView(layout);
    }
     
     /**
      * Builds the daily screen for rank_id 3. It has four columns, title string 53 and the daily
      * tab marked active.
      */
     public void inicia_tabla_diario()
	    {
		 
		 rank_id = 3;
		 arr_diario_image_url.clear();
		 arr_diario_rank.clear();
		 arr_diario_username.clear();
		 arr_diario_puntos.clear();
		 arr_diario_user_id.clear();

		 arr_diario_id = 0;
		 arr_diario_max = 0;
		
		 LinearLayout layout = new LinearLayout(this);
	     layout.setBackgroundColor(Color.parseColor("#00000000"));
	     
        scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(true); 
        scroll.setHorizontalScrollBarEnabled(false); 

        table = new TableLayout(this);
        table.setStretchAllColumns(false);
        
        table.setColumnStretchable(0, false);
        table.setColumnStretchable(1, true);
        table.setColumnStretchable(2, true);
        table.setColumnStretchable(3, true);
        
        table.setShrinkAllColumns(true);
        
        TableLayout tableMenu = new TableLayout(this);
        tableMenu.setStretchAllColumns(true);
        tableMenu.setShrinkAllColumns(true);
        TableRow filaMenu = new TableRow(this);
        Button buttonGeneral = new Button(this);
        Button buttonTorneos = new Button(this);
        Button buttonDiario = new Button(this);
        Button buttonSemanal = new Button(this);
     	 
        if (globalapp.show_tournament == 1){
	         buttonTorneos.setVisibility(Button.VISIBLE);
	    } else{
    		buttonTorneos.setVisibility(Button.GONE);
	    }
     	
        buttonGeneral.setText(globalapp.get_lang(44));
        buttonGeneral.setBackgroundResource(R.drawable.button_madera_2);
        buttonGeneral.setTextColor(-1);
        buttonGeneral.setOnClickListener(new View.OnClickListener() {
 			    @Override
 			    public void onClick(View v) {
 			    	scroll_listo = false;
		    		mHandlerScroll.removeCallbacks(mUpdateScroll);
		    		
		    		mSpinner.setMessage(globalapp.get_lang(43)+"...");
		    		mSpinner.show();
 					inicia_tabla_general();
 					get_rank_general();
 			    }
            });
        buttonTorneos.setText(globalapp.get_lang(45));
        buttonTorneos.setBackgroundResource(R.drawable.button_madera_2);
        buttonTorneos.setTextColor(-1);
        buttonTorneos.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	scroll_listo = false;
		    		mHandlerScroll.removeCallbacks(mUpdateScroll);
		    		
		    		mSpinner.setMessage(globalapp.get_lang(46)+"...");
			    	mSpinner.show();
					inicia_tabla_torneos();
					get_rank_torneos();
			    }
            });
        buttonDiario.setText(globalapp.get_lang(47));
        // button_madera marks the daily tab as the one being shown.
        buttonDiario.setBackgroundResource(R.drawable.button_madera);
        buttonDiario.setTextColor(-1);
        buttonDiario.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	scroll_listo = false;
		    		mHandlerScroll.removeCallbacks(mUpdateScroll);
		    		
		    		mSpinner.setMessage(globalapp.get_lang(48)+"...");
		    		mSpinner.show();
					inicia_tabla_diario();
					get_rank_dia();
			    }
            });
        buttonSemanal.setText(globalapp.get_lang(49));
        buttonSemanal.setBackgroundResource(R.drawable.button_madera_2);
        buttonSemanal.setTextColor(-1);
        buttonSemanal.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	scroll_listo = false;
		    		mHandlerScroll.removeCallbacks(mUpdateScroll);
		    		
		    		mSpinner.setMessage(globalapp.get_lang(50)+"...");
		    		mSpinner.show();
					inicia_tabla_semanal();
					get_rank_semana();
					}
				});
        filaMenu.addView(buttonGeneral);
        filaMenu.addView(buttonTorneos);
        filaMenu.addView(buttonSemanal);
        filaMenu.addView(buttonDiario);
        filaMenu.setBackgroundColor(Color.parseColor("#D0000000") );
        filaMenu.setPadding(0, 0, 0, 8);
		tableMenu.addView(filaMenu);
        
        table.addView(tableMenu);
        
        TextView titulo = new TextView(this);
    	titulo.setText(globalapp.get_lang(53));
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18 * globalapp.screen_mult);
        titulo.setGravity(Gravity.CENTER);
        titulo.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        titulo.setTextColor(Color.rgb(255,255,255));
        titulo.setPadding(0, 5, 0, 5);
        titulo.setBackgroundColor(Color.parseColor("#D0000000"));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        table.addView(titulo,layoutParams);

        TableRow fila0 = new TableRow(this);
        
        TextView imagen0 = new TextView(this);
		imagen0.setText("");
		imagen0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		imagen0.setGravity(Gravity.CENTER);
		imagen0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		imagen0.setBackgroundColor(Color.parseColor("#80000000"));
		fila0.addView(imagen0);
		
		TextView rank0 = new TextView(this);
		rank0.setText("#");
		rank0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		rank0.setGravity(Gravity.CENTER);
        rank0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        rank0.setTextColor(Color.rgb(255,255,255));
        rank0.setBackgroundColor(Color.parseColor("#80000000"));
        fila0.addView(rank0);
        
        TextView nombre0 = new TextView(this);
        nombre0.setText(globalapp.get_lang(39));
        nombre0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
        nombre0.setGravity(Gravity.CENTER);
        nombre0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        nombre0.setTextColor(Color.rgb(255,255,255));
        nombre0.setBackgroundColor(Color.parseColor("#80000000"));
        fila0.addView(nombre0);
        
        TextView puntos0 = new TextView(this);
        puntos0.setText(globalapp.get_lang(40));
        puntos0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
        puntos0.setGravity(Gravity.CENTER);
        puntos0.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        puntos0.setTextColor(Color.rgb(255,255,255));
        puntos0.setBackgroundColor(Color.parseColor("#80000000"));
        fila0.addView(puntos0);
        
        table.addView(fila0);
        
        scroll.addView(table);
        layout.addView(scroll);
        // Rows for this ranking arrive later through lee_datos_diario and add_diario_row.
        setContentView(layout);
    }
	/**
	 * Called only with a reply whose first field is "ok", after inicia_tabla_general has emptied
	 * the lists. Every record goes into the lists at once, but only the first five become rows
	 * here; mUpdateScroll draws the rest in batches.
	 */
	public void lee_datos_general(String[] datos){
		 
		 // Element 0 of the response is the "ok" status, so records start at index 1 and are 7
		 // fields wide. A record at i is read only while its last field i+6 is inside the array.
		 // For example, with 15 elements the records at 1 and 8 are read.
		 for(int i=1; i+7 <= datos.length;i+=7){
			 
			 arr_general_image_url.add(datos[i+0]);
			 arr_general_rank.add(datos[i+1]);
			 arr_general_username.add(datos[i+2]);
			 arr_general_puntos.add(datos[i+3]);
			 arr_general_partidos_jugados.add(datos[i+4]);
			 arr_general_partidos_ganados.add(datos[i+5]);
			 arr_general_user_id.add(datos[i+6]);
			 
			 // Counts records as they are stored, so arr_general_max ends equal to each list's
			 // size.
			 arr_general_max++;
		 }
		 
		 // Draws up to five rows. With 12 records, rows 0 to 4 are drawn and arr_general_id
		 // becomes 5, leaving 7 for the poller. With no records nothing is drawn and the id stays
		 // 0.
		 for(int i=0;i<5 && i<arr_general_max;i++){
			 add_general_row(i);
			 arr_general_id++;
		 }
		 
		 // The spinner is hidden here, after a successful "ok" response, or on a connection error.
		 // An empty response or a non-"ok" status leaves it showing.
		 mSpinner.cancel();
		 
		 // Polling is switched on only now, after the lists are complete, so mUpdateScroll never
		 // reads a ranking that is still being filled.
		 scroll_listo = true;
		 mHandlerScroll.postDelayed(mUpdateScroll, 200);
	 }
	
	/**
	 * Same two steps as lee_datos_general for the tournament lists: store every record, then draw
	 * at most five rows and start polling.
	 */
	public void lee_datos_torneos(String[] datos){
		 
		 // Tournament, weekly and daily records are 5 fields wide: image url, rank, username,
		 // points and user id, after the leading "ok". The same bounds rule applies: a record at i
		 // is taken only while i+5 <= datos.length.
		 for(int i=1; i+5 <= datos.length;i+=5){
			 
			 arr_torneos_image_url.add(datos[i+0]);
			 arr_torneos_rank.add(datos[i+1]);
			 arr_torneos_username.add(datos[i+2]);
			 arr_torneos_puntos.add(datos[i+3]);
			 arr_torneos_user_id.add(datos[i+4]);
			 
			 // With 13 fields, records start at 1 and 6. The next one at 11 would need index 15,
			 // so its two trailing fields are dropped and arr_torneos_max becomes 2.
			 arr_torneos_max++;
		 }
		 
		 // First five rows only; the rest wait until the user scrolls near the end.
		 for(int i=0;i<5 && i<arr_torneos_max;i++){
			 add_torneos_row(i);
			 arr_torneos_id++;
		 }
		 
		 mSpinner.cancel();
		 
		 // Same start of polling as the general ranking. mUpdateScroll uses rank_id 1 to pick
		 // these lists.
		 scroll_listo = true;
		 mHandlerScroll.postDelayed(mUpdateScroll, 200);
	 }
	
	/**
	 * Weekly parsing: five-field records after the status, the first five drawn, then polling
	 * starts.
	 */
	public void lee_datos_semanal(String[] datos){
		 
		 // A reply of just "ok" has length 1, so 1+5 exceeds it and no record is read. The dialog
		 // still closes and polling still starts over an empty table.
		 for(int i=1; i+5 <= datos.length;i+=5){
			 
			 arr_semanal_image_url.add(datos[i+0]);
			 arr_semanal_rank.add(datos[i+1]);
			 arr_semanal_username.add(datos[i+2]);
			 arr_semanal_puntos.add(datos[i+3]);
			 arr_semanal_user_id.add(datos[i+4]);
			 
			 arr_semanal_max++;
		 }
		 
		 // arr_semanal_id ends equal to the number of rows drawn here, at most five.
		 for(int i=0;i<5 && i<arr_semanal_max;i++){
			 add_semanal_row(i);
			 arr_semanal_id++;
		 }
		 
		 mSpinner.cancel();
		 
		 scroll_listo = true;
		 mHandlerScroll.postDelayed(mUpdateScroll, 200);
	 }
	
	/**
	 * Daily parsing, the same steps as the weekly method, into the daily lists.
	 */
	public void lee_datos_diario(String[] datos){
		 
		 // A reply of exactly six fields holds one record, read at i=1; a seventh field alone
		 // would not form another.
		 for(int i=1; i+5 <= datos.length;i+=5){
			 
			 arr_diario_image_url.add(datos[i+0]);
			 arr_diario_rank.add(datos[i+1]);
			 arr_diario_username.add(datos[i+2]);
			 arr_diario_puntos.add(datos[i+3]);
			 arr_diario_user_id.add(datos[i+4]);
			 
			 arr_diario_max++;
		 }
		 
		 // Up to five daily rows now; mUpdateScroll draws the rest from arr_diario_id on.
		 for(int i=0;i<5 && i<arr_diario_max;i++){
			 add_diario_row(i);
			 arr_diario_id++;
		 }
		 
		 mSpinner.cancel();
		 
		 scroll_listo = true;
		 mHandlerScroll.postDelayed(mUpdateScroll, 200);
	 }
	
	/**
	 * Builds the row for general record n and appends it to the current table. n must be below the
	 * list sizes; both callers keep it under arr_general_max. Calling it with ascending n keeps
	 * rows in reply order.
	 */
	private void add_general_row(final int n){
		
		TableRow fila = new TableRow(this);
		fila.setGravity(Gravity.CENTER_VERTICAL); 
		// The signed-in player's own row gets a reddish, partly transparent background. Matching
		// compares the record's user id text with globalapp.user_uid as text.
		if (arr_general_user_id.get(n).equals(globalapp.user_uid.toString())){
			fila.setBackgroundColor(Color.parseColor("#99A00000") );
		}
		
		ImageView imagen = new ImageView(this); 
		// The avatar view comes from globalapp.image_array for this record's image url and is the
		// one added to the row.
		imagen = globalapp.image_array(arr_general_image_url.get(n), this);
		// With screen_mult 1.5 the padding is 3 px.
		imagen.setPadding((int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2));
		imagen.setBackgroundResource(R.drawable.shape2);
		imagen.setAdjustViewBounds(true);
		
		// The avatar box is 50 px times screen_mult, so 75 by 75 px at 1.5. adjustViewBounds keeps
		// the picture's aspect ratio inside it.
		int width = (int) (50 * globalapp.screen_mult);
		int height = (int) (50 * globalapp.screen_mult);
		TableRow.LayoutParams imagen_param = new TableRow.LayoutParams(width, height);
		
		fila.addView(imagen,imagen_param);
		
		TextView rank = new TextView(this);
		rank.setText(arr_general_rank.get(n));
		rank.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		rank.setGravity(Gravity.CENTER);
        rank.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        rank.setTextColor(Color.rgb(240,240,240));
        fila.addView(rank);
        
        final TextView nombre = new TextView(this);
		// The name is split on single spaces. "Ana Maria Lopez" shows as "Ana M." and "Ana" stays
		// "Ana". "Ana  Lopez" with two spaces gives an empty second part, so only "Ana" is shown.
		String[] p_nombre_split = arr_general_username.get(n).split(" ");
		// Shown as first name plus initial of the second word, when there is one
		if (p_nombre_split.length > 1 && p_nombre_split[1].length() > 0) {
			nombre.setText(p_nombre_split[0] + " " + p_nombre_split[1].substring(0, 1) + ".");
		} else {
			nombre.setText(p_nombre_split[0]);
		}
		nombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		nombre.setGravity(Gravity.LEFT);
		nombre.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		nombre.setTextColor(Color.rgb(240,240,240));
		fila.addView(nombre);
        
        // Tapping the avatar opens that player's history. The listener reads the user id by index
        // n at tap time and passes the shortened name shown in the row, not the full username.
        imagen.setClickable(true);
        imagen.setOnClickListener(new View.OnClickListener() {
 			    @Override
 			    public void onClick(View v) {
 			    	globalapp.mostrar_historial(lobby_ranking.this,arr_general_user_id.get(n),nombre.getText().toString());
 			    }
             });
        
        // Points, played and won follow name in the order of the header cells.
        TextView puntos = new TextView(this);
        puntos.setText(arr_general_puntos.get(n));
        puntos.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
        puntos.setGravity(Gravity.CENTER);
        puntos.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        puntos.setTextColor(Color.rgb(240,240,240));
        fila.addView(puntos);
        
        TextView jugados = new TextView(this);
		jugados.setText(arr_general_partidos_jugados.get(n));
		jugados.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		jugados.setGravity(Gravity.CENTER);
		jugados.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		jugados.setTextColor(Color.rgb(240,240,240));
		fila.addView(jugados);
		
		TextView ganados = new TextView(this);
		ganados.setText(arr_general_partidos_ganados.get(n));
		ganados.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		ganados.setGravity(Gravity.CENTER);
		ganados.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		ganados.setTextColor(Color.rgb(240,240,240));
		fila.addView(ganados);
		
		// Rows go after the menu, title and header, in call order.
		table.addView(fila);
	}
	
	/**
	 * Tournament version of add_general_row. It adds the same highlight, avatar, rank and
	 * shortened name, then one points cell, matching the four-column header.
	 */
	public void add_torneos_row(final int n){
		
		TableRow fila = new TableRow(this);
		fila.setGravity(Gravity.CENTER_VERTICAL); 
		// Same own-row highlight, checked against the tournament user id list.
		if (arr_torneos_user_id.get(n).equals(globalapp.user_uid.toString())){
			fila.setBackgroundColor(Color.parseColor("#99A00000") );
		}
		
		ImageView imagen = new ImageView(this); 
		imagen = globalapp.image_array(arr_torneos_image_url.get(n), this);
		imagen.setPadding((int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2));
		imagen.setBackgroundResource(R.drawable.shape2);
		imagen.setAdjustViewBounds(true);
		
		int width = (int) (50 * globalapp.screen_mult);
		int height = (int) (50 * globalapp.screen_mult);
		TableRow.LayoutParams imagen_param = new TableRow.LayoutParams(width, height);
		
		fila.addView(imagen,imagen_param);
		
		TextView rank = new TextView(this);
		rank.setText(arr_torneos_rank.get(n));
		rank.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		rank.setGravity(Gravity.CENTER);
        rank.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        rank.setTextColor(Color.rgb(240,240,240));
        fila.addView(rank);
        
        final TextView nombre = new TextView(this);
		// Same name shortening as the general rows, so "Ana Maria" shows as "Ana M.".
		String[] p_nombre_split = arr_torneos_username.get(n).split(" ");
		if (p_nombre_split.length > 1 && p_nombre_split[1].length() > 0) {
			nombre.setText(p_nombre_split[0] + " " + p_nombre_split[1].substring(0, 1) + ".");
		} else {
			nombre.setText(p_nombre_split[0]);
		}
		nombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		nombre.setGravity(Gravity.LEFT);
		nombre.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		nombre.setTextColor(Color.rgb(240,240,240));
		fila.addView(nombre);
        
        imagen.setClickable(true);
        // The avatar opens the history for the tournament record at index n.
        imagen.setOnClickListener(new View.OnClickListener() {
 			    @Override
 			    public void onClick(View v) {
 			    	globalapp.mostrar_historial(lobby_ranking.this,arr_torneos_user_id.get(n),nombre.getText().toString());
 			    }
             });
		
		// Last of four cells; tournament rows have no played or won columns.
		TextView puntos = new TextView(this);
        puntos.setText(arr_torneos_puntos.get(n));
        puntos.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
        puntos.setGravity(Gravity.CENTER);
        puntos.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        puntos.setTextColor(Color.rgb(240,240,240));
        fila.addView(puntos);
		
		table.addView(fila);
	}
	
	/**
	 * Weekly row for record n: highlight, avatar, rank, shortened name and points, in the weekly
	 * table's column order.
	 */
	public void add_semanal_row(final int n){
		
		TableRow fila = new TableRow(this);
		fila.setGravity(Gravity.CENTER_VERTICAL); 
		if (arr_semanal_user_id.get(n).equals(globalapp.user_uid.toString())){
			fila.setBackgroundColor(Color.parseColor("#99A00000") );
		}
		
		ImageView imagen = new ImageView(this); 
		imagen = globalapp.image_array(arr_semanal_image_url.get(n), this);
		imagen.setPadding((int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2));
		imagen.setBackgroundResource(R.drawable.shape2);
		imagen.setAdjustViewBounds(true);
		
		int width = (int) (50 * globalapp.screen_mult);
		int height = (int) (50 * globalapp.screen_mult);
		TableRow.LayoutParams imagen_param = new TableRow.LayoutParams(width, height);
		
		fila.addView(imagen,imagen_param);
		
		TextView rank = new TextView(this);
		rank.setText(arr_semanal_rank.get(n));
		rank.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		rank.setGravity(Gravity.CENTER);
        rank.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        rank.setTextColor(Color.rgb(240,240,240));
        fila.addView(rank);
        
        final TextView nombre = new TextView(this);
		// Same shortening rule as the other rankings.
		String[] p_nombre_split = arr_semanal_username.get(n).split(" ");
		if (p_nombre_split.length > 1 && p_nombre_split[1].length() > 0) {
			nombre.setText(p_nombre_split[0] + " " + p_nombre_split[1].substring(0, 1) + ".");
		} else {
			nombre.setText(p_nombre_split[0]);
		}
		nombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		nombre.setGravity(Gravity.LEFT);
		nombre.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		nombre.setTextColor(Color.rgb(240,240,240));
		fila.addView(nombre);
        
        imagen.setClickable(true);
        imagen.setOnClickListener(new View.OnClickListener() {
 			    @Override
 			    public void onClick(View v) {
 			    	// History is opened with the weekly list's user id for this row.
 			    	globalapp.mostrar_historial(lobby_ranking.this,arr_semanal_user_id.get(n),nombre.getText().toString());
 			    }
             });
		
		TextView puntos = new TextView(this);
        puntos.setText(arr_semanal_puntos.get(n));
        puntos.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
        puntos.setGravity(Gravity.CENTER);
        puntos.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        puntos.setTextColor(Color.rgb(240,240,240));
        fila.addView(puntos);
		
		table.addView(fila);
	}
	
	/**
	 * Daily row for record n, built the same way as the weekly row from the daily lists.
	 */
	public void add_diario_row(final int n){
		
		TableRow fila = new TableRow(this);
		fila.setGravity(Gravity.CENTER_VERTICAL); 
		if (arr_diario_user_id.get(n).equals(globalapp.user_uid.toString())){
			fila.setBackgroundColor(Color.parseColor("#99A00000") );
		}
		
		ImageView imagen = new ImageView(this); 
		imagen = globalapp.image_array(arr_diario_image_url.get(n), this);
		imagen.setPadding((int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2), (int) (globalapp.screen_mult * 2));
		imagen.setBackgroundResource(R.drawable.shape2);
		imagen.setAdjustViewBounds(true);
		
		int width = (int) (50 * globalapp.screen_mult);
		int height = (int) (50 * globalapp.screen_mult);
		TableRow.LayoutParams imagen_param = new TableRow.LayoutParams(width, height);
		
		fila.addView(imagen,imagen_param);
		
		TextView rank = new TextView(this);
		rank.setText(arr_diario_rank.get(n));
		rank.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		rank.setGravity(Gravity.CENTER);
        rank.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        rank.setTextColor(Color.rgb(240,240,240));
        fila.addView(rank);
        
        final TextView nombre = new TextView(this);
		// Same shortening rule as the other rankings.
		String[] p_nombre_split = arr_diario_username.get(n).split(" ");
		if (p_nombre_split.length > 1 && p_nombre_split[1].length() > 0) {
			nombre.setText(p_nombre_split[0] + " " + p_nombre_split[1].substring(0, 1) + ".");
		} else {
			nombre.setText(p_nombre_split[0]);
		}
		nombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
		nombre.setGravity(Gravity.LEFT);
		nombre.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		nombre.setTextColor(Color.rgb(240,240,240));
		fila.addView(nombre);
        
        imagen.setClickable(true);
        imagen.setOnClickListener(new View.OnClickListener() {
 			    @Override
 			    public void onClick(View v) {
 			    	// History is opened with the daily list's user id for this row.
 			    	globalapp.mostrar_historial(lobby_ranking.this,arr_diario_user_id.get(n),nombre.getText().toString());
 			    }
             });
		
		TextView puntos = new TextView(this);
        puntos.setText(arr_diario_puntos.get(n));
        puntos.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * globalapp.screen_mult);
        puntos.setGravity(Gravity.CENTER);
        puntos.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        puntos.setTextColor(Color.rgb(240,240,240));
        fila.addView(puntos);
		
		table.addView(fila);
	}
	
	/**
	 * Scroll poller. Each run either re-posts itself 200 ms later or, near the table's end,
	 * schedules one batch that re-posts it after adding rows, so a run is followed by at most one
	 * of the two.
	 */
	private Runnable mUpdateScroll = new Runnable() {
		   public void run() {
			// When scroll_listo is false the runnable returns without re-posting. That is how tab
			// taps and onStop end the loop.
			if(scroll_listo){
				// Scroll offset plus the scroll view's bottom edge roughly gives how far down the
				// table the visible area reaches.
				int bottom = scroll.getScrollY() + scroll.getBottom();
				// Rows load once that point passes 80% of the table's bottom. With
				// table.getBottom() at 2000 the threshold is 1600: scrollY 900 plus a bottom of
				// 800 (1700) triggers a batch, while scrollY 700 (1500) only polls again. A table
				// shorter than the screen triggers at once.
				boolean listo = (table.getBottom()/1.25) < bottom;
			   
				final int pedido = n_pedido;
				if (listo)
			       {
					// Near the end of the list: append up to 30 more rows of the current ranking
					if (rank_id == 0){
						// Rows are added after a 500 ms delay on mHandler, and then polling
						// restarts. A tab switch during that delay does not cancel this runnable,
						// because removeCallbacks targets mUpdateScroll and this anonymous
						// runnable is not that object; it adds nothing once another ranking was
						// asked for.
						mHandler.postDelayed(new Runnable() {
				        	   public void run() {
									// a ranking asked for since then has its own rows
									if (pedido != n_pedido) return;
									// j fixes where this batch starts. With arr_general_id 5 and
									// arr_general_max 12, records 5 to 11 are added and the id
									// ends at 12. Once every row is drawn the loop adds none, yet
									// polling is still restarted.
									int j = arr_general_id;
									for(int i=j;i<j + 30  && i<arr_general_max;i++){
										add_general_row(i);
										arr_general_id++;
									}
									// Restarting only after the rows are added means the next
									// check measures the taller table.
									mHandlerScroll.postDelayed(mUpdateScroll, 200);
								}
					   		}, 500);
					}
					// rank_id holds one value at a time, so at most one of these four blocks posts
					// a batch. A value outside 0 to 3 posts none, and polling then stops.
					if (rank_id == 1){
						mHandler.postDelayed(new Runnable() {
				        	   public void run() {
									// a ranking asked for since then has its own rows
									if (pedido != n_pedido) return;
									// Continues the tournament rows from where the last batch
									// stopped, at most 30 at a time.
									int j = arr_torneos_id;
									for(int i=j;i<j + 30  && i<arr_torneos_max;i++){
										add_torneos_row(i);
										arr_torneos_id++;
									}
									mHandlerScroll.postDelayed(mUpdateScroll, 200);
								}
					   		}, 500);
					}
					if (rank_id == 2){
						mHandler.postDelayed(new Runnable() {
				        	   public void run() {
									// a ranking asked for since then has its own rows
									if (pedido != n_pedido) return;
									// Same 30-row step for the weekly ranking, bounded by
									// arr_semanal_max.
									int j = arr_semanal_id;
									for(int i=j;i<j + 30  && i<arr_semanal_max;i++){
										add_semanal_row(i);
										arr_semanal_id++;
									}
									mHandlerScroll.postDelayed(mUpdateScroll, 200);
								}
					   		}, 500);
					}
					if (rank_id == 3){
						mHandler.postDelayed(new Runnable() {
				        	   public void run() {
									// a ranking asked for since then has its own rows
									if (pedido != n_pedido) return;
									// Same 30-row step for the daily ranking, bounded by
									// arr_diario_max.
									int j = arr_diario_id;
									for(int i=j;i<j + 30  && i<arr_diario_max;i++){
										add_diario_row(i);
										arr_diario_id++;
									}
									mHandlerScroll.postDelayed(mUpdateScroll, 200);
								}
					   		}, 500);
					}
			       }
				else{
					// Not near the end yet; check again in 200 ms.
					mHandlerScroll.postDelayed(mUpdateScroll, 200);
				}
			}
		   }
	 };
	 
	 /**
	  * Sends the general ranking request and handles its reply on the main thread. Incrementing
	  * n_pedido makes earlier requests' handlers, and any batch the poller queued before now, do
	  * nothing when they run.
	  */
	 public void get_rank_general() {
		 
		 final int pedido = ++n_pedido;
		 // This local Handler shadows the mHandler field and is bound to the calling thread's
		 // looper. HttpConnection is given it to deliver its result messages.
		 Handler mHandler = new Handler() {
			        @Override
			        public void handleMessage(Message msg) {
			            if (pedido != n_pedido) return;
			            switch (msg.what) {
			            	// On DID_ERROR, msg.obj holds the exception. The dialog closes and a
			            	// short toast with string 90 appears; the table keeps only its header.
			            	case HttpConnection.DID_ERROR:
			            		Exception e = (Exception) msg.obj;
			            		e.printStackTrace();
			            		mSpinner.cancel();
			            		Toast.makeText(getApplicationContext(), globalapp.get_lang(90), Toast.LENGTH_SHORT).show();
			            		break;
			            		
			                // On DID_SUCCEED, msg.obj holds the response body as text.
			                case HttpConnection.DID_SUCCEED:
			                	String response = (String) msg.obj;
			                	
			    		       	if (!response.equals("")){
				    				// The pattern [|] matches a literal pipe; a bare | would match
				    				// the empty string and split between every character. split
				    				// drops trailing empty fields, so a body of only pipes gives
				    				// an empty array.
				    				lv_arr = response.split("[|]");
				    				// Catches the empty array that a body made only of pipes
				    				// produces.
				    				if (lv_arr.length > 0){
				    					// A reply whose first field is not "ok" is ignored and no
				    					// message is shown.
				    					if (lv_arr[0].equals("ok")){
											lee_datos_general(lv_arr);
				    					}
				    				}
			    		       	}
			                	break;
			            }
			        }
			    };
		   
         // The endpoint is globalapp.url plus this ranking's script path; no query parameters are
         // added here.
         String URL = globalapp.url;
	     HttpConnection connection;
	     connection = new HttpConnection(mHandler);
	     connection.get(URL+"php/android_get_ranking_v2.php");
	 }
	 
	 /**
	  * Daily ranking request. It uses the same stale-reply guard and reply checks as
	  * get_rank_general and feeds lee_datos_diario.
	  */
	 public void get_rank_dia() {
		 
		 // All four request methods share n_pedido, so a daily request also makes a pending
		 // general, weekly or tournament reply stale.
		 final int pedido = ++n_pedido;
		 Handler mHandler = new Handler() {
			        @Override
			        public void handleMessage(Message msg) {
			            if (pedido != n_pedido) return;
			            switch (msg.what) {
			            	case HttpConnection.DID_ERROR:
			            		Exception e = (Exception) msg.obj;
			            		e.printStackTrace();
			            		// A failed daily request closes the dialog and shows the same
			            		// toast as the other rankings.
			            		mSpinner.cancel();
			            		Toast.makeText(getApplicationContext(), globalapp.get_lang(90), Toast.LENGTH_SHORT).show();
			            		break;
			            		
			                case HttpConnection.DID_SUCCEED:
			                	String response = (String) msg.obj;
			                	
			    		       	if (!response.equals("")){
				    				lv_arr = response.split("[|]");
				    				if (lv_arr.length > 0){
				    					if (lv_arr[0].equals("ok")){
											lee_datos_diario(lv_arr);
				    					}
				    				}
			    		       	}
			                	break;
			            }
			        }
			    };
		   
         String URL = globalapp.url;
	     HttpConnection connection;
	     connection = new HttpConnection(mHandler);
	     // Daily script path on the same server base url.
	     connection.get(URL+"php/android_get_ranking_dia_v2.php");
	 }
	 
	 /**
	  * Weekly ranking request, handled like the others and fed to lee_datos_semanal.
	  */
	 public void get_rank_semana() {
		 
		 // Taking a new request number here invalidates every reply and batch tied to an earlier
		 // number.
		 final int pedido = ++n_pedido;
		 Handler mHandler = new Handler() {
			        @Override
			        public void handleMessage(Message msg) {
			            if (pedido != n_pedido) return;
			            switch (msg.what) {
			            	case HttpConnection.DID_ERROR:
			            		Exception e = (Exception) msg.obj;
			            		e.printStackTrace();
			            		mSpinner.cancel();
			            		Toast.makeText(getApplicationContext(), globalapp.get_lang(90), Toast.LENGTH_SHORT).show();
			            		break;
			            		
			                case HttpConnection.DID_SUCCEED:
			                	String response = (String) msg.obj;
			                	
			    		       	if (!response.equals("")){
				    				lv_arr = response.split("[|]");
				    				if (lv_arr.length > 0){
				    					if (lv_arr[0].equals("ok")){
											lee_datos_semanal(lv_arr);
				    					}
				    				}
			    		       	}
			                	break;
			            }
			        }
			    };
		   
         String URL = globalapp.url;
	     HttpConnection connection;
	     connection = new HttpConnection(mHandler);
	     // Weekly script path on the same server base url.
	     connection.get(URL+"php/android_get_ranking_semana_v2.php");
	 }
	 
	 /**
	  * Tournament ranking request, handled like the others and fed to lee_datos_torneos.
	  */
	 public void get_rank_torneos() {
		 
		 // Same request numbering as the other three rankings.
		 final int pedido = ++n_pedido;
		 Handler mHandler = new Handler() {
			        @Override
			        public void handleMessage(Message msg) {
			            if (pedido != n_pedido) return;
			            switch (msg.what) {
			            	case HttpConnection.DID_ERROR:
			            		Exception e = (Exception) msg.obj;
			            		e.printStackTrace();
			            		mSpinner.cancel();
			            		Toast.makeText(getApplicationContext(), globalapp.get_lang(90), Toast.LENGTH_SHORT).show();
			            		break;
			            		
			                case HttpConnection.DID_SUCCEED:
			                	String response = (String) msg.obj;
			                	
			    		       	if (!response.equals("")){
				    				lv_arr = response.split("[|]");
				    				if (lv_arr.length > 0){
				    					if (lv_arr[0].equals("ok")){
											lee_datos_torneos(lv_arr);
				    					}
				    				}
			    		       	}
			                	break;
			            }
			        }
			    };
		   
         String URL = globalapp.url;
	     HttpConnection connection;
	     connection = new HttpConnection(mHandler);
	     // Tournament script path on the same server base url.
	     connection.get(URL+"php/android_get_ranking_torneos_v2.php");
	 }
}
