// Stand-in for the maker's framework (com.jalderen): the handle Redis.use() returns; each call borrows a pooled Jedis.
package com.jalderen.core.plugin.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class RedisCache {
	private final JedisPool pool;

	RedisCache(JedisPool pool) {
		this.pool = pool;
	}

	public Jedis getJedis() {
		return pool.getResource();
	}

	private <T> T call(Function<Jedis, T> f) {
		try (Jedis jedis = pool.getResource()) {
			return f.apply(jedis);
		}
	}

	public String get(String key) {
		return call(j -> j.get(key));
	}

	public String hget(String key, String field) {
		return call(j -> j.hget(key, field));
	}

	public Long hset(String key, String field, String value) {
		return call(j -> j.hset(key, field, value));
	}

	public List<String> hmget(String key, String... fields) {
		return call(j -> j.hmget(key, fields));
	}

	public String hmset(String key, Map<String, String> hash) {
		return call(j -> j.hmset(key, hash));
	}

	public Map<String, String> hgetAll(String key) {
		return call(j -> j.hgetAll(key));
	}

	public Long hincrBy(String key, String field, long value) {
		return call(j -> j.hincrBy(key, field, value));
	}

	public boolean exists(String key) {
		return call(j -> j.exists(key));
	}

	public Long expire(String key, int seconds) {
		return call(j -> j.expire(key, seconds));
	}

	public String rpop(String key) {
		return call(j -> j.rpop(key));
	}

	public Long lpush(String key, String... values) {
		return call(j -> j.lpush(key, values));
	}

	public Long sadd(String key, String... members) {
		return call(j -> j.sadd(key, members));
	}

	public Long srem(String key, String... members) {
		return call(j -> j.srem(key, members));
	}

	public boolean sismember(String key, String member) {
		return call(j -> j.sismember(key, member));
	}

	public Set<String> smembers(String key) {
		return call(j -> j.smembers(key));
	}

	public long scard(String key) {
		return call(j -> j.scard(key));
	}

	public String spop(String key) {
		return call(j -> j.spop(key));
	}

	public Long zadd(String key, double score, String member) {
		return call(j -> j.zadd(key, score, member));
	}

	public Set<String> zrangeByScore(String key, double min, double max) {
		return call(j -> j.zrangeByScore(key, min, max));
	}

	public Long zrank(String key, String member) {
		return call(j -> j.zrank(key, member));
	}

	public Long zrem(String key, String... members) {
		return call(j -> j.zrem(key, members));
	}

	public Long publish(String channel, String message) {
		return call(j -> j.publish(channel, message));
	}
}
