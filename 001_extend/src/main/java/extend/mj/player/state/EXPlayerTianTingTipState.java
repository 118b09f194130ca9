/*
 * Handles the tian ting (declare ready) prompt. A non-zero id sets tianting and autoOutCard and
 * broadcasts the declaration. A zero id, or a timeout, declines. Either way the player waits,
 * room.tianTingCount goes down, and the room receives "tian_ting".
 */
package extend.mj.player.state;

import com.game.Global;
import com.game.player.state.PlayerWaitState;
import com.jalderen.core.entity.ITObject;

import extend.mj.EXMainServer;
import extend.mj.EXPlayer;

// 天听 id非0报听
public class EXPlayerTianTingTipState extends EXPlayerTipState {
	@Override
	protected void _tipEvent(EXPlayer owner) {
		EXMainServer.gameCtr.tingTipEvent(owner);
	}

	@Override
	protected void _action(EXPlayer owner, int id, int gid) {
		// Declining leaves both flags as they were.
		if (id != 0) {
			owner.tianting = true;
			// 报听后自动出牌
			owner.autoOutCard = true;
			EXMainServer.gameCtr.tingEvent(owner);
		}
		owner.stateMachine.changeState(Global.getState(PlayerWaitState.class));
		// Lowered before the room command, as in the piao niao state.
		owner.getRoom().tianTingCount--;
		owner.getRoom().stateMachine.execute("tian_ting", gid, null);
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
