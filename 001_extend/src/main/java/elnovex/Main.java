/*
 * Launches a JettyServer built from src/main/webapp, 24012 and "/".
 */
package elnovex;

import com.jalderen.web.JettyServer;

public class Main {

	public static void main(String[] args) {
		new JettyServer("src/main/webapp",24012,"/").start();
	}

}
