/*
 * Polls a server on a timer for notifications about this device and posts them in the status bar.
 * onStart builds a device id from telephony and secure-settings values, reads the poll interval in
 * minutes from a private file (the default is 60), and schedules mGetData on mHandler. Each run of
 * mGetData sends one HTTP request, then reschedules itself or stops the service. The reply, split
 * on "|", picks a private-message notification or a text notification, and both open
 * myWindowMessage. The state is shared through globalapp: deviceId, notification_delay,
 * mNotificationManager and the servicio_iniciado flag.
 */
package com.games.checkersfree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.games.checkersfree.connection.HttpConnection;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

public class NotificationService extends Service {
	private Handler mHandler = new Handler();      /* Handler object */
	/**
	 * Runs on mHandler's thread, so the reply handler created inside it binds to that same looper
	 * and its results come back there.
	 */
	private Runnable mGetData = new Runnable() {
		
		public void run() {
			try	{
				Handler handler = new Handler() {
	            	public void handleMessage(Message msg) {
	            		switch (msg.what) {
		                	case HttpConnection.DID_SUCCEED:
		                		String response = (String)msg.obj;
		                		if(globalapp.response_ok(response)){
		                			// "[|]" is a regex character class that matches a literal
		                			// pipe. For example, "ok|1|3" gives arr[1]="1" and arr[2]="3",
		                			// which leads to showMessage.
		                			String[] arr=response.split("[|]");
		                			if(arr[1].equals("1")) showMessage(arr);
		                			if(arr[1].equals("2")) showUrl(arr);
			            		}
		                		break;
		                    default:
		                		break;
		                	}
	            		}
	            	};
	            // Create an instance of HttpConnection.
	            HttpConnection conn = new HttpConnection(handler);
	            // deviceId must already be set by onStart; if building it failed, the request is
	            // sent with an empty id.
	            conn.get(globalapp.url+"php/android_get_notification.php?device_id="+globalapp.deviceId);
			}catch (Exception e){
			}
			// The delay is read again on every cycle, so setting notification_delay to 0 ends the
			// polling at the next tick. With 60 the next run is 60*60000 = 3,600,000 ms later.
			// Because a failed request is caught above, the rescheduling still happens.
			if (globalapp.notification_delay > 0){
				mHandler.postDelayed(mGetData, globalapp.notification_delay * 60000); //1 minuto cada 60000
			}else{
				NotificationService.this.stopSelf();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onDestroy() {
		// Drops the pending poll and clears the flag so that a later onStart can schedule it
		// again.
		mHandler.removeCallbacks(mGetData);
		globalapp.servicio_iniciado=false;
	}
	private void showMessage(String[] arr){;
		// arr[2] is the message count. A count of 0 or less posts nothing, 1 gives the singular
		// text, and 3 gives "You have 3 private messages".
		int cant=Integer.parseInt(arr[2]);
	    int icon = R.drawable.icon_chat;        // icon from resources
	    CharSequence tickerText = "";              // ticker-text
	    if(cant==1)tickerText="New private message";
	    else if(cant>1)tickerText= "You have "+cant+" private messages";
	    
	    if(cant>=1){
	    long when = 0;
	    Notification notification = new Notification(icon, tickerText, when);
	    notification.defaults |= Notification.DEFAULT_SOUND;

	    Context context = getApplicationContext();      // application Context
	    CharSequence contentTitle = getResources().getString(R.string.app_name);  // expanded message
	    CharSequence contentText = tickerText;      // expanded message text
	    Intent notificationIntent = new Intent(this, myWindowMessage.class);
	    notificationIntent.putExtra("arr", arr);
	    // The id extra tells myWindowMessage which kind of notification opened it; each kind has
	    // its own request code, so FLAG_UPDATE_CURRENT replaces only the extras of its own kind.
	    notificationIntent.putExtra("id", 1);
	    // The PendingIntent to launch our activity if the user selects this notification
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 1,
	    		notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	    // Set the info for the views that show in the notification panel.
	    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	    // The fixed id 1 makes each new message notification replace the previous one, while
	    // showUrl uses id 2 so the two kinds stay separate.
	    globalapp.mNotificationManager.notify(1, notification);
	    }
	}

	private void showUrl(String[] arr){;
	    int icon = R.drawable.icon_chat;        // icon from resources
	    // arr[3] is used as both the ticker text and the expanded text.
	    CharSequence tickerText = arr[3];              // ticker-text
	 
	    long when = 0;
	    Notification notification = new Notification(icon, tickerText, when);
	    notification.defaults |= Notification.DEFAULT_SOUND;

	    Context context = getApplicationContext();      // application Context
	    CharSequence contentTitle = getResources().getString(R.string.app_name);  // expanded message
	    CharSequence contentText = tickerText;      // expanded message text

	    Intent notificationIntent = new Intent(this, myWindowMessage.class);
	    notificationIntent.putExtra("arr", arr);
	    notificationIntent.putExtra("id", 2);
	    // The PendingIntent to launch our activity if the user selects this notification
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 2,
	    		notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	    // Set the info for the views that show in the notification panel.
	    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		globalapp.mNotificationManager.notify(2, notification);
	}
	
    @Override
    public void onStart(Intent intent, int startid) {
    	try{
    		final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
    		final String tmDevice, tmSerial, androidId;
    		// Prefixing "" turns a null return into the text "null", so the hashCode calls below
    		// never throw.
    		tmDevice = "" + tm.getDeviceId();
    		tmSerial = "" + tm.getSimSerialNumber();
    		androidId = "" + Settings.Secure.getString(getContentResolver(), 
    			Settings.Secure.ANDROID_ID);
    		// The most significant 64 bits come from the Android id's hash, and the least
    		// significant bits combine the device id hash, shifted 32 left, with the SIM serial
    		// hash.
    		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
    		globalapp.deviceId = deviceUuid.toString();

        }catch(Exception e){
			globalapp.deviceId="";
		}
    	
    	// Get notification manager.
		String ns = Context.NOTIFICATION_SERVICE;
		globalapp.mNotificationManager = (NotificationManager)getSystemService(ns);
		// An empty result, which includes a missing file, writes and uses the default of 60. Text
		// that does not parse is also replaced by 60.
		String config_notification=lee_arch();
		if(config_notification.equals("")){
			escribe_arch("60");
			globalapp.notification_delay=60;
		}else{
			try{
				globalapp.notification_delay=Integer.parseInt(config_notification);
			}catch(Exception e){
				escribe_arch("60");
				globalapp.notification_delay=60;				
			}
		}
		
		// The flag stops repeated onStart calls from stacking more than one poll loop. A negative
		// delay neither schedules a poll nor stops the service.
		if(globalapp.notification_delay>0&&!globalapp.servicio_iniciado){
			mHandler.postDelayed(mGetData, globalapp.notification_delay * 60000); //1 minuto cada 60000
			globalapp.servicio_iniciado=true;
		}else if(globalapp.notification_delay==0){
			this.stopSelf();			
		}
    }
   
    /**
     * Returns true only when reading the file back gives exactly the text that was written.
     */
    private boolean escribe_arch(String texto) {
	    boolean salida=false;
	    try{
	    	FileOutputStream fOut = openFileOutput("notification.txt", MODE_WORLD_READABLE);
	        OutputStreamWriter osw = new OutputStreamWriter(fOut);  
			
	        osw.write(texto);
	        osw.flush();
	        osw.close();
	        String lee=lee_arch();
	        if (lee.equals(texto.toString())) salida=true;	        
        } catch (IOException e) {
        }
        return salida;
    }

	private String lee_arch() {
	    // Reads the notification delay setting from internal memory
		String salida="";
		try{
			FileInputStream fIn = openFileInput("notification.txt");
	        InputStreamReader isr = new InputStreamReader(fIn);  
	        // At most 16 chars are read. Unfilled slots stay '\0', and trim removes them, so "60"
	        // becomes "60\0\0…" and then "60".
	        char[] inputBuffer = new char[16];  
	        isr.read(inputBuffer);  
	        String readString = new String(inputBuffer);
	        isr.close();
	
	        if(!readString.equals("")){
				salida=readString.toString().trim();
	        }
		}catch (IOException e) {
		}
    	return salida;
	}
    
}
