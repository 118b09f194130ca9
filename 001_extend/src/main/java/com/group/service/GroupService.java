package com.group.service;

import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * Sums hp for a partner and for the members up to n levels below them. It scans every gm_<gid>_*
 * member hash in group1_db10 and builds a map from id to hp and a map from parent to children. It
 * then walks the children level by level from uid, adding each level's hp to uid's own.
 */
public class GroupService {

	/**
	 * 合伙人 uid 团队的 hp 合计: 自己和 n 级以内的下级成员 (成员哈希 gm_<gid>_<uid> 的 parentId, hp)
	 */
	public static ITObject getHpTotal(int groupId, int uid, int n) {
		Map<Integer, List<Integer>> children = new HashMap<Integer, List<Integer>>();
		Map<Integer, Long> hps = new HashMap<Integer, Long>();
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			String prefix = "gm_" + groupId + "_";
			// COUNT 1000 is only a hint for each SCAN batch; it does not limit how many keys are
			// matched in total.
			ScanParams params = new ScanParams().match(prefix + "*").count(1000);
			String cursor = ScanParams.SCAN_POINTER_START;
			do {
				ScanResult<String> res = jedis10.scan(cursor, params);
				for (String key : res.getResult()) {
					// The text after the prefix must be a number, or parseInt throws.
					int id = Integer.parseInt(key.substring(prefix.length()));
					List<String> list = jedis10.hmget(key, "parentId", "hp");
					String hp = list.get(1);
					hps.put(id, StringUtil.isNotEmpty(hp) ? Long.parseLong(hp) : 0L);
					String par = list.get(0);
					if (StringUtil.isNotEmpty(par))
						children.computeIfAbsent(Integer.parseInt(par), k -> new ArrayList<Integer>()).add(id);
				}
				cursor = res.getCursor();
			} while (!cursor.equals(ScanParams.SCAN_POINTER_START));
		} finally {
			jedis10.close();
		}
		long total = hps.getOrDefault(uid, 0L);
		List<Integer> level = children.getOrDefault(uid, new ArrayList<Integer>());
		// Level i holds the members i+1 steps below uid. With n=2, uid's children and
		// grandchildren are added, and n=0 returns only uid's own hp.
		for (int i = 0; i < n && level.size() > 0; i++) {
			List<Integer> next = new ArrayList<Integer>();
			for (Integer id : level) {
				total += hps.getOrDefault(id, 0L);
				next.addAll(children.getOrDefault(id, new ArrayList<Integer>()));
			}
			level = next;
		}
		ITObject data = TObject.newInstance();
		data.putLong("hp", total);
		return data;
	}
}
