/*
 * Carries out a pong. The claimed card is taken from the discarding seat, two copies are removed
 * from hand, and a type 2 meld is recorded. The turn moves here, the action is broadcast, and the
 * player must discard.
 */
package extend.mj.player.rulestate;

import com.game.Global;
import com.game.Util;
import com.game.state.StateBase;

import extend.mj.EXMainServer;
import extend.mj.EXPlayer;
import extend.mj.EXRoom;
import extend.mj.OpCard;
import extend.mj.player.state.EXPlayerDiscardState;

// 碰牌后出牌
public class PRPongState extends StateBase<EXPlayer> {
	@Override
	public void enter(EXPlayer owner) {
		EXRoom room = owner.getRoom();
		int card = room.activeCard;
		// Called before changeActiveSeat, because takeCard finds the discarder through
		// room.activeSeat.
		int fromSeat = PRChowState.takeCard(owner, card);
		Util.removeCard(owner.cardInhand, card, 2);
		owner.opCardList.add(new OpCard(2, card));
		EXMainServer.gameCtr.changeActiveSeat(room, owner.seat);
		EXMainServer.gameCtr.actionCard(owner, card, 2, fromSeat, owner.actionTip.opcard, false);
		owner.stateMachine.changeState(Global.getState(EXPlayerDiscardState.class));
	}
}
