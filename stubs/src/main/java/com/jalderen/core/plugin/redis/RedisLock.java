// Stand-in for the maker's framework (com.jalderen): a Redis lock on "lock:<key>" over the caller's connection.
package com.jalderen.core.plugin.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class RedisLock {
	private final String key;
	private final Jedis jedis;

	public RedisLock(String key, Jedis jedis) {
		this.key = "lock:" + key;
		this.jedis = jedis;
	}

	/** blocks until the lock is taken; a lock left by a dead holder expires after 10 seconds */
	public void lock() {
		while (!"OK".equals(jedis.set(key, "1", SetParams.setParams().nx().ex(10)))) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** releases the lock; close also returns the connection */
	public void unlock(boolean close) {
		jedis.del(key);
		if (close) jedis.close();
	}

	public void unlock() {
		unlock(true);
	}
}
