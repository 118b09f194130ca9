/*
 * Pong of another player's discard: two copies leave the hand, a pong group with its hu-xi is
 * recorded, the discarder goes to waiting and the ponger becomes active. toNextState pauses while
 * anyone in the room still holds a tip and otherwise moves to the discard state; PRChiState reuses
 * it.
 */
package extend.zp.player.rulestate;

import com.game.Global;
import com.game.player.state.PlayerPauseState;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateBase;

import extend.zp.EXMainServer;
import extend.zp.EXPlayer;
import extend.zp.EXRoom;
import extend.zp.OpCard;
import extend.zp.PlayerRuleManager;
import extend.zp.player.state.EXPlayerDiscardState;
import extend.zp.player.state.EXPlayerDrawTipState;
import extend.zp.uitl.CardUtil;
import extend.zp.uitl.Paixing;

// 碰别人出的牌
public class PRPongState extends StateBase<EXPlayer> {

	@Override
	public void enter(EXPlayer player) {
		EXRoom room = player.getRoom();
		player.isDiHu = false;

		EXPlayer target = (EXPlayer) room.playerMapBySeat.get(room.activeSeat);
		// Unlike PRChiState, there is no check for the source being the ponger.
		target.stateMachine.changeState(Global.getState(PlayerWaitState.class));
		// 被碰牌的座位
		int fromseat = target.seat;
		EXMainServer.gameCtr.changeActiveSeat(room, player.seat);

		int card = player.actionTip.card;
		// Exactly two copies come from the hand; the third is the discard.
		CardUtil.removeCard(player.cardInhand, card, 2);
		player.pongGroup.add(new int[] { card, card, card });
		player.isTingHu = false;
		player.opCardList.add(new OpCard(2, card, card, card, Paixing.caclHuxi(2, card)));

		EXMainServer.gameCtr.actionCard(player, card, card, 2, fromseat, player.opCard);

		// 抬放偎后跑哪8种情况
		EXMainServer.playerRuleMgr.condition(PlayerRuleManager.AFTER_ACTION, player);
		// 死摆手牌加入吃碰区
		player.handleDeadPut();
	}

	@Override
	public void toNextState(EXPlayer player) {
		// While tips remain, a player in EXPlayerDrawTipState keeps it, others pause, and no
		// discard state is entered.
		if (player.getRoom().tipMap.size() != 0) {
			if (!(player.stateMachine.curState instanceof EXPlayerDrawTipState)) {
				player.stateMachine.changeState(Global.getState(PlayerPauseState.class));
			}
			return;
		}
		player.stateMachine.changeState(Global.getState(EXPlayerDiscardState.class));
	}
}
