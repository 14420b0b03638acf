/*
 * Part of the game server's stand-in: the game screen's requests. Frames are seen from the side
 * of the player who asks: he is P1. A proposed game starts when the invited player's screen first
 * asks for it. A seeded player or the robot answers a move on the player's next poll, taking the
 * first of its valid moves, and accepts a draw only while it has taken fewer pieces.
 * A player who lets his clock run out loses his move to the first valid one and a timeout, and
 * past the allowed timeouts the game.
 */
package com.games.checkersfree.stub;

import java.util.ArrayList;
import java.util.List;

public class Games {

	private final GameServer s;

	Games(GameServer s) {
		this.s = s;
		s.routes.put("php/api.php", c -> frame(c.me, true));
		s.routes.put("php/accion.php", c -> {
			Game g = s.current(c.me);
			if (g == null || !g.state.equals("playing")) {
				return GameServer.reply("error");
			}
			int side = g.side(c.me);
			if (c.get("action").equals("1")) {
				if (g.turn != side || !g.play(Game.view(side, c.num("desde")), Game.view(side, c.num("hasta")))) {
					return GameServer.reply("error");
				}
			} else if (c.get("action").equals("2")) {
				offerDraw(g, side, c.get("op").equals("1"));
			}
			return frame(c.me, false);
		});
		s.routes.put("php/android_send_chatgame.php", c -> {
			Game g = s.current(c.me);
			if (g == null) {
				return GameServer.reply("error");
			}
			g.chat.get(1 - g.side(c.me)).add(GameServer.field(c.get("msg")));
			return GameServer.reply("ok");
		});
		s.routes.put("php/android_get_chatgame.php", c -> {
			Game g = s.current(c.me);
			List<String> waiting = g == null ? List.of() : g.chat.get(g.side(c.me));
			return waiting.isEmpty() ? GameServer.reply("no") : GameServer.reply("ok", waiting.remove(0));
		});
	}

	/** A side offers a draw (yes) or refuses the rival's offer (no); offers on both sides draw. */
	public static void offerDraw(Game g, int side, boolean yes) {
		if (yes) {
			g.drawOffer[side] = true;
			if (g.drawOffer[1 - side]) {
				g.end(null, null);
			}
		} else {
			g.drawOffer[1 - side] = false;
		}
		g.stamp++;
	}

	/**
	 * Starts a game proposed to the player; on a poll lets the clock and the seeded side act; then
	 * gives the player's frame.
	 */
	private String frame(Player me, boolean poll) {
		Game g = null;
		for (Game x : s.games) {
			if (x.state.equals("proposed") && x.p[1] == me) {
				x.state = "playing";
				x.turnStart = System.currentTimeMillis();
			}
			if (x.has(me) && (x.state.equals("playing") || x.state.equals("ended"))) {
				g = x;
			}
		}
		if (g == null) {
			return GameServer.reply("end");
		}
		if (poll && g.state.equals("playing")) {
			clock(g);
			answer(g);
		}
		int side = g.side(me);
		Player rival = g.rival(me);
		StringBuilder board = new StringBuilder();
		for (int i = 0; i < 64; i++) {
			board.append(i == 0 ? "" : "_").append(g.board[Game.view(side, i)]);
		}
		List<String> moves = new ArrayList<>();
		if (g.turn == side && g.state.equals("playing")) {
			for (int[] m : g.moves(side)) {
				moves.add(Game.view(side, m[0]) + "-" + Game.view(side, m[1]));
			}
		}
		int mine = g.score(side), theirs = g.score(1 - side);
		long elapsed = (System.currentTimeMillis() - g.turnStart) / 1000;
		return GameServer.reply("game", g.state.equals("playing") ? 1 : 2, g.id, rival.id, me.name(), rival.name(),
				me.picture, rival.picture, mine, theirs, board, g.turn == side ? 1 : 0, side + 1, elapsed,
				g.timeouts[side], g.timeouts[1 - side], 1, 0, g.stamp, String.join("_", moves), 0,
				g.drawOffer[side] ? 1 : 0, g.drawOffer[1 - side] ? 1 : 0, "endok");
	}

	/** A side whose time ran out loses its move to the first valid one, and past the limit the game. */
	private void clock(Game g) {
		while (g.state.equals("playing") && System.currentTimeMillis() - g.turnStart > s.playSeconds * 1000L) {
			int side = g.turn;
			if (++g.timeouts[side] > s.maxTimeouts) {
				g.end(g.p[1 - side], g.p[side]);
				return;
			}
			long start = g.turnStart;
			playFirstMoves(g, side);
			g.turnStart = start + s.playSeconds * 1000L;
		}
	}

	/** The seeded side answers a draw offer and plays its turn. */
	private void answer(Game g) {
		for (int side = 0; side < 2; side++) {
			if (g.p[side].human || !g.state.equals("playing")) {
				continue;
			}
			if (g.drawOffer[1 - side]) {
				offerDraw(g, side, g.taken[side] < g.taken[1 - side]);
			}
			playFirstMoves(g, side);
		}
	}

	/** The side plays the first of its valid moves until its turn ends, captures chained. */
	private static void playFirstMoves(Game g, int side) {
		while (g.state.equals("playing") && g.turn == side) {
			int[] m = g.moves(side).get(0);
			g.play(m[0], m[1]);
		}
	}
}
