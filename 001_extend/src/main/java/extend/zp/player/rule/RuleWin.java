/*
 * Offers a win on the card in play, drawn or discarded, by asking Paixing.checkWin, and registers
 * a weight-10 tip of type 8. action repeats the check with the card stored on the chosen tip, sets
 * winCard, and reports the active player as the source.
 */
package extend.zp.player.rule;

import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;

import extend.zp.EXPlayer;
import extend.zp.EXRoom;
import extend.zp.tip.IRuleBase;
import extend.zp.tip.Tip;
import extend.zp.uitl.Paixing;

public class RuleWin implements IRuleBase {

	@Override
	public boolean condition(EXPlayer player) {
		EXRoom room = player.getRoom();
		EXPlayer activePlayer = (EXPlayer) room.playerMapBySeat.get(room.activeSeat);
		// 摸的牌或者出的牌, 庄家起手20张时没有
		int card = activePlayer.drawCard != 0 ? activePlayer.drawCard : room.activeCard;
		// The third argument is true only when the checking player is the active one.
		if (!Paixing.checkWin(player, card, activePlayer == player))
			return false;
		ITArray opcard = TArray.newInstance();
		opcard.addInt(card);
		player.tipMgr.addTip(new Tip(card, opcard, 10, this, 8));
		return true;
	}

	@Override
	public void action(EXPlayer player) {
		EXRoom room = player.getRoom();
		EXPlayer activePlayer = (EXPlayer) room.playerMapBySeat.get(room.activeSeat);
		// The card comes from the chosen tip, not from the room, so it matches what was offered.
		int card = player.actionTip.card;
		// 重新拆牌
		Paixing.checkWin(player, card, activePlayer == player);
		player.winCard = card;
		room.win(player, activePlayer);
	}
}
