/*
 * Carries out an exposed or concealed kong. Only an exposed kong (type 3) takes the card from
 * another seat. The kong cards are removed from hand, the meld is recorded, and the turn moves to
 * this player. kong then broadcasts the action and either draws a replacement or starts an open
 * kong. PRPongOpenKongState also reuses kong.
 */
package extend.mj.player.rulestate;

import com.game.Global;
import com.game.Util;
import com.game.state.StateBase;

import extend.mj.EXMainServer;
import extend.mj.EXPlayer;
import extend.mj.EXRoom;
import extend.mj.OpCard;
import extend.mj.OpenKong;
import extend.mj.player.state.EXPlayerDrawState;
import extend.mj.player.state.EXPlayerOpenKongState;
import extend.mj.tip.Tip;

// 明杠 暗杠 补张摸一张 开杠翻牌
public class PRKongState extends StateBase<EXPlayer> {
	@Override
	public void enter(EXPlayer owner) {
		EXRoom room = owner.getRoom();
		Tip tip = owner.actionTip;
		int card = tip.card;
		int fromSeat = owner.seat;
		// Concealed kongs keep fromSeat as the player's own seat.
		if (tip.type == 3) {
			fromSeat = PRChowState.takeCard(owner, card);
		}
		// The count is the opcard size: 4 for a concealed kong and 3 for an exposed one.
		Util.removeCard(owner.cardInhand, card, tip.opcard.size());
		owner.opCardList.add(new OpCard(tip.type, card));
		EXMainServer.gameCtr.changeActiveSeat(room, owner.seat);
		kong(owner, tip, fromSeat);
	}

	/**
	 * group_type 4 means open kong. A fresh OpenKong is stored in the room before the state
	 * change, so EXPlayerOpenKongState finds it. Otherwise the player simply draws again.
	 */
	static void kong(EXPlayer owner, Tip tip, int fromSeat) {
		EXRoom room = owner.getRoom();
		boolean opengang = tip.group_type == 4;
		EXMainServer.gameCtr.actionCard(owner, tip.card, tip.type, fromSeat, tip.opcard, opengang);
		if (opengang) {
			room.activeKong = new OpenKong(owner.seat);
			owner.stateMachine.changeState(Global.getState(EXPlayerOpenKongState.class));
		} else {
			owner.stateMachine.changeState(Global.getState(EXPlayerDrawState.class));
		}
	}
}
