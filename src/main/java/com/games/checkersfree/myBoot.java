/*
 * On any broadcast it receives, waits a random 30 to 150 seconds on a Handler, then starts
 * NotificationService with the receiver's context.
 */
package com.games.checkersfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class myBoot extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		
		// demora aleatoria entre 30 y 150 segundos
		double dd = 30000 + ((Math.random()*120000));
		
		// Math.random() stays below 1, so the delay stays under 150000 ms; the int cast drops the
		// fraction.
		new Handler().postDelayed(new Runnable(){
   	     public void run() {// se ejecuta tras la demora aleatoria
   	    	 Intent service = new Intent(context, NotificationService.class);
 	     	context.startService(service);
   	     }
   	},(int)dd);
		
		
		
	    
	  }
	
}
