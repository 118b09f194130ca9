/*
 * Loads and caches a game's bean from the game:<id> hash in group1_db1, and returns null when that
 * hash is absent.
 */
package com.data.cache;

import com.data.bean.GameBean;

public class GameCache {
	private static final BaseCache cache = new BaseCache();

	public static GameBean getGame(int gameId) {
		return cache.get("group1_db1", "game:" + gameId, h -> new GameBean(gameId, h));
	}
}
