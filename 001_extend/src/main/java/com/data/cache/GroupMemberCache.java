/*
 * Builds the member hash key gm_<gid>_<uid>; GroupService scans the same prefix.
 */
package com.data.cache;

public class GroupMemberCache {

	/**
	 * 成员 key (group1_db10)
	 */
	public static String genKey(int groupId, int uid) {
		return "gm_" + groupId + "_" + uid;
	}
}
