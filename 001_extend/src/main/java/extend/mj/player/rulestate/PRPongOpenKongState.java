/*
 * Handles an added kong on a pong. Every other seat is first checked for group 5, where the only
 * rule is a win on the kong card. toNextState takes the card from hand, turns the pong meld into
 * type 5 and finishes through PRKongState.kong.
 */
package extend.mj.player.rulestate;

import com.game.Util;
import com.game.state.StateBase;

import extend.mj.EXMainServer;
import extend.mj.EXPlayer;
import extend.mj.OpCard;

// 碰后补杠 先看别人抢不抢杠
public class PRPongOpenKongState extends StateBase<EXPlayer> {
	@Override
	public void enter(EXPlayer owner) {
		// When someone can rob the kong, those players enter tip states and the kong waits.
		// toNextState is then left to whatever resolves those tips.
		if (!EXMainServer.playerRuleMgr.conditionOther(5, owner.getRoom(), owner.seat)) {
			toNextState(owner);
		}
	}

	@Override
	public void toNextState(EXPlayer owner) {
		int card = owner.actionTip.card;
		Util.removeCard(owner.cardInhand, card, 1);
		// Only the first matching pong is changed, and the loop stops there.
		for (OpCard oc : owner.opCardList) {
			if (oc.type == 2 && oc.card == card) {
				oc.type = 5;
				break;
			}
		}
		PRKongState.kong(owner, owner.actionTip, owner.seat);
	}
}
