/*
 * Shows a player the qs win tip through qsTipEvent and ends the tip on either an action or
 * timer_auto. A nonzero tip id fires qsWinEvent. In both cases the player returns to waiting and
 * the room is told that one outstanding qs tip is finished.
 */
package extend.mj.player.state;

import com.game.Global;
import com.game.player.state.PlayerWaitState;
import com.jalderen.core.entity.ITObject;

import extend.mj.EXGameController;
import extend.mj.EXMainServer;
import extend.mj.EXPlayer;
import extend.mj.tip.Tip;

public class EXPlayerQSWinTipState extends EXPlayerTipState {
	@Override
	protected void _tipEvent(EXPlayer owner) {
		EXMainServer.gameCtr.qsTipEvent(owner);
	}

	@Override
	protected void _action(EXPlayer owner, int id, int gid) {
		if (id != 0) {
			Tip tip = owner.tipMgr.tipMap.get(id);
			((EXGameController) Global.gameCtr).qsWinEvent(owner, tip);
		}
		owner.tipMgr.clean();
		owner.stateMachine.changeState(Global.getState(PlayerWaitState.class));
		// The count is decremented before qs_win is sent, so the room's handler sees the new value
		// and can move on once it reaches zero.
		owner.getRoom().qsWinCount--;
		owner.getRoom().stateMachine.execute("qs_win", gid, null);
	}

	@Override
	public void execute(EXPlayer owner, String cmd, int gid, Object param) {
		super.execute(owner, cmd, gid, param);

		if (cmd.equals("action")) {
			_action(owner, ((ITObject) param).getInt("id"), gid);
		}
		// timer auto execute
		else if (cmd.equals("timer_auto")) {
			// Timer expiry passes id 0, which skips qsWinEvent.
			_action(owner, 0, gid);
		}
	}
}
