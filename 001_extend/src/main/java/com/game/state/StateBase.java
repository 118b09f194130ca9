/*
 * Declares no-op hooks that StateMachine calls on entry, exit, command and advance; each state
 * overrides only the hooks it needs.
 */
package com.game.state;

/**
 * 状态基类 每个状态是共享的单例,不保存玩家数据
 */
public abstract class StateBase<T> {

	public void enter(T owner) {
	}

	public void exit(T owner) {
	}

	public void execute(T owner, String cmd, int gid, Object param) {
	}

	public void toNextState(T owner) {
	}
}
