/*
 * Handles the quick register-and-login request. It looks up the account by acc, inserts a row with
 * defaults when none exists, and then makes sure the Redis session hash {user}:<uid> exists. It
 * issues a random token whose hash points to that session key and lives for seven days. The
 * response carries the session key, the token and the account id.
 */
package com.elronex.service;

import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.elronex.MainServer;
import com.elronex.Protocol;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.database.DataBase;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.routes.ActionKey;
import com.jalderen.core.util.StringUtil;
import com.jalderen.web.Controller;
import com.jalderen.web.WebException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import redis.clients.jedis.Jedis;

public class AccountService extends Controller {
	/**
	 * Account columns copied from the row into the session hash only when that session is first
	 * created.
	 */
	private static final String[] SESSION_FIELDS = { "id", "acc", "nick", "portrait", "sex", "diamo", "mng", "type", "regTime" };

	/**
	 * 快速注册登录: 按 acc 找帐号, 没有就注册; 写会话和 token
	 */
	@ActionKey(Protocol.REGIST_LOGIN)
	public final void registLogin() throws Exception {
		ITObject reqData = getParams();
		String acc = reqData.getUtfString("acc");
		if (StringUtil.isEmpty(acc)) {
			throw new WebException(1);
		}
		// Backslashes and single quotes in acc are doubled before the value is placed between
		// quotes in the query.
		String sql = String.format("select * from account where acc='%s' limit 0,1", acc.replace("\\", "\\\\").replace("'", "''"));
		ITArray list = DataBase.use().executeQueryByTArray(sql);
		if (list.size() == 0) {
			ITObject userData = TObject.newInstance();
			userData.putUtfString("acc", acc);
			String nick = reqData.getUtfString("nick");
			userData.putUtfString("nick", StringUtil.isNotEmpty(nick) ? nick : acc);
			String portrait = reqData.getUtfString("portrait");
			userData.putUtfString("portrait", portrait != null ? portrait : "");
			// A missing nick falls back to acc, a missing portrait to an empty string, and a
			// missing sex to 1.
			userData.putInt("sex", reqData.containsKey("sex") ? reqData.getInt("sex") : 1);
			userData.putInt("diamo", MainServer.DEFAULT_DAIMO);
			userData.putLong("reg_time", System.currentTimeMillis() / 1000);
			int id = DataBase.use().insert("account", userData);
			if (id == -1) {
				throw new WebException(1);
			}
			// Re-reads the new row so the session is built from the stored columns, the same way
			// as for an existing account.
			list = DataBase.use().executeQueryByTArray("select * from account where id=" + id);
		}
		ITObject user = list.getTObject(0);
		int id = user.getInt("id");
		String session = AccountCache.genKey(id);
		String token = UUID.randomUUID().toString();
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		try {
			// 会话已在时保留 (钻石和房间以会话为准)
			if (!jedis0.hexists(session, "id")) {
				Map<String, String> map = new HashMap<String, String>();
				for (String f : SESSION_FIELDS) {
					map.put(f, user.getUtfString(f));
				}
				jedis0.hmset(session, map);
				// Bumps cache_ver so that any account bean cached under this key is reloaded.
				BaseCache.updateCacheVer(jedis0, session);
			}
			jedis0.hset(token, "user", session);
			// The token hash expires after 604800 seconds, which is seven days. Each login creates
			// a new token and leaves older tokens to expire on their own.
			jedis0.expire(token, 7 * 24 * 3600);
		} finally {
			jedis0.close();
		}
		ITObject resData = TObject.newInstance();
		resData.putUtfString("session", session);
		resData.putUtfString("token", token);
		resData.putInt("id", id);
		sendResponse(0, resData);
	}
}
