/*
 * Discard turn. On entry the player is prompted, and it discards at once when forced. It then
 * accepts a client discard or a timer fallback. Each discard is broadcast, counted, and offered to
 * every other seat as group 2. If anyone gets a tip the discarder is paused; otherwise the room
 * moves to the next seat.
 */
package extend.mj.player.state;

import com.game.Global;
import com.game.player.state.PlayerPauseState;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateBase;
import com.jalderen.core.entity.ITObject;

import extend.mj.EXMainServer;
import extend.mj.EXPlayer;
import extend.mj.EXRoom;
import extend.mj.room.state.EXRoomSetpState;

// 出牌 开杠后或海底只能打摸到的牌
public class EXPlayerDiscardState extends StateBase<EXPlayer> {
	@Override
	public void enter(EXPlayer owner) {
		EXMainServer.gameCtr.discardTipEvent(owner);
		if (isAuto(owner)) {
			discard(owner, owner.drawCard);
		}
	}

	/**
	 * Forced only when the drawn card is actually in hand. Otherwise a free choice is allowed,
	 * even when autoOutCard or haidi is set.
	 */
	private boolean isAuto(EXPlayer owner) {
		return (owner.autoOutCard || owner.getRoom().activeHaidi) && owner.cardInhand.contains(owner.drawCard);
	}

	@Override
	public void execute(EXPlayer owner, String cmd, int gid, Object param) {
		if (cmd.equals("discard")) {
			int card = ((ITObject) param).getInt("card");
			// An invalid request only re-sends the prompt, and the state does not change.
			if (!owner.cardInhand.contains(card) || (isAuto(owner) && card != owner.drawCard)) {
				// 手上没有这张牌
				EXMainServer.gameCtr.discardTipEvent(owner);
				return;
			}
			discard(owner, card);
		} else if (cmd.equals("timer_auto")) {
			// The timer prefers the drawn card and otherwise takes the last card in hand, which
			// assumes the hand is not empty.
			int card = owner.cardInhand.contains(owner.drawCard) ? owner.drawCard
					: owner.cardInhand.get(owner.cardInhand.size() - 1);
			discard(owner, card);
		}
	}

	/**
	 * outCard runs before the check, so the rules see the new discard as the room's active card.
	 */
	private void discard(EXPlayer owner, int card) {
		EXRoom room = owner.getRoom();
		EXMainServer.gameCtr.outCard(owner, card);
		owner.outCardCount++;
		// The pause lets the others' tips resolve first. Otherwise play moves on to
		// EXRoomSetpState.
		if (EXMainServer.playerRuleMgr.conditionOther(2, room, owner.seat)) {
			owner.stateMachine.changeState(Global.getState(PlayerPauseState.class));
		} else {
			toNextState(owner);
		}
	}

	@Override
	public void toNextState(EXPlayer owner) {
		owner.stateMachine.changeState(Global.getState(PlayerWaitState.class));
		owner.room.stateMachine.changeState(Global.getState(EXRoomSetpState.class));
	}
}
