// Stand-in for the maker's framework (com.jalderen): a web extension, created by the filter that web.xml names.
package com.jalderen.core.routes;

public abstract class Extension {

	public abstract void configRoute(Routes me);

	/** the client version the extension forces */
	public int readVersion() {
		return 0;
	}

	public void onStart() {
	}

	public void onStop() {
	}
}
