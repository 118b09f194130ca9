package com.data.bean;

/**
 * 帐号 (会话哈希 group1_db0 AccountCache.genKey(uid))
 */
public class AccountBean {
	public int id;
	public String portrait;
}
