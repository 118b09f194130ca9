/*
 * Per-player score record whose round log starts with one WIN entry set to 0.
 */
package extend.zp;

import com.game.data.Score;

public class EXScore extends Score {

	public static final int WIN = 1;

	public EXScore(EXPlayer player) {
		super(player);
	}

	@Override
	protected void initLog() {
		round_log.put(WIN, 0);
	}
}
