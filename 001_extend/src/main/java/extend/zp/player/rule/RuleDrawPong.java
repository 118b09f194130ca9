/*
 * Offers a pong on the card another player has just drawn. condition reads the active player's
 * drawCard and registers a weight-3 tip of type 2. action moves the player into PRDrawPongState.
 */
package extend.zp.player.rule;

import com.game.Global;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;

import extend.zp.EXPlayer;
import extend.zp.player.rulestate.PRDrawPongState;
import extend.zp.tip.IRuleBase;
import extend.zp.tip.Tip;
import extend.zp.uitl.CardUtil;

// 碰别人摸出来的牌
public class RuleDrawPong implements IRuleBase {

	@Override
	public boolean condition(EXPlayer player) {
		EXPlayer activePlayer = (EXPlayer) player.room.playerMapBySeat.get(player.room.activeSeat);
		int card = activePlayer.drawCard;
		// Rejects the check when nothing was drawn, when the drawer is this player, or when this
		// card was passed as a pong before.
		if (card == 0 || activePlayer == player || player.chouPongSet.contains(card))
			return false;
		boolean kan = false;
		// A kan of the card qualifies even with fewer than two copies in hand, because RuleKan
		// moves kan cards out of cardInhand.
		for (int[] group : player.kanGroup) {
			if (group[0] == card)
				kan = true;
		}
		if (!kan && CardUtil.cardNum(card, player.cardInhand) < 2)
			return false;
		// The opcard lists the two matching cards the player contributes.
		ITArray opcard = TArray.newInstance();
		opcard.addInt(card);
		opcard.addInt(card);
		player.tipMgr.addTip(new Tip(card, opcard, 3, this, 2));
		return true;
	}

	@Override
	public void action(EXPlayer player) {
		player.stateMachine.changeState(Global.getState(PRDrawPongState.class));
	}
}
