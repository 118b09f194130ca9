// Stand-in helper of the maker's framework (com.jalderen): reads WORKDIR/config/server.properties;
// a -D system property of the same name wins.
package com.jalderen.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Settings {
	private static Properties props;

	public static String workDir() {
		return System.getProperty("WORKDIR", ".");
	}

	public static synchronized String get(String name, String def) {
		if (props == null) {
			props = new Properties();
			try (InputStream in = new FileInputStream(workDir() + "/config/server.properties")) {
				props.load(in);
			} catch (IOException e) {
				System.out.println("no " + workDir() + "/config/server.properties, using defaults");
			}
		}
		return System.getProperty(name, props.getProperty(name, def));
	}

	public static int getInt(String name, int def) {
		return Integer.parseInt(get(name, String.valueOf(def)));
	}
}
