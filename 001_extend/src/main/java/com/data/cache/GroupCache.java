/*
 * Reads group, play-mode and member hashes through one shared BaseCache and builds the key names
 * of a group's sorted sets. Every play, pid, room and reward key shares the g{<gid>} prefix.
 * Because Redis Cluster hashes only the text inside the braces, all of a group's keys map to the
 * same slot.
 */
package com.data.cache;

import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.bean.GroupPlayBean;

public class GroupCache {
	private static final BaseCache cache = new BaseCache();

	public static GroupBean getGroup(int groupId) {
		return cache.get("group1_db11", "group:" + groupId, h -> BaseCache.fill(new GroupBean(), h));
	}

	public static GroupPlayBean getPlay(int groupId, int pid) {
		return cache.get("group1_db11", "g{" + groupId + "}:play:" + pid, h -> BaseCache.fill(new GroupPlayBean(), h));
	}

	public static GroupMemberBean getMember(int groupId, int uid) {
		return cache.get("group1_db10", GroupMemberCache.genKey(groupId, uid), h -> new GroupMemberBean());
	}

	// 玩法 zset (group1_db11)
	public static String genPidsKey(int groupId) {
		return "g{" + groupId + "}:pids";
	}

	// 房间 zset (group1_db11)
	public static String genRoomsKey(int groupId) {
		return "g{" + groupId + "}:rooms";
	}

	// 合伙人奖励 zset (group1_db10)
	public static String genRewardKey(int groupId, int pid) {
		return "g{" + groupId + "}:reward:" + pid;
	}

	public static String genXiPaiRewardKey(int groupId, int pid) {
		return "g{" + groupId + "}:xipai_reward:" + pid;
	}

	public static String genAnChouRewardKey(int groupId, int pid) {
		return "g{" + groupId + "}:anchou_reward:" + pid;
	}

	/**
	 * Drops every cached group, play and member bean at once, so the next read of each one reloads
	 * from Redis.
	 */
	public static void clearData() {
		cache.clear();
	}
}
