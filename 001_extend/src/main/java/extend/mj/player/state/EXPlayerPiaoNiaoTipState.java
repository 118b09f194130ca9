/*
 * Records a player's piao niao choice. The id becomes the score, and any negative id is stored as
 * 0. A timeout chooses 0. The player then waits, the room's pending count goes down by one, the
 * choice is broadcast, and the room state receives "piao_niao".
 */
package extend.mj.player.state;

import com.game.Global;
import com.game.player.state.PlayerWaitState;
import com.jalderen.core.entity.ITObject;

import extend.mj.EXMainServer;
import extend.mj.EXPlayer;

// 飘鸟 action的id是飘的分
public class EXPlayerPiaoNiaoTipState extends EXPlayerTipState {
	@Override
	protected void _tipEvent(EXPlayer owner) {
		EXMainServer.gameCtr.piaoNiaoTipEvent(owner);
	}

	@Override
	protected void _action(EXPlayer owner, int id, int gid) {
		// For example, id -1 stores 0, and id 2 stores 2.
		owner.piaoNiao = Math.max(id, 0);
		owner.tipMgr.clean();
		owner.stateMachine.changeState(Global.getState(PlayerWaitState.class));
		// The count is lowered before the room command, so the room can tell when every player has
		// chosen.
		owner.getRoom().piaoNiaoCount--;
		EXMainServer.gameCtr.piaoNiaoEvent(owner);
		owner.getRoom().stateMachine.execute("piao_niao", gid, null);
	}

	@Override
	public void execute(EXPlayer owner, String cmd, int gid, Object param) {
		super.execute(owner, cmd, gid, param);

		if (cmd.equals("action")) {
			_action(owner, ((ITObject) param).getInt("id"), gid);
		} else if (cmd.equals("timer_auto")) {
			_action(owner, 0, gid);
		}
	}
}
