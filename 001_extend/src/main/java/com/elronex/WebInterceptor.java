/*
 * Session gate run before routed actions. When an action's validate flags include V_SESSION, the
 * request needs a session that exists as a key in group1_db0 and a non-empty token whose hash
 * field user equals that session. The session's opt field must also not be 1. Every failed check
 * throws WebException 2.
 */
package com.elronex;

import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.routes.Action;
import com.jalderen.core.routes.IController;
import com.jalderen.core.routes.Interceptor;
import com.jalderen.core.util.StringUtil;
import com.jalderen.web.Controller;
import com.jalderen.web.WebException;

/**
 * 拦截器配置 用于过滤Action的业务
 */
public class WebInterceptor implements Interceptor
{

	/**
	 * 需要验证登录会话
	 */
	public static final int V_SESSION = 1;

	@Override
	public void intercept(Action action, IController controller, Object... args) throws Exception
	{
		Controller ctr = (Controller) controller;

		int validate = action.getActionKeyObj().validate();
		// This is a bit test, so other flags can share the validate int; for example, validate 3
		// still requires the session.
		if ((validate & V_SESSION) != 0)
		{
			String session = ctr.getSession();
			String token = ctr.getTokens();
			if(StringUtil.isEmpty(session) || !Redis.use("group1_db0").exists(session)){
				throw new WebException(2);
			}
			if (!StringUtil.isNotEmpty(token) || !StringUtil.isNotEmpty(session))
			{
				throw new WebException(2);
			}

			String token_session = Redis.use("group1_db0").hget(token, "user");
			if (StringUtil.isEmpty(token_session))
			{
				throw new WebException(2);
			}
			if (!token_session.equals(session))
			{
				throw new WebException(2);
			}
			
			String opt = Redis.use("group1_db0").hget(session, "opt");
			if(!StringUtil.isEmpty(opt) && Integer.parseInt(opt)==1){
				throw new WebException(2);
			}
		}

	}

}
