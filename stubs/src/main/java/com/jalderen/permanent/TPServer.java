// Stand-in for the maker's persistent game server (com.jalderen): settings, the game extension and the timer pool.
package com.jalderen.permanent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import com.jalderen.core.Settings;
import com.jalderen.core.util.Logger;

public class TPServer {
	private static final Logger logger = Logger.getLogger(TPServer.class);
	private static final TPServer instance = new TPServer();
	private final ScheduledExecutorService timerPool = Executors.newScheduledThreadPool(4);

	public static TPServer me() {
		return instance;
	}

	public ScheduledExecutorService getTimerPool() {
		return timerPool;
	}

	public void start() {
		String ext = Settings.get("permanent.extension", "extend.mj.EXMainServer");
		try {
			Class.forName(ext).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		logger.info("extension " + ext + " started");
	}
}
