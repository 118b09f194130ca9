/*
 * Asks the player whether to take the last card. Accepting sets room.activeHaidi and draws it.
 * Declining, or a timeout, counts one refusal in room.haidiCount and passes the turn on through
 * EXRoomSetpState, which ends the round once every seat has declined.
 */
package extend.mj.player.state;

import com.game.Global;
import com.game.player.state.PlayerWaitState;
import com.jalderen.core.entity.ITObject;

import extend.mj.EXMainServer;
import extend.mj.EXPlayer;
import extend.mj.EXRoom;
import extend.mj.room.state.EXRoomSetpState;

// 海底 id非0要海底牌 不要就问下家
public class EXPlayerHaidiTipState extends EXPlayerTipState {
	@Override
	protected void _tipEvent(EXPlayer owner) {
		EXMainServer.gameCtr.haidiTipEvent(owner);
	}

	@Override
	protected void _action(EXPlayer owner, int id, int gid) {
		EXRoom room = owner.getRoom();
		// Any non-zero id accepts; only 0 declines.
		if (id != 0) {
			room.activeHaidi = true;
			owner.stateMachine.changeState(Global.getState(EXPlayerDrawState.class));
		} else {
			room.haidiCount++;
			owner.stateMachine.changeState(Global.getState(PlayerWaitState.class));
			room.stateMachine.changeState(Global.getState(EXRoomSetpState.class));
		}
	}

	@Override
	public void execute(EXPlayer owner, String cmd, int gid, Object param) {
		// The base execute runs first; action and timer_auto are then handled here. Timeout is
		// treated as a decline.
		super.execute(owner, cmd, gid, param);

		if (cmd.equals("action")) {
			_action(owner, ((ITObject) param).getInt("id"), gid);
		} else if (cmd.equals("timer_auto")) {
			_action(owner, 0, gid);
		}
	}
}
