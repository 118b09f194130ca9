/*
 * Offers pao on the fourth copy of a card the player holds as a pong, kan or wei. The card is the
 * active discard or the drawer's new card, and the room's checkPao gates both. A match registers a
 * weight-5 tip of type 6, and action enters PRPaoState.
 */
package extend.zp.player.rule;

import com.game.Global;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;

import extend.zp.EXPlayer;
import extend.zp.EXRoom;
import extend.zp.player.rulestate.PRPaoState;
import extend.zp.tip.IRuleBase;
import extend.zp.tip.Tip;

// 跑: 坎 偎 碰 的第四张
public class RulePao implements IRuleBase {

	@Override
	public boolean condition(EXPlayer player) {
		EXRoom room = player.getRoom();
		EXPlayer activePlayer = (EXPlayer) room.playerMapBySeat.get(room.activeSeat);
		// A zero drawCard on the active player means the card in play came from a discard, so
		// room.activeCard is used instead.
		boolean isDis = activePlayer.drawCard == 0;
		int card = isDis ? room.activeCard : activePlayer.drawCard;
		if (card == 0 || !room.checkPao(card, isDis))
			return false;
		boolean pao = false;
		// A pong group counts only for a drawn card; a discarded card cannot extend a pong here.
		if (!isDis) {
			for (int[] group : player.pongGroup) {
				if (group[0] == card)
					pao = true;
			}
		}
		// Kan and wei groups count only when another player supplies the card; the drawer's own
		// kan is handled by RuleLiu.
		if (player != activePlayer) {
			for (int[] group : player.kanGroup) {
				if (group[0] == card)
					pao = true;
			}
			for (int[] group : player.weiGroup) {
				if (group[0] == card)
					pao = true;
			}
		}
		if (!pao)
			return false;
		ITArray opcard = TArray.newInstance();
		opcard.addInt(card);
		opcard.addInt(card);
		opcard.addInt(card);
		player.tipMgr.addTip(new Tip(card, opcard, 5, this, 6));
		return true;
	}

	@Override
	public void action(EXPlayer player) {
		player.stateMachine.changeState(Global.getState(PRPaoState.class));
	}
}
