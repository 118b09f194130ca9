/*
 * Tip state after the player's own draw; once passed, it leads to discard.
 */
package extend.mj.player.state;

import com.game.Global;

import extend.mj.EXPlayer;

// 摸牌后自己的提示 过了就出牌
public class EXPlayerDrawTipState extends EXPlayerDisCardTipState {

	@Override
	public void toNextState(EXPlayer owner) {
		owner.stateMachine.changeState(Global.getState(EXPlayerDiscardState.class));
	}
}
