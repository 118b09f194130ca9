/*
 * Offers a pong on another player's discard when the hand holds at least two copies. It registers
 * a weight-3 tip of type 2, and action enters PRPongState.
 */
package extend.zp.player.rule;

import com.game.Global;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;

import extend.zp.EXPlayer;
import extend.zp.player.rulestate.PRPongState;
import extend.zp.tip.IRuleBase;
import extend.zp.tip.Tip;
import extend.zp.uitl.CardUtil;

// 碰别人出的牌
public class RulePong implements IRuleBase {

	@Override
	public boolean condition(EXPlayer player) {
		// activeCard is the card just discarded; 0 means there is none.
		int card = player.getRoom().activeCard;
		// 臭碰
		if (card == 0 || player.chouPongSet.contains(card) || CardUtil.cardNum(card, player.cardInhand) < 2)
			return false;
		// The opcard holds the two copies taken from the hand.
		ITArray opcard = TArray.newInstance();
		opcard.addInt(card);
		opcard.addInt(card);
		player.tipMgr.addTip(new Tip(card, opcard, 3, this, 2));
		return true;
	}

	@Override
	public void action(EXPlayer player) {
		player.stateMachine.changeState(Global.getState(PRPongState.class));
	}
}
