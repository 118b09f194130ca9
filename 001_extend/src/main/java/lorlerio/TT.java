/*
 * Launches a JettyServer built from src/main/webapp, 9091 and "/".
 */
package lorlerio;

import com.jalderen.web.JettyServer;

public class TT {

	public static void main(String[] args) {
		new JettyServer("src/main/webapp",9091,"/").start();
	}

}
