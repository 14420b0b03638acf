/* Part of the game server's stand-in: a game between two players and its result. */
package com.games.checkersfree.stub;

public class Game {
	public final int id;
	/** p[0] has white and moves first. */
	public final Player[] p;
	/** "proposed" until the invited player answers, then "playing", then "ended". */
	public String state;
	public Player winner;
	public Player abandonedBy;
	public long endedAt;

	Game(int id, Player white, Player black, String state) {
		this.id = id;
		this.p = new Player[] {white, black};
		this.state = state;
	}

	public boolean has(Player x) {
		return p[0] == x || p[1] == x;
	}

	public Player rival(Player x) {
		return p[0] == x ? p[1] : p[0];
	}
}
