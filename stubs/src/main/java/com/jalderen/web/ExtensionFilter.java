// Stand-in for the maker's framework (com.jalderen): the filter web.xml declares once per web extension
// (init-param "extension"). It creates the extension, and serves POST /<route>/<action key> from its routes:
// interceptor first, then the action; a WebException answers its code, any other exception 500.
package com.jalderen.web;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.routes.Action;
import com.jalderen.core.routes.Extension;
import com.jalderen.core.routes.Routes;
import com.jalderen.core.util.Logger;
import com.jalderen.core.util.StringUtil;

public class ExtensionFilter implements Filter {
	private static final Logger logger = Logger.getLogger(ExtensionFilter.class);
	private Extension extension;
	private final Routes routes = new Routes();

	@Override
	public void init(FilterConfig config) throws ServletException {
		try {
			extension = (Extension) Class.forName(config.getInitParameter("extension")).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
		extension.configRoute(routes);
		logger.info(extension.getClass().getName() + " started, version " + extension.readVersion());
		extension.onStart();
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String path = request.getRequestURI().substring(request.getContextPath().length() + 1);
		Action action = routes.getAction(path);
		if (action == null) {
			chain.doFilter(req, resp);
			return;
		}
		Controller ctr = null;
		try {
			ctr = (Controller) routes.getController(path).getDeclaredConstructor().newInstance();
			String body = StringUtil.getString(request.getInputStream().readAllBytes());
			ITObject params = body.trim().isEmpty() ? TObject.newInstance() : TObject.newFromJsonData(body);
			ctr.init(request, (HttpServletResponse) resp, params);
			if (routes.getInterceptor() != null) routes.getInterceptor().intercept(action, ctr);
			action.getMethod().invoke(ctr);
			ctr.sendResponse(0, null);
		} catch (Exception e) {
			Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
			if (!(t instanceof WebException)) logger.error(t);
			if (ctr == null) throw new ServletException(t);
			ctr.sendResponse(t instanceof WebException ? ((WebException) t).getCode() : 500, null);
		}
	}

	@Override
	public void destroy() {
		extension.onStop();
	}
}
