/*
 * Lets the user choose how often notifications are checked, from eight fixed seek-bar positions,
 * and stores the choice as minutes in the app file notification.txt. Positions 0 to 7 map to 0, 2,
 * 15, 60, 180, 360, 720 and 1440 minutes, where 0 means no notifications. On creation the stored
 * value is read and mapped back to a position and label. Moving the bar updates minutos. Saving
 * writes minutos, and when the write is confirmed by rereading the file, it restarts the service
 * held in globalapp.intent_service.
 */
package com.games.checkersfree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class notification_config extends Activity implements SeekBar.OnSeekBarChangeListener
{
	private SeekBar seekTiempo;
	private TextView textTiempo;
	/**
	 * Selected interval in minutes, kept in step with the seek bar; stays 60 when nothing is
	 * stored.
	 */
	private int minutos=60;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.notification_config);
        
        seekTiempo=(SeekBar)findViewById(R.id.seekTiempo);
		textTiempo=(TextView)findViewById(R.id.textTiempo);
        
		// Set before setMax and before the listener is attached, so this default does not trigger
		// onProgressChanged.
		seekTiempo.setProgress(3);
		seekTiempo.setMax(7);
		// Attached before the switch below, so each setProgress there that moves the bar also runs
		// onProgressChanged with fromUser false.
		seekTiempo.setOnSeekBarChangeListener(this);
		
		String arch=lee_arch();
		// An empty string means the file is missing or unreadable, and minutos keeps its default
		// of 60.
		if(!arch.equals(""))
		{
			try
			{
				minutos=Integer.parseInt(arch);
			}
			catch(Exception e)
			{
				// Unparsable file content is overwritten with the one-hour default.
				escribe_arch("60");
				minutos=60;
			}
		}
		
		switch(minutos)
		{
			case 0:
			{
				seekTiempo.setProgress(0);
				textTiempo.setText("Do not show notifications");
			}break;
			case 2:
			{
				seekTiempo.setProgress(1);
				textTiempo.setText("Check every 2 minutes");
			}break;
			case 15:
			{
				seekTiempo.setProgress(2);
				textTiempo.setText("Check every 15 minutes");
			}break;
			case 60:
			{
				seekTiempo.setProgress(3);
				textTiempo.setText("Check every 1 hours");
			}break;
			case 180:
			{
				seekTiempo.setProgress(4);
				textTiempo.setText("Check every 3 hours");
			}break;
			case 360:
			{
				seekTiempo.setProgress(5);
				textTiempo.setText("Check every 6 hours");
			}break;
			case 720:
			{
				seekTiempo.setProgress(6);
				textTiempo.setText("Check every 12 hours");
			}break;
			case 1440:
			{
				seekTiempo.setProgress(7);
				textTiempo.setText("Check every 24 hours");
			}break;
			// Any stored value outside the eight choices shows the one-hour position and label.
			default:
			{
				seekTiempo.setProgress(3);
				textTiempo.setText("Check every 1 hours");
			}break;
		}
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser)
	{
		// setMax(7) bounds progress to 0..7, so every reachable position has a case.
		switch(progress)
		{
			case 0:
			{
				textTiempo.setText("Do not show notifications");
				minutos=0;
			}break;
			case 1:
			{
				textTiempo.setText("Check every 2 minutes");
				minutos=2;
			}break;
			case 2:
			{
				textTiempo.setText("Check every 15 minutes");
				minutos=15;
			}break;
			case 3:
			{
				textTiempo.setText("Check every 1 hours");
				minutos=60;
			}break;
			case 4:
			{
				textTiempo.setText("Check every 3 hours");
				minutos=60*3;
			}break;
			case 5:
			{
				textTiempo.setText("Check every 6 hours");
				minutos=60*6;
			}break;
			case 6:
			{
				textTiempo.setText("Check every 12 hours");
				minutos=60*12;
			}break;
			case 7:
			{
				textTiempo.setText("Check every 24 hours");
				minutos=60*24;
			}break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {}
	
	public void clickGuardar(View v)
	{
		// The service restart only happens after the read-back check in escribe_arch succeeds.
		if(escribe_arch(String.valueOf(minutos)))
		{
			Toast.makeText(getApplicationContext(), "Settings saved", Toast.LENGTH_SHORT).show();
			
			stopService(globalapp.intent_service);
			this.startService(globalapp.intent_service);
		}
		else
		{
			Toast.makeText(getApplicationContext(), "Error while saving the setting", Toast.LENGTH_SHORT).show();
		}
	}
	
	private boolean escribe_arch(String texto)
	{
		boolean salida=false;
		
	    try 
	    {
	    	// Overwrites the file with texto. The result counts as success only if reading the
	    	// file back with lee_arch yields the same string.
	    	FileOutputStream fOut = openFileOutput("notification.txt", Context.MODE_WORLD_READABLE);
	    	OutputStreamWriter osw = new OutputStreamWriter(fOut); 
	    	osw.write(texto);
	    	osw.flush();
	    	osw.close();
	    	
	    	String lee=lee_arch();
	    	if(lee.equals(texto.toString()))
	    	{
	    		salida=true;
	    	}
	    }
	    catch (IOException ioe) {}
	    
	    return(salida);
	}
	
	private String lee_arch()
	{
		String salida="";
		
	    try 
	    {
	    	FileInputStream fIn = openFileInput("notification.txt");
	    	InputStreamReader isr = new InputStreamReader(fIn);
	    	
	    	char[] inputBuffer = new char[16];
	    	isr.read(inputBuffer);
	    	String readString = new String(inputBuffer);
	    	isr.close();
	    	
	    	if(!readString.equals(""))
			{
	    		salida=readString.toString().trim();
			}
	    }
	    catch (IOException ioe) {}
		
	    // Returns "" when the file is missing or any read fails.
	    return(salida);
	}
}
