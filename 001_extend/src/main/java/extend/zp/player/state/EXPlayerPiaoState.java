/*
 * Collects each player's piao choice: entry sends the prompt, and either the client's 1015 command
 * or the auto timer records a value. The player then waits and the room is told.
 */
package extend.zp.player.state;

import com.game.Global;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateBase;
import com.jalderen.core.entity.ITObject;

import extend.zp.EXMainServer;
import extend.zp.EXPlayer;

// 飘
public class EXPlayerPiaoState extends StateBase<EXPlayer> {

	@Override
	public void enter(EXPlayer owner) {
		EXMainServer.gameCtr.piaoTipEvent(owner, 0);
	}

	@Override
	public void execute(EXPlayer owner, String cmd, int gid, Object param) {
		if (cmd.equals("1015")) {
			piao(owner, ((ITObject) param).getInt("piao"));
		} else if (cmd.equals("timer_auto")) {
			piao(owner, 0);
		}
	}

	private void piao(EXPlayer owner, Integer piao) {
		// A null or negative value is stored as 0.
		owner.piao = piao == null || piao < 0 ? 0 : piao;
		EXMainServer.gameCtr.piaoEvent(owner);
		owner.stateMachine.changeState(Global.getState(PlayerWaitState.class));
		// piaoCount is lowered before the room's piao command runs, so the room sees the updated
		// count.
		owner.getRoom().piaoCount--;
		owner.room.stateMachine.execute("piao", 0, null);
	}
}
