/*
 * Chi on the card just drawn by the player at activeSeat, read from that player's drawCard; action
 * enters PRDrawChiState, which reuses the PRChiState handling.
 */
package extend.zp.player.rule;

import com.game.Global;

import extend.zp.EXPlayer;
import extend.zp.player.rulestate.PRDrawChiState;
import extend.zp.tip.IRuleBase;

// 吃摸出来的牌
public class RuleDrawChi implements IRuleBase {

	@Override
	public boolean condition(EXPlayer player) {
		EXPlayer activePlayer = (EXPlayer) player.room.playerMapBySeat.get(player.room.activeSeat);
		return player.chi(activePlayer.drawCard, this);
	}

	@Override
	public void action(EXPlayer player) {
		player.stateMachine.changeState(Global.getState(PRDrawChiState.class));
	}
}
