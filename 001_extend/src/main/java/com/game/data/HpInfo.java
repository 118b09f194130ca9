/*
 * Holds a player's current hp; Room.endGame adds each round's converted score to it.
 */
package com.game.data;

/**
 * 体力
 */
public class HpInfo {
	public long cur_hp;
}
