// Stand-in for the maker's framework (com.jalderen): the routes of an extension, "<route>/<action key>".
package com.jalderen.core.routes;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Routes {
	private Interceptor interceptor;
	private final Map<String, Class<?>> controllers = new HashMap<>();
	private final Map<String, Action> actions = new HashMap<>();

	public void setInterceptor(Interceptor interceptor) {
		this.interceptor = interceptor;
	}

	public Interceptor getInterceptor() {
		return interceptor;
	}

	public void add(String key, Class<? extends IController> cls) {
		for (Method m : cls.getMethods()) {
			ActionKey ak = m.getAnnotation(ActionKey.class);
			if (ak != null) {
				controllers.put(key + "/" + ak.value(), cls);
				actions.put(key + "/" + ak.value(), new Action(m));
			}
		}
	}

	public void add(String key, IController controller) {
		add(key, controller.getClass());
	}

	public Class<?> getController(String path) {
		return controllers.get(path);
	}

	public Action getAction(String path) {
		return actions.get(path);
	}
}
