/*
 * Hosts four friends screens as tabs of one TabHost, each tab running its own activity from an
 * Intent. Tabs are added in the order tid1, tid4, tid2, tid3, so lobby_friends_activity is the
 * second tab, and the first tab is selected at the end. Colours are set for every tab at start and
 * again on each tab change: unselected tabs get a faint white background and dark grey text, and
 * the current tab a stronger white background and black text.
 */
package com.games.checkersfree;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.games.checkersfree.facebook.BaseDialogListener;

public class lobby_friends_main extends TabActivity {
	
	private TabHost tabHost;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.lobby_friends_main);        
        Resources res = getResources();

        // Crear un intent para cada vista (tab)
        Intent intentTab1 = new Intent().setClass(this, lobby_friends.class);
        Intent intentTab4 = new Intent().setClass(this, lobby_friends_activity.class);
        Intent intentTab2 = new Intent().setClass(this, lobby_friends_back.class);
        Intent intentTab3 = new Intent().setClass(this, lobby_friends_pop.class);
 
 
        // android.R.id.tabhost is looked up in the layout set above, so setContentView has to run
        // first.
        tabHost = (TabHost) findViewById(android.R.id.tabhost);  
        
        // Crear los elementos para cada vista (tab id + intent)
        TabHost.TabSpec TabSpec1 = tabHost.newTabSpec("tid1");
        TabHost.TabSpec TabSpec4 = tabHost.newTabSpec("tid4");
        TabHost.TabSpec TabSpec2 = tabHost.newTabSpec("tid2");
        TabHost.TabSpec TabSpec3 = tabHost.newTabSpec("tid3");
 
        // Establecer Nombre e imagen a la vista TabSpec + el Intent asociado
        TabSpec1.setIndicator(globalapp.get_lang(237), res.getDrawable(R.drawable.icon_amigos_1)).setContent(intentTab1);
        // Only this tab's label is a fixed English string; the other three come from
        // globalapp.get_lang.
        TabSpec4.setIndicator("Activity", res.getDrawable(R.drawable.icon_amigos_act)).setContent(intentTab4);
        TabSpec2.setIndicator(globalapp.get_lang(238), res.getDrawable(R.drawable.icon_amigos_2)).setContent(intentTab2);
        TabSpec3.setIndicator(globalapp.get_lang(239), res.getDrawable(R.drawable.icon_amigos_3)).setContent(intentTab3);
 
        // Añadir esos elementos a la vista tab
        tabHost.addTab(TabSpec1); 
        // Tab order follows these addTab calls, not the tid numbers, so index 1 is the activity
        // feed.
        tabHost.addTab(TabSpec4); 
        tabHost.addTab(TabSpec2);
        tabHost.addTab(TabSpec3);
        
                
        for(int i=0;i<tabHost.getTabWidget().getTabCount();i++){

            tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#33FFFFFF")); // unselected
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
            tv.setTextColor(Color.parseColor("#111111"));
            // Text size 11 is set only here; the change listener recolours the tabs but does not
            // resize their text.
            tv.setTextSize(11);
       }
      
       TextView tv = (TextView) tabHost.getCurrentTabView().findViewById(android.R.id.title); //for Selected Tab
       tv.setTextColor(Color.parseColor("#000000"));
       tv.setTextSize(11);
       tabHost.getCurrentTabView().setBackgroundColor(Color.parseColor("#88FFFFFF")); // selected
       
       tabHost.setOnTabChangedListener(new OnTabChangeListener() {

		    // Runs on each tab switch: it resets every tab to the unselected colours, then marks
		    // the current one.
		    public void onTabChanged(String tabId) {

		        //This for loop is for changing the unselected tabs background and setting text to black in UnSelected tabs. 
		        for(int i=0;i<tabHost.getTabWidget().getTabCount();i++){

		            tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#33FFFFFF")); // unselected
		            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
		            tv.setTextColor(Color.parseColor("#111111"));
		        }

		        TextView tv = (TextView) tabHost.getCurrentTabView().findViewById(android.R.id.title); //for Selected Tab
		        tv.setTextColor(Color.parseColor("#000000"));

		        //same for selected Tab 
		        tabHost.getCurrentTabView().setBackgroundColor(Color.parseColor("#88FFFFFF")); // selected

		    }
       });

       tabHost.setCurrentTab(0);
                         

    }
	
	 
	/**
	 * Dialog listener whose onComplete ignores the returned values.
	 */
	public class SampleDialogListener extends BaseDialogListener {
	    @Override
	    public void onComplete(Bundle values) {
	    }
	}
	
	
}
