/*
 * Moves play to the next seat. If the wall is empty, or every seat has declined haidi, the round
 * ends as a draw. If one card is left, the next seat is asked about haidi; otherwise it draws.
 */
package extend.mj.room.state;

import com.game.Global;
import com.game.state.StateBase;

import extend.mj.EXMainServer;
import extend.mj.EXPlayer;
import extend.mj.EXRoom;
import extend.mj.player.state.EXPlayerDrawState;
import extend.mj.player.state.EXPlayerHaidiTipState;

// 轮到下一家 牌摸完流局 最后一张问海底
public class EXRoomSetpState extends StateBase<EXRoom> {
	@Override
	public void enter(EXRoom owner) {
		EXPlayer banker = (EXPlayer) owner.playerMapBySeat.get(owner.bankerSeat);
		// While the banker still has skipDraw set, the turn stays with the banker. Otherwise seats
		// wrap around: with 4 players and activeSeat 4, 4 % 4 + 1 gives seat 1.
		int seat = banker.skipDraw ? owner.bankerSeat : owner.activeSeat % owner.maxPlayers + 1;
		// Checked before the turn is moved, so a finished round never changes the active seat.
		if (owner.card.getCount() == 0 || owner.haidiCount >= owner.maxPlayers) {
			// 流局
			owner.liuju = true;
			owner.endGame();
			return;
		}
		EXMainServer.gameCtr.changeActiveSeat(owner, seat);
		EXPlayer player = (EXPlayer) owner.playerMapBySeat.get(seat);
		// With exactly one card left, the player is asked about haidi instead of drawing.
		if (owner.card.getCount() == 1) {
			player.stateMachine.changeState(Global.getState(EXPlayerHaidiTipState.class));
		} else {
			player.stateMachine.changeState(Global.getState(EXPlayerDrawState.class));
		}
	}
}
