/*
 * Displays content delivered by the launching Intent: the "id" extra picks the mode and the string
 * array "arr" supplies the data. With id 1 it cancels notification 1 and builds a scrolling list
 * of message cards parsed from arr. With id 2 it cancels notification 2 and loads a web page whose
 * address comes from arr[2]. In both modes an Open button, which starts main and closes this
 * screen, is added only while globalapp.app_iniciada is false. An id of zero or less, including a
 * missing extra, leaves the activity with no content view.
 */
package com.games.checkersfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class myWindowMessage extends Activity
{
	/**
	 * Vertical container inside the scroll view that holds the optional Open button and one card
	 * per message; only assigned in mode 1.
	 */
	private LinearLayout table;
	/**
	 * Strings from the "arr" extra. In mode 1, arr[2] is the message count and the records start
	 * at index 3; in mode 2, arr[2] is the page address.
	 */
	private String[] arr;
	private ProgressDialog mSpinner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    int id=this.getIntent().getIntExtra("id", 0);
	    if(id > 0)
	    {
	    	arr=this.getIntent().getStringArrayExtra("arr");
	    	
	    	// The dialog is shown here and cancelled at the end of this same method, so it only
	    	// spans the synchronous view construction.
	    	mSpinner = new ProgressDialog(this);
			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSpinner.setMessage("Loading...");
			mSpinner.show();
			
			if(id == 1)
			{
				try
				{
					// Clears the notification whose id matches this mode. Any exception, such as
					// the shared manager not being set, is swallowed so the screen still builds.
					globalapp.mNotificationManager.cancel(1);
				}
				catch(Exception e){}
				
				LinearLayout layout = new LinearLayout(this);
				this.setContentView(layout);
				
				ScrollView scroll = new ScrollView(this);
				scroll.setBackgroundResource(R.drawable.style3_fondo);
				
				LinearLayout.LayoutParams scroll_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			    layout.addView(scroll, scroll_param);
				
			    table = new LinearLayout(this);
				table.setOrientation(LinearLayout.VERTICAL);
				// Alpha AA darkens the scroll view's background image while still letting it show
				// through.
				table.setBackgroundColor(Color.parseColor("#AA000000"));
				scroll.addView(table, scroll_param);
			    
				LinearLayout.LayoutParams button_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				button_param.setMargins((int)(2*globalapp.screen_mult), (int)(2*globalapp.screen_mult), (int)(2*globalapp.screen_mult), (int)(2*globalapp.screen_mult));
				
				// The Open button is offered only when the app is not already running; tapping it
				// launches main and finishes this activity.
				if(!globalapp.app_iniciada)
				{
					Button boton_abrir = new Button(myWindowMessage.this);
		    		boton_abrir.setText("Open");
		    		boton_abrir.setTextColor(Color.parseColor("#FFFFFF"));
		    		boton_abrir.setBackgroundResource(R.drawable.button_madera);
		    		boton_abrir.setOnClickListener(new View.OnClickListener() 
		    		{
						public void onClick(View v) 
						{
							Intent myIntent = new Intent(myWindowMessage.this.getApplicationContext(), main.class);
							myWindowMessage.this.startActivity(myIntent);
							myWindowMessage.this.finish();
						}
					});
		    		table.addView(boton_abrir, button_param);
				}
				
				// Each message takes four consecutive strings: sender, recipient, text and time.
				// For n=2 the index is 3+4=7, so it reads arr[7] to arr[10]. A count larger than
				// the records present throws ArrayIndexOutOfBoundsException, and a non-numeric
				// count throws NumberFormatException.
				int cant=Integer.parseInt(arr[2]);
				for(int n=1;n<=cant;n++)
				{
					int index=3+((n-1)*4);
					
					String txt_from=arr[index+0];
					String txt_to=arr[index+1];
					String txt_message=arr[index+2];
					String txt_hora=arr[index+3];
					
					LinearLayout layout_mensaje = new LinearLayout(myWindowMessage.this);
					layout_mensaje.setOrientation(LinearLayout.VERTICAL);
					layout_mensaje.setPadding((int)(4*globalapp.screen_mult), (int)(4*globalapp.screen_mult), (int)(4*globalapp.screen_mult), (int)(4*globalapp.screen_mult));
					layout_mensaje.setBackgroundResource(R.drawable.borde_blanco_redondeado);
					
					TextView text_from = new TextView(myWindowMessage.this);
					// Sender, recipient and time are spliced into HTML, so any markup inside them
					// is interpreted; the message body below is set as plain text.
					text_from.setText(Html.fromHtml("<b>"+txt_from+"</b> to "+txt_to+" ["+txt_hora+"]"));
					text_from.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
					text_from.setTextColor(Color.parseColor("#FFFFFF"));
					text_from.setTextSize(14*globalapp.screen_mult);
					text_from.setGravity(Gravity.LEFT);
					text_from.setPadding((int)(2*globalapp.screen_mult), (int)(2*globalapp.screen_mult), (int)(2*globalapp.screen_mult), (int)(2*globalapp.screen_mult));
					// button_param is reused for every child, giving the header, body and card the
					// same full width and margins.
					layout_mensaje.addView(text_from, button_param);
					
					TextView text_mensaje = new TextView(myWindowMessage.this);
					text_mensaje.setText(txt_message);
					text_mensaje.setTextColor(Color.parseColor("#FFFFFF"));
					text_mensaje.setTextSize(12*globalapp.screen_mult);
					text_mensaje.setGravity(Gravity.LEFT);
					text_mensaje.setPadding((int)(2*globalapp.screen_mult), (int)(2*globalapp.screen_mult), (int)(2*globalapp.screen_mult), (int)(2*globalapp.screen_mult));
					layout_mensaje.addView(text_mensaje, button_param);
					
					table.addView(layout_mensaje, button_param);
				}
			}
			else if(id == 2)
			{
				try
				{
					globalapp.mNotificationManager.cancel(2);
				}
				catch(Exception e){}
				
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				
				LinearLayout.LayoutParams layout_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				LinearLayout.LayoutParams button_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				this.setContentView(layout, layout_param);
				
				if(!globalapp.app_iniciada)
				{
					Button boton_abrir = new Button(myWindowMessage.this);
		    		boton_abrir.setText("Open");
		    		boton_abrir.setTextColor(Color.parseColor("#FFFFFF"));
		    		boton_abrir.setBackgroundResource(R.drawable.button_madera);
		    		boton_abrir.setOnClickListener(new View.OnClickListener() 
		    		{
						public void onClick(View v) 
						{
							Intent myIntent = new Intent(myWindowMessage.this.getApplicationContext(), main.class);
							myWindowMessage.this.startActivity(myIntent);
							myWindowMessage.this.finish();
						}
					});
		    		layout.addView(boton_abrir, button_param);
				}
				
				WebView wb = new WebView(this);
				layout.addView(wb, layout_param);
				// The device id is always appended after a '?', so an address in arr[2] that
				// already has a query ends up with a second '?'.
				wb.loadUrl(arr[2]+"?device_id="+globalapp.deviceId);
			}
			
			// Reached in both modes; by this point the views are built and the WebView load has
			// only been started.
			mSpinner.cancel();
	    }
	}
}
