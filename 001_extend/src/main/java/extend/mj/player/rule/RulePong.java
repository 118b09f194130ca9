/*
 * Pong rule. It offers a pong when the player holds at least two copies of a card that another
 * player discarded or turned over with an open kong. action records the card and hands over to
 * PRPongState.
 */
package extend.mj.player.rule;

import com.game.Global;
import com.game.Util;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;

import extend.mj.EXPlayer;
import extend.mj.EXRoom;
import extend.mj.player.rulestate.PRPongState;
import extend.mj.tip.IRuleBase;
import extend.mj.tip.Tip;

/**
 * 
 * 碰牌
 * 
 */
public class RulePong implements IRuleBase {

	@Override
	public boolean condition(EXPlayer player) {
		// No pong is offered on the player's own turn, while auto-discarding after a kong, or in
		// haidi.
		EXRoom room = player.getRoom();
		// 海底一张牌 不能吃碰
		if (player.autoOutCard || room.activeHaidi || room.activeSeat == player.seat) {
			return false;
		}
		boolean result = false;
		for (int card : RuleKong.eventCards(room)) {
			// Each matching card adds its own tip, using opcard of two copies, weight 2, type 2
			// and group_type 2.
			if (Util.cardNum(card, player.cardInhand) >= 2) {
				ITArray opcard = TArray.newInstance();
				Util.addCard(opcard, card, 2);
				Tip tip = new Tip(card, opcard, 2, this, 2);
				tip.group_type = 2;
				player.tipMgr.addTip(tip);
				result = true;
			}
		}
		return result;
	}

	@Override
	public void action(EXPlayer player, Tip tip) {
		// Clearing activeKong here means PRPongState takes the card from the active seat's
		// discards.
		player.getRoom().activeKong = null;
		player.getRoom().activeCard = tip.card;
		player.stateMachine.changeState(Global.getState(PRPongState.class));
	}
}
