// Stand-in for the maker's framework (com.jalderen): one routed handler method.
package com.jalderen.core.routes;

import java.lang.reflect.Method;

public class Action {
	private final Method method;

	public Action(Method method) {
		this.method = method;
	}

	public Method getMethod() {
		return method;
	}

	public ActionKey getActionKeyObj() {
		return method.getAnnotation(ActionKey.class);
	}
}
