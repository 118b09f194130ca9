/*
 * Keeps one player's per-round score log and, for each player who pays this player, a HUScore
 * entry with that payer's win, bird and opening-hand scores. initLog resets the four log keys to
 * zero and empties hu_score, and getHuScore finds the entry for a given payer.
 */
package extend.mj;

import com.game.data.Score;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The four int constants are the keys that initLog writes into the inherited round_log map.
 */
public class EXScore extends Score {

	public static final int WIN = 1;
	public static final int QS = 2;
	public static final int NIAO = 3;
	public static final int PIAO_NIAO = 4;
	public List<HUScore> hu_score;

	public EXScore(EXPlayer player) {
		super(player);
		hu_score = new ArrayList<HUScore>();
	}

	@Override
	protected void initLog() {
		round_log.put(WIN, 0);
		round_log.put(QS, 0);
		round_log.put(NIAO, 0);
		round_log.put(PIAO_NIAO, 0);
		// hu_score is still null if initLog runs before this constructor's body assigns it, so the
		// check skips the clear in that case.
		if (hu_score != null)
			hu_score.clear();
	}

	/**
	 * Linear search that matches on playerid rather than on object identity; it returns null when
	 * no entry exists for that payer.
	 */
	public HUScore getHuScore(EXPlayer player) {
		for (HUScore huScore : hu_score) {
			if (huScore.player.playerid == player.playerid) {
				return huScore;
			}
		}
		return null;
	}

	// 每个付分玩家的胡牌分
	public static class HUScore {
		public EXPlayer player;
		public int score;
		public int niao_score;
		public int niao_double_num;
		// 起手胡id -> 分
		public Map<Integer, Integer> qs_score_map = new HashMap<Integer, Integer>();
	}
}
