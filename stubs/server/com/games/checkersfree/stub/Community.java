/*
 * Part of the game server's stand-in: the players online, the rankings and the global chat,
 * computed from the players' points and games and from the messages sent.
 */
package com.games.checkersfree.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

public class Community {

	/** A player counts as online for this long after his last request; seeded players always are. */
	static final long ONLINE_MILLIS = 5 * 60 * 1000L;

	/** The global chat: {player id, text}. */
	public final List<Object[]> chat = new ArrayList<>();
	private final GameServer s;

	Community(GameServer s) {
		this.s = s;
		chat.add(new Object[] {s.player(1), "Hello everyone!"});
		chat.add(new Object[] {s.player(2), "Anyone up for a game?"});
		s.routes.put("php/android_get_online.php", c -> {
			List<Object> f = new ArrayList<>();
			for (Player p : s.players) {
				if (!p.human || System.currentTimeMillis() - p.lastSeen < ONLINE_MILLIS) {
					f.addAll(List.of(p.picture, p.name(), p.points, s.ended(p).size(), wins(p), p.id));
				}
			}
			return GameServer.reply(f.toArray());
		});
		s.routes.put("php/android_get_ranking_v2.php", c -> {
			List<Object> f = new ArrayList<>();
			for (Player p : ranked(o -> o.points)) {
				f.addAll(List.of(p.picture, s.rank(p, o -> o.points), p.name(), p.points, s.ended(p).size(), wins(p), p.id));
			}
			return GameServer.reply(f.toArray());
		});
		s.routes.put("php/android_get_ranking_dia_v2.php", c -> ranking(o -> s.pointsSince(o, 86400000L)));
		s.routes.put("php/android_get_ranking_semana_v2.php", c -> ranking(o -> s.pointsSince(o, 7 * 86400000L)));
		s.routes.put("php/android_get_ranking_torneos_v2.php", c -> ranking(o -> o.tournamentsWon));
		s.routes.put("php/android_send_chatglobal_v47.php", c -> {
			if (!c.get("mensaje").equals("") && c.me != null) {
				chat.add(new Object[] {c.me, GameServer.field(c.get("mensaje"))});
			}
			List<Object> f = new ArrayList<>(List.of(chat.size()));
			for (int id = Math.max(c.num("desde"), chat.size() - 30); id < chat.size(); id++) {
				Player p = (Player) chat.get(id)[0];
				f.addAll(List.of(p.id, p.picture, chat.get(id)[1], p.name()));
			}
			return GameServer.reply(f.toArray());
		});
	}

	int wins(Player p) {
		int won = 0;
		for (Game g : s.ended(p)) {
			won += g.winner == p ? 1 : 0;
		}
		return won;
	}

	private List<Player> ranked(ToIntFunction<Player> score) {
		List<Player> list = new ArrayList<>(s.players);
		list.sort((a, b) -> score.applyAsInt(b) - score.applyAsInt(a));
		return list;
	}

	/** Image, rank, name, score and id a player, best first. */
	private String ranking(ToIntFunction<Player> score) {
		List<Object> f = new ArrayList<>();
		for (Player p : ranked(score)) {
			f.addAll(List.of(p.picture, s.rank(p, score), p.name(), score.applyAsInt(p), p.id));
		}
		return GameServer.reply(f.toArray());
	}
}
