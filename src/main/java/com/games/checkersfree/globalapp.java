/*
 * Holds app-wide state in static fields and provides static helpers: localized string lookup,
 * bitmap resizing, an in-memory image cache keyed by URL, a two-pass Base64 encoder, relative-time
 * text, and a check on the server's pipe-separated replies. The larger methods build dialogs in
 * code and talk to the game server through HttpConnection. Each one sends a GET built from url
 * plus a php path, then waits on a Handler that gets DID_SUCCEED with the reply string in msg.obj,
 * or DID_ERROR. Replies are split on '|' and read by fixed position, usually after response_ok
 * confirms the first field is "ok". mostrar_historial, clickPM, send_pm and show_paid lead into
 * one another, and paid decides whether a reply button opens send_pm or show_paid.
 */
package com.games.checkersfree;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.games.checkersfree.connection.HttpConnection;
import com.games.checkersfree.facebook.Facebook;

import net.iharder.Base64;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * Every member is static, so the class is used as a shared holder; an instance made with the
 * public constructor carries no state of its own.
 */
public class globalapp {
	
	/**
	 * Gates private messaging. When true, the reply buttons in mostrar_historial and clickPM open
	 * send_pm. When false, they open show_paid with "sendpm" instead.
	 */
	public static boolean paid = false;

	/**
	 * fb_post picks the posted link from this value and leaves the link out for any value it does
	 * not test. show_paid passes it unchanged to the promo page as the shop parameter.
	 */
	public static String shop = "android"; //android o amazon
	
	public static String text_alert = "null";	
	
	public static NotificationManager mNotificationManager;
	
	public static String deviceId = "";
	public static int device_status = 1;
	public static long delay_conexion = 0;
	public static int delay_conexion_nivel = 0;
	
	/**
	 * Base of every server request and image URL built in this class. Each request appends a path
	 * such as "php/...", so the value must keep its trailing slash. image_array also compares
	 * image URLs against url + "img_profiles/android.jpg", so changing this changes which URL
	 * counts as the bundled default picture.
	 */
	public static String url = "http://checkers.games.example/";
	public static String url_uri = "/";
	public static String url_domain = "checkers.games.example";
	
	
	/**
	 * Sent as user_id, or as from, in the history, penalization and friends requests. It is also
	 * compared with each id in moderadores to decide whether the Penalization button shows.
	 */
	public static String user_uid = "";
	public static String user_firstname = "";
	public static String user_lastname = "";
	public static String user_picture = "";
	public static String user_access_token = "";
	public static String user_email = "";
	public static String session_id = "";
	public static String version = "";
	public static String version_name = "";
	public static String version_min = "";
	public static String last_version = "";
	public static String last_version_name = "";
	public static String game_id ="";
	public static String user_puntos = "";
	public static String user_rank = "";
	public static String user_rank_dia = "";
	public static String user_rank_semana = "";
	public static String user_rank_torneos = "";
	public static String user_partidos_jugados = "";
	public static String user_partidos_ganados = "";
	public static String user_partidos_perdidos = "";
	public static String user_partidos_racha = "";
	public static int user_limite_partidos = 9999;
	public static int user_limite_torneos = 9999;
	public static int user_last_pm = 0;
	public static int user_num_pm = 0;
	public static String user_red = "";
	public static String user_red_uid = "";
	
	public static String player2_id = "";
	public static String player2_name = "";
	public static String player2_pic = "";
	public static String player2_points = "";
	
	public static boolean torneo_esperando = false;
	public static boolean torneo_esperando_cancel = false;
	
	public static String tournament_win = "0";
	public static String tournament_round = "0";
	
	public static String sound_state = "on";
	
	public static int delay_tables = 3500;
	public static int delay_game = 3000;
	public static int limite_mensajes_chat = 30;
	public static int porcentaje_bonus = 20;
	
	public static int delay_join = 2500;
	
	public static int delay_game_iniciaapi = 5000;
	public static int delay_game_iniciatiempo = 8000;
	public static int delay_game_iniciastats = 12000;
	
	public static int delay_chat = 8000;
	
	public static int global_limite_partidos = 2;
	public static int global_limite_torneos = 1;
	
	public static String url_app_paid = "market://details?id=com.games.checkersfull";
	/**
	 * fb_post uses this as the posted link when shop is the second value it tests.
	 */
	public static String url_app_paid_amazon = "http://www.amazon.com/gp/mas/dl/android?p=com.games.checkersfull";
	/**
	 * show_paid loads this page in a WebView with op, lang, funcionalidad, shop and user_id
	 * appended as query parameters.
	 */
	public static String url_app_promo = "http://checkers.games.example/promo.php";
	
	public static int show_lobby_alertbox = 0;
	public static boolean showed_lobby_alertbox = false;
	public static int show_tournament = 0;
	public static int limite_tiempo_jugar = 30;
	public static int show_admob_free = 0;
	public static int show_admob_paid = 0;
	public static int show_admob_amazon = 0;
	public static int show_admob_chat = 0;
	public static int show_admob_tables = 0;
	public static int max_hands = 0;
	public static int max_timeout = 0;

	public static int android_max_connections = 6;
	public static int android_so_timeout = 15000;
	public static int android_connection_timeout = 12000;
	
	public static String url_facebook_publish = "http://goo.gl/jCQvs";
	
	/**
	 * Ids separated by underscores. mostrar_historial splits on '_' and shows the Penalization
	 * button only when one piece equals user_uid exactly.
	 */
	public static String moderadores = "";
	
	public static boolean facebook_publish = false;
	
	public static String facebook_publish_img = "";
	public static String facebook_publish_url = "";
	public static String facebook_publish_title = "";
	public static String facebook_publish_description = "";
	
	/**
	 * image_array and image_array_name are parallel lists: the bitmap at index i belongs to the
	 * name at the same index. The lookup method adds to both together and delete_image_array
	 * removes from both at the same index, which keeps them aligned. Both searches stop at the
	 * first null name.
	 */
	static ArrayList<Bitmap> image_array=new ArrayList<Bitmap>();
	static ArrayList<String> image_array_name=new ArrayList<String>();
	
	static int img_delay = 0;
	static int delay_img_load = 500;
	
	/**
	 * String tables, one per language, indexed by the id that get_lang receives. Every table is
	 * expected to hold the same id at the same position.
	 */
	public static ArrayList<String> lang_0=new ArrayList<String>();
	public static ArrayList<String> lang_1=new ArrayList<String>();
	public static ArrayList<String> lang_2=new ArrayList<String>();
	public static ArrayList<String> lang_3=new ArrayList<String>();
	public static ArrayList<String> lang_4=new ArrayList<String>();
	public static ArrayList<String> lang_5=new ArrayList<String>();
	public static ArrayList<String> lang_list=new ArrayList<String>();
	/**
	 * Picks the table get_lang reads. Only 0 through 5 map to a table; any other value makes
	 * get_lang return "". show_paid also sends it to the promo page as lang.
	 */
	public static int user_lang = 0;
	
	public static int notification_delay = 60;
	
	public static boolean app_iniciada = false;
	public static boolean servicio_iniciado = false;
	
	public static Intent intent_service;
	
	public static float screen_scale = 0f;
	public static float screen_width_dp = 0f;
	
	/**
	 * Multiplies the text sizes of the single-message dialog in clickPM. For example, 1.5 turns
	 * the 14 used for sender and time into 21.
	 */
	public static float screen_mult = 1.0f;	
	
	/**
	 * Maps a level string "0" to "5" to a color string. "1" and "2" share one color, and "3" to
	 * "5" share another. "0", and any value not tested, keep the initial "#cccccc". Each test is a
	 * separate if, but the values are distinct, so at most one matches. A null nivel throws
	 * NullPointerException at the first equals.
	 */
	public static String get_colorconexion(String nivel) {
		String salida = "#cccccc";
		
		if (nivel.equals("0")) {salida = "#cccccc";}
		if (nivel.equals("1")) {salida = "#dd5f5f";}
		if (nivel.equals("2")) {salida = "#dd5f5f";}
		if (nivel.equals("3")) {salida = "#5fdd71";}
		if (nivel.equals("4")) {salida = "#5fdd71";}
		if (nivel.equals("5")) {salida = "#5fdd71";}
		
		return salida;
		
	}
	
/**
 * Maps levels "1" to "5" to the strings get_lang holds at ids 206 to 210. For example, "3" gives
 * get_lang(208). "0" and any untested value return "-". If the active table lacks the id, get_lang
 * returns "".
 */
public static String get_nivelconexion(String nivel) {
		
		String salida = "-";
		
		if (nivel.equals("0")) {salida = "-";}
		if (nivel.equals("1")) {salida = get_lang(206);}
		if (nivel.equals("2")) {salida = get_lang(207);}
		if (nivel.equals("3")) {salida = get_lang(208);}
		if (nivel.equals("4")) {salida = get_lang(209);}
		if (nivel.equals("5")) {salida = get_lang(210);}
		
		return salida;
		
	}
	
	/**
	 * Note that height comes before width in the arguments. Each axis is scaled independently, so
	 * the aspect ratio is not kept: a 200x100 source asked for height 50 and width 50 gets x scale
	 * 0.25 and y scale 0.5 and comes out 50x50. The true flag makes createBitmap filter while
	 * scaling.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		
		Bitmap b;
		
		try {
			int width = bm.getWidth();
		    int height = bm.getHeight();
		    
		    float scaleWidth = ((float) newWidth) / width;
		    float scaleHeight = ((float) newHeight) / height;
		    
		    // CREATE A MATRIX FOR THE MANIPULATION
		    Matrix matrix = new Matrix();
		    // RESIZE THE BIT MAP
		    matrix.postScale(scaleWidth, scaleHeight);
		
		    // "RECREATE" THE NEW BITMAP
		    Bitmap resizedBitmap = Bitmap.createBitmap(
		        bm, 0, 0, width, height, matrix, true);
		    
		    // Reached only when createBitmap succeeds. Otherwise the catch returns a new blank
		    // newWidth by newHeight bitmap, such as when bm is null and getWidth throws. That
		    // fallback runs outside any try, so a zero or negative size there throws out of the
		    // method.
		    b = resizedBitmap;
		} catch(Exception e) {
			//aqui ingreso cuando se capturo el error
			b = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		}
		
	    return b;
	}
	
	/**
	 * Encodes the input's bytes (platform default charset) in Base64, reverses the resulting text,
	 * then Base64-encodes that again. Worked through for "ab": the first pass gives "YWI=",
	 * reversed it is "=IWY", and the second pass gives "PUlXWQ==". A null input throws
	 * NullPointerException.
	 */
	public static String String_to_base64(String entrada) {
		
		byte[] b=entrada.getBytes();
		
		String temp1 = new StringBuilder(Base64.encodeBytes(b)).reverse().toString(); 
		
		byte[] b1 = temp1.getBytes();
		
		temp1 = Base64.encodeBytes(b1);
		
		return temp1;
	}
	
	/**
	 * Returns a new ImageView on every call, even on a cache hit, so callers never share a view;
	 * only the cached bitmap is shared. The search walks image_array_name until it finds a
	 * matching URL or meets a null name. A null name ends the search as a miss, so entries after
	 * it are never reached.
	 */
	public static ImageView image_array(String url_imagen, Context ctx) {
		int n = 0;
		int ex = 0;
		int sale = 0;
		
		ImageView img_temp=new ImageView(ctx);
		
		try {
		
			while (n < image_array_name.size() && ex==0 && sale==0) {
				
				if (image_array_name.get(n) != null) {
					if (image_array_name.get(n).equals(url_imagen.toString())) {ex=1;} else {n++;}
				} else { 
					sale = 1;
					ex=0;
				}
			}
			
			// On a hit, n is the matching index, and the bitmap at the same index in the parallel
			// list is shown.
			if (ex==1) {
				img_temp.setImageBitmap(image_array.get(n));
			} else {
				
				// The default profile picture comes from the app's own resources rather than the
				// network. Its bitmap is added to both lists so the next call for this URL is a
				// hit.
				if (url_imagen.equals(url + "img_profiles/android.jpg")) {
					img_temp.setImageResource(R.drawable.android);
					
					// The cast relies on the resource decoding to a BitmapDrawable. Any exception
					// here is caught below, and the view is returned as it stands.
					BitmapDrawable drawable = (BitmapDrawable)img_temp.getDrawable();
					image_array.add(drawable.getBitmap());
					image_array_name.add(url_imagen.toString());
					
				} else {
					// Every other miss hands the URL and the view to imageurl2. This method adds
					// nothing to the cache for such URLs.
					new imageurl2(url_imagen.toString(), img_temp);
				}
				
			}
			
		} catch(Exception e) {
			
		}
		
		// Any exception inside the try is swallowed, so the returned view may have no image set.
		return img_temp;

	}
	
/**
 * Builds the parameters of a feed post and sends them as a POST to "me/feed" through
 * mFacebook.request. The link is chosen by shop; when shop matches neither tested value, no link
 * parameter is sent. MalformedURLException and IOException are printed and dropped, so the caller
 * gets no signal that the post failed.
 */
public static void fb_post(Facebook mFacebook, String picture, String titulo, String subtitulo, String descripcion, String mensaje) {
		
		Bundle parameters = new Bundle();
		parameters.putString("app_id", mFacebook.getAppId());
		
		parameters.putString("picture", picture);
		parameters.putString("name", titulo );
		parameters.putString("caption", subtitulo);
		parameters.putString("description", descripcion);
		parameters.putString("message", mensaje);
		if (shop.equals("android")) {
			parameters.putString("link", "https://market.android.com/details?id=com.games.checkersfull");
		} else if (shop.equals("amazon")) {
			parameters.putString("link", url_app_paid_amazon);
		}     	
		try {
			mFacebook.request("me/feed", parameters, "POST");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
/**
 * The pattern "[|]" is a character class, so the pipe is split on literally instead of acting as
 * regex alternation. "ok|5" gives true and "error|x" gives false. "" splits to [""] and gives
 * false. "|" splits to an empty array because split drops trailing empty strings; ss[0] then
 * throws, and the catch returns false. A null response throws before the try is reached.
 */
public static boolean response_ok(String response) {
		
		boolean salida = false;
		
		String[] ss = response.split("[|]");
		
		try {
			if (ss[0].equals("ok")) {salida = true;}
        } catch(Exception e) {
        	
        }
		
		return salida;
		
	}

/**
 * Reads entry id from the table that user_lang selects. For example, user_lang 1 and id 40 return
 * lang_1.get(40). An id past the end of the table, a null entry, or a user_lang outside 0 to 5 all
 * leave the result at "", because the exception is caught.
 */
public static String get_lang(int id) {
	
	String salida = "";
	
	try {
		
		if (user_lang == 0) {salida = lang_0.get(id).toString();}
		if (user_lang == 1) {salida = lang_1.get(id).toString();}
		if (user_lang == 2) {salida = lang_2.get(id).toString();}
		if (user_lang == 3) {salida = lang_3.get(id).toString();}
		if (user_lang == 4) {salida = lang_4.get(id).toString();}
		if (user_lang == 5) {salida = lang_5.get(id).toString();}
		
	} catch(Exception e) {
		
	}
	
	return salida;
}


/**
 * Picks the largest unit whose threshold the value reaches, counting a month as 30 days and a year
 * as 365 days. Integer division truncates before Math.floor sees the value, so 7199 gives "1 hour"
 * and 7500 gives "2 hours". A value of 1 of any unit uses the singular. Negative input falls in
 * the first branch, so -5 gives "-5 seconds". The unit words are fixed English and do not go
 * through get_lang.
 */
public static String time_to_text(int tiempo) {
	
	String tiempo_txt = "";
	int tiempo_val = 0;
	
	if (tiempo < 60) {
		tiempo_val = tiempo;
		if (tiempo_val == 1) {tiempo_txt = "second";} else {tiempo_txt = "seconds";}
	} else if (tiempo < 3600) {
		tiempo_val = (int)Math.floor(tiempo / 60);
		if (tiempo_val == 1) {tiempo_txt = "minute";} else {tiempo_txt = "minutes";}
	} else if (tiempo < 86400) {
		tiempo_val = (int)Math.floor(tiempo / 3600);
		if (tiempo_val == 1) {tiempo_txt = "hour";} else {tiempo_txt = "hours";}
	} else if (tiempo < 604800) {
		tiempo_val = (int)Math.floor(tiempo / 86400);
		if (tiempo_val == 1) {tiempo_txt = "day";} else {tiempo_txt = "days";}
	} else if (tiempo < 2592000) {
		tiempo_val = (int)Math.floor(tiempo / 604800);
		if (tiempo_val == 1) {tiempo_txt = "week";} else {tiempo_txt = "weeks";}
	} else if (tiempo < 31536000) {
		tiempo_val = (int)Math.floor(tiempo / 2592000);
		if (tiempo_val == 1) {tiempo_txt = "month";} else {tiempo_txt = "months";}
	} else {
		tiempo_val = (int)Math.floor(tiempo / 31536000);
		if (tiempo_val == 1) {tiempo_txt = "year";} else {tiempo_txt = "years";}
	}
	
	return tiempo_val + " " + tiempo_txt;
	
}

/**
 * Uses the same search as the lookup method, so it stops at the first null name and removes only
 * the first match. Removing the same index from both lists keeps bitmaps aligned with their names.
 * A name that is absent, or that sits after a null, leaves both lists unchanged.
 */
public static void delete_image_array(String imagen)  {
	
	int n = 0;
	int ex = 0;
	int sale = 0;
	
	while (n < image_array_name.size() && ex==0 && sale==0) {
		
		if (image_array_name.get(n) != null) { 
			if (image_array_name.get(n).equals(imagen)) {ex=1;} else {n++;} 
		} else { 
			sale = 1;
			ex=0;
		}
	}
	
	if (ex==1) {
		image_array_name.remove(n);
		image_array.remove(n);
	}
	
}

	
	/**
	 * Static adapters and lists are rebuilt each time their dialogs open. Because they are shared,
	 * opening a second list replaces the data behind the first.
	 */
	static ArrayAdapter<String> adapter;
	static ArrayAdapter<String> adapter_sanciones;
	static ArrayList<String> list_sanciones = new ArrayList<String>();
	/**
	 * Parallel lists filled by clickPM, each position matching the `which` index of the list
	 * dialog. Position 0 is the delete-all entry, with "-1" as both id and sender.
	 */
	static ArrayList<String> msg_desc = new ArrayList<String>();
	static ArrayList<String> msg_id = new ArrayList<String>();
	static ArrayList<String> msg_from = new ArrayList<String>();
	
/**
 * Requests a summary of how the current user has done against user2_id and builds a scrollable
 * dialog from it. A usable reply has "ok" in fields 0 and 1, then points, ranking, games played,
 * games won, four result counts at 2 to 9, five recent games as triples at 10 to 24, and a friend
 * flag at 25. The numeric fields must parse as integers; parseInt failures are not caught here.
 */
public static void mostrar_historial (final Context ctx, final String user2_id, final String user2_name) {
		
		Handler handler = new Handler(){
			// a failure or an error reply asks again after 500 ms
			final Runnable reintento = new Runnable() {
				public void run() { mostrar_historial(ctx, user2_id, user2_name); }
			};

			@Override
			public void handleMessage(Message msg){			
				
				switch(msg.what){
		            //Cannot Connect to Server
		            case HttpConnection.DID_ERROR:
		              postDelayed(reintento, 500);
		              break;
		            //Correct Connection	
		            case HttpConnection.DID_SUCCEED:
		             String response = (String)msg.obj;
		             if (!response.equals("")) {
		             
		               // Declared final so the click listeners below can read the friend flag at
		               // index 25 and update it after each change.
		               final String[] salida = response.split("[|]");
		               
		               if (response_ok(response)) {
		            	   
		               	 // If the second field is anything other than "ok", no dialog is shown and
		               	 // no retry is scheduled.
		               	 if (salida[1].equals("ok")) {
		               
		               
			               int puntos = Integer.parseInt(salida[2]);
			               int ranking = Integer.parseInt(salida[3]);
					       
						   int partidos_jugados = Integer.parseInt(salida[4]);
							int partidos_ganados = Integer.parseInt(salida[5]);
							int efectividad;
							// Whole-number win percentage using integer division. For example, 7
							// won of 9 played gives 700/9 = 77. With no games played, the
							// percentage is 0, which avoids dividing by zero.
							if (partidos_jugados > 0) {efectividad = partidos_ganados * 100 / partidos_jugados;} else { efectividad = 0;}
						
							int ganados = Integer.parseInt(salida[6]);
							int ganados_ab = Integer.parseInt(salida[7]);
							int perdidos = Integer.parseInt(salida[8]);
							int perdidos_ab = Integer.parseInt(salida[9]);
					   
							if ((ganados+ganados_ab+perdidos+perdidos_ab) >= 0) {
					   
								// The layout nests as dialog → layout_dialog_principal →
								// ScrollView → layout_dialog, so a long history scrolls inside the
								// dialog.
								AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
	                            
	                            LinearLayout layout_dialog_principal = new LinearLayout(ctx);
	                            layout_dialog_principal.setOrientation(LinearLayout.VERTICAL);
	                            ScrollView scroll = new ScrollView(ctx);
	                            layout_dialog_principal.addView(scroll);
	                            
	                            LinearLayout layout_dialog = new LinearLayout(ctx);
	                            layout_dialog.setOrientation(LinearLayout.VERTICAL);

	                            scroll.addView(layout_dialog);
	                            
	                            TableRow.LayoutParams encabezado_dialog_param = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
	                            
	                            TextView encabezado_stats = new TextView(ctx);
            				    encabezado_stats.setText(user2_name);
	                            encabezado_stats.setTextSize(17);
	                            encabezado_stats.setPadding(0,2,0,5);
	                            encabezado_stats.setTextColor(Color.parseColor("#FFFFFF"));
	                            encabezado_stats.setGravity(Gravity.CENTER_HORIZONTAL);	
	                            
            				    
            				    TextView txt_puntos = new TextView(ctx);
            				    txt_puntos.setText(Html.fromHtml("<u>" + get_lang(40) + "</u>: " + puntos));
	                            txt_puntos.setTextSize(14);
	                            txt_puntos.setPadding(5,0,0,0);
            				  
            				    
            				    TextView txt_ranking = new TextView(ctx);
            				    txt_ranking.setText(Html.fromHtml("<u>" + get_lang(57) + "</u>: #" + ranking));
	                            txt_ranking.setTextSize(14);
	                            txt_ranking.setPadding(5,0,0,0);
            				    
            				    TextView txt_partidos_jugados = new TextView(ctx);
            				    txt_partidos_jugados.setText(Html.fromHtml("<u>" + get_lang(41) + "</u>: " + partidos_jugados));
	                            txt_partidos_jugados.setTextSize(14);
	                            txt_partidos_jugados.setPadding(5,0,0,0);
            				  
            				    
            				    TextView txt_partidos_ganados = new TextView(ctx);
            				    txt_partidos_ganados.setText(Html.fromHtml("<u>" + get_lang(42) + "</u>: " + partidos_ganados + " (" + efectividad + "%)"));
	                            txt_partidos_ganados.setTextSize(14);
	                            txt_partidos_ganados.setPadding(5,0,0,0);
            				  
            				    
            				    layout_dialog.addView(encabezado_stats, encabezado_dialog_param);
	                            
	                            layout_dialog.addView(txt_puntos);
	                            layout_dialog.addView(txt_ranking);
	                            layout_dialog.addView(txt_partidos_jugados);
	                            layout_dialog.addView(txt_partidos_ganados);
			                            
			                    TextView encabezado_dialog = new TextView(ctx);
			                    encabezado_dialog.setText(user2_name + " " + get_lang(200));
			                    encabezado_dialog.setTextSize(17);
			                    encabezado_dialog.setPadding(0,2,0,5);
			                    encabezado_dialog.setTextColor(Color.parseColor("#FFFFFF"));
			                    encabezado_dialog.setGravity(Gravity.CENTER_HORIZONTAL);

			                    
			                    TextView ganados_dialog = new TextView(ctx);
			                    // Shows the sum of both win counts, followed by the second count
			                    // in parentheses next to get_lang(37). The loss line below does
			                    // the same for the two loss counts.
			                    ganados_dialog.setText(Html.fromHtml("<u>" + get_lang(31) + "</u>: " + (ganados+ganados_ab) + "  ( " + ganados_ab + " " + get_lang(37) + " )"));
			                    ganados_dialog.setTextSize(14);
			                    ganados_dialog.setPadding(5,0,0,0);
			                    
			                    TextView perdidos_dialog = new TextView(ctx);
			                    perdidos_dialog.setText(Html.fromHtml("<u>" + get_lang(32) + "</u>: "+ (perdidos+perdidos_ab) + "  ( " + perdidos_ab + " " + get_lang(37) + " )"));
			                    perdidos_dialog.setTextSize(14);
			                    perdidos_dialog.setPadding(5,0,0,0);
			                    
			                    TextView texto1_dialog = new TextView(ctx);
			                    texto1_dialog.setText(get_lang(33) + ":");
			                    texto1_dialog.setPadding(5,10,0,5);
			                    texto1_dialog.setTextSize(17);
			                    texto1_dialog.setTextColor(Color.parseColor("#FFFFFF"));
			                    TableRow.LayoutParams texto1_dialog_param = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
                         	
			                    TextView partido1_dialog = new TextView(ctx);
			                    TextView partido2_dialog = new TextView(ctx);
			                    TextView partido3_dialog = new TextView(ctx);
			                    TextView partido4_dialog = new TextView(ctx);
			                    TextView partido5_dialog = new TextView(ctx);
			                    
			                    partido1_dialog.setPadding(5,0,0,0);
			                    partido2_dialog.setPadding(5,0,0,0);
			                    partido3_dialog.setPadding(5,0,0,0);
			                    partido4_dialog.setPadding(5,0,0,0);
			                    partido5_dialog.setPadding(5,0,0,0);
			                         	
			                    layout_dialog.addView(encabezado_dialog, encabezado_dialog_param);
	                            layout_dialog.addView(ganados_dialog);
	                            layout_dialog.addView(perdidos_dialog);	
			                    layout_dialog.addView(texto1_dialog, texto1_dialog_param);
			                         	
			                    // Each recent game is a triple of result code and two scores. Code
			                    // 0 prints get_lang(36) with the second score first. Code 1 prints
			                    // get_lang(35) in bold with the first score first, so 1, 12, 8
			                    // reads "12 a 8". Code 2 shows get_lang(34) alone. Code 3 shows
			                    // bold get_lang(35) plus get_lang(37). Codes of 5 or more leave
			                    // the row out. The next four triples follow the same rules.
			                    int result_1 = Integer.parseInt(salida[10]);
			                    int p1_puntos_1 = Integer.parseInt(salida[11]);
			                    int p2_puntos_1 = Integer.parseInt(salida[12]);
			                         	
								if (result_1 < 5) {
									partido1_dialog.setTextSize(14);
									if (result_1 == 2) {partido1_dialog.setText(Html.fromHtml(get_lang(34)));}
									if (result_1 == 3) {partido1_dialog.setText(Html.fromHtml("<b>" + get_lang(35) + "</b> " + get_lang(37)));}
									if (result_1 == 0) {partido1_dialog.setText(Html.fromHtml(get_lang(36) + " " + p2_puntos_1 + " a " + p1_puntos_1));}
									if (result_1 == 1) {partido1_dialog.setText(Html.fromHtml("<b>" + get_lang(35) + "</b> " + p1_puntos_1 + " a " + p2_puntos_1));}
									layout_dialog.addView(partido1_dialog);
								}
							         	
								// Second recent game at fields 13 to 15, read the same way as the
								// first.
								int result_2 = Integer.parseInt(salida[13]);
	                            int p1_puntos_2 = Integer.parseInt(salida[14]);
	                            int p2_puntos_2 = Integer.parseInt(salida[15]);
							         	
	                            if (result_2 < 5) {
	                            	partido2_dialog.setTextSize(14);
	                            	if (result_2 == 2) {partido2_dialog.setText(Html.fromHtml(get_lang(34)));}
	                            	if (result_2 == 3) {partido2_dialog.setText(Html.fromHtml("<b>" + get_lang(35) + "</b> " + get_lang(37)));}
	                            	if (result_2 == 0) {partido2_dialog.setText(Html.fromHtml(get_lang(36) + " " + p2_puntos_2 + " a " + p1_puntos_2));}
	                            	if (result_2 == 1) {partido2_dialog.setText(Html.fromHtml("<b>" + get_lang(35) + "</b> " + p1_puntos_2 + " a " + p2_puntos_2));}
	                            	layout_dialog.addView(partido2_dialog);
	                            }
							         	
	                            // Third recent game at fields 16 to 18.
	                            int result_3 = Integer.parseInt(salida[16]);
	                            int p1_puntos_3 = Integer.parseInt(salida[17]);
	                            int p2_puntos_3 = Integer.parseInt(salida[18]);
							         	
	                            if (result_3 < 5) {
	                            	partido3_dialog.setTextSize(14);
	                            	if (result_3 == 2) {partido3_dialog.setText(Html.fromHtml(get_lang(34)));}
	                            	if (result_3 == 3) {partido3_dialog.setText(Html.fromHtml("<b>" + get_lang(35) + "</b> " + get_lang(37)));}
	                            	if (result_3 == 0) {partido3_dialog.setText(Html.fromHtml(get_lang(36) + " " + p2_puntos_3 + " a " + p1_puntos_3));}
	                            	if (result_3 == 1) {partido3_dialog.setText(Html.fromHtml("<b>" + get_lang(35) + "</b> " + p1_puntos_3 + " a " + p2_puntos_3));}
	                            	layout_dialog.addView(partido3_dialog);
	                            }
							         	
	                            // Fourth recent game at fields 19 to 21.
	                            int result_4 = Integer.parseInt(salida[19]);
	                            int p1_puntos_4 = Integer.parseInt(salida[20]);
	                            int p2_puntos_4 = Integer.parseInt(salida[21]);
							          	
	                            if (result_4 < 5) {
	                            	partido4_dialog.setTextSize(14);
	                            	if (result_4 == 2) {partido4_dialog.setText(Html.fromHtml(get_lang(34)));}
	                            	if (result_4 == 3) {partido4_dialog.setText(Html.fromHtml("<b>" + get_lang(35) + "</b> " + get_lang(37)));}
	                            	if (result_4 == 0) {partido4_dialog.setText(Html.fromHtml(get_lang(36) + " " + p2_puntos_4 + " a " + p1_puntos_4));}
	                            	if (result_4 == 1) {partido4_dialog.setText(Html.fromHtml("<b>" + get_lang(35) + "</b> " + p1_puntos_4 + " a " + p2_puntos_4));}
	                            	layout_dialog.addView(partido4_dialog);
	                            }
							          	
	                            // Fifth recent game at fields 22 to 24.
	                            int result_5 = Integer.parseInt(salida[22]);
	                            int p1_puntos_5 = Integer.parseInt(salida[23]);
	                            int p2_puntos_5 = Integer.parseInt(salida[24]);
							          	
	                            if (result_5 < 5) {
	                            	partido5_dialog.setTextSize(14);
	                            	if (result_5 == 2) {partido5_dialog.setText(Html.fromHtml(get_lang(34)));}
	                            	if (result_5 == 3) {partido5_dialog.setText(Html.fromHtml("<b>" + get_lang(35) + "</b> " + get_lang(37)));}
	                            	if (result_5 == 0) {partido5_dialog.setText(Html.fromHtml(get_lang(36) + " " + p2_puntos_5 + " a " + p1_puntos_5));}
	                            	if (result_5 == 1) {partido5_dialog.setText(Html.fromHtml("<b>" + get_lang(35) + "</b> " + p1_puntos_5 + " a " + p2_puntos_5));}
	                            	layout_dialog.addView(partido5_dialog);
	                            }
							          	
	                            // Lets a moderator apply a penalty to user2_id. The click rebuilds
	                            // the six-item list in list_sanciones, and the position the user
	                            // picks (0 to 5) is sent as sancion. The result is reported only
	                            // through a toast.
	                            Button bt = new Button(ctx);
	                            bt.setText("Penalization");
	                            bt.setOnClickListener(new View.OnClickListener() {
                                  public void onClick(View v) {
                                	  
                                	  list_sanciones.clear();
                                	  
                                      list_sanciones.add("Remove penalization");
                                      list_sanciones.add("Mute 15 minutos");
                                      list_sanciones.add("Mute 1 hora");
                                      list_sanciones.add("Mute 6 horas");
                                      list_sanciones.add("Mute 24 horas");
                                      list_sanciones.add("Permanent Block");
                                      
                                      adapter_sanciones = new ArrayAdapter<String>(ctx,
                                  			android.R.layout.simple_spinner_dropdown_item,
                                  			list_sanciones);
                                      		
                                	  new AlertDialog.Builder(ctx)
                                		.setTitle("Penalization")
                                		.setAdapter(adapter_sanciones, new DialogInterface.OnClickListener() {
                                			public void onClick(DialogInterface dialog, int which) {
                                				
                                				Handler handler = new Handler(){
                		                        	@Override
                		                        	public void handleMessage(Message msg){			
                		                        		
                		                        		switch(msg.what){
                		        				            //Cannot Connect to Server
                		        				            case HttpConnection.DID_ERROR:
                		        				            	Toast.makeText(ctx, "Error", Toast.LENGTH_LONG).show();
                		        				            	break;
                		        				            //Correct Connection	
                		        				            case HttpConnection.DID_SUCCEED:
                		                        				
                		        				                String response = (String)msg.obj;
                		        				                if (!response.equals("")) {
                		        				                
                		        				                	String[] salida = response.split("[|]");
    		       					       		                if (response_ok(response)) {
    		       					       		                	if (salida[0].equals("ok")) {
    			       					       		                	Toast.makeText(ctx, "Penalization applied", Toast.LENGTH_LONG).show();
    			       					       		                } else {
    			       					       		                	Toast.makeText(ctx, "Error", Toast.LENGTH_LONG).show();
    			       					       		                }
    		       					       		                } else {
    		       					       		                	Toast.makeText(ctx, "Error", Toast.LENGTH_LONG).show();
    		       					       		                }
    		        				         
    							            					
    		        				            			} else {
    		        				            				Toast.makeText(ctx, "Error", Toast.LENGTH_LONG).show();
    		        				            			}
    		        				            		break;
    		        				        }
    		        				    }
    		        				};
    		        				           		                
    		        				// The picker closes right after the request is sent, without
    		        				// waiting for the reply.
    		        				new HttpConnection(handler).get(url + "php/android_sancionar.php?from=" + user_uid + "&user_id=" + user2_id + "&sancion=" + which );
                                				
                                				dialog.dismiss();
                                			}
                                		}).create().show();
		                            
                                  }
                                  
                                });
                                           
	                                // The button starts hidden and becomes visible only if some id
	                                // in moderadores equals user_uid.
	                                final String[] arr_mod = moderadores.split("[_]");
	                                bt.setVisibility(View.GONE);
	                                if (arr_mod.length > 0) {
	                                	for (int n = 0; n < arr_mod.length; n++) {
		                                    if (arr_mod[n].equals(user_uid)){
	                                            bt.setVisibility(View.VISIBLE);
	                                        }	
	                                    }
	                                 } 
		                           
	                            layout_dialog.addView(bt);
			                    
	                            // BOTON AGREGAR A FRIENDS
	                            final Button bt_friends = new Button(ctx);
	                            // Index 25 is the friend flag: "1" means user2 is already a
	                            // friend, so the button offers removal; anything else offers
	                            // adding.
	                            if (salida[25].equals("1")) {
	                              bt_friends.setText("Remove from my friends list");
	                            } else {
	                              bt_friends.setText("Add to my friends list");
	                            }
	                            bt_friends.setOnClickListener(new View.OnClickListener() {
                                  public void onClick(View v) {
                                     
                            	   // INVISIBLE keeps the button's space in the layout while the
                            	   // request is in flight. The error and failure paths make it
                            	   // visible again.
                            	   bt_friends.setVisibility(View.INVISIBLE);
                            	   
                            	   Handler handler = new Handler(){
                            		   @Override
                            		   public void handleMessage(Message msg){			
	    					          		  
                            			   switch(msg.what){
                            				   //Cannot Connect to Server
                            				   case HttpConnection.DID_ERROR:
                            					   Toast.makeText(ctx, "Failed to add/remove friends" , Toast.LENGTH_LONG).show();
                            					   bt_friends.setVisibility(View.VISIBLE);
                            					   break;
                            				   //Correct Connection	
                            				   case HttpConnection.DID_SUCCEED:
                            					   String response = (String)msg.obj;
                            					   if (!response.equals("")) {
                            						   
                            						   String[] arr = response.split("[|]");
                            						   if (response_ok(response)) {
                            							   if (arr[1].equals("1")) {
                            								   Toast.makeText(ctx, user2_name + " added to your friend list" , Toast.LENGTH_LONG).show();
                            								   bt_friends.setText("Remove from my friends list");
                            								   bt_friends.setVisibility(View.VISIBLE);
                            								   // Updates the shared flag so the next tap sends the
                            								   // new state as its action, matching the label just
                            								   // set. Reply "2" below sets the flag back to "0".
                            								   salida[25] = "1";
                            							   }
                            							   if (arr[1].equals("2")) {
                            								   Toast.makeText(ctx, user2_name + " was removed from your friend list" , Toast.LENGTH_LONG).show();
                            								   bt_friends.setText("Add to my friends list");
                            								   bt_friends.setVisibility(View.VISIBLE);
                            								   salida[25] = "0";
                            							   }
                            							   if (arr[1].equals("error")) {
                            								   Toast.makeText(ctx, "Failed to add/remove friends" , Toast.LENGTH_LONG).show();
                            								   bt_friends.setVisibility(View.VISIBLE);
                            							   }
                            						   } else {
                            							   Toast.makeText(ctx, "Failed to add/remove friends", Toast.LENGTH_LONG).show();
                            							   bt_friends.setVisibility(View.VISIBLE);
                            						   }
                            					   } else {
                            						   Toast.makeText(ctx, "Failed to add/remove friends" , Toast.LENGTH_LONG).show();
                            						   bt_friends.setVisibility(View.VISIBLE);
                            					   }
                            					   break;
                            			   }
                            		   }
                            	   };
				           		                
                            	   // The action parameter is the current flag, so the server
                            	   // learns whether the pair are friends now. A reply of "1" in
                            	   // the second field means added and "2" means removed.
                            	   new HttpConnection(handler).get(url + "php/android_friends_action.php?user_id=" + user_uid + "&user2_id=" + user2_id + "&action=" + salida[25] );
                                     
                                  }
                                  
                                });			                                            
         	
	                            layout_dialog.addView(bt_friends);
	                            
	                            alert.setView(layout_dialog_principal);
			    						  
	                            // Closes this dialog first, then opens the message composer when
	                            // paid is true, or the promo dialog with "sendpm" when it is
	                            // false.
	                            alert.setPositiveButton(get_lang(177), new DialogInterface.OnClickListener() {
	                            	public void onClick(DialogInterface dialog, int whichButton) {
	                            		dialog.cancel();
	                            		if (paid) {
	                            			send_pm(user2_id,user2_name, ctx);
	                            		} else {
	                            			show_paid(ctx, "sendpm");
	                            		}
	                            	}
	                            });
	                            
	                            alert.setNeutralButton(get_lang(179), new DialogInterface.OnClickListener() {
	                            	public void onClick(DialogInterface dialog, int whichButton) {
	                            		dialog.cancel();
	                            	}
	                            });
	                            
	                            alert.show();
	                                         	
	                         	         		
	                         }
				         	
	                      }
		               	} else {	
               
	                       postDelayed(reintento, 500);
	                       
		               	}
	               }
	            break;
	         }
			}
		};
		// Nothing is shown until this reply arrives. An error, or a reply failing response_ok,
		// repeats the whole request through the retry runnable with no limit on attempts.
		new HttpConnection(handler).get(url + "php/android_get_resumen_historial_v18.php?user_id=" + user_uid + "&user2_id=" + user2_id );
		
	}

/**
 * Shows a text box for a private message to user_to, with user_name shown only as a label. Only
 * the positive button sends anything.
 */
public static void send_pm(final String user_to, String user_name, final Context ctx) {
	
	AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
    final EditText input = new EditText(ctx);
    
    TextView mensajes = new TextView(ctx);
    mensajes.setTextColor(Color.WHITE);
    
    LinearLayout layout_contenido = new LinearLayout(ctx);
    layout_contenido.setOrientation(LinearLayout.VERTICAL);
    
	layout_contenido.addView(mensajes);
	layout_contenido.addView(input);
	
	mensajes.setText(get_lang(176) + ": " + user_name); 
	
	alert.setView(layout_contenido);
	
	alert.setPositiveButton(get_lang(67), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			
			// The text is trimmed, HTML-escaped, newlines are turned into ". ", and the result is
			// percent-encoded for the query string. For example, "a<b\nc" becomes "a&lt;b\nc",
			// then "a&lt;b. c", then "a%26lt%3Bb.%20c".
			String value = input.getText().toString().trim();
			
			value = TextUtils.htmlEncode(value);
			value = value.replace("\n",". ");
			value = Uri.encode(value);

			// Input that is empty or only whitespace sends no request; the dialog still closes
			// below.
			if (!value.equals("")) {
			
				Handler handler = new Handler(){
					@Override
					public void handleMessage(Message msg){			
							
						switch(msg.what){
							
							//Correct Connection	
							case HttpConnection.DID_SUCCEED:					
								String response = (String)msg.obj;
  					      			
								if (response_ok(response)) {
								
									String[] arr = response.split("[|]");
									
									if (arr[1].equals("ok")) {
							
									}
						         		
								}
								
							break;
					
						}
					}
				};
				           		                
				new HttpConnection(handler).get(url + "php/android_send_pm.php?user_to=" + user_to + "&msg=" + value.toString());
			
			}
			
			// Runs whether or not a request was sent, so the composer closes immediately and never
			// waits for the reply.
			dialog.cancel();
			
		}
	});

	alert.setNegativeButton(get_lang(13), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Canceled.
			dialog.cancel();
		}
	});
	
	alert.show();
	
}

/**
 * Loads the inbox and shows it as a list. Picking entry 0 asks to delete all messages; picking any
 * other entry fetches that message and shows it with reply, close and delete buttons. A single
 * ProgressDialog is reused for the list load, the delete-all request and the message load, and
 * each reply path cancels it if it is showing.
 */
public static void clickPM (final Context ctx) {
	
	final ProgressDialog mSpinner = new ProgressDialog(ctx);
  	mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
  	mSpinner.setMessage(get_lang(167) + "...");
  	mSpinner.show();
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){			
				
			switch(msg.what){
				//Cannot Connect to Server
				case HttpConnection.DID_ERROR:
					if (mSpinner.isShowing()) {mSpinner.cancel();}
					break;
					
				//Correct Connection	
				case HttpConnection.DID_SUCCEED:
					if (mSpinner.isShowing()) {mSpinner.cancel();}
					
					String response = (String)msg.obj;
					
					
					if (response_ok(response)) {
						String[] arr = response.split("[|]");
						// The second field is either "error" or the message count; a count that is
						// not numeric makes parseInt throw.
						if (arr[1].equals("error")) {
							
						} else {
							
							int cant = Integer.parseInt(arr[1]);

							msg_desc.clear();
							msg_id.clear();
							msg_from.clear();
							
							msg_desc.add("[ " + get_lang(242) + " ]");
							msg_id.add("-1");
							msg_from.add("-1");
							
							// Messages follow the count in groups of four fields starting at index
							// 2: sender, label, unread flag, then id. For n = 0 the group is
							// fields 2 to 5, and for n = 1 it is 6 to 9. A flag of "0" prefixes
							// the label with get_lang(168) in brackets.
							for (int n = 0; n < cant; n++) {
								int index = (n * 4) + 2;
								
								if (arr[index + 2].equals("0")) {
									msg_desc.add("[" + get_lang(168) + "] " + arr[index + 1]);
								} else {
									msg_desc.add(arr[index + 1]);
								}
								msg_id.add(arr[index + 3]);
								msg_from.add(arr[index + 0]);
							}
							
							// The adapter wraps msg_desc directly, so each row's position equals
							// the index into msg_id and msg_from.
							adapter = new ArrayAdapter<String>(ctx,
									android.R.layout.select_dialog_item,
									msg_desc);
								
						    new AlertDialog.Builder(ctx)
							.setTitle(get_lang(169))
							.setAdapter(adapter, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, final int which) {
									
									// Position 0 is the delete-all entry added above, not a
									// message. It opens a confirmation that sends the delete-all
									// request only on the positive button.
									if (which == 0) {
										AlertDialog.Builder alert_borrar = new AlertDialog.Builder(ctx);
										
										alert_borrar.setPositiveButton(get_lang(243), new DialogInterface.OnClickListener() {
									    	public void onClick(DialogInterface dialog, int whichButton) {
									    		
									            dialog.cancel();
									            
									            if (mSpinner.isShowing()) {mSpinner.cancel();}
									    		
									    		// Cancelled first so the spinner can be shown again
									    		// with the new text.
									    		mSpinner.setMessage(get_lang(244) + "...");
										   		mSpinner.show();
								    		
									    		Handler handler = new Handler(){
									    			@Override
									    			public void handleMessage(Message msg){			
										    			
										    			switch(msg.what){
										    				//Cannot Connect to Server
										    				case HttpConnection.DID_ERROR:
										    					if (mSpinner.isShowing()) {mSpinner.cancel();}
										    					
										    					Toast.makeText(ctx, get_lang(246), Toast.LENGTH_SHORT).show();
										    					break;
										    					
										    				//Correct Connection	
										    				case HttpConnection.DID_SUCCEED:
										    					
										    					if (mSpinner.isShowing()) {mSpinner.cancel();}
										    					
										    					String response = (String)msg.obj;
										    					if (response_ok(response)) {
										    						Toast.makeText(ctx, get_lang(245), Toast.LENGTH_SHORT).show();
										    						
										    					} else {
										    						Toast.makeText(ctx, get_lang(246), Toast.LENGTH_SHORT).show();
	        				            			
										    					}
										    					break;
										    					
        				            		}
        				            	}
        				            };
									    		
										    	// Deletes every message. The result is only a toast;
										    	// the list shown earlier is not rebuilt.
										    	new HttpConnection(handler).get(url + "php/android_delete_pm_all.php");
									    		
									    	}
										});							            			
										 
										alert_borrar.setNeutralButton(get_lang(13), new DialogInterface.OnClickListener() {
									    	public void onClick(DialogInterface dialog, int whichButton) {
									    		dialog.cancel();
									    	}
									    });
										 
										alert_borrar.setMessage(get_lang(247));
										alert_borrar.show();
										
									} else {
									
									mSpinner.setMessage(get_lang(170) + "...");
									mSpinner.show();
									
									// Created before the request so the buttons added below are
									// already on the builder when the reply handler calls show.
									final AlertDialog.Builder alert_msg = new AlertDialog.Builder(ctx);
	                           	   
									Handler handler = new Handler(){
										@Override
										public void handleMessage(Message msg){			
											
											switch(msg.what){
												//Cannot Connect to Server
												case HttpConnection.DID_ERROR:
													if (mSpinner.isShowing()) {mSpinner.cancel();}
													break;
													
												//Correct Connection	
												case HttpConnection.DID_SUCCEED:
													if (mSpinner.isShowing()) {mSpinner.cancel();}
													
													String response = (String)msg.obj;
													if (response_ok(response)) {
														
														String[] arr = response.split("[|]");
														
														// The reply gives the text at 1, the sender name at
														// 2, a flag at 3, the age in seconds at 4 and the
														// picture URL at 5.
														if (!arr[1].equals("error")) {
							
															LinearLayout layout_message = new LinearLayout(ctx);
															layout_message.setOrientation(LinearLayout.VERTICAL);
															layout_message.setGravity(Gravity.LEFT);
			
															ImageView profile_pic = new ImageView(ctx);
															TextView text_from = new TextView(ctx);
															TextView text_hora = new TextView(ctx);
															TextView text_msg = new TextView(ctx);
	            		
															// Replaces the blank view made above with one from
															// the image cache, or one that imageurl2 fills in.
															profile_pic = image_array(arr[5],ctx);
			            		
															text_from.setTextSize(14 * screen_mult);
															text_from.setTextColor(Color.parseColor( "#D0D0D0" )); 
															text_hora.setTextSize(14 * screen_mult);
															text_hora.setTextColor(Color.parseColor( "#D0D0D0" )); 
															text_msg.setTextSize(15 * screen_mult);
															text_msg.setTextColor(Color.parseColor( "#FFFFFF" ));
															text_msg.setPadding(0, 15, 0 , 5);
			
															text_msg.setText(arr[1]);
															text_from.setText(get_lang(183) + ": " + arr[2]);
			            		
															// A flag of "0" leaves the time line empty.
															// Otherwise field 4 goes through time_to_text, so
															// 7500 shows "2 hours ago".
															if (!arr[3].equals("0")) {
																text_hora.setText(time_to_text(Integer.parseInt(arr[4])) + " ago");
															}
			            		
															      
															layout_message.addView(profile_pic);
															layout_message.addView(text_from);
															layout_message.addView(text_hora);
															
															layout_message.addView(text_msg);
															layout_message.setPadding(5, 5, 5, 5);   
                	                    
															alert_msg.setView(layout_message);
	                            	     
															alert_msg.show();
														}
														
													}
													break;
											}
										}
									};
									           		                
									// which indexes the parallel lists, so the id fetched is the
									// one stored at the picked row.
									new HttpConnection(handler).get(url + "php/android_get_pm_v2.php?msg_id=" + msg_id.get(which));
									
									alert_msg.setPositiveButton(get_lang(171), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											
											dialog.cancel();
											
											if (paid) {
			  		                	  		// Replies to the sender stored for this row. The
			  		                	  		// row's label, with the unread prefix removed, is
			  		                	  		// passed as the name shown in the composer.
			  		                	  		send_pm(msg_from.get(which), msg_desc.get(which).replace("[" + get_lang(168) + "] ", ""), ctx);
			  		                	  	} else {
		  		                	  			show_paid(ctx, "sendpm");
		  		                	  		}
		  		                	  	
										}
									});
										 
										alert_msg.setNeutralButton(get_lang(172), new DialogInterface.OnClickListener() {
									    	public void onClick(DialogInterface dialog, int whichButton) {
									    		
									            dialog.cancel();
											
									    	}
									    });
										 										 
									    alert_msg.setNegativeButton(get_lang(173), new DialogInterface.OnClickListener() {
									    	public void onClick(final DialogInterface dialog, int whichButton) {
									    		
										    	// Only the spinner text changes here; the message
										    	// dialog closes only when the delete reply passes
										    	// response_ok.
										    	mSpinner.setMessage(get_lang(172) + "...");
									    		
									    		Handler handler = new Handler(){
									    			@Override
									    			public void handleMessage(Message msg){			
										    			
										    			switch(msg.what){
										    				//Cannot Connect to Server
										    				case HttpConnection.DID_ERROR:
										    					if (mSpinner.isShowing()) {mSpinner.cancel();}
										    					break;
										    					
										    				//Correct Connection	
										    				case HttpConnection.DID_SUCCEED:
										    					
										    					if (mSpinner.isShowing()) {mSpinner.cancel();}
										    					
										    					String response = (String)msg.obj;
										    					
										    					if (response_ok(response)) {
										    						dialog.cancel();                	 		
										    					}
										    					break;
										    			}
										    		}
										        };
									    		
										        new HttpConnection(handler).get(url + "php/android_delete_pm.php?msg_id=" + msg_id.get(which));
									    		
									    	}
										});
										
										// Closes the list once a message is picked; the message
										// dialog opens on its own when the reply arrives.
										dialog.dismiss();
										
										}
								}
							}).create().show();
							
						}
						
					}
					break;
			}
		}
	};
		        
	// The list request sends no user parameter in the query string.
	new HttpConnection(handler).get(url + "php/android_get_pmlist.php");
	 
}

/**
 * Shows a dialog wrapping a WebView that loads the promo page, with one close button.
 * funcionalidad says which feature led here, as "sendpm" does from the message buttons.
 */
public static void show_paid(final Context ctx, String funcionalidad ) {
	
	final LinearLayout layout_principal = new LinearLayout(ctx);
    layout_principal.setBackgroundColor(Color.parseColor( "#20FFFFFF" )); 
	
	final LinearLayout layout_contenido = new LinearLayout(ctx);
	layout_contenido.setBackgroundColor(Color.parseColor( "#20000000" )); 
	
	final LinearLayout layout_contenido2 = new LinearLayout(ctx);
	layout_contenido2.setBackgroundColor(Color.parseColor( "#00000000" )); 
	layout_contenido2.setOrientation(LinearLayout.VERTICAL);
	
	final TableLayout table_crearmesas = new TableLayout(ctx);
	table_crearmesas.setPadding(3, 3, 3, 3);
	
	
    ScrollView scroll = new ScrollView(ctx);
	scroll.setVerticalScrollBarEnabled(true);
	scroll.setHorizontalScrollBarEnabled(false);


	layout_contenido2.setPadding(3, 3, 3, 3);	
    LinearLayout.LayoutParams parametros = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
	
	WebView wb = new WebView(ctx);
	   
	// The query carries user_lang, funcionalidad, shop and user_uid unencoded, exactly as they
	// stand.
	wb.loadUrl(url_app_promo + "?op=2&lang=" + user_lang+ "&funcionalidad=" + funcionalidad+ "&shop=" + shop+ "&user_id=" + user_uid);
    layout_contenido2.addView(wb, parametros);
	
	 
    LinearLayout.LayoutParams parametros2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    scroll.addView(layout_contenido2, parametros2);
	
    layout_contenido.addView(scroll, parametros2);
	
	table_crearmesas.addView(layout_contenido, parametros2);
	 
	layout_principal.addView(table_crearmesas, parametros2);

	AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
   	             
	alert.setView(layout_principal);
   	             
	alert.setNegativeButton(get_lang(13), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Canceled.
			dialog.cancel();
		}
	});
	  
	alert.show();
	  	  
}

/**
 * Empty because all state lives in the static fields.
 */
public globalapp() {
	
}

}
