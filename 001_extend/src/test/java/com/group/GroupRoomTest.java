package com.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.data.cache.AccountCache;
import com.data.cache.GroupMemberCache;
import com.group.job.UpdatePlayRoomJob;
import com.group.service.GroupRoomService;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.util.StringUtil;
import com.jalderen.web.JettyServer;
import com.jalderen.web.WebException;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

// club web through its own Jetty and web.xml: club 9002 (play 1 = game 10, 4 players, 1 robot room), owner 901000,
// members 901001 (partner 901007 above), 901002, 901003 banned, 901004 no hp, 901006 (partner 901005 with a poor team)
public class GroupRoomTest {
	static final int OWNER = 901000, A = 901001, B = 901002, BANNED = 901003, NO_HP = 901004, POOR = 901006;
	/**
	 * The {9002} hash tag keeps this club's keys in one Redis Cluster slot.
	 */
	static final String ROOMS = "g{9002}:rooms";

	/**
	 * Arguments alternate key and value. An odd count throws on the last key.
	 */
	static Map<String, String> map(Object... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i].toString(), kv[i + 1].toString());
		return m;
	}

	@BeforeClass
	public static void start() {
		System.setProperty("WORKDIR", ".");
		try (Jedis j0 = Redis.use().getJedis(); Jedis j10 = Redis.use("group1_db10").getJedis(); Jedis j11 = Redis.use("group1_db11").getJedis()) {
			j11.hset("group:9002", map("owner", OWNER, "dissolve_opt", 1, "kick_opt", 2, "ban", 0));
			j11.hset("g{9002}:play:1", map("gameId", 10, "maxPlayers", 4, "hpOnOff", 1, "hp_times", 1, "ban", 0, "robot_room", 1,
					"config", "{\"opt\":1,\"AA\":0}", "hpConfig", "{\"limitInRoom\":10}"));
			j11.hincrBy("group:9002", "cache_ver", 1);
			j11.hincrBy("g{9002}:play:1", "cache_ver", 1);
			j11.zadd("g{9002}:pids", 11, "1");
			// uid, hp, ban, parentId, autoscore
			int[][] members = { { OWNER, 100000, 0, 0, 0 }, { A, 1000, 0, 901007, 0 }, { B, 1000, 0, 0, 0 }, { BANNED, 1000, 1, 0, 0 },
					{ NO_HP, 0, 0, 0, 0 }, { 901005, 100, 0, 0, 5000 }, { POOR, 100, 0, 901005, 0 }, { 901007, 1000, 0, 0, 1500 } };
			for (int[] m : members) {
				j10.hset(GroupMemberCache.genKey(9002, m[0]), map("lev", m[0] == OWNER ? 1 : 3, "hp", m[1], "ban", m[2], "parentId", m[3], "autoscore", m[4]));
				String session = AccountCache.genKey(m[0]);
				j0.hset(session, map("id", m[0], "diamo", 10));
				// Room and seat left over from earlier runs are dropped, so matches start with no
				// room.
				j0.hdel(session, "room", "seat");
				// "grouptest" plus the uid is the token that post(uid, path, body) sends.
				j0.hset("grouptest" + m[0], "user", session);
			}
			// The mj1 server hash is written only when absent, and an existing one is kept.
			if (!j0.exists("mj1"))
				j0.hset("mj1", map("ip", "127.0.0.1", "port", 7101, "intranet", "127.0.0.1", "conns", 0));
		}
		try (Jedis j1 = Redis.use("group1_db1").getJedis()) {
			j1.sadd("robot_group", "9002");
			j1.set("robot_exist", "1");
		}
		new JettyServer("src/main/webapp", 18080, "/").start();
	}

	static int code(int uid, String token, String path, String body) throws Exception {
		return post(uid, token, path, body).getInt("code");
	}

	static ITObject post(int uid, String token, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/group/room/" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("session", AccountCache.genKey(uid));
		c.setRequestProperty("token", token);
		// Match requests can take a while, so reads wait up to 20 s.
		c.setReadTimeout(20000);
		try (OutputStream out = c.getOutputStream()) {
			out.write(StringUtil.getBytes(body));
		}
		return TObject.newFromJsonData(StringUtil.getString(c.getInputStream().readAllBytes()));
	}

	static ITObject post(int uid, String path, String body) throws Exception {
		ITObject res = post(uid, "grouptest" + uid, path, body);
		assertEquals(res.toJson(), 0, (int) res.getInt("code"));
		return res.getTObject("data");
	}

	static String hget(String key, String field) {
		return Redis.use().hget(key, field);
	}

	static Set<String> rooms() {
		// The score range 0 to 1e9 takes in every room in the set.
		return Redis.use("group1_db11").zrangeByScore(ROOMS, 0, 1e9);
	}

	static ITArray players(String room) {
		String p = hget(room, "players");
		// A room without a players field reads as an empty array.
		return TArray.newFromJsonData(p == null ? "[]" : p);
	}

	static void del(String room) {
		Redis.use("group1_db11").zrem(ROOMS, room);
		try (Jedis j0 = Redis.use().getJedis()) {
			j0.del(room);
		}
	}

	/** A matches in a play without real rooms left: a new room */
	static String newRoom() throws Exception {
		// Real rooms are dropped so A's match must make a new one. Fake rooms stay.
		for (String r : rooms())
			if (hget(r, "fake") == null)
				del(r);
		// Clearing A's room keeps an earlier test's room from holding A.
		Redis.use().hset(AccountCache.genKey(A), "room", "");
		return post(A, "match_room", "{\"groupId\":9002,\"pid\":1}").getUtfString("room_id");
	}

	static int diamo() {
		return Integer.parseInt(hget(AccountCache.genKey(OWNER), "diamo"));
	}

	@Test
	public void matchCreatesRoomPaidByOwner() throws Exception {
		int before = diamo();
		String id = newRoom();
		// The club owner pays 1 diamond for a matched room.
		assertEquals(before - 1, diamo());
		assertEquals("room:" + id, hget(AccountCache.genKey(A), "room"));
		// New rooms of play 1 are scored 11101 in the rooms set.
		assertTrue(Redis.use("group1_db11").zrangeByScore(ROOMS, 11101, 11101).contains("room:" + id));
		assertEquals("9002", hget("room:" + id, "group"));
		assertEquals(OWNER + "", hget("room:" + id, "payer"));
	}

	@Test
	public void joinAnswersTheRoom() throws Exception {
		String id = newRoom();
		Redis.use().hset(AccountCache.genKey(B), "room", "");
		ITObject d = post(B, "join_room", "{\"groupId\":9002,\"room_id\":\"" + id + "\"}");
		assertEquals(id, d.getUtfString("room_id"));
		assertEquals(10, (int) d.getTObject("game_info").getInt("game_id"));
		assertEquals(9002, (int) d.getInt("groupId"));
		assertEquals("room:" + id, hget(AccountCache.genKey(B), "room"));
	}

	@Test
	public void delRoomRefundsAndCloses() throws Exception {
		String id = newRoom();
		int before = diamo();
		post(OWNER, "del_room", "{\"groupId\":9002,\"room_id\":\"" + id + "\"}");
		assertEquals(before + 1, diamo());
		// Once deleted the room has status 2. A second delete and a join both give 1005, and the
		// room leaves the set.
		assertEquals("2", hget("room:" + id, "status"));
		assertEquals(1005, code(OWNER, "grouptest" + OWNER, "del_room", "{\"groupId\":9002,\"room_id\":\"" + id + "\"}"));
		Redis.use().hset(AccountCache.genKey(B), "room", "");
		assertEquals(1005, code(B, "grouptest" + B, "join_room", "{\"groupId\":9002,\"room_id\":\"" + id + "\"}"));
		assertFalse(rooms().contains("room:" + id));
		// Only the set entry went with the delete, so the hash is removed here.
		del("room:" + id);
	}

	@Test
	public void refusals() throws Exception {
		String id = newRoom();
		String match = "{\"groupId\":9002,\"pid\":1}";
		// Banned, zero-hp and poor-team members get 1025, 1026 and 1046.
		assertEquals(1025, code(BANNED, "grouptest" + BANNED, "match_room", match));
		assertEquals(1026, code(NO_HP, "grouptest" + NO_HP, "match_room", match));
		assertEquals(1046, code(POOR, "grouptest" + POOR, "match_room", match));
		// B's session with A's token gives code 2.
		assertEquals(2, code(B, "grouptest" + A, "match_room", match));
		assertEquals(11, code(B, "grouptest" + B, "join_room", "{\"groupId\":9002,\"room_id\":\"1\"}"));
		// Deleting through a club the room is not in gives 1030.
		assertEquals(1030, code(OWNER, "grouptest" + OWNER, "del_room", "{\"groupId\":9003,\"room_id\":\"" + id + "\"}"));
	}

	@Test
	public void refusedMatchesGiveBackTheirConnections() throws Exception {
		// more refusals than the Redis pool has connections, then a match still goes through
		for (int i = 0; i < 70; i++)
			assertEquals(1046, code(POOR, "grouptest" + POOR, "match_room", "{\"groupId\":9002,\"pid\":1}"));
		newRoom();
	}

	@Test
	public void robotsAreSentOnlyToAKnownHostAndLetGo() throws Exception {
		List<Socket> robots = new ArrayList<Socket>();
		// The listening socket on 8701 receives the robot connections sent to that host.
		try (ServerSocket host = new ServerSocket(8701); Jedis j2 = Redis.use("group1_db2").getJedis(); Jedis j11 = Redis.use("group1_db11").getJedis()) {
			// a game with no robot host: no robot is taken
			j11.hset("g{426149}:play:1", "gameId", "17");
			j2.hset("{robot426149}17", "4343", "1");
			j2.del("wokelock4343");
			newRoom();
			Thread.sleep(1000);
			// No wokelock key after a second means no robot was locked for game 17.
			assertFalse(j2.exists("wokelock4343"));
			j11.del("g{426149}:play:1");

			// a room's robot joins, and a robot is sent to another
			j2.hset("{robot426149}10", "4242", "1");
			// Locks and send marks from earlier runs are cleared first.
			j2.del("wokelock4242", "roomsendgrouptest14");
			Redis.use().hset("room:grouptest12", "players", "[4244]");
			GroupRoomService.sendRoboJointData("grouptest12", 9002, "127.0.0.1:8701", 10);
			GroupRoomService.sendRobotData("grouptest14", 9002, "127.0.0.1:8701", 10);
			host.setSoTimeout(5000);
			robots.add(host.accept());
			// One connection is expected for each of the two send calls.
			robots.add(host.accept());
			// each connection is closed once sent, and its event thread ends
			for (Socket s : robots) {
				s.setSoTimeout(15000);
				// readAllBytes returns only when the sender closes. After 15 s it throws instead.
				s.getInputStream().readAllBytes();
			}
			Thread.sleep(500);
			// No thread whose name starts with "tstse" may remain once both sends end.
			for (Thread t : Thread.getAllStackTraces().keySet())
				assertFalse(t.getName(), t.getName().startsWith("tstse"));
		} finally {
			for (Socket s : robots)
				s.close();
			try (Jedis j2 = Redis.use("group1_db2").getJedis()) {
				j2.del("{robot426149}17", "{robot426149}10", "wokelock4343", "wokelock4242", "roomsendgrouptest14");
			}
			try (Jedis j0 = Redis.use().getJedis(); Jedis j11 = Redis.use("group1_db11").getJedis()) {
				j0.del("room:grouptest12");
				j11.del("g{426149}:play:1");
			}
		}
	}

	@Test
	public void updateJobTakesEverySpecialPlayerWithAnEmptyBlackList() throws Exception {
		// 901009 (read first) has no black list, 901008 an empty one
		String[] ids = { "901009", "901008" };
		try (Jedis j1 = Redis.use("group1_db1").getJedis(); Jedis j10 = Redis.use("group1_db10").getJedis()) {
			for (String id : ids) {
				j10.del(GroupMemberCache.genKey(9002, Integer.parseInt(id)));
				j10.hset(GroupMemberCache.genKey(9002, Integer.parseInt(id)), map("lev", 3, "hp", 0, "ban", 0, "parentId", 0, "autoscore", 0));
				j1.hset("gods_special", id, "100");
				j1.srem("gods", id);
			}
			j10.hset(GroupMemberCache.genKey(9002, 901008), "group_black_key", "grouptest_black");
			j10.hset("grouptest_black", "black", "0");
			// The job is polled for up to 10 s.
			for (int i = 0; i < 100 && !j1.sismember("gods", ids[1]); i++)
				Thread.sleep(100);
			assertTrue(j1.sismember("gods", ids[1]));
			// The member with no black list at all is not added.
			assertFalse(j1.sismember("gods", ids[0]));
			j1.hdel("gods_special", ids);
			j1.srem("gods", ids);
			j1.hdel("gods_value", ids);
		}
	}

	@Test
	public void withNoRobotLeftAFakeRoomSeatsNoRobotZero() throws Exception {
		try (Jedis j1 = Redis.use("group1_db1").getJedis()) {
			// the free robots and the ids for new ones are all taken
			j1.sunionstore("grouptest_free_robot", "free_robot");
			j1.del("free_robot");
			// free_account is saved before the delete and pushed back in the same order.
			List<String> accounts = j1.lrange("free_account", 0, -1);
			j1.del("free_account");
			try {
				for (String r : rooms())
					if (hget(r, "fake") != null)
						del(r);
				String room = null;
				// Polls up to 15 s for a fake room that has players.
				for (int i = 0; i < 150 && room == null; i++, Thread.sleep(100))
					for (String r : rooms())
						if (hget(r, "fake") != null && hget(r, "players") != null)
							room = r;
				// No player id may be 0, which the \b0\b pattern would match as a whole number.
				assertFalse(hget(room, "players"), players(room).toJson().matches(".*\\b0\\b.*"));
				try {
					new UpdatePlayRoomJob().createRobot();
					fail("a robot without an id");
				} catch (WebException e) {
					// With no free_account left, createRobot throws a WebException with code 1.
					assertEquals(1, e.getCode());
				}
			} finally {
				j1.sunionstore("free_robot", "free_robot", "grouptest_free_robot");
				j1.del("grouptest_free_robot");
				// RPUSH needs at least one value, so an empty saved list is skipped.
				if (!accounts.isEmpty())
					j1.rpush("free_account", accounts.toArray(new String[0]));
				for (String r : rooms())
					if (hget(r, "fake") != null)
						del(r);
			}
		}
	}

	static String fakeRoom() throws Exception {
		for (int i = 0; i < 150; i++, Thread.sleep(100))
			for (String r : rooms())
				if (hget(r, "fake") != null && players(r).size() > 0)
					return r;
		throw new AssertionError("no fake room");
	}

	@Test
	public void createJobSeatsRobotsInFakeRoom() throws Exception {
		// put back the fake rooms of earlier runs, so that the job must make one
		for (String r : rooms())
			if (hget(r, "fake") != null) {
				ITArray players = players(r);
				del(r);
				for (int i = 0; i < players.size(); i++) {
					// Robots of the removed rooms move from used_robot back to free_robot.
					Redis.use("group1_db1").srem("used_robot", players.getInt(i) + "");
					Redis.use("group1_db1").sadd("free_robot", players.getInt(i) + "");
				}
			}
		String room = fakeRoom();
		ITArray players = players(room);
		assertEquals(4, players.size());
		for (int i = 0; i < 4; i++) {
			// Robots made by the job carry regTime 9999 and are marked used.
			assertEquals("9999", hget(AccountCache.genKey(players.getInt(i)), "regTime"));
			assertTrue(Redis.use("group1_db1").sismember("used_robot", players.getInt(i) + ""));
		}
	}

	@Test
	public void updateJobReleasesFakeRoomAfterItsRounds() throws Exception {
		String room = fakeRoom();
		// the last round is long over
		Redis.use().hmset(room, map("round", hget(room, "times"), "create_time", 0));
		for (int i = 0; i < 150 && rooms().contains(room); i++)
			Thread.sleep(100);
		assertEquals("3", hget(room, "status"));
		ITArray players = players(room);
		String seated = "";
		for (String r : rooms())
			seated += hget(r, "players");
		for (int i = 0; i < players.size(); i++)
			assertTrue(Redis.use("group1_db1").sismember("free_robot", players.getInt(i) + "") || seated.contains(players.getInt(i) + ""));
	}
}
