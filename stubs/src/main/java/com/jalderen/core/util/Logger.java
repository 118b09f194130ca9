// Stand-in for the maker's framework (com.jalderen): a logger that prints to the console.
package com.jalderen.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	private final String name;

	private Logger(String name) {
		this.name = name;
	}

	public static Logger getLogger(Class<?> cls) {
		return new Logger(cls.getSimpleName());
	}

	private void log(String level, Object msg) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		System.out.println(time + " " + level + " [" + name + "] " + msg);
		if (msg instanceof Throwable) ((Throwable) msg).printStackTrace(System.out);
	}

	public void info(Object msg) {
		log("INFO", msg);
	}

	public void warn(Object msg) {
		log("WARN", msg);
	}

	public void error(Object msg) {
		log("ERROR", msg);
	}
}
