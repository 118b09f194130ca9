/*
 * Answers a GET with a JSON array of every game's data from the "<svr>_db1" Redis instance.
 * svr_type selects the server from Utils.svr_list and defaults to 1 when absent or empty.
 */
package com.pack.service;

import com.pack.Utils;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import redis.clients.jedis.Jedis;

public class ServletAllGame extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String _svr_type = request.getParameter("svr_type");
		int svr_type = 1;
		if (StringUtil.isNotEmpty(_svr_type)) {
			svr_type = Integer.parseInt(_svr_type);
		}
		String svr = Utils.svr_list[svr_type];
		TArray array = TArray.newInstance();
		Jedis jedis1 = Redis.use(new StringBuilder().append(svr).append("_db1").toString()).getJedis();
		try {
			// The glob matches "game:" followed by a digit and then anything; KEYS scans the whole
			// database.
			Set<String> all = jedis1.keys("game:[0-9]*");
			for (String key : all) {
				// Stripping the prefix leaves the numeric id, e.g. "game:42" gives 42.
				key = key.replaceAll("game:", "");
				ITObject gameObj = Utils.getGameData(jedis1, Integer.parseInt(key), false);
				array.addTObject(gameObj);
			}
		} finally {
			// Closed before the response is written, so the connection is freed even if writing
			// fails.
			jedis1.close();
		}

		OutputStream os = response.getOutputStream();
		os.write(StringUtil.getBytes(array.toJson()));
		os.flush();
		os.close();
	}
}
