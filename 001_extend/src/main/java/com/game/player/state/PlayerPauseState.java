/*
 * Resumes a paused player by making the state from before the pause current again, without calling
 * exit or enter. The pause becomes the last state, the stamp is bumped and the entrust timer
 * restarts, and then that earlier state's toNextState runs.
 */
package com.game.player.state;

import com.game.data.Player;
import com.game.state.StateBase;
import com.game.state.StateMachine;

/**
 * 暂停 等其他玩家操作完 回到暂停前的状态继续
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class PlayerPauseState extends StateBase<Player> {

	@Override
	public void toNextState(Player owner) {
		StateMachine sm = owner.stateMachine;
		StateBase last = sm.lastState;
		sm.lastState = this;
		sm.curState = last;
		sm.stamp++;
		owner.entrustTimer();
		last.toNextState(owner);
	}
}
