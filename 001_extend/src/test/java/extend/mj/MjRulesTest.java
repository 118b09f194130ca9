/*
 * Checks mahjong rules on an in-memory four-seat room instead of a live server. room(options)
 * builds the room and replaces the shared static controller and rule manager, hand() sets each
 * seat's cards, and discard/draw/choose drive each player's state machine with the commands a
 * client would send. The tests then assert on tips, state classes, melds, scores and the banker
 * seat, while the pattern checks in Paixing are called directly. Each room uses the same id, so
 * one @AfterClass hook deletes its Redis records once all tests have run.
 */
package extend.mj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.game.Global;
import com.game.player.state.PlayerPauseState;
import com.game.player.state.PlayerWaitState;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.redis.Redis;

import extend.mj.player.state.EXPlayerDiscardState;
import extend.mj.player.state.EXPlayerDrawState;
import extend.mj.player.state.EXPlayerOpenKongState;
import extend.mj.player.state.EXPlayerOpenKongStateClosure;
import extend.mj.room.state.EXRoomSetpState;
import extend.mj.tip.Tip;
import extend.mj.uitl.Paixing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The rules a hand rests on, on a room with set hands: win patterns, arbitration between actions, kongs, haidi,
 * niao and scoring.
 */
public class MjRulesTest {
	/**
	 * Room id shared by every test; dropRecords deletes the "room:" hash and the military record
	 * with suffix ":0" stored under this id.
	 */
	static final String ROOM = "mj_rules_t";

	@AfterClass
	public static void dropRecords() {
		// Both connections are closed by try-with-resources; the second comes from the
		// "group1_db5" pool, where the military record is kept.
		try (Jedis jedis = Redis.use().getJedis(); Jedis jedis5 = Redis.use("group1_db5").getJedis()) {
			jedis.del("room:" + ROOM);
			jedis5.del("military:" + ROOM + ":0");
		}
	}

	static EXRoom room(String options) {
		// Each call installs a new controller and rule manager, so no state from an earlier test's
		// room carries over; Global.gameCtr must point at the same controller as
		// EXMainServer.gameCtr.
		EXMainServer.gameCtr = new EXGameController();
		Global.gameCtr = EXMainServer.gameCtr;
		EXMainServer.playerRuleMgr = new PlayerRuleManager();
		Map<String, String> map = new HashMap<>();
		map.put("options", options);
		map.put("maxPlayers", "4");
		map.put("times", "99");
		EXRoom room = new EXRoom(ROOM, map);
		room.isEntrust = false;
		// Builds the seat ring: nextSeat = seat % 4 + 1 and lastSeat = (seat + 2) % 4 + 1, so seat
		// 1 has next 2 and last 4, and seat 4 has next 1 and last 3.
		for (int seat = 1; seat <= 4; seat++) {
			EXPlayer p = new EXPlayer(830100 + seat, room, "{user}:" + (830100 + seat));
			p.seat = seat;
			p.nextSeat = seat % 4 + 1;
			p.lastSeat = (seat + 2) % 4 + 1;
			room.playerMapById.put(p.playerid, p);
			room.playerMapBySeat.put(seat, p);
		}
		// Seat 1 starts as banker. The bankerSeat assertions after a win compare against this
		// starting value.
		room.bankerSeat = 1;
		room.isplaying = true;
		room.playBackData = new EXPlayBack(room);
		return room;
	}

	/**
	 * Returns a growable ArrayList, unlike Arrays.asList, because play adds cards to hands and
	 * walls and removes cards from them.
	 */
	static List<Integer> cards(int... c) {
		List<Integer> list = new ArrayList<>();
		for (int x : c) list.add(x);
		return list;
	}

	/**
	 * Replaces the seat's whole hand but keeps the player object that room() created.
	 */
	static EXPlayer hand(EXRoom room, int seat, int... c) {
		EXPlayer p = (EXPlayer) room.playerMapBySeat.get(seat);
		p.cardInhand = cards(c);
		return p;
	}

	/**
	 * Wraps one int under the given key and executes the command on the player's own state
	 * machine.
	 */
	static void send(EXPlayer p, String cmd, String key, int value) {
		ITObject param = TObject.newInstance();
		param.putInt(key, value);
		p.stateMachine.execute(cmd, 0, param);
	}

	/** chooses the offered tip of that group_type (1 chow, 2 pong, 3 kong, 4 open kong, 5 win, 6 QS/ZT) */
	static Tip choose(EXPlayer p, int group_type) {
		// Takes the first tip of that type that tipMap.values() yields and sends its id. If none
		// is offered, fails with the ids that were offered.
		for (Tip tip : p.tipMgr.tipMap.values()) {
			if (tip.group_type == group_type) {
				send(p, "action", "id", tip.id);
				return tip;
			}
		}
		throw new AssertionError(p + " was not offered " + group_type + ": " + p.tipMgr.tipMap.keySet());
	}

	/**
	 * Makes the seat active and puts the player straight into the discard state, skipping the
	 * draw, before the discard command is sent.
	 */
	static void discard(EXRoom room, EXPlayer p, int card) {
		EXMainServer.gameCtr.changeActiveSeat(room, p.seat);
		p.stateMachine.changeState(Global.getState(EXPlayerDiscardState.class));
		send(p, "discard", "card", card);
	}

	/**
	 * Appends to the end of the wall before the draw state is entered; draws take cards from the
	 * front. In zhongTuSiXi, draw(p3, 208, 301, 302) on an empty wall gives drawCard 208, the kong
	 * replacement 301, and leaves [302].
	 */
	static void draw(EXRoom room, EXPlayer p, int... wall) {
		room.card.cardList.addAll(cards(wall));
		EXMainServer.gameCtr.changeActiveSeat(room, p.seat);
		p.stateMachine.changeState(Global.getState(EXPlayerDrawState.class));
	}

	@Test
	public void winPatterns() {
		// checkWin records each win type it finds in map. The boolean decides whether the pair
		// must be a 2, 5 or 8: the same hand with a 303 pair fails when it is true and wins when
		// it is false.
		Map<Integer, WinCardType> map = new HashMap<>();
		List<OpCard> none = new ArrayList<>();
		// 小胡要2 5 8做将
		assertTrue(Paixing.checkWin(map, none, cards(101, 102, 103, 204, 205, 206, 301, 302, 303, 107, 108, 109, 205), 205, true, 1));
		assertEquals(1, map.get(WinCardType.XIAOHU).score);
		assertFalse(Paixing.checkWin(new HashMap<>(), none, cards(101, 102, 103, 204, 205, 206, 301, 302, 303, 107, 108, 109, 303), 303, true, 1));
		assertTrue(Paixing.checkWin(new HashMap<>(), none, cards(101, 102, 103, 204, 205, 206, 301, 302, 303, 107, 108, 109, 303), 303, false, 1));
		// 清一色不要将
		map.clear();
		assertTrue(Paixing.checkWin(map, none, cards(201, 202, 203, 204, 205, 206, 207, 208, 209, 201, 202, 203, 209), 209, true, 1));
		assertEquals(map.toString(), 1, map.size());
		assertTrue(map.containsKey(WinCardType.QINGYISE));
		// 豪华七小对
		map.clear();
		assertTrue(Paixing.checkWin(map, none, cards(101, 101, 101, 101, 102, 102, 203, 203, 205, 205, 306, 306, 309), 309, true, 1));
		assertEquals(2, map.get(WinCardType.QIXIAODUI).value);
		// 碰碰胡 将将胡
		map.clear();
		assertTrue(Paixing.checkWin(map, none, cards(101, 101, 101, 204, 204, 204, 307, 307, 307, 109, 109, 109, 303), 303, true, 1));
		assertEquals(map.keySet(), new HashSet<>(Arrays.asList(WinCardType.PENGPENGHU)));
		map.clear();
		assertTrue(Paixing.checkWin(map, none, cards(102, 105, 108, 202, 205, 208, 302, 305, 308, 102, 105, 108, 202), 202, true, 1));
		assertTrue(map.containsKey(WinCardType.JIANGJIANGHU));
		// 全求人: 吃碰了四组 单吊
		map.clear();
		// Four melds (two pongs, one chow, one kong, using choose's type numbers) leave one card
		// in hand, which wins as a single wait on 303.
		List<OpCard> four = Arrays.asList(new OpCard(2, 101), new OpCard(2, 204), new OpCard(1, 305), new OpCard(3, 109));
		assertTrue(Paixing.checkWin(map, four, cards(303), 303, true, 1));
		assertEquals(10, map.get(WinCardType.QUANQIUREN).score);
		// 天听: 发牌后听牌
		assertTrue(Paixing.tingCheck(none, cards(101, 102, 103, 204, 205, 206, 301, 302, 303, 107, 108, 109, 205)));
		// The broken runs 101-102-104 and 204-205-207 leave this hand not ready.
		assertFalse(Paixing.tingCheck(none, cards(101, 102, 104, 204, 205, 207, 301, 302, 303, 107, 108, 109, 205)));
		// 起手: 六六顺 大四喜 中途四喜不算摸到的牌
		ITObject config = TObject.newInstance();
		config.putBoolean("zhongtusixi", true);
		map.clear();
		Paixing.qs_check(map, cards(101, 101, 101, 101, 202, 202, 202, 305, 306, 307, 208, 209, 201), config, 1);
		assertEquals(1, map.get(WinCardType.TYPE_DASIXI).value);
		assertEquals(1, map.get(WinCardType.TYPE_LIULIUSHUN).value);
		map.clear();
		// The mid-game check is given only the four cards, the drawn 101 and an empty set.
		Paixing.zt_check(map, cards(101, 101, 101, 202), config, 101, new HashSet<>(), 1);
		assertTrue(map.containsKey(WinCardType.TYPE_DASIXI));
	}

	@Test
	public void pongBeatsChowAndTheChowWaits() {
		EXRoom room = room("{\"kan_chi\":true,\"difen_score\":1}");
		EXPlayer p1 = hand(room, 1, 205, 101, 102, 103, 301, 302, 303, 304, 305, 306, 107, 108, 109, 209);
		EXPlayer p2 = hand(room, 2, 204, 206, 101, 102, 103, 301, 302, 303, 307, 308, 309, 107, 108);
		EXPlayer p3 = hand(room, 3, 205, 205, 104, 105, 106, 201, 201, 203, 304, 304, 307, 308, 309);
		hand(room, 4, 102, 104, 106, 108, 202, 207, 209, 302, 304, 306, 308, 103, 109);
		// A discard of a card not in the hand removes nothing, so the hand stays at 14.
		discard(room, p1, 999);
		assertEquals(14, p1.cardInhand.size());
		discard(room, p1, 205);
		// The discarder waits in the pause state while other seats hold offers on the 205.
		assertTrue(p1.stateMachine.curState instanceof PlayerPauseState);
		// Seat 2 chooses its chow first, but the chow is held until the pong from seat 3 is
		// settled; the pong then wins.
		choose(p2, 1);
		assertTrue(p2.opCardList.isEmpty());
		choose(p3, 2);
		assertEquals(2, p3.opCardList.get(0).type);
		// Seat 3 ends with 11 cards: its 13 minus the two 205s that went into the pong. The
		// claimed 205 never reaches the discarder's out cards.
		assertEquals(11, p3.cardInhand.size());
		assertTrue(p2.opCardList.isEmpty());
		assertTrue(p2.stateMachine.curState instanceof PlayerWaitState);
		assertTrue(p3.stateMachine.curState instanceof EXPlayerDiscardState);
		assertFalse(p1.outcardList.contains(205));
		assertEquals(3, room.activeSeat);
	}

	@Test
	public void oneDiscardTwoWinnersBeatAPong() {
		EXRoom room = room("{\"difen_score\":1}");
		EXPlayer p1 = hand(room, 1, 205, 101, 102, 103, 301, 302, 303, 304, 305, 306, 107, 108, 109, 209);
		EXPlayer p2 = hand(room, 2, 101, 102, 103, 104, 105, 106, 301, 302, 303, 204, 206, 208, 208);
		EXPlayer p3 = hand(room, 3, 107, 108, 109, 304, 305, 306, 307, 308, 309, 204, 206, 202, 202);
		EXPlayer p4 = hand(room, 4, 205, 205, 101, 104, 107, 203, 207, 209, 302, 305, 309, 108, 106);
		discard(room, p1, 205);
		// Two seats can win on this 205, so tongpao counts them.
		assertEquals(2, room.tongpao);
		choose(p4, 2);
		// Scores are settled only after both winners have chosen; seat 4's pending pong is
		// dropped. A repeated choice from seat 2 changes nothing.
		choose(p2, 5);
		// 选过的再选不算
		choose(p2, 5);
		assertEquals(0, p2.score.total_score);
		choose(p3, 5);
		// Each winner takes 2 from the discarder, so seat 1 ends at -4 and seat 4 at 0.
		assertEquals(2, p2.score.total_score);
		assertEquals(2, p3.score.total_score);
		assertEquals(-4, p1.score.total_score);
		assertEquals(0, p4.score.total_score);
		assertTrue(p4.opCardList.isEmpty());
		// 一炮多响 点炮的坐庄
		assertEquals(1, room.bankerSeat);
		assertEquals(1, p2.win_count);
	}

	@Test
	public void openKongCardGoesToTheNearerClaim() throws InterruptedException {
		EXRoom room = room("{\"difen_score\":1}");
		EXPlayer p1 = hand(room, 1, 101, 102, 104, 105, 201, 203, 209, 302, 304, 307, 308);
		EXPlayer p2 = hand(room, 2, 206, 206, 101, 103, 107, 109, 202, 301, 303, 305, 309, 105, 108);
		EXPlayer p3 = hand(room, 3, 106, 106, 102, 104, 108, 201, 204, 207, 302, 305, 308, 203, 208);
		hand(room, 4, 103, 104, 107, 108, 202, 203, 207, 208, 303, 304, 306, 307, 309);
		// The open kong takes the first two wall cards, 106 and 206, into drawList.
		room.card.cardList.addAll(cards(106, 206, 301, 302, 303));
		EXMainServer.gameCtr.changeActiveSeat(room, 1);
		room.activeKong = new OpenKong(1);
		EXPlayerOpenKongState state = (EXPlayerOpenKongState) Global.getState(EXPlayerOpenKongState.class);
		p1.stateMachine.changeState(state);
		assertEquals(Arrays.asList(106, 206), room.activeKong.drawList);
		assertTrue(p1.autoOutCard);
		// 4秒后的回调在房间线程上跑
		new EXPlayerOpenKongStateClosure(room, p1, state).run();
		// Queues a countdown behind the closure's work and waits up to 5 s for it, so the room
		// thread has run before the state is checked.
		CountDownLatch done = new CountDownLatch(1);
		room.enqueueRunnable(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertTrue(p1.stateMachine.curState instanceof PlayerPauseState);
		// Seats 3 and 2 both claim a pong on a drawn card. The nearer seat, 2, gets its 206, seat
		// 3 gets nothing, and the kong ends, leaving 106 in seat 1's out cards.
		choose(p3, 2);
		choose(p2, 2);
		assertEquals(206, p2.opCardList.get(0).card);
		assertTrue(p3.opCardList.isEmpty());
		assertNull(room.activeKong);
		assertEquals(Arrays.asList(106), p1.outcardList);
	}

	@Test
	public void addingToAPongCanBeRobbed() {
		EXRoom room = room("{\"difen_score\":1}");
		EXPlayer p1 = hand(room, 1, 205, 101, 102, 103, 301, 302, 304, 306, 107, 109, 209);
		// Seat 1 already has a pong of 205 and holds the fourth 205, so it is offered a kong that
		// adds to the pong.
		p1.opCardList.add(new OpCard(2, 205));
		EXPlayer p3 = hand(room, 3, 101, 102, 103, 104, 105, 106, 301, 302, 303, 204, 206, 208, 208);
		hand(room, 2, 102, 104, 106, 108, 202, 207, 209, 302, 304, 306, 308, 103, 109);
		hand(room, 4, 107, 108, 109, 201, 202, 203, 304, 306, 307, 308, 309, 203, 209);
		draw(room, p1, 101, 102, 103);
		assertEquals(101, p1.drawCard);
		choose(p1, 3);
		// 抢杠胡 补杠的人出分
		assertTrue(choose(p3, 5).winMap.containsKey(WinCardType.QIANG_GANG_HU));
		// Seat 3 wins by robbing that kong; all 8 points come from seat 1, and the banker moves to
		// seat 3.
		assertEquals(8, p3.score.total_score);
		assertEquals(-8, p1.score.total_score);
		assertEquals(3, room.bankerSeat);
	}

	@Test
	public void zhongTuSiXiScoresAtOnceAndAKongDrawsAReplacement() {
		EXRoom room = room("{\"difen_score\":1,\"zhongtusixi\":true}");
		EXPlayer p2 = hand(room, 2, 305, 305, 305, 101, 102, 103, 201, 202, 203, 107, 108, 206, 209);
		EXPlayer p3 = hand(room, 3, 208, 208, 208, 101, 102, 103, 201, 202, 203, 107, 108, 206, 209);
		draw(room, p2, 305);
		// Seat 2 holds three 305s and draws the fourth. The mid-game bonus scores 6 at once, is
		// recorded in qsList, and seat 2 must still discard.
		choose(p2, 6);
		assertEquals(6, p2.score.total_score);
		assertEquals(1, p2.qsList.size());
		assertTrue(p2.stateMachine.curState instanceof EXPlayerDiscardState);
		// 暗杠补张: 再摸一张
		draw(room, p3, 208, 301, 302);
		choose(p3, 3);
		// A concealed kong from the hand is stored as type 4 and draws a replacement at once, 301,
		// leaving only 302 on the wall.
		assertEquals(4, p3.opCardList.get(0).type);
		assertEquals(301, p3.drawCard);
		assertEquals(Arrays.asList(302), room.card.cardList);
	}

	@Test
	public void haidiIsOfferedInTurnAndWinsAsHaidi() {
		EXRoom room = room("{\"difen_score\":1}");
		hand(room, 2, 102, 104, 106, 108, 202, 207, 209, 302, 304, 306, 308, 103, 109);
		EXPlayer p3 = hand(room, 3, 101, 102, 103, 104, 105, 106, 301, 302, 303, 204, 206, 208, 208);
		// The wall holds one card. Seat 1 was last active, so the step state offers the haidi to
		// the seats in turn.
		room.card.cardList.add(205);
		room.activeSeat = 1;
		room.stateMachine.changeState(Global.getState(EXRoomSetpState.class));
		// Seat 2 passes on its timer, so the offer moves to seat 3.
		room.playerMapBySeat.get(2).stateMachine.execute("timer_auto", 0, null);
		assertEquals(3, room.activeSeat);
		// Seat 3 takes the offer through tip id 1, which sets haidiCard to 205 and lets seat 3 win
		// on it for 24.
		send(p3, "action", "id", 1);
		assertEquals(205, room.haidiCard);
		choose(p3, 5);
		assertEquals(24, p3.score.total_score);
	}

	@Test
	public void nobodyTakesTheHaidiAndTheHandIsDrawn() {
		EXRoom room = room("{}");
		room.card.cardList.add(205);
		room.activeSeat = 4;
		room.stateMachine.changeState(Global.getState(EXRoomSetpState.class));
		// All four seats pass on their timers. The hand ends drawn with the 205 still on the wall.
		for (int seat = 1; seat <= 4; seat++) {
			room.playerMapBySeat.get(seat).stateMachine.execute("timer_auto", 0, null);
		}
		assertFalse(room.isplaying);
		assertEquals(1, room.card.getCount());
	}

	@Test
	public void selfWinScoresNiaoDoublesOnTheFourthWinAndIsCapped() {
		// Doubles on the fourth straight win and caps each loser at 35.
		EXRoom room = room("{\"difen_score\":1,\"niao\":2,\"niaofen_score\":2,\"fengding\":true,\"fengding_score\":1,\"four_win\":true}");
		EXPlayer p1 = hand(room, 1, 101, 101, 101, 101, 102, 102, 203, 203, 205, 205, 306, 306, 309);
		hand(room, 2, 102, 104, 106, 108, 202, 207, 209, 302, 304, 306, 308, 103, 109);
		hand(room, 3, 102, 104, 106, 108, 202, 207, 209, 302, 304, 306, 308, 103, 109);
		hand(room, 4, 102, 104, 106, 108, 202, 207, 209, 302, 304, 306, 308, 103, 109);
		// With win_count at 3, this self-drawn win is the fourth.
		p1.win_count = 3;
		// 鸟牌 2和6都中下家
		draw(room, p1, 309, 102, 106, 301);
		choose(p1, 5);
		// 豪华七小对16 + 1; 下家加两个鸟4; 四连胡翻倍; 封顶35
		assertEquals(-35, room.playerMapBySeat.get(2).score.total_score);
		assertEquals(-34, room.playerMapBySeat.get(3).score.total_score);
		assertEquals(103, p1.score.total_score);
		assertEquals(4, p1.win_count);
		assertEquals(1, (int) p1.settleLog.toTObject().getInt(Config.SETTLE_DA_ZIMO));
	}

	@Test
	public void hasThreeKeziAndTwoPairs() {
		// Twelve hand cards with two triples and three pairs, plus a meld of three 309s, count as
		// three triples and two pairs. Without the meld, or with a broken pair, they do not.
		assertTrue(taltalix.Main.hasThreeKeziAndTwoPairs(cards(101, 101, 101, 202, 202, 202, 303, 303, 105, 105, 208, 208), cards(309, 309, 309)));
		assertFalse(taltalix.Main.hasThreeKeziAndTwoPairs(cards(101, 101, 101, 202, 202, 202, 303, 303, 105, 105, 208, 208), cards()));
		assertFalse(taltalix.Main.hasThreeKeziAndTwoPairs(cards(101, 101, 101, 202, 202, 202, 303, 303, 105, 106, 208), cards(309, 309, 309)));
	}
}
