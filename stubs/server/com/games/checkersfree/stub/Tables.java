/*
 * Part of the game server's stand-in: the tables tab's requests. A table waits for a player to
 * ask to join it; its creator accepts with join.php check=2 and the game starts, and the table
 * goes once the joiner's own check=2 has fetched that game. The seeded
 * players answer as players would: one asks to join a table that a player created, and the
 * seeded creators accept whoever asks to join theirs.
 */
package com.games.checkersfree.stub;

import java.util.ArrayList;
import java.util.List;

public class Tables {

	/** A table waiting for a second player. */
	public static class Table {
		public final int id;
		public final Player owner;
		public final String password;
		public Player joiner;
		public boolean accepted;
		public Game game;
		/** A wait for a tournament rival, not listed with the tables. */
		public boolean tournament;
		int polls;

		Table(int id, Player owner, String password) {
			this.id = id;
			this.owner = owner;
			this.password = password;
		}
	}

	public final List<Table> tables = new ArrayList<>();
	public final Player robot;
	private final GameServer s;
	private int nextId = 1;

	Tables(GameServer s) {
		this.s = s;
		robot = s.addPlayer("Robot", "Easy");
		create(s.player(3), "");
		create(s.player(4), "1234");
		s.routes.put("php/android_get_tables_v47.php", c -> list(c.me));
		s.routes.put("php/create_table.php", c -> {
			if (c.get("check").equals("0")) {
				create(c.me, "");
				return GameServer.reply("new");
			}
			Table t = byId(c.num("table"));
			// the server checks a table's password: the list only says that it has one
			if (t == null || t.joiner != null || t.owner == c.me || !t.password.equals(c.get("clave"))) {
				return GameServer.reply("error");
			}
			leave(c.me);
			t.joiner = c.me;
			// a seeded creator accepts whoever asks
			t.accepted = !t.owner.human;
			return GameServer.reply("join");
		});
		s.routes.put("php/create_table_clave.php", c -> {
			create(c.me, GameServer.field(c.get("clave")));
			return GameServer.reply("new");
		});
		s.routes.put("php/cancel_table.php", c -> {
			leave(c.me);
			return GameServer.reply("ok");
		});
		s.routes.put("php/join.php", c -> {
			if (c.me == null) {
				// no session: it has expired
				return GameServer.reply("error");
			}
			if (c.get("check").equals("0")) {
				create(c.me, "").tournament = true;
				return GameServer.reply("new");
			}
			return c.get("check").equals("1") ? creatorPoll(c.me) : startPoll(c.me);
		});
		s.routes.put("php/android_get_tournament.php", c -> {
			int[] t = Player.TOURNAMENT;
			return GameServer.reply(t[0], t[1], t[2], t[3], t[4], t[5], c.me.tournamentStage, c.me.points, c.me.tournamentsPlayed);
		});
		s.routes.put("php/android_tournament_close.php", c -> {
			c.me.closeTournament();
			return GameServer.reply("ok");
		});
		s.routes.put("php/join_robot.php", c -> {
			Game g = s.startGame(c.me, robot);
			return GameServer.reply(robot.id, robot.name(), robot.picture, robot.points, g.id);
		});
	}

	public Table create(Player owner, String password) {
		leave(owner);
		Table t = new Table(nextId++, owner, password);
		tables.add(t);
		return t;
	}

	Table byId(int id) {
		for (Table t : tables) {
			if (t.id == id) {
				return t;
			}
		}
		return null;
	}

	/** The player's own table closes, and he withdraws from any table he asked to join. */
	void leave(Player p) {
		tables.removeIf(t -> t.owner == p && t.game == null);
		for (Table t : tables) {
			if (t.joiner == p && t.game == null) {
				t.joiner = null;
				t.accepted = false;
			}
		}
	}

	Table owned(Player p) {
		for (Table t : tables) {
			if (t.owner == p && t.game == null) {
				return t;
			}
		}
		return null;
	}

	/** The creator asks whether someone wants to join his table. */
	private String creatorPoll(Player me) {
		Table t = owned(me);
		if (t == null) {
			return GameServer.reply("exit");
		}
		if (t.joiner == null && ++t.polls >= 2) {
			for (Player p : s.players) {
				if (!p.human && p != t.owner && p != robot && s.current(p) == null && owned(p) == null) {
					t.joiner = p;
					break;
				}
			}
		}
		if (t.joiner == null) {
			return GameServer.reply("wait");
		}
		Player j = t.joiner;
		return GameServer.reply("join", j.name(), j.picture, s.rank(j, o -> o.points), j.points, j.id, j.level);
	}

	/** Both sides ask to start: the creator accepts with it, the joiner waits for that. */
	private String startPoll(Player me) {
		Table t = owned(me);
		if (t != null && t.joiner != null) {
			t.accepted = true;
		}
		if (t == null) {
			for (Table x : tables) {
				if (x.joiner == me) {
					t = x;
				}
			}
		}
		if (t == null) {
			return GameServer.reply("exit");
		}
		if (!t.accepted || t.joiner == null) {
			return GameServer.reply("wait");
		}
		if (t.game == null) {
			t.game = s.startGame(t.owner, t.joiner);
			t.game.tournament = t.tournament;
			if (t.tournament && t.owner.tournamentStage == 0) {
				t.owner.points -= Player.TOURNAMENT[0];
			}
		}
		if (t.joiner == me) {
			// both sides now have the game
			tables.remove(t);
		}
		Player other = t.owner == me ? t.joiner : t.owner;
		return GameServer.reply("join", "", "", "", "", other.id, other.name(), other.picture, other.points, t.game.id);
	}

	private String list(Player me) {
		List<Object> f = new ArrayList<>();
		row(f, 0, robot, null, "", null);
		for (Table t : tables) {
			if (!t.tournament && t.game == null) {
				row(f, t.id, t.owner, null, t.password.equals("") ? "" : "1", null);
			}
		}
		for (Game g : s.games) {
			if (g.state.equals("playing")) {
				row(f, g.id, g.p[0], g.p[1], "", g);
			}
		}
		f.add(System.currentTimeMillis());
		f.add("endok");
		return GameServer.reply(f.toArray());
	}

	private void row(List<Object> f, int id, Player p1, Player p2, String password, Game g) {
		f.addAll(List.of(id, p1.name(), p2 == null ? "" : p2.name(), g == null ? 0 : 1, g == null ? 0 : g.score(0),
				g == null ? 0 : g.score(1), p1.picture, p1.id, p2 == null ? "" : p2.picture, p2 == null ? "" : p2.id,
				password, s.rank(p1, o -> o.points), p2 == null ? "" : s.rank(p2, o -> o.points), p1.points,
				p2 == null ? "" : p2.points, p1.level, p2 == null ? 0 : p2.level));
	}
}
