/*
 * Starts one game server in-process on port 17101 with the mahjong extension and drives it over
 * TCP the way clients do, one JSON object per line in each direction. newRoom writes a room hash
 * and account session hashes into Redis, borrowing a free room id without using it up. Client
 * reads lines on a daemon thread into a queue. call sends a request and waits for the message of
 * that cmd with a result field, while event waits for a pushed message of that cmd without one,
 * dropping anything else on the way. The tests check answers, pushes, and the Redis, military
 * record and database rows that a finished match leaves.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.data.cache.AccountCache;
import com.data.util.Utility;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.plugin.database.DataBase;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.permanent.TPServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The game server as clients see it: a TPServer on port 17101 hosting the mahjong extension (the README start), driven over TCP.
 */
public class GameServerTest {
	static final int PORT = 17101;

	@BeforeClass
	public static void startServer() {
		System.setProperty("permanent.port", String.valueOf(PORT));
		System.setProperty("permanent.server_key", "core_t_svr");
		System.setProperty("permanent.extension", "extend.mj.EXMainServer");
		// A short entrust timeout, so idle players are played for quickly and matches finish with
		// no input.
		System.setProperty("entrust.timeout", "30");
		TPServer.me().start();
	}

	public static class Client implements Closeable {
		final Socket socket;
		final PrintWriter out;
		final BlockingQueue<JSONObject> in = new LinkedBlockingQueue<>();

		Client() throws IOException {
			this(PORT);
		}

		public Client(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			// Autoflush on println, so each send goes out at once.
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Thread t = new Thread(() -> {
				try {
					// Parses each line as one JSON object. The loop ends when the stream closes,
					// and an IOException from a closed socket ends the thread.
					for (String line; (line = reader.readLine()) != null;) in.add(JSON.parseObject(line));
				} catch (IOException e) {
					// closed
				}
			});
			// A daemon thread, so a reader blocked on an open socket does not keep the JVM alive.
			t.setDaemon(true);
			t.start();
		}

		/**
		 * The time limit covers all messages together, not each one. Messages that don't match are
		 * removed from the queue and lost to later calls. For example, with ms 5000 and a
		 * non-matching message at 1000 ms, the next poll waits at most the remaining 4000. fail
		 * throws, so the return null is never reached.
		 */
		public JSONObject next(Predicate<JSONObject> p, long ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			for (JSONObject m; (m = in.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
				if (p.test(m)) return m;
			}
			fail("no message in time");
			return null;
		}

		public JSONObject event(String cmd, long ms) throws InterruptedException {
			// Pushed events are told apart from answers by the missing result field.
			return next(m -> cmd.equals(m.getString("cmd")) && !m.containsKey("result"), ms);
		}

		/** sends a request without waiting for its answer */
		public void send(String cmd, String param) {
			// gid is always 7. param is pasted in as raw text, so callers must pass valid JSON.
			out.println("{\"cmd\":\"" + cmd + "\",\"gid\":7,\"param\":" + param + "}");
		}

		/** sends a request and returns its answer */
		public JSONObject call(String cmd, String param) throws InterruptedException {
			send(cmd, param);
			return next(m -> cmd.equals(m.getString("cmd")) && m.containsKey("result"), 5000);
		}

		public JSONObject join(int uid, String roomid) throws InterruptedException {
			// The session is the AccountCache.genKey key, the same key under which newRoom writes
			// the account hash.
			return call("join_room", "{\"session\":\"" + AccountCache.genKey(uid) + "\",\"room_id\":\"" + roomid + "\"}");
		}

		public void close() throws IOException {
			socket.close();
		}
	}

	/** accounts in the room (session hash as the login web writes it) and a room made as room/create_room makes it */
	public static String newRoom(int times, int owner, int... uids) {
		// rpop followed by lpush moves the id to the other end of free_room instead of removing
		// it. While the list holds more than one id, calls in a row therefore get different ids.
		String roomid = Redis.use("group1_db1").rpop("free_room");
		Redis.use("group1_db1").lpush("free_room", roomid);
		// owner 0 means no creator. Only uids get sessions, and players and seats start empty.
		for (int uid : owner == 0 ? uids : concat(owner, uids)) {
			Map<String, String> acc = new HashMap<>();
			acc.put("id", String.valueOf(uid));
			acc.put("nick", "n" + uid);
			acc.put("portrait", "");
			acc.put("sex", "1");
			acc.put("room", "room:" + roomid);
			Redis.use().hmset(AccountCache.genKey(uid), acc);
		}
		Map<String, String> room = new HashMap<>();
		room.put("id", roomid);
		room.put("owner", AccountCache.genKey(owner));
		room.put("svr", "core_t_svr");
		room.put("create_time", String.valueOf(System.currentTimeMillis() / 1000));
		room.put("maxPlayers", "4");
		room.put("times", String.valueOf(times));
		room.put("status", "0");
		room.put("options", "{\"difen_score\":1}");
		room.put("game", "10");
		room.put("open", "1");
		room.put("round", "0");
		// Only the creator is recorded, in seat 1. Every other uid gets its seat when it joins.
		room.put("players", owner == 0 ? "[]" : "[" + owner + "]");
		room.put("seats", owner == 0 ? "[]" : "[1]");
		try (Jedis jedis = Redis.use().getJedis()) {
			// Deletes the hash first, so fields left from an earlier use of the same id do not
			// carry over.
			jedis.del("room:" + roomid);
			jedis.hmset("room:" + roomid, room);
		}
		return roomid;
	}

	static int[] concat(int first, int[] rest) {
		int[] all = new int[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return all;
	}

	@Test
	public void fourPlayersPlayTheMatchToItsRecord() throws Exception {
		int[] uids = { 800001, 800002, 800003, 800004 };
		String roomid = newRoom(2, uids[0], uids[1], uids[2], uids[3]);
		List<Client> clients = new ArrayList<>();
		try {
			for (int uid : uids) {
				Client c = new Client();
				clients.add(c);
				assertEquals(0, c.join(uid, roomid).getIntValue("result"));
			}
			// Two rounds, because the room was made with times 2.
			for (int round = 1; round <= 2; round++) {
				for (Client c : clients) assertEquals(0, c.call("ready", "{}").getIntValue("result"));
				for (Client c : clients) c.event("811", 5000);
				// round counts up in the room hash, and status is 1 while a round is being played.
				assertEquals(String.valueOf(round), Redis.use().hget("room:" + roomid, "round"));
				assertEquals("1", Redis.use().hget("room:" + roomid, "status"));
				// nobody acts: entrust plays the hand to its result, the last one with the total
				for (Client c : clients) assertEquals(round == 2 ? 1 : 0, c.event("817", 60000).getJSONObject("param").getIntValue("type"));
			}
			// status 3 may be written after the last push arrives, so it is polled rather than
			// read once.
			await("room:" + roomid, "status", "3");
			// Once the match ends, the session's room field is cleared.
			assertNull(Redis.use().hget(AccountCache.genKey(uids[2]), "room"));

			// The record key is the room id followed by the room's create_time, the seconds value
			// newRoom wrote.
			String rec_key = "military:" + roomid + ":" + Redis.use().hget("room:" + roomid, "create_time");
			ITObject military;
			try (Jedis jedis5 = Redis.use("group1_db5").getJedis()) {
				military = Utility.getMilitaryList(jedis5, rec_key, null);
				assertNotNull(jedis5.hget(rec_key, "rec_2"));
			}
			assertEquals(2, (int) military.getInt("round"));
			assertEquals(4, military.getTArray("info").size());
			assertEquals(2, military.getTArray("round_list").size());
			// One room_rec_log row per player, four in all.
			ITArray rows = DataBase.use().executeQueryByTArray("select uid from room_rec_log where rec_key='" + rec_key + "'");
			assertEquals(4, rows.size());
		} finally {
			for (Client c : clients) c.close();
		}
	}

	@Test
	public void entrustPlaysOnAfterARequestThatChangesNothing() throws Exception {
		int[] uids = { 800051, 800052, 800053, 800054 };
		String roomid = newRoom(1, uids[0], uids[1], uids[2], uids[3]);
		List<Client> clients = new ArrayList<>();
		// A long timeout at first, so the banker's turn waits for the test's own request.
		System.setProperty("entrust.timeout", "300");
		try {
			for (int uid : uids) {
				Client c = new Client();
				clients.add(c);
				c.join(uid, roomid);
			}
			for (Client c : clients) c.call("ready", "{}");
			// bank_seat starts at 1, and clients joined in seat order (creator in 1, then 2, 3,
			// 4), so bank_seat minus one indexes the list.
			Client banker = clients.get(clients.get(0).event("811", 5000).getJSONObject("param").getIntValue("bank_seat") - 1);
			banker.event("813", 10000);
			// a card he doesn't hold: asked again, then played for him
			banker.send("611", "{\"card\":0}");
			banker.event("813", 5000);
			// Lowered after the re-ask, so entrust now plays the banker's turn. The test waits for
			// 812 and then for every client's 817.
			System.setProperty("entrust.timeout", "30");
			banker.event("812", 5000);
			for (Client c : clients) c.event("817", 60000);
		} finally {
			// Restores the class-wide 30 ms even if the test fails, since other tests read the
			// same property.
			System.setProperty("entrust.timeout", "30");
			for (Client c : clients) c.close();
		}
	}

	@Test
	public void seatsGoToTheRoomsSeatOrTheFirstFreeOne() throws Exception {
		// 800012 already holds seat 1 in the room hash (the creator)
		String roomid = newRoom(1, 800012, 800011, 800013, 800014, 800015);
		// Five clients for a room of four seats.
		try (Client a = new Client(); Client b = new Client(); Client c = new Client(); Client d = new Client(); Client e = new Client()) {
			// 800011 joins first but gets seat 2, because the room hash already gives seat 1 to
			// the creator.
			assertEquals(2, seat(a.join(800011, roomid), 800011));
			assertEquals(1, seat(b.join(800012, roomid), 800012));
			assertEquals(3, seat(c.join(800013, roomid), 800013));
			assertEquals(4, seat(d.join(800014, roomid), 800014));
			// The fifth joiner to a full room answers 6.
			assertEquals(6, e.join(800015, roomid).getIntValue("result"));
			// players keeps the creator first, then the others in join order.
			assertEquals("[800012,800011,800013,800014]", Redis.use().hget("room:" + roomid, "players"));
			assertEquals("[1,2,3,4]", Redis.use().hget("room:" + roomid, "seats"));
			assertEquals("3", Redis.use().hget(AccountCache.genKey(800013), "seat"));
			// the others learn of a join
			assertEquals(1, a.event("player_join", 2000).getJSONObject("param").getJSONObject("player").getIntValue("seat"));
		}
	}

	@Test
	public void reconnectAnswersTheSameSeat() throws Exception {
		String roomid = newRoom(1, 800021, 800022);
		try (Client a = new Client(); Client b = new Client(); Client b2 = new Client()) {
			a.join(800021, roomid);
			assertEquals(2, seat(b.join(800022, roomid), 800022));
			assertEquals(0, b.call("ready", "{}").getIntValue("result"));
			// A second connection for the same uid gets the same seat and sees the ready flag set
			// on the first one.
			JSONObject again = b2.join(800022, roomid);
			assertEquals(2, seat(again, 800022));
			assertTrue(self(again, 800022).getBooleanValue("ready"));
			// the old connection is no longer the player's
			assertEquals(2, b.call("ready", "{}").getIntValue("result"));
			b2.close();
			// Closing the new connection pushes player_online with online false to the others.
			a.next(m -> "player_online".equals(m.getString("cmd")) && !m.getJSONObject("param").getBooleanValue("online"), 2000);
		}
	}

	@Test
	public void joinChecksSessionAndRoom() throws Exception {
		String roomid = newRoom(1, 800031);
		String other = newRoom(1, 800032);
		try (Client a = new Client()) {
			// ready before any join answers 2.
			assertEquals(2, a.call("ready", "{}").getIntValue("result"));
			// 829999 has no session hash, since newRoom never wrote one, and answers 3.
			assertEquals(3, a.join(829999, roomid).getIntValue("result"));
			// 800032's session names the other room, so joining this one answers 4.
			assertEquals(4, a.join(800032, roomid).getIntValue("result"));
			Redis.use().hset("room:" + other, "status", "3");
			// Once the room's status is 3, the join answers 5.
			assertEquals(5, a.join(800032, other).getIntValue("result"));
		}
	}

	/** the uid's entry in a join answer */
	static JSONObject self(JSONObject answer, int uid) {
		assertEquals(0, answer.getIntValue("result"));
		for (Object o : answer.getJSONObject("param").getJSONArray("info_list")) {
			if (((JSONObject) o).getIntValue("playerid") == uid) return (JSONObject) o;
		}
		return null;
	}

	static int seat(JSONObject answer, int uid) {
		return self(answer, uid).getIntValue("seat");
	}

	static void await(String key, String field, String value) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 seconds, then asserts on one final read.
		for (int i = 0; i < 100 && !value.equals(Redis.use().hget(key, field)); i++) Thread.sleep(50);
		assertEquals(value, Redis.use().hget(key, field));
	}
}
