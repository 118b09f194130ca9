/*
 * Tracks a player's round score, total score and a per-round breakdown. resetRound clears the
 * round part and calls initLog again, which a subclass may override to seed round_log.
 */
package com.game.data;

import java.util.HashMap;
import java.util.Map;

public class Score {
	//本局分数明细
	public Map<Integer, Integer> round_log = new HashMap<>();
	public int round_score;
	public int total_score;

	public Score(Player player) {
		initLog();
	}

	protected void initLog() {
	}

	public void resetRound() {
		round_score = 0;
		round_log.clear();
		initLog();
	}
}
