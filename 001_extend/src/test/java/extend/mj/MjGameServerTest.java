/*
 * Plays one scripted hand of the mahjong extension on its own server at 17102, with four TCP
 * clients joining a room made by GameServerTest.newRoom. Deck replaces the room's card source, so
 * each seat gets a fixed hand and draws come off a fixed wall. It is installed on the room's own
 * queue before anyone readies, so the deal uses it. tip answers a pushed tip list by picking the
 * entry of a wanted group_type. The test then follows every action through to the result and the
 * totals.
 */
package extend.mj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.game.GameServerTest;
import com.game.GameServerTest.Client;
import com.game.MainServer;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.permanent.TPServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Changsha mahjong as its clients play it: the README's game server (TPServer with extend.mj.EXMainServer) on
 * port 17102, four players over TCP.
 */
public class MjGameServerTest {
	static final int PORT = 17102;

	@BeforeClass
	public static void startServer() {
		System.setProperty("permanent.port", String.valueOf(PORT));
		System.setProperty("permanent.server_key", "mj_t_svr");
		System.setProperty("permanent.extension", "extend.mj.EXMainServer");
		TPServer.me().start();
	}

	/** a wall set up for the test: each seat gets its hand, draws come from the wall in order */
	static class Deck extends RoomCard {
		/**
		 * Hands keyed by seat, filled before ready.
		 */
		final Map<Integer, List<Integer>> hands = new HashMap<>();
		final List<Integer> wall;

		Deck(EXRoom room, List<Integer> wall) {
			super(room);
			this.wall = wall;
		}

		@Override
		public void init() {
			// Each init refills the pile with the scripted wall, so draws follow its order.
			cardList.clear();
			cardList.addAll(wall);
		}

		@Override
		public List<Integer> deal(EXPlayer player, int num) {
			// num is ignored, and each seat gets a copy of its whole listed hand.
			return new ArrayList<>(hands.get(player.seat));
		}
	}

	static List<Client> join(String roomid, int... uids) throws Exception {
		List<Client> clients = new ArrayList<>();
		for (int uid : uids) {
			Client c = new Client(PORT);
			clients.add(c);
			assertEquals(0, c.join(uid, roomid).getIntValue("result"));
		}
		return clients;
	}

	static JSONObject tip(Client c, int group_type) throws InterruptedException {
		JSONArray tips = c.event("814", 5000).getJSONObject("param").getJSONArray("tip_list");
		for (int i = 0; i < tips.size(); i++) {
			if (tips.getJSONObject(i).getIntValue("group_type") == group_type) {
				// Answers with the chosen tip's id.
				return c.call("612", "{\"id\":" + tips.getJSONObject(i).getIntValue("id") + "}");
			}
		}
		throw new AssertionError("no tip " + group_type + " in " + tips);
	}

	static JSONObject param(Client c, String cmd) throws InterruptedException {
		return c.event(cmd, 5000).getJSONObject("param");
	}

	@Test
	public void aDealtHandIsPlayedWithQSChowPongKongToASelfDrawnWin() throws Exception {
		// A one-minute entrust timeout, so no one is played for while the test acts.
		System.setProperty("entrust.timeout", "60000");
		String roomid = GameServerTest.newRoom(1, 830001, 830002, 830003, 830004);
		// Replaces newRoom's options to turn kan_chi on.
		Redis.use().hset("room:" + roomid, "options", "{\"kan_chi\":true,\"difen_score\":1}");
		List<Client> c = join(roomid, 830001, 830002, 830003, 830004);
		try {
			EXRoom room = (EXRoom) MainServer.instance.roomMap.get(roomid);
			Deck deck = new Deck(room, cards(208, 102, 103, 108, 109, 201, 202, 209, 302, 303));
			deck.hands.put(1, cards(204, 101, 103, 105, 109, 202, 206, 209, 302, 303, 304, 306, 308, 102));
			// 六六顺
			deck.hands.put(2, cards(106, 106, 106, 305, 305, 305, 205, 206, 301, 201, 207, 307, 104));
			deck.hands.put(3, cards(107, 107, 107, 201, 202, 203, 304, 305, 306, 307, 308, 309, 208));
			deck.hands.put(4, cards(301, 301, 107, 101, 108, 203, 205, 209, 302, 304, 306, 309, 104));
			CountDownLatch set = new CountDownLatch(1);
			// The fields are set on the room's own queue, and the latch holds the test until that
			// has run, so ready cannot deal from the old cards.
			room.enqueueRunnable(() -> {
				room.card = deck;
				room.bankerSeat = 1;
				set.countDown();
			});
			assertTrue(set.await(5, TimeUnit.SECONDS));
			for (Client x : c) assertEquals(0, x.call("ready", "{}").getIntValue("result"));
			// The banker, seat 1, is listed with 14 cards and receives all of them.
			assertEquals(14, param(c.get(0), "811").getJSONArray("card_list").size());
			// 起手胡
			param(c.get(1), "822");
			c.get(1).call("612", "{\"id\":1}");
			assertEquals(2, param(c.get(0), "823").getIntValue("seat"));
			param(c.get(0), "813");
			// 手上没有的牌不能打
			assertEquals(0, c.get(0).call("611", "{\"card\":107}").getIntValue("result"));
			c.get(0).call("611", "{\"card\":204}");
			// Seat 2 sees 204, the card played after the refused one.
			assertEquals(204, param(c.get(1), "812").getIntValue("card"));
			// 事件在应答之前到: 动作后直接出牌
			tip(c.get(1), 1);
			// Seat 1 receives an 815 for each action taken, and its type matches the group_type
			// picked: 1, then 2, then 3.
			assertEquals(1, param(c.get(0), "815").getIntValue("type"));
			c.get(1).call("611", "{\"card\":301}");
			tip(c.get(3), 2);
			assertEquals(2, param(c.get(0), "815").getIntValue("type"));
			c.get(3).call("611", "{\"card\":107}");
			// 明杠补张 摸到208自摸
			tip(c.get(2), 3);
			assertEquals(3, param(c.get(0), "815").getIntValue("type"));
			// The wall starts with 208, so that is the card the kong draws.
			assertEquals(3, param(c.get(0), "819").getIntValue("seat"));
			c.get(2).call("612", "{\"id\":1}");
			assertEquals(3, param(c.get(0), "816").getIntValue("seat"));
			JSONObject result = param(c.get(0), "817");
			assertEquals(1, result.getIntValue("type"));
			for (Object o : result.getJSONObject("result").getJSONArray("info_list")) {
				JSONObject info = (JSONObject) o;
				// Only seat 3 is marked as the winner.
				assertEquals(info.getIntValue("seat") == 3, info.getBooleanValue("is_win"));
			}
			// total_result comes with this result and holds all four players, since the room was
			// made for one round.
			assertEquals(4, result.getJSONObject("total_result").getJSONArray("info_list").size());
		} finally {
			for (Client x : c) x.close();
		}
	}

	static List<Integer> cards(Integer... cards) {
		return new ArrayList<>(Arrays.asList(cards));
	}
}
