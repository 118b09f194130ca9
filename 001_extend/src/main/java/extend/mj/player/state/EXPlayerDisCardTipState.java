/*
 * Tip state after another player's discard or kong: after the parent's handling, action applies
 * the chosen tip id and timer_auto applies id 0.
 */
package extend.mj.player.state;

import com.jalderen.core.entity.ITObject;

import extend.mj.EXPlayer;

// 别人出牌或杠牌后的提示
public class EXPlayerDisCardTipState extends EXPlayerTipState {

	@Override
	public void execute(EXPlayer owner, String cmd, int gid, Object param) {
		super.execute(owner, cmd, gid, param);

		if (cmd.equals("action")) {
			_action(owner, ((ITObject) param).getInt("id"), gid);
		}
		// timer auto execute
		else if (cmd.equals("timer_auto")) {
			_action(owner, 0, gid);
		}
	}
}
