/*
 * Offers wei when the drawer already holds exactly two copies of its drawn card. It registers a
 * weight-4 tip of type 4. action takes the pair out of the hand and clears drawCard before
 * entering PRWeiState.
 */
package extend.zp.player.rule;

import com.game.Global;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;

import extend.zp.EXPlayer;
import extend.zp.player.rulestate.PRWeiState;
import extend.zp.tip.IRuleBase;
import extend.zp.tip.Tip;
import extend.zp.uitl.CardUtil;

// 偎: 手上一对摸到第三张
public class RuleWei implements IRuleBase {

	@Override
	public boolean condition(EXPlayer player) {
		int card = player.drawCard;
		// The count must be exactly 2; three copies in hand do not qualify.
		if (card == 0 || player.seat != player.room.activeSeat || CardUtil.cardNum(card, player.cardInhand) != 2)
			return false;
		ITArray opcard = TArray.newInstance();
		opcard.addInt(card);
		opcard.addInt(card);
		player.tipMgr.addTip(new Tip(card, opcard, 4, this, 4));
		return true;
	}

	@Override
	public void action(EXPlayer player) {
		// The pair and the drawn card are consumed here, so PRWeiState starts with drawCard at 0.
		CardUtil.removeCard(player.cardInhand, player.drawCard, 2);
		player.drawCard = 0;
		player.stateMachine.changeState(Global.getState(PRWeiState.class));
	}
}
