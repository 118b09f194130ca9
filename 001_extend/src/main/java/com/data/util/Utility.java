/*
 * Works on the Redis session hash {user}:<uid> in group1_db0 and on the member and record hashes.
 * Diamond charges and refunds each run as a single Lua script, so reading diamo and writing it
 * cannot interleave with another client. A database log row is then written for each charge or
 * refund. The other helpers resolve the room a session still points to, walk a member's chain of
 * parents, and turn a stored match record into the client's format.
 */
package com.data.util;

import com.data.cache.AccountCache;
import com.data.cache.GroupMemberCache;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.database.DataBase;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.util.Logger;
import com.jalderen.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class Utility {
	private static final Logger log = Logger.getLogger(Utility.class);
	// 1: 会话里也有 seat
	public static int API_VER = 1;

	// 扣钻石: 会话没有 diamo 时 nil, 不够时 {1, 当前}, 否则 {0, 剩余}
	private static final String PAY_LUA = "local d = tonumber(redis.call('hget', KEYS[1], 'diamo'))\n"
			+ "if not d then return nil end\n"
			+ "if d < tonumber(ARGV[1]) then return {1, d} end\n"
			+ "return {0, redis.call('hincrby', KEYS[1], 'diamo', -tonumber(ARGV[1]))}";
	// 退还钻石: 会话不存在时 nil, 否则剩余
	private static final String REFUND_LUA = "if redis.call('exists', KEYS[1]) == 0 then return nil end\n"
			+ "return redis.call('hincrby', KEYS[1], 'diamo', ARGV[1])";

	/**
	 * 原子扣除会话的钻石, 返回 [结果(0成功), 剩余钻石], 失败为 null
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Long> payDiamo(Jedis jedis0, String session, int pay) {
		// The script returns nil when the session has no diamo, and Jedis gives that as null.
		// Otherwise it returns two Longs: a charge of 50 against a balance of 30 gives [1, 30],
		// and a charge of 30 against 50 gives [0, 20].
		Object res = jedis0.eval(PAY_LUA, 1, session, pay + "");
		return res == null ? null : new ArrayList<Long>((List<Long>) res);
	}

	/**
	 * 钻石消耗日志
	 */
	public static void payDiamo(int type, int uid, int gameId, int pay, int curDiamo, int groupId, int pid) {
		ITObject row = TObject.newInstance();
		row.putInt("uid", uid);
		row.putInt("type", type);
		row.putInt("game", gameId);
		row.putInt("pay", pay);
		row.putInt("diamo", curDiamo);
		row.putInt("gid", groupId);
		row.putInt("pid", pid);
		// The time is stored in whole seconds since the epoch.
		row.putLong("time", System.currentTimeMillis() / 1000);
		// A failed insert is only logged with the row as JSON; the caller gets no signal.
		if (DataBase.use().insert("diamo_log", row) == -1)
			log.error("diamo_log failed:" + row.toJson());
	}

	/**
	 * 退还钻石给 uid 并记日志 (pay 记为负数)
	 */
	public static void payDiamo(int type, int uid, int gameId, int pay, int groupId, int pid) {
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		try {
			// The script adds pay with HINCRBY, so refunding 30 to a session that holds 20 returns
			// 50. A missing session key returns nil and writes nothing.
			Long cur = (Long) jedis0.eval(REFUND_LUA, 1, AccountCache.genKey(uid), pay + "");
			if (cur == null) {
				log.error("refund " + pay + " to " + uid + " failed: no session");
				return;
			}
			// The refund goes to the log with pay negated, for example -30, and with the new
			// balance as curDiamo.
			payDiamo(type, uid, gameId, -pay, cur.intValue(), groupId, pid);
		} finally {
			jedis0.close();
		}
	}

	/**
	 * AA 房间: 钻石够时 0, 否则 7
	 */
	public static int checkRoomDiamo(Jedis jedis0, String session, int pay) {
		String diamo = jedis0.hget(session, "diamo");
		// A missing or empty diamo counts as not enough. With diamo 40, a pay of 40 returns 0 and
		// a pay of 41 returns 7.
		return StringUtil.isNotEmpty(diamo) && Long.parseLong(diamo) >= pay ? 0 : 7;
	}

	/**
	 * 玩家还在的房间 key (room:<id>); 房间已不存在时清掉会话里的记录
	 */
	public static String getOldRoomV2(Jedis jedis0, int type, String session, int uid) {
		String room = jedis0.hget(session, "room");
		if (StringUtil.isEmpty(room))
			return null;
		if (!jedis0.exists(room)) {
			// The stale room pointer is removed here, so the next call returns null straight after
			// reading an empty room field.
			delRoomBySession(jedis0, session, room);
			return null;
		}
		return room;
	}

	public static void delRoomBySession(Jedis jedis0, String session, String roomKey) {
		// Clears only when the session still points at roomKey, so a player who has moved to
		// another room keeps that newer entry.
		if (!roomKey.equals(jedis0.hget(session, "room")))
			return;
		if (API_VER == 1) {
			jedis0.hdel(session, "room", "seat");
		} else {
			jedis0.hdel(session, "room");
		}
	}

	/**
	 * 成员的上级合伙人 (成员哈希 parentId), 近的在前; all=false 只要直属上级; 没有时 null
	 */
	public static List<Integer> getMemberParents(Jedis jedis10, int groupId, int uid, boolean all) {
		List<Integer> list = new ArrayList<Integer>();
		String p = jedis10.hget(GroupMemberCache.genKey(groupId, uid), "parentId");
		// An empty parentId or "0" marks the top of the chain.
		while (StringUtil.isNotEmpty(p) && !p.equals("0")) {
			int par = Integer.parseInt(p);
			// Stops on a self-reference or on a uid already collected. If member 5's parent is 7
			// and 7's parent is 5, the result is [7].
			if (par == uid || list.contains(par))
				break;
			list.add(par);
			if (!all)
				break;
			p = jedis10.hget(GroupMemberCache.genKey(groupId, par), "parentId");
		}
		// Callers get null, not an empty list, when the member has no parent.
		return list.isEmpty() ? null : list;
	}

	/**
	 * 战绩 (group1_db5 rec_key: Room 写的总战绩和每局的 result_<局>); 记录不在时 null
	 */
	public static ITObject getMilitaryList(Jedis jedis5, String rec_key, String platform) {
		Map<String, String> rec = jedis5.hgetAll(rec_key);
		// info is written only by Room.saveMilitaryTotal, so a record that holds only per-round
		// result fields is treated as absent.
		if (rec.get("info") == null)
			return null;
		int round = num(rec.get("round"));
		ITObject obj = TObject.newInstance();
		obj.putUtfString("military_id", rec_key);
		obj.putUtfString("room_id", rec.get("room_id"));
		obj.putInt("game_id", num(rec.get("game_id")));
		obj.putInt("create_time", num(rec.get("create_time")));
		obj.putInt("round", round);
		obj.putInt("times", num(rec.get("times")));
		obj.putTArray("info", TArray.newFromJsonData(rec.get("info")));
		StringBuilder list = new StringBuilder();
		// Joins result_1 through result_<round> into the text of one JSON array and skips missing
		// rounds. With round 3 and no result_2, the array holds the entries of rounds 1 and 3.
		for (int i = 1; i <= round; i++) {
			String result = rec.get("result_" + i);
			if (result != null)
				list.append(list.length() > 0 ? "," : "").append(result);
		}
		obj.putTArray("round_list", TArray.newFromJsonData("[" + list + "]"));
		return obj;
	}

	private static int num(String str) {
		// A null or empty value reads as 0; text that is not a number throws.
		return StringUtil.isEmpty(str) ? 0 : Integer.parseInt(str);
	}
}
