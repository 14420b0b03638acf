/* Part of the game server's stand-in: a player's account and figures. */
package com.games.checkersfree.stub;

public class Player {
	public final int id;
	public String first;
	public String last;
	public String email = "";
	public String password = "";
	public String picture;
	public String red = "android";
	public String redUid;
	public static final int WIN_POINTS = 10;
	/** A tournament's entry, then what reaching each stage pays: round 2, quarter, semi, final, champion. */
	public static final int[] TOURNAMENT = {50, 20, 40, 80, 160, 320};

	public int points = 1000;
	/** The players this one added to his friends. */
	public final java.util.Set<Player> friends = new java.util.LinkedHashSet<>();
	/** False for the seeded players, whom the stand-in plays. */
	public boolean human;
	/** The connection level measured from the player's requests, 3 until then. */
	public int level = 3;
	public long lastSeen;
	public int tournamentsWon;
	public int tournamentsPlayed;
	public int tournamentStage;

	Player(int id, String first, String last, String picture) {
		this.id = id;
		this.first = first;
		this.last = last;
		this.picture = picture;
		this.redUid = String.valueOf(id);
	}

	/** A tournament game ended: a win moves the stage on, a loss pays what was reached and ends it. */
	void tournamentResult(boolean won) {
		if (won) {
			tournamentStage++;
		} else {
			closeTournament();
		}
	}

	/** Pays what the stage reached is worth and ends the tournament, now played; the last stage is a title. */
	void closeTournament() {
		tournamentsPlayed++;
		points += tournamentStage > 0 ? TOURNAMENT[tournamentStage] : 0;
		tournamentsWon += tournamentStage == 5 ? 1 : 0;
		tournamentStage = 0;
	}

	public String name() {
		return first + " " + last;
	}
}
