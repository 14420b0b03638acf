package com.games.checkersfree;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class imageurl2 {
	private Bitmap bitmap = null;
	private ImageView imagen=null;
	private String url="";
	
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				imagen.setImageBitmap((Bitmap) msg.getData().getParcelable("bitmap"));
				BitmapDrawable drawable = (BitmapDrawable) imagen.getDrawable();
				globalapp.image_array.add(drawable.getBitmap());
				globalapp.image_array_name.add(url);
				// Each finished image lowers the shared stagger delay by one step, floored at 0; the
				// downloads' threads change it too, so each change holds the lock on globalapp.
				synchronized (globalapp.class) {
					globalapp.img_delay=globalapp.img_delay-globalapp.delay_img_load;
					if (globalapp.img_delay<=0) globalapp.img_delay=0;
				}
			break;
			default:
				break;
			}
		}
	};
	
	public imageurl2(String url,ImageView objeto) {
		this.imagen = objeto;
		this.url=url;
		// Placeholder shown until the download arrives.
		imagen.setImageResource(R.drawable.perfil_50);
        downloadImage(url); // Enviar la direccion de la imagen que se va a descargar
    }

	private void downloadImage(final String url) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.what = 1; // Setear el codigo para el handler
				// On any failure the message is still sent without a bitmap, so the handler gets a
				// null parcelable.
				try {
					InputStream in = openHttpConnection(url);
					// Guarda la imagen en el objeto bitmap
					bitmap = BitmapFactory.decodeStream(in);
					final Resources r = imagen.getContext().getResources();
					// Target size is 50 dp scaled by screen_mult; at density 2.0 and mult 1 that
					// is 100 px square.
					int px=(int) (globalapp.screen_mult * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics()));
					
					bitmap=globalapp.getResizedBitmap(bitmap,px,px);
					Bundle b = new Bundle();
					b.putParcelable("bitmap", bitmap); // Almacenar la imagen en la bundle
					msg.setData(b);
					in.close();
				} catch (Exception e) {
				}				
				// Each download raises the shared delay before posting, so images that finish
				// together are applied at spaced intervals.
				long delay;
				synchronized (globalapp.class) {
					delay = globalapp.img_delay = globalapp.img_delay+globalapp.delay_img_load;
				}
		        messageHandler.sendMessageDelayed(msg, delay); // Enviar un mensaje al handler
			}
		};
		thread.start(); // Iniciar el thread
	}

	private InputStream openHttpConnection(String urlStr) {
		InputStream in = null;
		int resCode = -1;
		try {
			URL url = new URL(urlStr);
			URLConnection urlConn = url.openConnection();
			if (!(urlConn instanceof HttpURLConnection)) {
				throw new IOException("URL is not an Http URL");
			}
			HttpURLConnection httpConn = (HttpURLConnection) urlConn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			resCode = httpConn.getResponseCode();
			// Any non-200 status returns null, which decodeStream then receives.
			if (resCode == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return in;
	}
}
