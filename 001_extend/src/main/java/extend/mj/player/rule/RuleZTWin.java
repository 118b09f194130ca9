/*
 * Mid-game win rule for the player who just drew. The drawn card is taken out of a copy of the
 * hand, and Paixing.zt_check is run with that card and the player's llsCardRecord. Any match
 * becomes one tip on the drawn card with weight 8, type 8 and group_type 6. Choosing the tip sends
 * it to qsWinEvent and then moves the player on to discard.
 */
package extend.mj.player.rule;

import com.game.Global;
import com.game.Util;
import com.jalderen.core.entity.TArray;

import extend.mj.EXMainServer;
import extend.mj.EXPlayer;
import extend.mj.EXRoom;
import extend.mj.WinCardType;
import extend.mj.player.state.EXPlayerDiscardState;
import extend.mj.tip.IRuleBase;
import extend.mj.tip.Tip;
import extend.mj.uitl.Paixing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 中途四喜 中途六六顺
 * 
 */
public class RuleZTWin implements IRuleBase {

	@Override
	public boolean condition(EXPlayer player) {
		EXRoom room = player.getRoom();
		// Only the active player after a real draw qualifies; drawCard is 0 before the first draw.
		// It never applies in haidi.
		if (room.activeSeat != player.seat || room.activeHaidi || player.drawCard == 0) {
			return false;
		}
		// 庄家起手的牌已算起手胡
		if (room.bankerSeat == player.seat && player.outCardCount == 0) {
			return false;
		}
		// 摸到的牌不算在手牌里
		List<Integer> hand = new ArrayList<Integer>(player.cardInhand);
		// Only one copy is removed, so a hand that holds several copies of the drawn card keeps
		// the others.
		Util.removeCard(hand, player.drawCard, 1);
		HashMap<Integer, WinCardType> map = new HashMap<Integer, WinCardType>();
		Paixing.zt_check(map, hand, room.config, player.drawCard, player.llsCardRecord, room.difen_score);
		if (map.size() == 0) {
			return false;
		}
		// The opcard holds only the drawn card, unlike the starting-hand tip, which sends the
		// whole hand.
		TArray opcard = TArray.newInstance();
		opcard.addInt(player.drawCard);
		Tip tip = new Tip(player.drawCard, opcard, 8, this, 8);
		tip.group_type = 6;
		tip.winMap = map;
		player.tipMgr.addTip(tip);
		return true;
	}

	/**
	 * The discard state is entered after the event, because this win does not end the turn.
	 */
	@Override
	public void action(EXPlayer player, Tip tip) {
		EXMainServer.gameCtr.qsWinEvent(player, tip);
		player.stateMachine.changeState(Global.getState(EXPlayerDiscardState.class));
	}
}
