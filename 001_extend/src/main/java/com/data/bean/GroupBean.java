/*
 * Holds a group's settings, which BaseCache.fill copies from its Redis hash field by field.
 */
package com.data.bean;

/**
 * 圈子 (group1_db11 group:<gid>)
 */
public class GroupBean {
	public int owner;
	public int dissolve_opt;
	public int kick_opt;
	public int ban;
	public boolean ban_chat1;
	public boolean ban_chat2;
}
