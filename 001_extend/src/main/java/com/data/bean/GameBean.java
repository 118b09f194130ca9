/*
 * Builds a game's settings from its Redis hash, in which every value is a string, and decodes the
 * JSON-encoded fields svr_list, pay and opt. It exposes the part the client needs as a TObject.
 * The constructor is the only place the state is set, and GameCache calls it again whenever the
 * hash's cache_ver changes.
 */
package com.data.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 游戏 (group1_db1 game:<id>)
 */
public class GameBean {
	public int maxPlayers;
	public Set<String> svr_list = new LinkedHashSet<String>();
	public Map<String, Integer> pay = new HashMap<String, Integer>();
	public Map<Integer, Integer> opt = new HashMap<Integer, Integer>();
	private final int id;
	private final String name, version, bundle;

	public GameBean(int id, Map<String, String> hash) {
		this.id = id;
		name = hash.get("name");
		version = hash.get("version");
		bundle = hash.get("bundle");
		// maxPlayers is required: if it is missing or not a number, parseInt throws and the bean
		// is not built.
		maxPlayers = Integer.parseInt(hash.get("maxPlayers"));
		svr_list.addAll(JSON.parseArray(hash.getOrDefault("svr_list", "[]"), String.class));
		JSONObject p = JSON.parseObject(hash.getOrDefault("pay", "{}"));
		for (String k : p.keySet())
			pay.put(k, p.getInteger(k));
		JSONObject o = JSON.parseObject(hash.getOrDefault("opt", "{}"));
		for (String k : o.keySet())
			opt.put(Integer.valueOf(k), o.getInteger(k));
	}

	/**
	 * 客户端的 game_info
	 */
	public ITObject getTObject() {
		ITObject obj = TObject.newInstance();
		obj.putInt("game_id", id);
		obj.putUtfString("name", name);
		obj.putUtfString("version", version);
		obj.putUtfString("bundle", bundle);
		return obj;
	}
}
