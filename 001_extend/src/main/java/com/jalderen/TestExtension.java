/*
 * When the framework asks this extension for its routes, it registers a T1Controller instance
 * under "t1" and a T2Controller instance under "t2".
 */
package com.jalderen;

import com.jalderen.core.routes.Extension;
import com.jalderen.core.routes.Routes;

public class TestExtension extends Extension {

	@Override
	public void configRoute(Routes me) {
		
		me.add("t1", new T1Controller());
		me.add("t2", new T2Controller());

	}

}
