/*
 * Carries out a chow. The claimed card is taken from the discarding seat, the tip's opcard cards
 * are removed from hand, and a type 1 meld is recorded. The turn moves to this player, the action
 * is broadcast, and the player must then discard. takeCard is shared with the pong and kong
 * states.
 */
package extend.mj.player.rulestate;

import com.game.Global;
import com.game.Util;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateBase;
import com.jalderen.core.entity.ITArray;

import extend.mj.EXMainServer;
import extend.mj.EXPlayer;
import extend.mj.EXRoom;
import extend.mj.OpCard;
import extend.mj.player.state.EXPlayerDiscardState;

// 吃牌后出牌
public class PRChowState extends StateBase<EXPlayer> {
	@Override
	public void enter(EXPlayer owner) {
		EXRoom room = owner.getRoom();
		int card = room.activeCard;
		// The opcard holds the hand cards that complete the chow; each is removed once below.
		ITArray opcard = owner.actionTip.opcard;
		int fromSeat = takeCard(owner, card);
		for (int i = 0; i < opcard.size(); i++) {
			Util.removeCard(owner.cardInhand, opcard.getInt(i), 1);
		}
		// The meld stores the claimed card, not the cards taken from hand.
		owner.opCardList.add(new OpCard(1, card));
		EXMainServer.gameCtr.changeActiveSeat(room, owner.seat);
		EXMainServer.gameCtr.actionCard(owner, card, 1, fromSeat, opcard, false);
		owner.stateMachine.changeState(Global.getState(EXPlayerDiscardState.class));
	}

	// 从出牌(或开杠)的玩家那里拿走这张牌
	static int takeCard(EXPlayer owner, int card) {
		// Reads room.activeSeat, so callers must call this before changeActiveSeat moves the turn
		// to the claimer.
		EXRoom room = owner.getRoom();
		EXPlayer from = (EXPlayer) room.playerMapBySeat.get(room.activeSeat);
		// The last copy of the card is removed, since the newest discard sits at the end. If the
		// card is not found, the list is left unchanged and the source seat is still sent to wait.
		int index = from.outcardList.lastIndexOf(card);
		if (index >= 0) {
			from.outcardList.remove(index);
		}
		from.stateMachine.changeState(Global.getState(PlayerWaitState.class));
		return from.seat;
	}
}
