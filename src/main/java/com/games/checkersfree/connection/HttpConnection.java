package com.games.checkersfree.connection;

import android.os.Handler;
import android.os.Message;

import com.games.checkersfree.globalapp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fetches a URL off the UI thread, or posts a form body to it, and reports to the handler: what
 * 1 with the Exception in obj when the connection fails, what 2 with the body as a String in
 * obj. At most
 * globalapp.android_max_connections requests run at once; the session id travels as the
 * session cookie to globalapp.url_domain under globalapp.url_uri.
 */
public class HttpConnection implements Runnable {

	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;

	/**
	 * With an unbounded queue the pool never grows past its core size, so the core size is what
	 * caps how many requests run at once.
	 */
	private static final ThreadPoolExecutor pool = new ThreadPoolExecutor(6, 6, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	static {
		// Idle threads, core ones included, end after 10 seconds, so no thread outlives a quiet
		// spell.
		pool.allowCoreThreadTimeOut(true);
	}

	private final Handler handler;
	private String url;
	private String body;

	public HttpConnection(Handler handler) {
		this.handler = handler;
	}

	/** Sends the form body (name=value pairs) in a POST, out of the URL and so out of logs. */
	public void post(String url, String body) {
		this.body = body;
		get(url);
	}

	public void get(String url) {
		this.url = url;
		// Zero or a negative setting still runs one request at a time; the pool setters reject a
		// size below 1.
		int max = Math.max(1, globalapp.android_max_connections);
		synchronized (pool) {
			// Order matters: the maximum goes up before the core, and the core goes down before
			// the maximum. The pool throws IllegalArgumentException whenever the core would exceed
			// the maximum.
			if (max > pool.getMaximumPoolSize()) {
				pool.setMaximumPoolSize(max);
				pool.setCorePoolSize(max);
			} else {
				pool.setCorePoolSize(max);
				pool.setMaximumPoolSize(max);
			}
		}
		pool.execute(this);
	}

	public void run() {
		try {
			URL target = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) target.openConnection();
			conn.setConnectTimeout(globalapp.android_connection_timeout);
			conn.setReadTimeout(globalapp.android_so_timeout);
			String path = target.getPath().equals("") ? "/" : target.getPath();
			if (!globalapp.session_id.equals("") && target.getHost().equalsIgnoreCase(globalapp.url_domain)
					&& path.startsWith(globalapp.url_uri)) {
				conn.setRequestProperty("Cookie", "PHPSESSID=" + globalapp.session_id);
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = conn.getInputStream();
			// This local holds the reply; the field of the same name still holds the request body.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			conn.disconnect();
			handler.sendMessage(Message.obtain(handler, DID_SUCCEED, body.toString("UTF-8")));
		} catch (Exception e) {
			handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		}
	}
}
