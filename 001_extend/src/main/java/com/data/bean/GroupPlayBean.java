/*
 * Holds one play mode of a group, filled by name from its Redis hash by BaseCache.fill. A field
 * whose hash value is missing or empty keeps its default of 0 or null.
 */
package com.data.bean;

/**
 * 圈子玩法 (group1_db11 g{<gid>}:play:<pid>)
 */
public class GroupPlayBean {
	public int gameId;
	public int maxPlayers;
	public int hpOnOff;
	public int rewardType;
	public int rewardValueType;
	public int xipai_rewardType;
	public int xipai_rewardValueType;
	public int hp_times;
	public int ban;
	public int robot_room;
	public String config;
	public String hpConfig;
}
