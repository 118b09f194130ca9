// Stand-in for the maker's game-client library: the event pump of TaurusClient. Answers read by the clients'
// reader threads wait here until a thread calls processEvents(), which runs their callbacks.
package com.jalderen.client;

import java.util.concurrent.ConcurrentLinkedQueue;

public class NetManager {
	static final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<>();

	public static void processEvents() {
		Runnable r;
		while ((r = events.poll()) != null) r.run();
	}
}
