/*
 * Part of the game server's stand-in: a player's summary, history, friends and private messages,
 * computed from the games played, the friend links made and the messages sent.
 */
package com.games.checkersfree.stub;

import java.util.ArrayList;
import java.util.List;

public class Profiles {

	/** The penalties moderators gave: {from, player, penalty}. */
	public final List<int[]> penalties = new ArrayList<>();
	private final GameServer s;

	Profiles(GameServer s) {
		this.s = s;
		s.routes.put("php/android_get_resumen_historial_v18.php", c -> {
			Player me = s.player(c.num("user_id")), other = s.player(c.num("user2_id"));
			List<Game> ended = s.ended(other);
			int[] record = new int[4];
			List<Object> last = new ArrayList<>();
			for (int i = ended.size() - 1; i >= 0; i--) {
				Game g = ended.get(i);
				if (!g.has(me) || me == other) {
					continue;
				}
				int result = g.draw ? 2 : g.winner == me ? (g.abandonedBy != null ? 3 : 1) : 0;
				if (result != 2) {
					record[(result == 0 ? 2 : 0) + (g.abandonedBy != null ? 1 : 0)]++;
				}
				if (last.size() < 15) {
					last.addAll(List.of(result, g.score(g.side(me)), g.score(g.side(other))));
				}
			}
			while (last.size() < 15) {
				last.addAll(List.of(5, 0, 0));
			}
			List<Object> f = new ArrayList<>(List.of("ok", other.points, s.rank(other, o -> o.points), ended.size(), s.community.wins(other),
					record[0], record[1], record[2], record[3]));
			f.addAll(last);
			f.add(me.friends.contains(other) ? 1 : 0);
			return GameServer.reply(f.toArray());
		});
		s.routes.put("php/android_friends_action.php", c -> {
			Player me = s.player(c.num("user_id")), other = s.player(c.num("user2_id"));
			if (me == null || other == null || me == other) {
				return GameServer.reply("error");
			}
			if (c.get("action").equals("1")) {
				me.friends.remove(other);
				return GameServer.reply(2);
			}
			me.friends.add(other);
			return GameServer.reply(1);
		});
		more();
		friends();
	}

	private void more() {
		s.routes.put("php/android_get_history_v2.php", c -> {
			List<Object> f = new ArrayList<>();
			List<Game> ended = s.ended(c.me);
			for (int i = ended.size() - 1; i >= 0; i--) {
				Game g = ended.get(i);
				Player rival = g.rival(c.me);
				int side = g.side(c.me);
				int result = g.draw ? 4 : g.winner == c.me ? (g.abandonedBy != null ? 3 : 1) : (g.abandonedBy != null ? 2 : 0);
				f.addAll(List.of(rival.id, rival.name(), rival.picture, g.score(side), g.score(1 - side),
						g.draw ? 0 : Player.WIN_POINTS, g.id, result, (System.currentTimeMillis() - g.endedAt) / 1000));
			}
			return GameServer.reply(f.toArray());
		});
		s.routes.put("upload.php", c -> {
			Player p = s.player(c.num("user_id"));
			String path = "img_profiles/user_" + p.id + ".jpg";
			s.images.put(path, java.util.Base64.getMimeDecoder().decode(c.get("image")));
			p.picture = s.url + path;
			return GameServer.reply("ok");
		});
		s.routes.put("android/img_profile_facebook.php", c -> {
			Player p = c.me;
			String path = "img_profiles/" + c.get("red_uid") + ".jpg";
			String from = p.picture.startsWith(s.url) ? p.picture.substring(s.url.length()) : path;
			s.images.put(path, s.images.computeIfAbsent(from, GameServer::png));
			p.picture = s.url + path;
			return GameServer.reply("ok");
		});
		s.routes.put("php/android_sancionar.php", c -> {
			boolean moderator = List.of(s.moderators.split("_")).contains(c.get("from"));
			if (!moderator) {
				return GameServer.reply("error");
			}
			penalties.add(new int[] {c.num("from"), c.num("user_id"), c.num("sancion")});
			return GameServer.reply("ok");
		});
		s.routes.put("php/android_get_pm_v2.php", c -> {
			Message m = message(c.me, c.num("msg_id"));
			if (m == null) {
				return GameServer.reply("error");
			}
			m.read = true;
			return GameServer.reply(m.text, m.from.name(), 1, (System.currentTimeMillis() - m.sentAt) / 1000, m.from.picture);
		});
		s.routes.put("php/android_send_pm.php", c -> {
			Player to = s.player(c.num("user_to"));
			if (to == null || c.get("msg").trim().equals("")) {
				return GameServer.reply("error");
			}
			s.sendPm(c.me, to, c.get("msg"));
			return GameServer.reply("ok");
		});
		s.routes.put("php/android_delete_pm.php", c -> {
			Message m = message(c.me, c.num("msg_id"));
			s.messages.remove(m);
			return GameServer.reply(m == null ? "error" : "ok");
		});
		s.routes.put("php/android_delete_pm_all.php", c -> {
			s.messages.removeIf(m -> m.to == c.me);
			return GameServer.reply("ok");
		});
	}

	/** The friends screens' lists, from the friend links and the games played. */
	private void friends() {
		s.routes.put("php/android_get_friends_v2.php", c -> {
			List<Object> f = new ArrayList<>(List.of(c.me.friends.size(), followers(c.me).size()));
			for (Player x : c.me.friends) {
				long away = System.currentTimeMillis() - x.lastSeen;
				int together = 0;
				for (Game g : s.ended(x)) {
					together += g.has(c.me) ? 1 : 0;
				}
				int state = !x.human || away < Community.ONLINE_MILLIS ? 1 : away < 12 * Community.ONLINE_MILLIS ? 2 : 0;
				Game now = s.current(x);
				f.addAll(List.of(x.picture, x.name(), x.id, together, 0, x.human ? away / 3600000 : 0, state,
						now != null && now.state.equals("playing") ? 1 : 0, x.friends.contains(c.me) ? 1 : 0));
			}
			return GameServer.reply(f.toArray());
		});
		s.routes.put("php/android_get_friends_activity.php", c -> {
			List<Object[]> entries = new ArrayList<>();
			for (Game g : s.games) {
				for (Player x : g.p) {
					if (g.state.equals("ended") && c.me.friends.contains(x) && !g.has(c.me)) {
						entries.add(0, new Object[] {g, x});
					}
				}
			}
			List<Object> f = new ArrayList<>(List.of(entries.size()));
			for (Object[] e : entries.subList(Math.min(c.num("desde"), entries.size()), Math.min(c.num("desde") + 10, entries.size()))) {
				Game g = (Game) e[0];
				Player x = (Player) e[1], rival = g.rival(x);
				int result = g.draw ? 4 : g.winner == x ? (g.abandonedBy != null ? 3 : 1) : (g.abandonedBy != null ? 2 : 0);
				f.addAll(List.of((System.currentTimeMillis() - g.endedAt) / 1000, x.id, x.name(), x.picture, rival.id,
						rival.name(), rival.picture, g.score(g.side(x)), g.score(g.side(rival)), result, g.id));
			}
			return GameServer.reply(f.toArray());
		});
		s.routes.put("php/android_get_friends_back_v2.php", c -> {
			List<Player> back = followers(c.me);
			List<Object> f = new ArrayList<>(List.of(back.size(), back.size()));
			for (Player x : back) {
				f.addAll(List.of(x.picture, x.name(), x.id));
			}
			return GameServer.reply(f.toArray());
		});
		s.routes.put("php/android_get_friends_pop_v2.php", c -> {
			List<Player> popular = new ArrayList<>();
			for (Player x : s.players) {
				if (!followers(x).isEmpty()) {
					popular.add(x);
				}
			}
			popular.sort((a, b) -> followers(b).size() - followers(a).size());
			List<Object> f = new ArrayList<>(List.of(popular.size(), s.players.size()));
			for (Player x : popular) {
				f.addAll(List.of(x.picture, x.name(), x.id, followers(x).size()));
			}
			return GameServer.reply(f.toArray());
		});
	}

	/** The players who added x to their friends. */
	List<Player> followers(Player x) {
		List<Player> list = new ArrayList<>();
		for (Player o : s.players) {
			if (o.friends.contains(x)) {
				list.add(o);
			}
		}
		return list;
	}

	private Message message(Player to, int id) {
		for (Message m : s.messages) {
			if (m.id == id && m.to == to) {
				return m;
			}
		}
		return null;
	}
}
