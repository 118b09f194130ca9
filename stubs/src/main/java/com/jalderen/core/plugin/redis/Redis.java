// Stand-in for the maker's framework (com.jalderen): named Redis handles over Jedis pools.
// "<group>_db<N>" is database N of the server set for that group (redis.<group>.host/port, else redis.host/port).
package com.jalderen.core.plugin.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.jalderen.core.Settings;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class Redis {
	private static final Map<String, RedisCache> caches = new ConcurrentHashMap<>();

	public static RedisCache use() {
		return use("group1_db0");
	}

	public static RedisCache use(String name) {
		return caches.computeIfAbsent(name, n -> {
			int i = n.lastIndexOf("_db");
			String group = n.substring(0, i);
			String host = Settings.get("redis." + group + ".host", Settings.get("redis.host", "127.0.0.1"));
			int port = Integer.parseInt(Settings.get("redis." + group + ".port", Settings.get("redis.port", "6379")));
			JedisPoolConfig config = new JedisPoolConfig();
			config.setMaxTotal(64);
			return new RedisCache(new JedisPool(config, host, port, 5000, null, Integer.parseInt(n.substring(i + 3))));
		});
	}
}
