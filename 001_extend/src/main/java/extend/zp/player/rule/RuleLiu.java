/*
 * Offers liu when the active player draws the fourth copy of a card held as a kan. action switches
 * the player into PRDealLiuState.
 */
package extend.zp.player.rule;

import com.game.Global;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;

import extend.zp.EXPlayer;
import extend.zp.player.rulestate.PRDealLiuState;
import extend.zp.tip.IRuleBase;
import extend.zp.tip.Tip;

// 溜: 坎摸到第四张
public class RuleLiu implements IRuleBase {

	@Override
	public boolean condition(EXPlayer player) {
		int card = player.drawCard;
		// Only the drawer qualifies, and only on its own turn.
		if (card == 0 || player.seat != player.room.activeSeat)
			return false;
		// Groups are matched on their first card, and the first match returns, so at most one liu
		// tip is added per draw.
		for (int[] group : player.kanGroup) {
			if (group[0] == card) {
				ITArray opcard = TArray.newInstance();
				opcard.addInt(card);
				opcard.addInt(card);
				opcard.addInt(card);
				opcard.addInt(card);
				// Four copies go in the opcard, with weight 7 and type 7.
				player.tipMgr.addTip(new Tip(card, opcard, 7, this, 7));
				return true;
			}
		}
		return false;
	}

	@Override
	public void action(EXPlayer player) {
		player.stateMachine.changeState(Global.getState(PRDealLiuState.class));
	}
}
