/*
 * Keeps one in-memory bean for each Redis hash key and reuses it while the hash's cache_ver field
 * still equals the version stored beside it. get reads cache_ver first. Only when it differs does
 * get reload the whole hash and build a new bean through the caller's factory, which is often
 * fill. Code that changes a hash must call updateCacheVer afterwards, or readers keep serving the
 * old bean.
 */
package com.data.cache;

import com.jalderen.core.plugin.redis.Redis;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import redis.clients.jedis.Jedis;

public class BaseCache {
	// key -> {cache_ver, bean}
	private final Map<String, Object[]> map = new ConcurrentHashMap<String, Object[]>();

	public static void updateCacheVer(Jedis jedis, String key) {
		jedis.hincrBy(key, "cache_ver", 1);
	}

	/**
	 * cache_ver 没变时用内存里的对象, 否则重新读哈希; 哈希不存在时为 null
	 */
	@SuppressWarnings("unchecked")
	<T> T get(String db, String key, Function<Map<String, String>, T> make) {
		Jedis jedis = Redis.use(db).getJedis();
		try {
			String ver = jedis.hget(key, "cache_ver");
			Object[] c = map.get(key);
			// A hash that has no cache_ver field is never served from memory, so such a key is
			// reloaded from Redis on every call.
			if (ver != null && c != null && ver.equals(c[0]))
				return (T) c[1];
			Map<String, String> hash = jedis.hgetAll(key);
			if (hash.isEmpty()) {
				map.remove(key);
				return null;
			}
			T bean = make.apply(hash);
			// A bean is cached only when the freshly read hash carries a version to compare
			// against next time.
			if (hash.get("cache_ver") != null)
				map.put(key, new Object[] { hash.get("cache_ver"), bean });
			return bean;
		} finally {
			jedis.close();
		}
	}

	void clear() {
		map.clear();
	}

	/**
	 * 按字段名填 bean 的 public 字段 (int / boolean "1" / String)
	 */
	static <T> T fill(T bean, Map<String, String> hash) {
		try {
			for (Field f : bean.getClass().getFields()) {
				String v = hash.get(f.getName());
				if (v == null || v.isEmpty())
					continue;
				if (f.getType() == int.class)
					f.setInt(bean, Integer.parseInt(v));
				else if (f.getType() == boolean.class)
					f.setBoolean(bean, v.equals("1") || v.equals("true"));
				else
					f.set(bean, v);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return bean;
	}
}
