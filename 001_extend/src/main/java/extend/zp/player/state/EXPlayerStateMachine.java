/*
 * Player state machine that handles two commands itself, whatever the current state, and forwards
 * all other commands to the base machine.
 */
package extend.zp.player.state;

import com.game.state.StateMachine;

import extend.zp.EXMainServer;
import extend.zp.EXPlayer;
import extend.zp.PlayerRuleManager;

// 等待中的玩家收到别人出牌(other_discard)和庄家起手摸牌(deal)时检查自己能不能要
public class EXPlayerStateMachine extends StateMachine {
	private final EXPlayer owner;

	public EXPlayerStateMachine(EXPlayer owner) {
		super(owner);
		this.owner = owner;
	}

	@Override
	public void execute(String cmd, int gid, Object param) {
		// Both commands run rule checks and bypass the current state's execute.
		if (cmd.equals("other_discard")) {
			// 胡 跑 碰 吃
			EXMainServer.playerRuleMgr.conditionEx(PlayerRuleManager.DISCARD, owner);
		} else if (cmd.equals("deal")) {
			// 起手提 坎 地胡
			EXMainServer.playerRuleMgr.conditionEx(PlayerRuleManager.DEAL_TI, owner);
			// Kan runs after ti, and tian hu after both, so the win check sees a hand with these
			// groups already removed.
			EXMainServer.playerRuleMgr.conditionEx(PlayerRuleManager.DEAL_KAN, owner);
			EXMainServer.playerRuleMgr.conditionEx(PlayerRuleManager.TIAN_HU, owner);
		} else {
			super.execute(cmd, gid, param);
		}
	}
}
