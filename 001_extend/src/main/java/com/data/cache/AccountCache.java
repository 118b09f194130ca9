/*
 * Reads account sessions from group1_db0 through one shared BaseCache, keyed by the session
 * string. The uid overload only builds that key with genKey, so both overloads share the same
 * cache entries.
 */
package com.data.cache;

import com.data.bean.AccountBean;

public class AccountCache {
	private static final BaseCache cache = new BaseCache();

	/**
	 * 会话 key (group1_db0)
	 */
	public static String genKey(int uid) {
		return "{user}:" + uid;
	}

	public static AccountBean getAccount(String session) {
		return cache.get("group1_db0", session, h -> BaseCache.fill(new AccountBean(), h));
	}

	public static AccountBean getAccount(int uid) {
		return getAccount(genKey(uid));
	}

	public static void clearData() {
		cache.clear();
	}
}
