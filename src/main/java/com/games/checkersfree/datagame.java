package com.games.checkersfree;

import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * State of the game on screen and its display on the 64 squares.
 *
 * The server's board (frame field 11) is 64 values joined by "_", square 0 top left to 63 bottom
 * right, seen from the side of the player who asks: his pieces start on the bottom rows. Values:
 * 0 empty, 1 white man, 2 black man, 3 white king, 4 black king; white moves first.
 * The valid moves (frame field 20) are "desde-hasta" pairs joined by "_", empty when the player
 * has none; a capture's hasta is the square where the piece lands.
 */
public class datagame {

	/**
	 * Indexed by the server's square value 0..4, in the order given in the class comment.
	 */
	public static final int[] PIECES = {R.drawable.f0, R.drawable.f1, R.drawable.f2, R.drawable.f3, R.drawable.f4};

	private boolean jugando = false;
	private boolean click_habilitado = false;
	private int tiempo_restante = -1;
	private int turno = 0;
	private String fichas = "";
	private String[] validos = new String[0];
	private int mueve_desde = -1;
	private long game_last_update = 0;
	private int game_state = 0;
	private int p1_timeout = 0, p2_timeout = 0;
	private int p1_tablas = 0, p2_tablas = 0;
	private int player_state = 0;
	private String pic1 = "", pic2 = "";
	private String msg_chat = "";

	public boolean getJugando() { return jugando; }
	public void setJugando(boolean jugando) { this.jugando = jugando; }

	public boolean getClickHabilitado() { return click_habilitado; }
	public void setClickHabilitado(boolean habilitado) { click_habilitado = habilitado; }

	public int getTiempoRestante() { return tiempo_restante; }
	public void setTiempoRestante(int tiempo) { tiempo_restante = tiempo; }

	public long getGameLastUpdate() { return game_last_update; }
	public void setGameLastUpdate(long stamp) { game_last_update = stamp; }

	public int getGameState() { return game_state; }
	public void setGameState(String state) { game_state = Integer.parseInt(state); }

	public int getP1TimeOut() { return p1_timeout; }
	public int getP2TimeOut() { return p2_timeout; }
	public void setTimeOut(int p1, int p2) { p1_timeout = p1; p2_timeout = p2; }

	public int getP1Tablas() { return p1_tablas; }
	public int getP2Tablas() { return p2_tablas; }
	public void setTablas(int p1, int p2) { p1_tablas = p1; p2_tablas = p2; }

	public int getPlayerState() { return player_state; }
	public void setPlayerState(int state) { player_state = state; }

	public int getMueveDesde() { return mueve_desde; }

	public String getFichas() { return fichas; }

	public String getMsgChat() { return msg_chat; }
	/**
	 * Newest first, each message ahead of the older ones.
	 */
	public void addMsgChat(String msg) { msg_chat = msg + "<br>" + msg_chat; }

	public int getTurno() { return turno; }

	/** 1 when this player moves; the turn picture shows whose turn it is. */
	public void setTurno(int turno, ImageView imageTurno) {
		this.turno = turno;
		imageTurno.setImageResource(turno == 1 ? R.drawable.turno_1 : R.drawable.turno_2);
	}

	/** 1 when this player has white; the small pieces beside the players show each side. */
	public void setPlayer(int player, ImageView imageP1F, ImageView imageP2F) {
		imageP1F.setImageResource(player == 1 ? R.drawable.f1 : R.drawable.f2);
		imageP2F.setImageResource(player == 1 ? R.drawable.f2 : R.drawable.f1);
	}

	/** Shows a new board; a changed board clears the highlights of the last one. */
	public void setFichas(String board, ImageView... f) {
		// The same board string redraws nothing, so the highlights on screen stay.
		if (board.equals(fichas)) {
			return;
		}
		fichas = board;
		// "0_2_0_..." gives 64 cells; fewer than 64 throw ArrayIndexOutOfBoundsException.
		String[] cells = board.split("[_]");
		for (int n = 0; n < 64; n++) {
			f[n].setImageResource(PIECES[Integer.parseInt(cells[n])]);
			// 0 removes any highlight left from the last board.
			f[n].setBackgroundResource(0);
		}
	}

	public void setValidos(String moves) {
		// "" split on "_" would give one empty string and fail parseInt, so no moves becomes an
		// empty array.
		validos = moves.equals("") ? new String[0] : moves.split("[_]");
		// A new move list drops the chosen piece.
		mueve_desde = -1;
	}

	/** 2 for a square where the chosen piece can go, 1 for a piece that can move, else 0. */
	public int click_valido(int n) {
		int salida = 0;
		// With {"40-33","40-31"} and mueve_desde 40, square 33 gives 2. With mueve_desde -1,
		// square 40 gives 1. A target returns at once, so 2 wins over 1.
		for (String move : validos) {
			String[] ends = move.split("-");
			if (Integer.parseInt(ends[0]) == mueve_desde && Integer.parseInt(ends[1]) == n) {
				return 2;
			}
			if (Integer.parseInt(ends[0]) == n) {
				salida = 1;
			}
		}
		return salida;
	}

	/** Chooses the piece on square m: its targets light up and it becomes the move's origin. */
	public void setValidosClick(int m, ImageView... f) {
		mueve_desde = m;
		String[] marcas = new String[64];
		for (int n = 0; n < 64; n++) {
			// Only targets are marked; the pieces that could move lose their mark.
			marcas[n] = String.valueOf(click_valido(n) == 2 ? 2 : 0);
		}
		resalta_validos(marcas, f);
		// Runs after resalta_validos, which would otherwise clear the chosen square's mark.
		resalta_fondo(m, f);
	}

	/** Per square: "2" a target, "1" a piece that can move, anything else no highlight. */
	public void resalta_validos(String[] marcas, ImageView... f) {
		for (int n = 0; n < 64; n++) {
			if (marcas[n].equals("2")) {
				f[n].setBackgroundResource(R.drawable.green);
			} else if (marcas[n].equals("1")) {
				f[n].setBackgroundResource(R.drawable.green_off);
			} else {
				f[n].setBackgroundResource(0);
			}
		}
	}

	/** Marks square n as the chosen one; -1 marks none. */
	public void resalta_fondo(int n, ImageView... f) {
		if (n >= 0) {
			f[n].setBackgroundResource(R.drawable.check_on);
		}
	}

	public void setPic(String url1, String url2, ImageView imageP1, ImageView imageP2) {
		// Only a changed picture is loaded again.
		if (!url1.equals(pic1)) {
			pic1 = url1;
			loadPic(url1, imageP1);
		}
		if (!url2.equals(pic2)) {
			pic2 = url2;
			loadPic(url2, imageP2);
		}
	}

	private static void loadPic(String url, ImageView img) {
		// Cached bitmaps share their index with their names in image_array_name.
		int n = globalapp.image_array_name.indexOf(url);
		if (n >= 0) {
			img.setImageBitmap(globalapp.image_array.get(n));
		} else {
			// A picture not in the cache goes to imageurl2.
			new imageurl2(url, img);
		}
	}

	public void setName(String name1, String name2, TextView text1, TextView text2) {
		text1.setText(Html.fromHtml(name1));
		text2.setText(Html.fromHtml(name2));
	}

	public void setPuntos(int puntos1, int puntos2, TextView text1, TextView text2) {
		text1.setText(String.valueOf(puntos1));
		text2.setText(String.valueOf(puntos2));
	}
}
