/*
 * Base for every tip state. On entry the tips are sent to the client; subclasses can replace the
 * event. On exit the player's entry in room.tipMap is dropped and its tips cleared, undoing what
 * PlayerRuleManager.condition set up. By default, _action passes the chosen id to
 * TipManager.choose.
 */
package extend.mj.player.state;

import com.game.state.StateBase;

import extend.mj.EXMainServer;
import extend.mj.EXPlayer;

// 提示状态 action和timer_auto由子类处理
public abstract class EXPlayerTipState extends StateBase<EXPlayer> {

	@Override
	public void enter(EXPlayer owner) {
		_tipEvent(owner);
	}

	@Override
	public void exit(EXPlayer owner) {
		// Runs on every state change away from this state, so tips cannot outlive it.
		owner.getRoom().tipMap.remove(owner.playerid);
		owner.tipMgr.clean();
	}

	protected void _tipEvent(EXPlayer owner) {
		EXMainServer.gameCtr.tipEvent(owner);
	}

	protected void _action(EXPlayer owner, int id, int gid) {
		owner.tipMgr.choose(id);
	}
}
