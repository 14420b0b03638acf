/* Part of the game server's stand-in: a private message. */
package com.games.checkersfree.stub;

public class Message {
	public final int id;
	public final Player from;
	public final Player to;
	public final String text;
	public final long sentAt = System.currentTimeMillis();
	public boolean read;

	Message(int id, Player from, Player to, String text) {
		this.id = id;
		this.from = from;
		this.to = to;
		this.text = text;
	}
}
