/*
 * Stand-in for the game's server (not the real one): a JDK HTTP server bound to 127.0.0.1 on a
 * free port, with its state in memory. It answers the app's requests in the pipe-separated field
 * layouts that the app's parsers read, computed from what the app sent before.
 */
package com.games.checkersfree.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class GameServer {

	/** One request: its query, its decoded key= parameters and the player of its session. */
	public static class Call {
		public final Map<String, String> q = new HashMap<>();
		public final Map<String, String> key = new HashMap<>();
		public Player me;

		public String get(String name) {
			String v = q.containsKey(name) ? q.get(name) : key.get(name);
			return v == null ? "" : v;
		}

		public int num(String name) {
			return Integer.parseInt(get(name));
		}
	}

	interface Route {
		String answer(Call c) throws Exception;
	}

	/** What the server knows of a device. */
	public static class Device {
		public int starts;
		public boolean paid;
		public String blocked = "";
		public String vote = "";
		public Player player;
		/** A link to show the device as a notification: {url, text}, until it is fetched. */
		public String[] link;
	}

	// The config reply's settings, each settable for a run.
	public int lastVersion = 100;
	public String lastVersionName = "1.0.0";
	public int minVersion = 90;
	public int freeGames = 3;
	public int freeTournaments = 1;
	public int showPromo = 0;
	public int showTournament = 1;
	public int playSeconds = 60;
	public int maxTimeouts = 3;
	public String moderators = "";
	public String alert = "null";

	public final String url;
	public final Tables tables;
	public final Community community;
	public final Profiles profiles;
	final HttpServer http;
	final Map<String, Route> routes = new HashMap<>();
	final Map<String, byte[]> images = new HashMap<>();
	public final Map<String, Device> devices = new HashMap<>();
	public final List<Player> players = new ArrayList<>();
	public final List<Game> games = new ArrayList<>();
	public final List<Message> messages = new ArrayList<>();
	private int lastMessage;
	/** Each request's path and query, as a server's access log keeps them. */
	public final List<String> log = new ArrayList<>();
	/** How many requests each path got. */
	public final Map<String, Integer> hits = new HashMap<>();
	final Map<String, Player> sessions = new HashMap<>();
	final List<String[]> lang = new ArrayList<>();

	public GameServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		for (String line : Files.readAllLines(Paths.get("stubs/server/lang.txt"), StandardCharsets.UTF_8)) {
			lang.add(line.split("[|]"));
		}
		for (String[] seed : new String[][] {{"Ana", "Lopez", "1850"}, {"Bruno", "Silva", "1620"}, {"Carla", "Diaz", "1400"},
				{"Diego", "Ruiz", "1210"}, {"Elena", "Mora", "1100"}, {"Fabio", "Rossi", "950"}}) {
			addPlayer(seed[0], seed[1]).points = Integer.parseInt(seed[2]);
		}
		player(1).friends.add(player(2));
		player(2).friends.add(player(1));
		player(3).friends.add(player(1));
		startRoutes();
		tables = new Tables(this);
		new Games(this);
		profiles = new Profiles(this);
		community = new Community(this);
		http.createContext("/", this::serve);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** A test's own call: the device's next status reply says it has paid. */
	public synchronized void markPaid(String deviceId) {
		device(deviceId).paid = true;
	}

	/** A test's own call: the device is blocked (2) or its free period is over (3). */
	public synchronized void block(String deviceId, String status) {
		device(deviceId).blocked = status;
	}

	/** The text of language 0 or 1 at an index, as the languages reply sends it. */
	public String text(int language, int index) {
		for (String[] l : lang) {
			if (Integer.parseInt(l[0]) == index) {
				return l[1 + language];
			}
		}
		return "";
	}

	public synchronized Device device(String deviceId) {
		return devices.computeIfAbsent(deviceId, id -> new Device());
	}

	public synchronized Player addPlayer(String first, String last) {
		Player p = new Player(players.size() + 1, first, last, url + "img_profiles/user_" + (players.size() + 1) + ".jpg");
		players.add(p);
		return p;
	}

	public synchronized Player player(int id) {
		return id >= 1 && id <= players.size() ? players.get(id - 1) : null;
	}

	/** Opens a session for the player; the app sends its id back as the session cookie. */
	public synchronized String session(Player p) {
		String id = UUID.randomUUID().toString().replace("-", "");
		sessions.put(id, p);
		return id;
	}

	/** A game between two players starts; the first has white. */
	public synchronized Game startGame(Player white, Player black) {
		Game g = new Game(games.size() + 1, white, black, "playing");
		games.add(g);
		return g;
	}

	/** Another player proposes a game to this one; it waits for his answer. */
	public synchronized Game propose(Player from, Player to) {
		Game g = startGame(from, to);
		g.state = "proposed";
		return g;
	}

	public synchronized Message sendPm(Player from, Player to, String text) {
		Message m = new Message(++lastMessage, from, to, field(text));
		messages.add(m);
		return m;
	}

	/** The player's game that is proposed or being played, if any. */
	Game current(Player x) {
		for (Game g : games) {
			if (g.has(x) && (g.state.equals("proposed") || g.state.equals("playing"))) {
				return g;
			}
		}
		return null;
	}

	List<Game> ended(Player x) {
		List<Game> list = new ArrayList<>();
		for (Game g : games) {
			if (g.has(x) && g.state.equals("ended")) {
				list.add(g);
			}
		}
		return list;
	}

	/** 1 + how many players score more than x. */
	int rank(Player x, java.util.function.ToIntFunction<Player> score) {
		int rank = 1;
		for (Player o : players) {
			if (score.applyAsInt(o) > score.applyAsInt(x)) {
				rank++;
			}
		}
		return rank;
	}

	/** Points won in games that ended in the last given milliseconds. */
	int pointsSince(Player x, long millis) {
		int sum = 0;
		for (Game g : ended(x)) {
			if (g.endedAt > System.currentTimeMillis() - millis && g.winner == x) {
				sum += Player.WIN_POINTS;
			}
		}
		return sum;
	}

	static String reply(Object... fields) {
		StringBuilder sb = new StringBuilder("ok");
		for (Object f : fields) {
			sb.append('|').append(f);
		}
		return sb.toString();
	}

	/** Text that a player typed, made safe for a field. */
	static String field(String text) {
		return text.replace("|", "/");
	}

	private void startRoutes() {
		routes.put("android_config_server.php", c -> reply(url, "127.0.0.1", "/", lastVersion, lastVersionName, minVersion,
				freeGames, 3500, 3000, 30, 20, 2500, 5000, 8000, 12000, 8000, url + "php/paid_app.php", url + "promo.php",
				showPromo, showTournament, playSeconds, url + "php/paid_app.php?shop=amazon", freeTournaments, 0, 0, 0, 0, 0,
				1, maxTimeouts, 6, 15000, 12000, url, moderators, alert, 50));
		routes.put("android_config_lang_list.php", c -> reply("English", "Espa&ntilde;ol"));
		routes.put("android_config_lang_content.php", c -> {
			int size = 0;
			for (String[] l : lang) {
				size = Math.max(size, Integer.parseInt(l[0]) + 1);
			}
			String[][] texts = new String[2][size];
			for (String[] l : lang) {
				texts[0][Integer.parseInt(l[0])] = l[1];
				texts[1][Integer.parseInt(l[0])] = l[2];
			}
			StringBuilder sb = new StringBuilder(reply(2, size));
			for (String[] t : texts) {
				for (String s : t) {
					sb.append('|').append(s == null ? "" : s);
				}
			}
			return sb.toString();
		});
		routes.put("android/device_status_v14.php", c -> {
			Device d = device(c.get("deviceid"));
			d.starts++;
			if (!d.blocked.equals("")) {
				return reply("blocked", d.blocked);
			}
			// From its second start on, a device that has not voted is asked to rate the game.
			return reply("ok", d.paid ? -1 : 0, d.vote.equals("") && d.starts > 1 ? 0 : 1);
		});
		routes.put("android/device_califico.php", c -> {
			device(c.get("device_id")).vote = c.get("califico");
			return reply("ok");
		});
		routes.put("android/get_rank5_names.php", c -> {
			List<Player> top = new ArrayList<>(players);
			top.sort((a, b) -> b.points - a.points);
			List<Object> fields = new ArrayList<>(List.of(java.time.LocalDate.now()));
			for (Player p : top.subList(0, Math.min(5, top.size()))) {
				fields.add(p.name());
			}
			return reply(fields.toArray());
		});
		routes.put("android/login_android_v14.php", c -> {
			Device d = device(c.get("deviceid"));
			if (d.player == null) {
				d.player = addPlayer("Android", "User");
			}
			Player p = d.player;
			p.human = true;
			return reply(session(p), p.id, lastVersion, lastVersionName, p.first, p.last, p.picture);
		});
		routes.put("android/change_name_v14.php", c -> {
			Player p = device(c.get("deviceid")).player;
			for (Player other : players) {
				if (other != p && other.email.equalsIgnoreCase(c.get("user_email"))) {
					return reply("error");
				}
			}
			p.first = field(c.get("user_firstname"));
			p.last = field(c.get("user_lastname"));
			p.email = c.get("user_email");
			p.password = c.get("user_password");
			return reply("ok", p.first, p.last);
		});
		routes.put("android/restore_v14.php", c -> {
			for (Player p : players) {
				if (!p.email.equals("") && p.email.equalsIgnoreCase(c.get("user_email")) && p.password.equals(c.get("user_password"))) {
					device(c.get("deviceid")).player = p;
					return reply("ok");
				}
			}
			return reply("error");
		});
		routes.put("android/login_facebook_v17.php", c -> {
			Player p = null;
			for (Player other : players) {
				if (other.red.equals("facebook") && other.redUid.equals(c.get("user_id"))) {
					p = other;
				}
			}
			if (p == null) {
				p = addPlayer(field(c.get("user_firstname")), field(c.get("user_lastname")));
				p.human = true;
				p.red = "facebook";
				p.redUid = c.get("user_id");
				p.email = c.get("user_email");
				p.picture = c.get("user_picture");
			}
			device(c.get("deviceid")).player = p;
			return reply(session(p), p.id, lastVersion, lastVersionName);
		});
		routes.put("php/get_user.php", c -> {
			Player p = c.me != null ? c.me : player(c.num("user_id"));
			List<Game> ended = ended(p);
			int won = 0, lost = 0, abandoned = 0, streak = 0;
			boolean inStreak = true;
			for (int i = ended.size() - 1; i >= 0; i--) {
				Game g = ended.get(i);
				won += g.winner == p ? 1 : 0;
				lost += g.winner != null && g.winner != p ? 1 : 0;
				abandoned += g.abandonedBy == p ? 1 : 0;
				inStreak &= g.winner == p;
				streak += inStreak ? 1 : 0;
			}
			int started = 0, lastPm = 0, unread = 0;
			for (Game g : games) {
				started += g.has(p) && (g.state.equals("playing") || g.state.equals("ended")) ? 1 : 0;
			}
			for (Message m : messages) {
				if (m.to == p) {
					lastPm = m.id;
					unread += m.read ? 0 : 1;
				}
			}
			long delay = c.get("delay_conexion").equals("") ? 0 : Long.parseLong(c.get("delay_conexion"));
			if (delay > 0) {
				p.level = delay < 300 ? 5 : delay < 600 ? 4 : delay < 1000 ? 3 : delay < 2000 ? 2 : 1;
			}
			return reply("ok", p.id, p.first, p.last, p.picture, p.points, ended.size(), won, lost, abandoned,
					p.tournamentsWon, p.tournamentStage, rank(p, o -> o.points), rank(p, o -> pointsSince(o, 86400000L)),
					rank(p, o -> pointsSince(o, 7 * 86400000L)), rank(p, o -> o.tournamentsWon), streak, started, lastPm, unread,
					p.tournamentsPlayed, p.red, p.level, p.redUid);
		});
		routes.put("php/android_reload_game.php", c -> {
			Game g = current(c.me);
			if (g == null || g.p[1] != c.me || !g.state.equals("proposed")) {
				return reply("no");
			}
			Player from = g.p[0];
			return reply("ok", from.id, from.name(), from.picture, from.points, g.id);
		});
		routes.put("php/android_abandon_game.php", c -> {
			Game g = current(c.me);
			if (g != null && g.state.equals("proposed")) {
				g.state = "rejected";
			} else if (g != null) {
				g.end(g.rival(c.me), c.me);
			}
			return reply("ok");
		});
		routes.put("php/android_help.php", c -> c.num("lang") == 1
				? "<html><body><h3>Ayuda</h3><p>Elige una mesa o crea la tuya. Mueve tus fichas en diagonal y captura saltando.</p></body></html>"
				: "<html><body><h3>Help</h3><p>Pick a table or create your own. Move your pieces diagonally and capture by jumping.</p></body></html>");
		routes.put("php/android_get_pmlist.php", c -> {
			List<Object> fields = new ArrayList<>();
			for (int i = messages.size() - 1; i >= 0; i--) {
				Message m = messages.get(i);
				if (m.to == c.me) {
					fields.addAll(List.of(m.from.id, m.from.name(), m.read ? 1 : 0, m.id));
				}
			}
			fields.add(0, fields.size() / 4);
			return reply(fields.toArray());
		});
		routes.put("php/android_get_notification.php", c -> {
			Device d = device(c.get("device_id"));
			List<Object> unread = new ArrayList<>();
			for (Message m : messages) {
				if (d.player != null && m.to == d.player && !m.read) {
					unread.addAll(List.of(m.from.name(), m.to.name(), m.text,
							java.time.LocalTime.ofSecondOfDay(m.sentAt / 1000 % 86400).withNano(0)));
				}
			}
			if (!unread.isEmpty()) {
				unread.add(0, unread.size() / 4);
				unread.add(0, 1);
				return reply(unread.toArray());
			}
			if (d.link != null) {
				String[] link = d.link;
				d.link = null;
				return reply(2, link[0], link[1]);
			}
			return "none";
		});
		routes.put("php/android_cache.php", c -> reply(url + "img_profiles/android.jpg", url + "images/logo_fb.jpg"));
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		Call c = new Call();
		parse(ex.getRequestURI().getRawQuery(), c.q);
		try (InputStream in = ex.getRequestBody()) {
			parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), c.q);
		}
		if (c.q.containsKey("key")) {
			// The key is Base64 of the reversed Base64 of the query.
			String inner = new StringBuilder(new String(Base64.getMimeDecoder().decode(c.q.get("key")), StandardCharsets.UTF_8)).reverse().toString();
			parse(new String(Base64.getMimeDecoder().decode(inner), StandardCharsets.UTF_8), c.key);
		}
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		byte[] out;
		String type = path.startsWith("img_profiles/") || path.startsWith("images/") ? "image/png" : "text/html; charset=utf-8";
		synchronized (this) {
			hits.merge(path, 1, Integer::sum);
			log.add(ex.getRequestURI().toString());
			if (cookie != null && cookie.startsWith("PHPSESSID=")) {
				c.me = sessions.get(cookie.substring("PHPSESSID=".length()));
				if (c.me != null) {
					c.me.lastSeen = System.currentTimeMillis();
				}
			}
			if (routes.containsKey(path)) {
				String answer;
				try {
					answer = routes.get(path).answer(c);
				} catch (Exception e) {
					System.err.println("stand-in server: " + path + ": " + e);
					answer = "error";
				}
				out = answer.getBytes(StandardCharsets.UTF_8);
			} else if (type.equals("image/png")) {
				out = images.computeIfAbsent(path, GameServer::png);
			} else {
				// any other page, such as the promo and news pages the app shows in a web view
				out = ("<html><body><h3>" + path + "</h3></body></html>").getBytes(StandardCharsets.UTF_8);
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static void parse(String query, Map<String, String> into) {
		if (query == null || query.equals("")) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(name, URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8));
		}
	}

	/** A 50 by 50 PNG of one colour, the picture a player gets until he uploads his own. */
	static byte[] png(String path) {
		int rgb = 0x404040 | (path.hashCode() & 0xBFBFBF);
		byte[] raw = new byte[50 * (1 + 50 * 3)];
		for (int y = 0, i = 0; y < 50; y++) {
			raw[i++] = 0;
			for (int x = 0; x < 50; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] buf = new byte[raw.length + 64];
		int len = deflater.deflate(buf);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(png, "IHDR", new byte[] {0, 0, 0, 50, 0, 0, 0, 50, 8, 2, 0, 0, 0});
		chunk(png, "IDAT", Arrays.copyOf(buf, len));
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
