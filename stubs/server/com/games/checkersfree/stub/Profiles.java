/*
 * Part of the game server's stand-in: a player's summary, history, friends and private messages,
 * computed from the games played, the friend links made and the messages sent.
 */
package com.games.checkersfree.stub;

import java.util.ArrayList;
import java.util.List;

public class Profiles {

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
	}
}
