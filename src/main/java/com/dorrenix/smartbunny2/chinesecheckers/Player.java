/*
 * Holds a player's name, score, human flag and move list; corner stays -1 until it is assigned.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import unnamed.FrameList;

public final class Player {
	public String name;
	public int score;
	public FrameList moves;
	public int corner;
	public boolean isHuman;

	public Player(int index, boolean isHuman, String name) {
		this.isHuman = isHuman;
		this.name = name;
		this.corner = -1;
		this.moves = new FrameList(16);
	}
}
