// Stand-in for the maker's framework (com.jalderen): a web controller, one instance per request.
// The request is a JSON object body; the session and token come in the headers "session" and "token".
package com.jalderen.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.routes.IController;
import com.jalderen.core.util.Logger;
import com.jalderen.core.util.StringUtil;

public abstract class Controller implements IController {
	protected Logger logger = Logger.getLogger(getClass());
	private HttpServletRequest request;
	private HttpServletResponse response;
	private ITObject params;
	boolean responded;

	void init(HttpServletRequest request, HttpServletResponse response, ITObject params) {
		this.request = request;
		this.response = response;
		this.params = params;
	}

	public ITObject getParams() {
		return params;
	}

	public String getSession() {
		return request.getHeader("session");
	}

	public String getTokens() {
		return request.getHeader("token");
	}

	public String getRemoteAddr() {
		return request.getRemoteAddr();
	}

	/** answers {"code":code,"data":data}; data may be null */
	public void sendResponse(int code, ITObject data) {
		if (responded) return;
		responded = true;
		ITObject res = TObject.newInstance();
		res.putInt("code", code);
		if (data != null) res.putTObject("data", data);
		response.setContentType("application/json;charset=utf-8");
		try {
			response.getOutputStream().write(StringUtil.getBytes(res.toJson()));
		} catch (IOException e) {
			logger.error(e);
		}
	}
}
