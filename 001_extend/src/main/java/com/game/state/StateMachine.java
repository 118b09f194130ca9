/*
 * Holds the current and previous shared state for one owner and forwards commands and advance
 * requests to the current state. While no state is set, it does nothing.
 */
package com.game.state;

import com.game.data.Player;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class StateMachine {
	private final Object owner;
	public StateBase curState;
	public StateBase lastState;
	//每次换状态加一 托管计时用
	public int stamp;

	public StateMachine(Object owner) {
		this.owner = owner;
	}

	public void changeState(StateBase state) {
		StateBase old = curState;
		if (old != null) {
			old.exit(owner);
		}
		lastState = old;
		curState = state;
		// The stamp and a Player owner's entrust timer are updated before enter runs, so enter
		// already sees the new stamp and state.
		stamp++;
		if (owner instanceof Player) {
			((Player) owner).entrustTimer();
		}
		state.enter(owner);
	}

	public void execute(String cmd, int gid, Object param) {
		if (curState != null) {
			curState.execute(owner, cmd, gid, param);
		}
	}

	public void toNextState() {
		if (curState != null) {
			curState.toNextState(owner);
		}
	}
}
