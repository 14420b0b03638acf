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

	public String name() {
		return first + " " + last;
	}
}
