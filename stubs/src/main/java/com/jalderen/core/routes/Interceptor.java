// Stand-in for the maker's framework (com.jalderen): runs before every action of an extension.
package com.jalderen.core.routes;

public interface Interceptor {
	void intercept(Action action, IController controller, Object... args) throws Exception;
}
