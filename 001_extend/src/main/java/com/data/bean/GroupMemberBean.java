package com.data.bean;

/**
 * 圈子成员 (group1_db10 gm_<gid>_<uid>)
 */
public class GroupMemberBean {
}
