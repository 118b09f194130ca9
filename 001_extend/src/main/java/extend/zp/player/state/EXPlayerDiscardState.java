/*
 * Handles a player's turn to discard. On entry it sends a discard prompt, or skips the turn when
 * handleDeadPut reports a dead hand or every card is blocked. A discard goes out through the
 * controller. If another player wei'd it, the turn stays open; otherwise the card is thrown once
 * no tips remain. The auto timer tries autoDiscard's pick and then each hand card in turn.
 * toNextState is reentrant and waits until the seat is released and all tips are resolved.
 */
package extend.zp.player.state;

import com.game.Global;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateBase;
import com.jalderen.core.entity.ITObject;

import extend.zp.EXMainServer;
import extend.zp.EXPlayer;
import extend.zp.EXRoom;
import extend.zp.room.state.EXRoomSetpState;

import java.util.ArrayList;
import java.util.List;

// 出牌
public class EXPlayerDiscardState extends StateBase<EXPlayer> {

	@Override
	public void enter(EXPlayer owner) {
		// handleDeadPut runs first because it can set isDeadPut, which the check below reads.
		owner.handleDeadPut();
		boolean canPut = false;
		// canPut becomes true if any hand card is outside notPutSet.
		for (int card : owner.cardInhand) {
			if (!owner.notPutSet.contains(card))
				canPut = true;
		}
		// 死摆 没牌可出
		if (owner.isDeadPut || !canPut) {
			owner.stateMachine.changeState(Global.getState(PlayerWaitState.class));
			owner.room.stateMachine.changeState(Global.getState(EXRoomSetpState.class));
			return;
		}
		EXMainServer.gameCtr.discardTipEvent(owner);
	}

	@Override
	public void execute(EXPlayer owner, String cmd, int gid, Object param) {
		if (cmd.equals("discard")) {
			EXRoom room = owner.getRoom();
			// A rejected card re-sends the discard prompt, so the client can pick again.
			if (room.currenDiscardSeat == owner.seat && !discard(owner, ((ITObject) param).getInt("card"))) {
				EXMainServer.gameCtr.discardTipEvent(owner);
			}
		} else if (cmd.equals("action")) {
			// 碰牌后提示的溜
			EXPlayerDrawTipState.action(owner, (ITObject) param);
		} else if (cmd.equals("timer_auto")) {
			// Once the seat has already discarded, the timer only tries to finish the turn.
			if (owner.getRoom().currenDiscardSeat != owner.seat) {
				toNextState(owner);
				return;
			}
			// autoDiscard's pick comes first and the full hand follows as fallbacks; the first
			// card that discard accepts ends the loop, and a null pick is rejected by discard.
			List<Integer> cards = new ArrayList<Integer>();
			cards.add(owner.autoDiscard());
			cards.addAll(owner.cardInhand);
			for (int card : cards) {
				if (discard(owner, card))
					return;
			}
		}
	}

	private boolean discard(EXPlayer owner, Integer card) {
		EXRoom room = owner.getRoom();
		if (card == null || room.currenDiscardSeat != owner.seat || !owner.cardInhand.contains(card)
				|| owner.notPutSet.contains(card))
			return false;
		// 出牌就不要溜了
		if (room.tipMap.get(owner.seat) == owner.tipMgr) {
			owner.tipMgr.clean();
			room.tipMap.remove(owner.seat);
		}
		EXMainServer.gameCtr.outCard(owner, card);
		// 有人偎了这张牌(822)
		if (room.currenDiscardSeat != 0)
			return false;
		// A completed discard ends the tian hu and di hu windows and clears the room's drawn card.
		room.isDiHu = false;
		room.isTianHu = false;
		room.drawCard = 0;
		toNextState(owner);
		return true;
	}

	// 没人要这张牌
	@Override
	public void toNextState(EXPlayer owner) {
		EXRoom room = owner.getRoom();
		// Returns while this seat still owes a discard or any tip is pending, so it can be called
		// again after every tip resolves.
		if (room.currenDiscardSeat == owner.seat || room.tipMap.size() != 0)
			return;
		int card = room.activeCard;
		// The unclaimed discard is recorded in the player's out list and in both room throw
		// collections.
		owner.outcardList.add(card);
		room.throwCardsSet.add(card);
		room.throwCardsList.add(card);
		owner.stateMachine.changeState(Global.getState(PlayerWaitState.class));
		room.stateMachine.changeState(Global.getState(EXRoomSetpState.class));
	}
}
