/*
 * Part of the game server's stand-in: a game of plain checkers between two players. White (p[0])
 * starts on the bottom rows and moves first; men step forward diagonally, kings both ways;
 * a capture jumps an adjacent rival piece and must be taken when there is one, and a piece that
 * captured goes on capturing while it can. A side that cannot move loses.
 * Board values and the board and moves strings are the ones datagame reads.
 */
package com.games.checkersfree.stub;

import java.util.ArrayList;
import java.util.List;

public class Game {
	public final int id;
	/** p[0] has white and moves first. */
	public final Player[] p;
	/** "proposed" until the invited player's game screen asks for it, then "playing", then "ended"; or "rejected". */
	public String state;
	public Player winner;
	public Player abandonedBy;
	public long endedAt;
	public boolean draw;
	/** A tournament round: its result moves the players' tournaments on. */
	public boolean tournament;

	/** 0 empty, 1 white man, 2 black man, 3 white king, 4 black king; square 0 is white's top left. */
	public final int[] board = new int[64];
	/** The side to move: 0 white, 1 black. */
	public int turn;
	public long turnStart = System.currentTimeMillis();
	/** The square of a piece that must go on capturing, or -1. */
	public int jumping = -1;
	public final int[] timeouts = new int[2];
	public final boolean[] drawOffer = new boolean[2];
	/** The rival pieces each side has taken. */
	public final int[] taken = new int[2];
	/** Grows with every change, so the app applies each new frame once. */
	public long stamp = 1;
	/** Chat lines waiting for each side. */
	public final List<List<String>> chat = List.of(new ArrayList<>(), new ArrayList<>());

	Game(int id, Player white, Player black, String state) {
		this.id = id;
		this.p = new Player[] {white, black};
		this.state = state;
		for (int i = 0; i < 64; i++) {
			boolean dark = (i / 8 + i % 8) % 2 == 1;
			board[i] = !dark ? 0 : i / 8 < 3 ? 2 : i / 8 > 4 ? 1 : 0;
		}
	}

	public boolean has(Player x) {
		return p[0] == x || p[1] == x;
	}

	public Player rival(Player x) {
		return p[0] == x ? p[1] : p[0];
	}

	public int side(Player x) {
		return p[0] == x ? 0 : 1;
	}

	static int owner(int piece) {
		return piece == 0 ? -1 : (piece - 1) % 2;
	}

	/**
	 * A side's score: the rival pieces it took; at the end the winner also counts the rival's
	 * pieces left, a draw gives both the pieces taken in all, and an abandon gives 999 to the side
	 * that stayed and 0 to the side that left.
	 */
	public int score(int side) {
		if (abandonedBy != null) {
			return abandonedBy == p[side] ? 0 : 999;
		}
		if (draw) {
			return taken[0] + taken[1];
		}
		int left = 0;
		for (int v : board) {
			left += owner(v) == 1 - side ? 1 : 0;
		}
		return taken[side] + (winner == p[side] ? left : 0);
	}

	/** A square as the side sees it: black sees the board turned round. */
	public static int view(int side, int square) {
		return side == 0 ? square : 63 - square;
	}

	/** The side's valid moves, captures only when it has one, as {from, to} squares of the board. */
	public List<int[]> moves(int side) {
		List<int[]> steps = new ArrayList<>(), captures = new ArrayList<>();
		for (int from = 0; from < 64; from++) {
			if (owner(board[from]) != side || (jumping >= 0 && from != jumping)) {
				continue;
			}
			boolean king = board[from] > 2;
			for (int dr = -1; dr <= 1; dr += 2) {
				if (!king && dr != (side == 0 ? -1 : 1)) {
					continue;
				}
				for (int dc = -1; dc <= 1; dc += 2) {
					int r = from / 8 + dr, c = from % 8 + dc;
					if (r < 0 || r > 7 || c < 0 || c > 7) {
						continue;
					}
					int over = r * 8 + c;
					if (board[over] == 0) {
						steps.add(new int[] {from, over});
					} else if (owner(board[over]) == 1 - side && r + dr >= 0 && r + dr <= 7 && c + dc >= 0 && c + dc <= 7
							&& board[(r + dr) * 8 + c + dc] == 0) {
						captures.add(new int[] {from, (r + dr) * 8 + c + dc});
					}
				}
			}
		}
		return captures.isEmpty() && jumping < 0 ? steps : captures;
	}

	/** Plays a move of the side to move; false when it is not one of its valid moves. */
	public boolean play(int from, int to) {
		boolean valid = false;
		for (int[] m : moves(turn)) {
			valid |= m[0] == from && m[1] == to;
		}
		if (!valid || !state.equals("playing")) {
			return false;
		}
		int piece = board[from];
		board[from] = 0;
		boolean capture = Math.abs(to / 8 - from / 8) == 2;
		if (capture) {
			board[(from + to) / 2] = 0;
			taken[turn]++;
		}
		boolean crowned = piece <= 2 && to / 8 == (turn == 0 ? 0 : 7);
		board[to] = crowned ? piece + 2 : piece;
		jumping = -1;
		if (capture && !crowned) {
			jumping = to;
			if (moves(turn).isEmpty()) {
				jumping = -1;
			}
		}
		if (jumping < 0) {
			turn = 1 - turn;
			turnStart = System.currentTimeMillis();
		}
		stamp++;
		if (moves(turn).isEmpty()) {
			end(p[1 - turn], null);
		}
		return true;
	}

	/** Ends the game; a null winner is a draw. */
	public void end(Player won, Player abandoned) {
		state = "ended";
		winner = won;
		draw = won == null;
		abandonedBy = abandoned;
		endedAt = System.currentTimeMillis();
		stamp++;
		if (won != null) {
			won.points += Player.WIN_POINTS;
			rival(won).points -= Player.WIN_POINTS;
		}
		for (Player x : p) {
			if (tournament && x.human) {
				x.tournamentResult(x == won);
			}
		}
	}
}
