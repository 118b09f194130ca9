// Stand-in for the maker's persistent game server (com.jalderen): the game extension TPServer creates and hands
// its connections and requests to (com.game.MainServer extends it).
package com.jalderen.permanent;

import com.jalderen.core.entity.ITObject;
import com.jalderen.permanent.data.Session;

public abstract class TPExtension {

	/** once, after the extension is created and before the server listens */
	public abstract void startup();

	public void onConnect(Session session) {
	}

	public void onDisconnect(Session session) {
	}

	/** one client message {"cmd":..,"gid":..,"param":{..}}, on the connection's reader thread */
	public abstract void onRequest(Session session, String cmd, int gid, ITObject param);
}
