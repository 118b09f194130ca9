/*
 * Holds process-wide game objects and a registry of states. The registry creates one instance of
 * each state class through its no-argument constructor on first request and returns that same
 * instance afterwards. computeIfAbsent makes concurrent first requests share one instance.
 */
package com.game;

import com.game.state.StateBase;
import com.jalderen.core.util.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Global {
	public static GameController gameCtr;
	public static Logger logger = Logger.getLogger(Global.class);
	public static boolean loggerDebug = false;

	private static final Map<Class<?>, StateBase> stateMap = new ConcurrentHashMap<>();

	/**
	 * 状态是共享的单例
	 */
	public static StateBase getState(Class<?> cls) {
		return stateMap.computeIfAbsent(cls, k -> {
			try {
				return (StateBase) k.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}
}
