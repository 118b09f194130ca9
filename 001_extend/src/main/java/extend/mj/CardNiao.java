/*
 * One bird card, with the id of the player it hit and its score, written out as a TObject under
 * the keys card, playerid and score.
 */
package extend.mj;

import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;

// 鸟牌
public class CardNiao {
	public int card;
	// 0 没中
	public int playerId = 0;
	public int score = 0;

	public ITObject toMP() {
		ITObject obj = TObject.newInstance();
		obj.putInt("card", card);
		obj.putInt("playerid", playerId);
		obj.putInt("score", score);
		return obj;
	}
}
