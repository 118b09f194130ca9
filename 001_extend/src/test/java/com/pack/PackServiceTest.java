/*
 * Tests the pack endpoints of the web app on 18081 against a local HTTP object store from
 * OssServer on 18091, whose files live in a new temp folder under target. pack_extend is checked
 * for version bumps, cache_ver, and uploads to both buckets for three platforms. It is also
 * checked for answering code 1 and keeping versions when a build or upload path is blocked.
 * pack_base is checked for new asset_config and init.json versions, and all_game for its game_id
 * to bundle map. The game hashes 9701 to 9704 are deleted after the class.
 */
package com.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.web.JettyServer;
import com.sun.net.httpserver.HttpServer;

import oss.OssServer;
import redis.clients.jedis.Jedis;

// pack_extend / pack_base / all_game through web.xml on 18081, the OSS stand-in on 18091; test games 9701, 9702
public class PackServiceTest {
	static final String WEB = "http://127.0.0.1:18081/", OSS = "http://127.0.0.1:18091/", OK = "{\"code\":0}";
	static final String[] BUCKETS = { "pack-cn", "pack-hk" }, OSES = { "Android", "iOS", "Win" };
	static HttpServer oss;

	@BeforeClass
	public static void start() throws IOException {
		System.setProperty("oss.port", "18091");
		// oss.dir must be set before the store starts, and a test reads it again to block an
		// upload path.
		System.setProperty("oss.dir", Files.createTempDirectory(Paths.get("target"), "oss").toString());
		oss = OssServer.start();
		new JettyServer("src/main/webapp", 18081, "/").start();
	}

	@AfterClass
	public static void stop() {
		oss.stop(0);
		try (Jedis j = Redis.use("group1_db1").getJedis()) {
			j.del("game:9701", "game:9702", "game:9703", "game:9704");
		}
	}

	static String http(String method, String url, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body);
			}
		}
		// Any status other than 200 gives null, so assertNotNull on a GET proves the object
		// exists.
		if (c.getResponseCode() != 200) return null;
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String post(String action, String json) throws IOException {
		return http("POST", WEB + action, json.getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, String> game(String version, String bundle) {
		Map<String, String> m = new HashMap<>();
		m.put("name", bundle);
		m.put("version", version);
		m.put("bundle", bundle);
		return m;
	}

	@Test
	public void packExtendBuildsUploadsAndBumpsVersions() throws IOException {
		try (Jedis j = Redis.use("group1_db1").getJedis()) {
			j.del("game:9701", "game:9702");
			j.hset("game:9701", game("1.0.0", "test.t1"));
			j.hset("game:9702", game("2.3.9", "test.t2"));
		}
		assertEquals(OK, post("pack/pack_extend", "{\"list\":[9701,9702],\"svr_type\":1}"));
		try (Jedis j = Redis.use("group1_db1").getJedis()) {
			// Only the last part goes up, as a number rather than a digit: 1.0.0 becomes 1.0.1 and
			// 2.3.9 becomes 2.3.10.
			assertEquals("1.0.1", j.hget("game:9701", "version"));
			assertEquals("2.3.10", j.hget("game:9702", "version"));
			assertEquals("1", j.hget("game:9701", "cache_ver"));
			assertEquals("1", j.hget("game:9702", "cache_ver"));
		}
		for (String b : BUCKETS) {
			for (String os : OSES) {
				// The path is bucket/cardgame/OS, then the bundle with its dots turned into
				// slashes, then asset_pack plus the new version. For example, test.t1 at 1.0.1
				// becomes test/t1/asset_pack1.0.1.bytes.
				assertNotNull(http("GET", OSS + b + "/cardgame/" + os + "/test/t1/asset_pack1.0.1.bytes", null));
				assertNotNull(http("GET", OSS + b + "/cardgame/" + os + "/test/t2/asset_pack2.3.10.bytes", null));
			}
		}
	}

	@Test
	public void aFailedBuildOrUploadAnswersOneAndPublishesNothing() throws IOException {
		// a file where the Win build of 9703 makes its folder, and where the pack-hk upload of 9704 goes
		Path build = Paths.get("target/pack/Win/test/t3"), upload = Paths.get(System.getProperty("oss.dir"), "pack-hk/cardgame/Win/test4");
		// An empty file placed where a directory is needed makes that build or upload fail.
		for (Path p : new Path[] { build, upload }) {
			Files.createDirectories(p.getParent());
			Files.write(p, new byte[0]);
		}
		try (Jedis j = Redis.use("group1_db1").getJedis()) {
			j.del("game:9703", "game:9704");
			j.hset("game:9703", game("1.0.0", "test.t3"));
			j.hset("game:9704", game("1.0.0", "test4.t4"));
			for (String id : new String[] { "9703", "9704" }) {
				// Each game is packed on its own, so one failure cannot pass because the other
				// succeeds. The version must stay at 1.0.0.
				assertEquals("{\"code\":1}", post("pack/pack_extend", "{\"list\":[" + id + "],\"svr_type\":1}"));
				assertEquals("1.0.0", j.hget("game:" + id, "version"));
			}
		} finally {
			// Removes the blocking files so later runs can build.
			Files.delete(build);
			Files.delete(upload);
		}
		// pack_base: init.json names a version with no asset_config
		http("PUT", OSS + "pack-cn/configure/test1/init.json",
				"{\"Android\":{\"version\":\"9.0.0\"},\"iOS\":{\"version\":\"9.0.0\"},\"Win\":{\"version\":\"9.0.0\"}}".getBytes(StandardCharsets.UTF_8));
		assertEquals("{\"code\":1}", post("pack/pack_base", "{\"list\":[\"common\"]}"));
	}

	@Test
	public void emptyListAnswersAtOnce() throws IOException {
		// no svr_type: reading it would answer 500
		assertEquals(OK, post("pack/pack_extend", "{\"list\":[]}"));
	}

	@Test
	public void packBaseUploadsConfigAndInitWithNewVersion() throws IOException {
		for (String f : new String[] { "pack-cn/configure/test1/init.json", "pack-cn/cardgame/config/asset_config1.0.0.json" }) {
			// Seeds only pack-cn from config/oss with init.json and the 1.0.0 asset_config.
			// pack_base must then write 1.0.1 to both buckets.
			http("PUT", OSS + f, Files.readAllBytes(Paths.get("config/oss", f)));
		}
		assertEquals(OK, post("pack/pack_base", "{\"list\":[\"common\"]}"));
		for (String b : BUCKETS) {
			JSONArray config = JSON.parseArray(http("GET", OSS + b + "/cardgame/config/asset_config1.0.1.json", null));
			// The new config lists 1.0.1 first, with the earlier 1.0.0 entry after it.
			assertEquals("1.0.1", config.getJSONObject(0).getString("ver"));
			assertEquals("1.0.0", config.getJSONObject(1).getString("ver"));
			for (String os : OSES) {
				assertNotNull(http("GET", OSS + b + "/cardgame/" + os + "/base/common/asset_pack1.0.1.bytes", null));
			}
		}
		JSONObject init = JSON.parseObject(http("GET", OSS + "pack-cn/configure/test1/init.json", null));
		for (String os : OSES) {
			// init.json in pack-cn carries the new version for every platform.
			assertEquals("1.0.1", init.getJSONObject(os).getString("version"));
		}
	}

	@Test
	public void allGamesListsTheSeededGames() throws IOException {
		Map<Integer, String> bundles = new HashMap<>();
		for (Object o : JSON.parseArray(http("GET", WEB + "all_game", null))) {
			bundles.put(((JSONObject) o).getInteger("game_id"), ((JSONObject) o).getString("bundle"));
		}
		assertEquals("extend.mj", bundles.get(10));
		assertEquals("extend.zp", bundles.get(22));
	}
}
