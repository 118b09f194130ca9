/*
 * Integration tests for the login web, which runs in-process on port 18079 from src/main/webapp
 * and takes JSON bodies by POST. start seeds a game hash and a server hash in Redis, so that room
 * creation has a game and a server to name. Each test registers fresh accounts. post passes
 * session and token as headers, and data asserts code 0 and unwraps the data object. The tests
 * check both the JSON answers and the Redis hashes and database rows the endpoints read or write.
 */
package com.elronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.database.DataBase;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.util.StringUtil;
import com.jalderen.web.JettyServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

// login web through its own Jetty and web.xml; test game game:9903 on server hash data_t_svr
public class LoginWebTest {
	static final String GAME = "9903";
	/**
	 * Start time in base 36, added to every account name so that a later run registers new
	 * accounts instead of logging into old ones.
	 */
	static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	/**
	 * Counter appended to account names, giving each newUser call in a run its own name.
	 */
	static int n;

	@BeforeClass
	public static void start() {
		Map<String, String> game = new HashMap<String, String>();
		game.put("name", "t");
		game.put("version", "1.0.0");
		game.put("bundle", "t.t");
		game.put("maxPlayers", "4");
		game.put("svr_list", "[\"data_t_svr\"]");
		// createAndJoinRoom relies on these values. Creating with opt 1 expects times 2 and a
		// charge of 2 diamonds, and opt 5, which has no entry here, answers code 1.
		game.put("pay", "{\"pay1_4\":2}");
		game.put("opt", "{\"1\":2}");
		Redis.use("group1_db1").hmset("game:" + GAME, game);
		Redis.use("group1_db1").hincrBy("game:" + GAME, "cache_ver", 1);
		Map<String, String> svr = new HashMap<String, String>();
		svr.put("ip", "127.0.0.1");
		svr.put("port", "17999");
		svr.put("intranet", "127.0.0.1");
		svr.put("conns", "0");
		Redis.use().hmset("data_t_svr", svr);
		// Jetty stays up for the whole class and is not stopped here.
		new JettyServer("src/main/webapp", 18079, "/").start();
	}

	static ITObject post(String path, String[] user, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18079/" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		if (user != null) {
			// Credentials travel as headers, not in the body. A null user sends none, and
			// get_notice answers that with code 2.
			c.setRequestProperty("session", user[0]);
			c.setRequestProperty("token", user[1]);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(StringUtil.getBytes(body));
		}
		// The body is parsed whatever the code, so callers check the code themselves or through
		// data.
		return TObject.newFromJsonData(StringUtil.getString(c.getInputStream().readAllBytes()));
	}

	static ITObject data(ITObject res) {
		// The whole response JSON is the assertion message, so a wrong code shows the server's
		// full answer.
		assertEquals(res.toJson(), 0, (int) res.getInt("code"));
		return res.getTObject("data");
	}

	/** {session, token, id} of a new account */
	static String[] login(String acc) throws Exception {
		// regist_login registers an unknown acc and logs in a known one. Its data carries session,
		// token and id.
		ITObject d = data(post("acc/regist_login", null, "{\"acc\":\"" + acc + "\"}"));
		return new String[] { d.getUtfString("session"), d.getUtfString("token"), d.getUtfString("id") };
	}

	static String[] newUser() throws Exception {
		return login("t_" + RUN + "_" + (n++));
	}

	static String field(String key, String f) {
		return Redis.use().hget(key, f);
	}

	@Test
	public void registLoginAndToken() throws Exception {
		String[] a = newUser(), b = newUser();
		assertNotEquals(a[0], b[0]);
		assertTrue(Integer.parseInt(a[2]) >= 1000000);
		assertEquals(a[2], field(a[0], "id"));
		// A new session hash's diamo must equal default_daimo from the web_config hash in
		// group1_db1.
		assertEquals(Redis.use("group1_db1").hget("web_config", "default_daimo"), field(a[0], "diamo"));
		// 再次登录: 同一帐号, 新 token, 会话 (钻石) 保留
		Redis.use().hset(a[0], "diamo", "9");
		// Logs in again with the stored acc. The session key stays the same and the token changes,
		// and the diamo set to 9 survives, so login must not rewrite an existing session hash.
		String[] again = login(field(a[0], "acc"));
		assertEquals(a[0], again[0]);
		assertNotEquals(a[1], again[1]);
		assertEquals("9", field(a[0], "diamo"));
		// A body without acc answers code 1.
		assertEquals(1, (int) post("acc/regist_login", null, "{}").getInt("code"));

		ITArray notices = data(post("index/get_notice", a, "{}")).getTArray("notice_list");
		assertTrue(notices.size() > 0);
		try (Jedis j1 = Redis.use("group1_db1").getJedis()) {
			// get_notice returns every entry of the admin_notice list.
			assertEquals((long) notices.size(), (long) j1.llen("admin_notice"));
		}
		// Another account's token, an unknown token and no headers each answer code 2.
		assertEquals(2, (int) post("index/get_notice", new String[] { a[0], b[1] }, "{}").getInt("code"));
		assertEquals(2, (int) post("index/get_notice", new String[] { a[0], "nope" }, "{}").getInt("code"));
		assertEquals(2, (int) post("index/get_notice", null, "{}").getInt("code"));
	}

	@Test
	public void createAndJoinRoom() throws Exception {
		String[] a = newUser(), b = newUser(), c = newUser();
		int diamo = Integer.parseInt(field(a[0], "diamo"));
		// The stored options must come back as only {"x":1}, so opt is taken out of config_data
		// before it is stored.
		String create = "{\"game_id\":" + GAME + ",\"config_data\":{\"opt\":1,\"x\":1}}";
		ITObject d = data(post("room/create_room", a, create));
		String room = "room:" + d.getUtfString("room_id");
		try {
			assertEquals("127.0.0.1", d.getUtfString("server_ip"));
			assertEquals("17999", d.getUtfString("server_port"));
			assertEquals(GAME, d.getTObject("game_info").getUtfString("game_id"));
			assertEquals(diamo - 2 + "", field(a[0], "diamo"));
			assertEquals(room, field(a[0], "room"));
			assertEquals("[" + a[2] + "]", field(room, "players"));
			assertEquals("2", field(room, "times"));
			assertEquals("{\"x\":1}", field(room, "options"));
			// A second create while the account already holds a room answers 3 and charges
			// nothing.
			assertEquals(3, (int) post("room/create_room", a, create).getInt("code"));
			assertEquals(diamo - 2 + "", field(a[0], "diamo"));

			ITObject j = data(post("room/join_room", b, "{\"room_id\":\"" + d.getUtfString("room_id") + "\"}"));
			assertEquals(d.getUtfString("room_id"), j.getUtfString("room_id"));
			assertEquals("17999", j.getUtfString("server_port"));
			assertEquals(room, field(b[0], "room"));

			// Room id "0" answers 11.
			assertEquals(11, (int) post("room/join_room", c, "{\"room_id\":\"0\"}").getInt("code"));
			// a room that is gone no longer holds the player
			Redis.use().hset(c[0], "room", "room:gone_" + RUN);
			// c's room field now names a room hash that does not exist, and the join must still
			// succeed.
			assertEquals(d.getUtfString("room_id"), data(post("room/join_room", c, "{\"room_id\":\"" + d.getUtfString("room_id") + "\"}")).getUtfString("room_id"));
		} finally {
			try (Jedis j0 = Redis.use().getJedis()) {
				j0.del(room);
				for (String[] u : new String[][] { a, b, c })
					j0.hdel(u[0], "room", "seat");
			}
		}
		String[] e = newUser();
		Redis.use().hset(e[0], "diamo", "1");
		// One diamond is below the cost of 2, so the create answers 7, leaves the balance at 1 and
		// sets no room.
		assertEquals(7, (int) post("room/create_room", e, create).getInt("code"));
		assertEquals("1", field(e[0], "diamo"));
		assertEquals(null, field(e[0], "room"));
		assertEquals(1, (int) post("room/create_room", e, create.replace("\"opt\":1", "\"opt\":5")).getInt("code"));
	}

	@Test
	public void militaryAndPlayBack() throws Exception {
		String[] a = newUser();
		// A millisecond room id and a timestamp in seconds make the military key unique to this
		// run.
		String roomid = Long.toString(System.currentTimeMillis());
		int now = (int) (System.currentTimeMillis() / 1000);
		String key = "military:" + roomid + ":" + now;
		String p = "{\"playerId\":" + a[2];
		Map<String, String> rec = new HashMap<String, String>();
		rec.put("room_id", roomid);
		rec.put("game_id", "10");
		rec.put("group", "0");
		rec.put("create_time", now + "");
		rec.put("round", "2");
		rec.put("times", "2");
		rec.put("hpOnOff", "0");
		rec.put("info", "[" + p + ",\"nick\":\"n\",\"portrait\":\"\",\"score\":5}]");
		rec.put("result_1", "[" + p + ",\"score\":2}]");
		rec.put("result_2", "[" + p + ",\"score\":3}]");
		rec.put("rec_1", "{\"r\":1}");
		rec.put("rec_2", "{\"r\":2}");
		Redis.use("group1_db5").hmset(key, rec);
		// The record hash expires after four days.
		Redis.use("group1_db5").expire(key, 4 * 24 * 3600);
		// Two log rows for the same uid. One points at the real hash and one at a key with no
		// hash, and get_military must list only the first.
		for (String k : new String[] { key, "military:gone:" + now }) {
			ITObject row = TObject.newInstance();
			row.putInt("uid", Integer.parseInt(a[2]));
			row.putInt("gid", 0);
			// k == key compares references. It is true only for the first element, because the
			// array holds the same String object as key.
			row.putUtfString("roomid", k == key ? roomid : roomid + "g");
			row.putInt("time", now);
			row.putUtfString("rec_key", k);
			assertTrue(DataBase.use().insert("room_rec_log", row) > 0);
		}

		ITArray list = data(post("military/get_military", a, "{\"platform\":\"android\"}")).getTArray("military_list");
		assertEquals(1, list.size());
		ITObject m = list.getTObject(0);
		assertEquals(key, m.getUtfString("military_id"));
		assertEquals(roomid, m.getUtfString("room_id"));
		assertEquals(2, (int) m.getInt("round"));
		assertEquals(5, (int) m.getTArray("info").getTObject(0).getInt("score"));
		// round_list is reparsed as plain JSON. Its second entry comes from result_2, which holds
		// score 3.
		JSONArray rounds = JSON.parseArray(m.getTArray("round_list").toJson());
		assertEquals(2, rounds.size());
		assertEquals(3, rounds.getJSONArray(1).getJSONObject(0).getIntValue("score"));

		list = data(post("military/get_militaryByRoomId", a, "{\"roomId\":\"" + roomid + "\"}")).getTArray("military_list");
		assertEquals(1, list.size());
		assertEquals("{\"r\":2}", data(post("military/get_playBack", a, "{\"military_id\":\"" + key + "\",\"round\":2}")).getUtfString("playback"));
		// Round 3 has no rec_3 field and answers 25.
		assertEquals(25, (int) post("military/get_playBack", a, "{\"military_id\":\"" + key + "\",\"round\":3}").getInt("code"));
	}
}
