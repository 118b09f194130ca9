/*
 * Chi on the room's active card: condition delegates to player.chi with this rule, and action
 * moves the player into PRChiState.
 */
package extend.zp.player.rule;

import com.game.Global;

import extend.zp.EXPlayer;
import extend.zp.player.rulestate.PRChiState;
import extend.zp.tip.IRuleBase;

// 吃上家出的牌
public class RuleChi implements IRuleBase {

	@Override
	public boolean condition(EXPlayer player) {
		return player.chi(player.getRoom().activeCard, this);
	}

	@Override
	public void action(EXPlayer player) {
		player.stateMachine.changeState(Global.getState(PRChiState.class));
	}
}
