/*
 * Runs paohuzi rounds end to end against a running TPServer with three TCP clients. start() sets
 * the system properties and boots the server on a subclass's port. joinRoom writes the account and
 * room hashes into Redis, then has each client join, and setDeck swaps the room's RoomCard on the
 * room's own thread to fix the deal. Tests send ready, tip and discard commands, wait for events
 * by cmd code, and check results, Redis match records, the room_rec_log table and club hp.
 * Subclasses turn off the piao and kawai tests through piao() and kawai().
 */
package extend.zp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.data.cache.AccountCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.game.GameServerTest.Client;
import com.game.MainServer;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.plugin.database.DataBase;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.permanent.TPServer;

import extend.zp.player.rule.RuleWeiHu;
import extend.zp.tip.Tip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Paohuzi as its clients play it: the README's game server (TPServer with extend.zp.EXMainServer), three players
 * over TCP. Each version (001_extend, zp2, 002_zp) runs these on its own port.
 */
public abstract class ZpGameServerCase {
	// a client sends the whole option set (002's room has no defaults of its own)
	static final String OPTIONS = "{\"mode\":2,\"tun\":0,\"fengding\":0,\"huangfan\":0,\"tinghu\":0,\"siqi\":0,\"duizifu\":0,"
			+ "\"tuanyuan\":0,\"hanghangxi\":0,\"jiaxingxing\":0,\"shuahou\":0,\"yuan\":0,\"back\":0,\"tianhu\":0,\"dihu\":0,"
			+ "\"haihu\":0,\"kawai\":0,\"ming_tang\":0,\"hao_config\":0,\"zhuang_di_hu\":0";
	/**
	 * Set once by start(). uid is a base to which each test adds its own offsets, so players from
	 * different tests do not collide.
	 */
	static int port;
	static String svr;
	static int uid;
	/**
	 * Id of the room made by the most recent joinRoom call.
	 */
	String roomid;
	// 亲友圈 0 个人房间
	int group;

	public static void start(int port, String svr, int uid) {
		ZpGameServerCase.port = port;
		ZpGameServerCase.svr = svr;
		ZpGameServerCase.uid = uid;
		// The properties are set before TPServer.me().start(). entrust.timeout is lowered by the
		// entrust test and restored to this 15000 afterwards.
		System.setProperty("permanent.port", String.valueOf(port));
		System.setProperty("permanent.server_key", svr);
		System.setProperty("permanent.extension", "extend.zp.EXMainServer");
		System.setProperty("entrust.timeout", "15000");
		TPServer.me().start();
	}

	/** the version has the piao step (2031/1015/2032) */
	protected boolean piao() {
		return true;
	}

	/** the version has the kawai option */
	protected boolean kawai() {
		return true;
	}

	/** accounts as the login web writes them and a paohuzi room as room/create_room makes it; the players join */
	List<Client> joinRoom(int times, String options, int... uids) throws Exception {
		// Pops an id from the right of free_room and pushes it back on the left, so the pool keeps
		// its size and rotates; consecutive calls get different ids unless the pool holds one.
		roomid = Redis.use("group1_db1").rpop("free_room");
		Redis.use("group1_db1").lpush("free_room", roomid);
		for (int id : uids) {
			Map<String, String> acc = new HashMap<>();
			acc.put("id", String.valueOf(id));
			acc.put("nick", "zp" + id);
			acc.put("room", "room:" + roomid);
			// Each account's room field points at the room hash written below.
			Redis.use().hmset(AccountCache.genKey(id), acc);
		}
		Map<String, String> room = new HashMap<>();
		room.put("id", roomid);
		room.put("owner", AccountCache.genKey(uids[0]));
		room.put("svr", svr);
		// create_time in seconds; the military record key is built from it later.
		room.put("create_time", String.valueOf(System.currentTimeMillis() / 1000));
		room.put("maxPlayers", "3");
		room.put("times", String.valueOf(times));
		room.put("status", "0");
		room.put("options", options);
		room.put("game", "22");
		room.put("group", String.valueOf(group));
		room.put("round", "0");
		room.put("players", "[]");
		room.put("seats", "[]");
		try (Jedis jedis = Redis.use().getJedis()) {
			// Deleting first removes any fields left by an earlier room with this id.
			jedis.del("room:" + roomid);
			jedis.hmset("room:" + roomid, room);
		}
		List<Client> clients = new ArrayList<>();
		for (int id : uids) {
			Client c = new Client(port);
			clients.add(c);
			// Each join must answer result 0. Clients stay in uids order, so c.get(0) is the
			// owner, uids[0].
			assertEquals(0, c.join(id, roomid).getIntValue("result"));
		}
		return clients;
	}

	/** the room hash's status once the server has written it */
	void await(String status) throws InterruptedException {
		// Polls every 50 ms, at most 100 times (about 5 s), then asserts on the last value read.
		for (int i = 0; i < 100 && !status.equals(Redis.use().hget("room:" + roomid, "status")); i++) Thread.sleep(50);
		assertEquals(status, Redis.use().hget("room:" + roomid, "status"));
	}

	static EXRoom room(String roomid) {
		return (EXRoom) MainServer.instance.roomMap.get(roomid);
	}

	/** a deal set up for the test: the hands in the order the room deals them, then the wall */
	static class Deck extends RoomCard {
		/**
		 * Hands are stored in playerMapById iteration order; each deal() removes the first
		 * remaining one.
		 */
		final List<List<Integer>> hands = new ArrayList<>();
		final List<Integer> wall;

		Deck(EXRoom room, Map<Integer, List<Integer>> bySeat, List<Integer> wall) {
			super(room);
			for (com.game.data.Player p : room.playerMapById.values()) {
				hands.add(bySeat.get(p.seat));
			}
			this.wall = wall;
		}

		@Override
		public void init() {
			// The wall becomes exactly the given list.
			cardList.clear();
			cardList.addAll(wall);
		}

		@Override
		public ArrayList<Integer> deal() {
			// Copies the hand. Calling deal more times than there are hands throws, because
			// remove(0) runs on an empty list.
			return new ArrayList<>(hands.remove(0));
		}

		// the banker's twentieth card comes from the wall
		@Override
		public ArrayList<Integer> dealBanker() {
			// 19 hand cards plus one popped from the wall make the banker's 20; in
			// setBankerWinsDeck that card is the wall's leading 105.
			ArrayList<Integer> cards = deal();
			cards.add(pop());
			return cards;
		}
	}

	static void setDeck(String roomid, RoomCard deck) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The swap runs on the room's queue rather than on the JUnit thread; the test waits up to
		// 5 s for it.
		room(roomid).enqueueRunnable(() -> {
			room(roomid).card = deck;
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** the banker (seat 1) wins on his first card */
	static void setBankerWinsDeck(String roomid) throws InterruptedException {
		Map<Integer, List<Integer>> hands = new HashMap<>();
		// 2-7-10 x4 (12 reds), 105 x2 for the banker's 105, 201 x3, the pair of 203
		hands.put(1, Arrays.asList(102, 107, 110, 102, 107, 110, 202, 207, 210, 202, 207, 210, 105, 105, 201, 201, 201, 203, 203));
		// no triples, seven pairs: no win on the 105
		hands.put(2, Arrays.asList(101, 101, 103, 103, 104, 104, 106, 106, 108, 108, 109, 204, 205, 205, 206, 206, 208, 209, 110));
		hands.put(3, Arrays.asList(101, 103, 104, 104, 106, 106, 108, 108, 109, 109, 204, 204, 208, 208, 209, 209, 203, 205, 206));
		// Seat 1 gets the 105 as its twentieth card from the front of this wall.
		setDeck(roomid, new Deck(room(roomid), hands, Arrays.asList(105, 101, 102, 103, 104, 105, 106, 107, 108, 109)));
	}

	static String layout(List<Integer> cards) {
		// For [102, 107], builds {"card_list":[{"card":102},{"card":107}]}.
		StringBuilder sb = new StringBuilder("{\"card_list\":[");
		for (int i = 0; i < cards.size(); i++) {
			sb.append(i == 0 ? "" : ",").append("{\"card\":").append(cards.get(i)).append("}");
		}
		return sb.append("]}").toString();
	}

	static List<Integer> list(JSONArray a) {
		// Copies into a growable list so callers can add to it.
		return new ArrayList<>(a.toJavaList(Integer.class));
	}

	static JSONObject info(JSONObject result, int seat) {
		// Returns the entry for that seat, or null if no entry has it.
		for (Object o : result.getJSONArray("info_list")) {
			if (((JSONObject) o).getIntValue("seat") == seat) return (JSONObject) o;
		}
		return null;
	}

	@Test
	public void theBankerWinsOnHisFirstCardAndTheMatchIsRecorded() throws Exception {
		int[] uids = { uid + 1, uid + 2, uid + 3 };
		List<Client> c = joinRoom(1, OPTIONS + "}", uids);
		setBankerWinsDeck(roomid);
		try {
			for (Client x : c) assertEquals(0, x.call("ready", "{}").getIntValue("result"));
			// The 811 event gives seat 2's 19-card hand and the banker seat.
			JSONObject deal = c.get(1).event("811", 5000).getJSONObject("param");
			assertEquals(1, deal.getIntValue("bank_seat"));
			List<Integer> hand = list(deal.getJSONArray("card_list"));
			assertEquals(19, hand.size());
			// a layout of the hand is kept; one that is not the hand answers 3005
			c.get(1).send("613", layout(hand));
			// Waits for either a reply with a result or a 3005 message. A full layout gets the 613
			// reply and is stored under the key "2" in paiXing.
			assertEquals("613", c.get(1).next(m -> m.containsKey("result") || "3005".equals(m.getString("cmd")), 5000).getString("cmd"));
			assertNotNull(room(roomid).paiXing.getTArray("2"));
			c.get(1).send("613", layout(hand.subList(1, 19)));
			assertEquals("3005", c.get(1).next(m -> m.containsKey("result") || "3005".equals(m.getString("cmd")), 5000).getString("cmd"));

			// 天胡: the banker's tip after the first card is shown
			JSONArray tips = c.get(0).event("814", 5000).getJSONObject("param").getJSONArray("tip_list");
			JSONObject win = tips.getJSONObject(0);
			// The banker's first tip is type 8. Taking it with 612 ends the round, so 816 names
			// seat 1 and 817 carries the type 1 total.
			assertEquals(8, win.getIntValue("type"));
			assertEquals(0, c.get(0).call("612", "{\"id\":" + win.getIntValue("id") + "}").getIntValue("result"));
			assertEquals(1, c.get(2).event("816", 5000).getJSONObject("param").getIntValue("seat"));
			JSONObject total = c.get(2).event("817", 5000).getJSONObject("param");
			assertEquals(1, total.getIntValue("type"));
			JSONObject result = total.getJSONObject("result");
			assertFalse(result.getBooleanValue("liuju"));
			JSONObject winner = info(result, 1);
			assertTrue(winner.getBooleanValue("is_win"));
			assertTrue(winner.getIntValue("hu_xi") >= 8);
			assertFalse(winner.getJSONArray("mingtang").isEmpty());
			assertEquals(7, winner.getJSONArray("cardList").size());
			int score = winner.getIntValue("round_score");
			assertTrue(score > 0);
			// Each loser pays half the winner's score; a round score of 10 makes seat 2's -5.
			assertEquals(-score / 2, info(result, 2).getIntValue("round_score"));

			// the match in the records the login web reads
			await("3");
			// The record key joins the room id and the hash's create_time.
			String rec_key = "military:" + roomid + ":" + Redis.use().hget("room:" + roomid, "create_time");
			try (Jedis jedis5 = Redis.use("group1_db5").getJedis()) {
				ITObject military = Utility.getMilitaryList(jedis5, rec_key, null);
				assertEquals(1, (int) military.getInt("round"));
				assertEquals(3, military.getTArray("info").size());
				assertTrue(jedis5.hget(rec_key, "rec_1").contains("ChangePaiXing"));
			}
			// room_rec_log holds one row per player, so three rows.
			assertEquals(3, DataBase.use().executeQueryByTArray("select uid from room_rec_log where rec_key='" + rec_key + "'").size());
		} finally {
			for (Client x : c) x.close();
		}
	}

	@Test
	public void aClubRoomCapsAndSettlesHpOnlyWhereItPlaysForHp() throws Exception {
		// Makes the rooms club rooms; the field stays set for both passes of the loop.
		group = 9903;
		for (int hp = 0; hp <= 1; hp++) {
			int[] uids = { uid + 41 + 3 * hp, uid + 42 + 3 * hp, uid + 43 + 3 * hp };
			// Each player starts with 4 hp. Pass 0 has no hpData, and pass 1 plays for hp at times
			// 2.
			for (int id : uids) Redis.use("group1_db10").hset(GroupMemberCache.genKey(group, id), "hp", "4");
			List<Client> c = joinRoom(1, OPTIONS + (hp == 1 ? ",\"hpData\":{\"times\":2}}" : "}"), uids);
			setBankerWinsDeck(roomid);
			try {
				for (Client x : c) assertEquals(0, x.call("ready", "{}").getIntValue("result"));
				JSONObject win = c.get(0).event("814", 5000).getJSONObject("param").getJSONArray("tip_list").getJSONObject(0);
				c.get(0).call("612", "{\"id\":" + win.getIntValue("id") + "}");
				JSONObject result = c.get(1).event("817", 5000).getJSONObject("param").getJSONObject("result");
				JSONObject winner = info(result, 1), loser = info(result, 2);
				await("3");
				if (hp == 0) {
					// as in a room of the login web: no cap, no hp
					assertEquals(-winner.getIntValue("round_score") / 2, loser.getIntValue("round_score"));
					assertTrue(loser.getIntValue("round_score") < -4);
					assertFalse(loser.containsKey("hp"));
					assertEquals("4", Redis.use("group1_db10").hget(GroupMemberCache.genKey(group, uids[1]), "hp"));
				} else {
					// a loser pays his 4 hp (2 points at times 2); hp moves by the round score times 2
					assertEquals(-2, loser.getIntValue("round_score"));
					assertEquals(4, winner.getIntValue("round_score"));
					assertEquals(0, loser.getIntValue("hp"));
					assertEquals(12, winner.getIntValue("hp"));
					assertEquals("0", Redis.use("group1_db10").hget(GroupMemberCache.genKey(group, uids[1]), "hp"));
					assertEquals("12", Redis.use("group1_db10").hget(GroupMemberCache.genKey(group, uids[0]), "hp"));
				}
			} finally {
				for (Client x : c) x.close();
			}
		}
	}

	/** seat 2 holds a pair of 203 and draws the third, which wins with the pair of 105: is 偎胡 offered? */
	static boolean weiHu(String roomid) throws InterruptedException {
		// A one-element array lets the lambda report its result, which it could not do through a
		// plain local.
		boolean[] weiHu = new boolean[1];
		CountDownLatch done = new CountDownLatch(1);
		room(roomid).enqueueRunnable(() -> {
			EXPlayer p = (EXPlayer) room(roomid).playerMapBySeat.get(2);
			p.cardInhand = new ArrayList<>(Arrays.asList(101, 102, 103, 102, 107, 110, 202, 207, 210, 201, 201, 201, 105, 105, 203, 203));
			// Seat 2 gets a kan of 209 and its meld. Drawing the third 203 completes the hand with
			// the pair of 105, and the DRAW conditions then build the tips.
			p.kanGroup.add(new int[] { 209, 209, 209 });
			p.opCardList.add(new OpCard(3, 209, 209, 209, 3, true, 0, 0));
			room(roomid).activeSeat = 2;
			p.drawCard = 203;
			EXMainServer.playerRuleMgr.conditionEx(PlayerRuleManager.DRAW, p);
			// ORs together every tip whose rule is RuleWeiHu.
			for (Tip t : p.tipMgr.tipMap.values()) weiHu[0] |= t.rule instanceof RuleWeiHu;
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		return weiHu[0];
	}

	@Test
	public void eachRoomPlaysWithItsOwnKawai() throws Exception {
		Assume.assumeTrue(kawai());
		List<Client> c = joinRoom(1, OPTIONS.replace("\"kawai\":0", "\"kawai\":1") + "}", uid + 61, uid + 62, uid + 63);
		String liu = roomid;
		// a kawai 0 room made after it
		c.addAll(joinRoom(1, OPTIONS + "}", uid + 64, uid + 65, uid + 66));
		try {
			// Both rooms are alive at once. The kawai 1 room offers no wei hu while the later
			// kawai 0 room does, so the option is read per room.
			assertFalse(weiHu(liu));
			assertTrue(weiHu(roomid));
		} finally {
			for (Client x : c) x.close();
		}
	}

	/** a client that takes the weightest tip and discards the first card of its hand the server accepts; moves gets the 815s */
	static JSONObject play(Client c, int seat, List<String> moves) throws InterruptedException {
		// The hand is filled from 811 and this seat's own 821 events and is never shrunk. Each 813
		// sends the next card by rotating an index through it.
		List<Integer> hand = new ArrayList<>();
		int[] next = { 0 };
		return c.next(m -> {
			JSONObject p = m.getJSONObject("param");
			String cmd = m.getString("cmd");
			if (m.containsKey("result")) {
				// Any reply with a result must be 0, or the assertion fails inside the reader.
				assertEquals(0, m.getIntValue("result"));
			} else if (cmd.equals("811")) {
				hand.addAll(list(p.getJSONArray("card_list")));
			} else if (cmd.equals("815")) {
				moves.add(move(p));
			} else if (cmd.equals("821") && p.getIntValue("seat") == seat) {
				hand.add(p.getIntValue("card"));
			} else if (cmd.equals("813")) {
				c.send("611", "{\"card\":" + hand.get(next[0]++ % hand.size()) + "}");
			} else if (cmd.equals("814")) {
				// Takes the tip with the highest weight; on a tie the earlier tip stays.
				JSONObject best = null;
				for (Object o : p.getJSONArray("tip_list")) {
					JSONObject tip = (JSONObject) o;
					if (best == null || tip.getIntValue("weight") > best.getIntValue("weight")) best = tip;
				}
				c.send("612", "{\"id\":" + best.getIntValue("id") + "}");
			}
			// Stops at the first 817 event that is not a reply, or after 60 s.
			return cmd.equals("817") && !m.containsKey("result");
		}, 60000).getJSONObject("param");
	}

	static String move(JSONObject action) {
		// Formats a move as its type, card and opcard array separated by spaces, so server events
		// and playback entries compare as strings.
		return action.getIntValue("type") + " " + action.getIntValue("card") + " " + action.getJSONArray("opcard");
	}

	@Test
	public void playersDiscardAndClaimUntilTheHandEnds() throws Exception {
		List<Client> c = joinRoom(1, OPTIONS + "}", uid + 11, uid + 12, uid + 13);
		// the same shuffle every run
		setDeck(roomid, new RoomCard(room(roomid)) {
			@Override
			public void init() {
				super.init();
				Collections.sort(cardList);
				Collections.shuffle(cardList, new Random(3));
			}
		});
		// Each client plays on its own thread; only seat 1 collects the 815 moves.
		ExecutorService pool = Executors.newFixedThreadPool(3);
		List<String> moves = new ArrayList<>();
		try {
			for (Client x : c) assertEquals(0, x.call("ready", "{}").getIntValue("result"));
			List<Future<JSONObject>> ends = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				Client x = c.get(i);
				int seat = i + 1;
				ends.add(pool.submit(() -> play(x, seat, seat == 1 ? moves : new ArrayList<>())));
			}
			// Seat 1's future supplies the result; the other futures are also awaited so every
			// client has reached 817.
			JSONObject result = ends.get(0).get(70, TimeUnit.SECONDS).getJSONObject("result");
			for (Future<JSONObject> f : ends) f.get(70, TimeUnit.SECONDS);
			assertEquals(3, result.getJSONArray("info_list").size());
			assertFalse(result.getJSONArray("throw_card").isEmpty());
			// this deal ends with seat 1 winning on a drawn 205
			assertFalse(result.getBooleanValue("liuju"));
			JSONObject winner = info(result, 1);
			assertTrue(winner.getBooleanValue("is_win"));
			assertEquals(205, winner.getIntValue("win_card"));
			assertTrue(winner.getIntValue("round_score") > 0);

			// the playback holds each move as its 815 showed it, chi and pong with their cards
			await("3");
			String rec_key = "military:" + roomid + ":" + Redis.use().hget("room:" + roomid, "create_time");
			List<String> saved = new ArrayList<>();
			// Keeps only the Action commands from the playback record and formats them like the
			// 815 events, in the same order.
			for (Object o : JSON.parseObject(Redis.use("group1_db5").hget(rec_key, "rec_1")).getJSONArray("cmdList")) {
				if ("Action".equals(((JSONObject) o).getString("cmd"))) saved.add(move(((JSONObject) o).getJSONObject("data")));
			}
			assertEquals(moves, saved);
			// At least one move is of type 1 or 2.
			assertTrue(moves.toString(), moves.stream().anyMatch(m -> m.startsWith("1 ") || m.startsWith("2 ")));
		} finally {
			pool.shutdownNow();
			for (Client x : c) x.close();
		}
	}

	@Test
	public void entrustPlaysTheMatchWhenNobodyMoves() throws Exception {
		List<Client> c = joinRoom(2, OPTIONS + "}", uid + 21, uid + 22, uid + 23);
		// The timeout is lowered only after the players have joined and is restored in finally.
		System.setProperty("entrust.timeout", "20");
		try {
			for (int round = 1; round <= 2; round++) {
				for (Client x : c) assertEquals(0, x.call("ready", "{}").getIntValue("result"));
				for (Client x : c) x.event("811", 5000);
				// The first round's 817 has type 0 and the last round's has type 1; the room hash
				// then shows round 2.
				for (Client x : c) assertEquals(round == 1 ? 0 : 1, x.event("817", 60000).getJSONObject("param").getIntValue("type"));
			}
			await("3");
			assertEquals("2", Redis.use().hget("room:" + roomid, "round"));
		} finally {
			System.setProperty("entrust.timeout", "15000");
			for (Client x : c) x.close();
		}
	}

	@Test
	public void piaoIsChosenBeforeTheDeal() throws Exception {
		Assume.assumeTrue(piao());
		// With piao 3, each client receives 2031 with piao 3 and answers 1015 with its index 0, 1
		// or 2.
		List<Client> c = joinRoom(1, OPTIONS + ",\"piao\":3}", uid + 31, uid + 32, uid + 33);
		try {
			for (Client x : c) assertEquals(0, x.call("ready", "{}").getIntValue("result"));
			for (int i = 0; i < 3; i++) {
				assertEquals(3, c.get(i).event("2031", 5000).getJSONObject("param").getIntValue("piao"));
				c.get(i).send("1015", "{\"piao\":" + i + "}");
			}
			Map<Integer, Integer> piao = new HashMap<>();
			for (int i = 0; i < 3; i++) {
				// Client 0 receives all three seats' 2032 choices. The HashMap prints the small
				// Integer keys in ascending order, which gives {1=0, 2=1, 3=2}; the deal of 19
				// cards follows.
				JSONObject p = c.get(0).event("2032", 5000).getJSONObject("param");
				piao.put(p.getIntValue("seat"), p.getIntValue("piao"));
			}
			assertEquals("{1=0, 2=1, 3=2}", piao.toString());
			assertEquals(19, c.get(2).event("811", 5000).getJSONObject("param").getJSONArray("card_list").size());
			assertEquals(2, ((EXPlayer) room(roomid).playerMapBySeat.get(3)).piao);
		} finally {
			for (Client x : c) x.close();
		}
	}
}
