package extend.zp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game.Global;
import com.game.player.state.PlayerWaitState;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.redis.Redis;

import extend.zp.player.state.EXPlayerDisCardTipState;
import extend.zp.player.state.EXPlayerDiscardState;
import extend.zp.tip.Tip;
import extend.zp.uitl.Paixing;
import extend.zp.uitl.WinCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The paohuzi rules a hand rests on, in one room without the network: chi with bi, ti/wei/pao, the win split
 * with its hu xi, scoring, and the weighing of claims on a discard.
 */
public class ZpRulesTest {
	EXRoom room;
	EXPlayer p1, p2, p3;

	/**
	 * Both controllers are static and must exist before any room is built. The tests call
	 * EXMainServer.playerRuleMgr and gameCtr directly.
	 */
	@BeforeClass
	public static void server() {
		EXMainServer.gameCtr = new EXGameController();
		EXMainServer.playerRuleMgr = new PlayerRuleManager();
		// Global.gameCtr is given the same instance, so state code that reaches the controller
		// through Global sees the one the tests use.
		Global.gameCtr = EXMainServer.gameCtr;
	}

	void newRoom(List<Integer> hand1, List<Integer> hand2, List<Integer> hand3) {
		Map<String, String> map = new HashMap<>();
		map.put("options", "{}");
		map.put("maxPlayers", "3");
		map.put("times", "8");
		map.put("round", "1");
		// The nanoTime suffix makes each room name unique, so the Redis keys built from the room
		// name differ from test to test.
		room = new EXRoom("zprules" + System.nanoTime(), map);
		p1 = player(860901, 1, hand1);
		p2 = player(860902, 2, hand2);
		p3 = player(860903, 3, hand3);
		room.playBackData = new PlayBack(room);
		room.isplaying = true;
		room.bankerSeat = 1;
		room.activeSeat = 1;
		room.isTianHu = false;
		// one card left to draw: seat 2 draws it if a discard goes unclaimed
		room.card.cardList.add(201);
	}

	EXPlayer player(int uid, int seat, List<Integer> hand) {
		EXPlayer p = new EXPlayer(uid, room, null);
		p.seat = seat;
		// Seats wrap around: 1 -> 2, 2 -> 3, and 3 -> 3 % 3 + 1 = 1.
		p.nextSeat = seat % 3 + 1;
		// This is a mutable copy, so the state code can add and remove cards without touching the
		// list the test passed in.
		p.cardInhand = new ArrayList<>(hand);
		room.playerMapById.put(uid, p);
		room.playerMapBySeat.put(seat, p);
		return p;
	}

	static List<Integer> cards(Integer... cards) {
		return new ArrayList<>(Arrays.asList(cards));
	}

	/** seat 1 discards: the others are told as the controller tells them */
	void discard(int card) {
		room.activeSeat = 1;
		room.currenDiscardSeat = 1;
		// The card goes into the hand first because outCard removes it from there. A card not in
		// the hand would instead be taken from a kan or ti group.
		p1.cardInhand.add(card);
		p1.stateMachine.changeState(Global.getState(EXPlayerDiscardState.class));
		p1.stateMachine.execute("discard", 0, param("card", card));
	}

	static ITObject param(String key, int value) {
		ITObject p = TObject.newInstance();
		p.putInt(key, value);
		return p;
	}

	/**
	 * Returns the first tip of the type, or null when the player has none.
	 */
	static Tip tip(EXPlayer p, int type) {
		for (Tip t : p.tipMgr.tipMap.values()) {
			if (t.type == type) return t;
		}
		return null;
	}

	@After
	public void close() {
		// the pao/liu timers stop; the wei record and what endGame wrote go
		room.isDestroy = true;
		try (Jedis jedis = Redis.use("group1_db5").getJedis()) {
			// These are the wei record hash, the play record and seat 1's pao key for this room
			// and round.
			jedis.del("p" + room + room.round, room.rec_key, "pao" + room + room.round + p1.playerid);
		}
		try (Jedis jedis = Redis.use().getJedis()) {
			jedis.del(room.room_key);
		}
	}

	@Test
	public void chiTakesTheBiWhenTheHandHoldsTheCardAgain() {
		newRoom(cards(209, 209), cards(101, 102, 103, 104, 105, 208, 208), cards(110, 201, 206));
		discard(103);
		assertTrue(p2.stateMachine.curState instanceof EXPlayerDisCardTipState);
		// 101-102 or 104-105, each with the other as the bi of the 103 still in hand; 102-104 leaves no bi
		List<String> chi = new ArrayList<>();
		for (Tip t : p2.tipMgr.tipMap.values()) {
			assertEquals(1, t.type);
			assertEquals(1, t.bi_list.size());
			chi.add(t.opcard.toJson() + t.bi_list.getTObject(0).getTArray("opcard").toJson());
		}
		assertEquals(Arrays.asList("[101,102][104,105]", "[104,105][101,102]"), chi);

		// Either tip gives the same result: the chi and its only bi are laid together, leaving
		// just the 208 pair.
		ITObject action = param("id", p2.tipMgr.tipMap.keySet().iterator().next());
		action.putTArray("bi", TArray.newInstance());
		p2.stateMachine.execute("action", 0, action);
		assertEquals(cards(208, 208), p2.cardInhand);
		// The claimed 103 sits in the middle of each group.
		assertArrayEquals(new int[] { 101, 103, 102 }, p2.chowGroup.get(0));
		assertArrayEquals(new int[] { 104, 103, 105 }, p2.chowGroup.get(1));
		assertEquals(2, p2.opCardList.size());
		assertEquals(2, room.activeSeat);
		assertTrue(p2.stateMachine.curState instanceof EXPlayerDiscardState);
		assertTrue(p1.stateMachine.curState instanceof PlayerWaitState);
		assertTrue(room.tipMap.isEmpty());

		// without a bi for the 103 still in hand there is no chi
		newRoom(cards(209, 209), cards(101, 102, 103, 109, 208, 208), cards(110, 201, 201));
		discard(103);
		// nobody wants it: it is thrown and the next seat draws the 201 seat 3 may pong
		assertEquals(cards(103), p1.outcardList);
		assertEquals(2, room.activeSeat);
		assertEquals(201, p2.drawCard);
		// Type 2 is the pong tip on the drawn 201, which seat 3 holds twice.
		assertEquals(2, tip(p3, 2).type);
	}

	@Test
	public void tiAtTheDealWeiOnADrawPaoOnADiscard() {
		newRoom(cards(205, 205, 205, 205, 208, 208, 101), cards(110, 201), cards(206, 206, 206, 102));
		// 起手提 and 坎 need no choice
		EXMainServer.playerRuleMgr.conditionEx(PlayerRuleManager.DEAL_TI, p1);
		EXMainServer.playerRuleMgr.conditionEx(PlayerRuleManager.DEAL_KAN, p3);
		assertEquals(cards(208, 208, 101), p1.cardInhand);
		assertEquals(205, p1.tiGroup.get(0)[0]);
		// Type 7 is the ti, laid out face up (pailie).
		assertEquals(7, p1.opCardList.get(0).type);
		assertTrue(p1.opCardList.get(0).pailie);
		assertEquals(cards(102), p3.cardInhand);
		// A kan counts 3 hu xi.
		assertEquals(3, p3.opCardList.get(0).huXi);

		// seat 1 draws a third 208: wei
		p1.drawCard = 208;
		EXMainServer.playerRuleMgr.conditionEx(PlayerRuleManager.DRAW, p1);
		Tip wei = tip(p1, 4);
		p1.stateMachine.execute("action", 0, param("id", wei.id));
		assertEquals(cards(101), p1.cardInhand);
		assertEquals(0, p1.drawCard);
		assertEquals(208, p1.weiGroup.get(0)[0]);
		assertEquals(4, p1.getShowHuXi(true));
		// after the wei the ti may become a liu (抢龙); passing it leaves the discard
		assertEquals(205, tip(p1, 7).card);
		// Id 0 passes the offered liu.
		p1.stateMachine.execute("action", 0, param("id", 0));
		assertTrue(p1.stateMachine.curState instanceof EXPlayerDiscardState);
		assertEquals(1, room.currenDiscardSeat);

		// seat 1 discards 206 onto seat 3's kan: pao, seat 3 plays on without a discard
		discard(206);
		Tip pao = tip(p3, 6);
		p3.stateMachine.execute("action", 0, param("id", pao.id));
		assertTrue(p3.kanGroup.isEmpty());
		assertEquals(206, p3.paoGroup.get(0)[0]);
		assertEquals(6, p3.opCardList.get(0).type);
		assertEquals(3, room.activeSeat);
		// After a pao the seat keeps the turn but is not asked to discard.
		assertFalse(p3.stateMachine.curState instanceof EXPlayerDiscardState);
	}

	@Test
	public void aDiscardOntoAWeiIsMadeOnlyThroughFangwei() {
		newRoom(cards(207, 101), cards(110, 201), cards(102));
		// seat 3 has a wei of 207, recorded as PRWeiState records it
		p3.weiGroup.add(new int[] { 207, 207, 207 });
		// Type 4 is a wei, worth 4 hu xi.
		p3.opCardList.add(new OpCard(4, 207, 207, 207, 4));
		// This is the same field and value the wei state writes, so the discard check finds the
		// wei.
		Redis.use("group1_db5").hset("p" + room + room.round, "4,207", "207");
		discard(207);
		// 822: refused, still seat 1's discard
		assertEquals(1, room.currenDiscardSeat);
		assertTrue(p1.cardInhand.contains(207));
		// 823 out of turn does nothing; seat 1's feeds the wei and seat 3 may pao
		EXMainServer.gameCtr.RouterFangwei(null, param("card", 110), 0, p2);
		assertTrue(p2.cardInhand.contains(110));
		EXMainServer.gameCtr.RouterFangwei(null, param("card", 207), 0, p1);
		assertEquals(207, room.activeCard);
		assertEquals(207, tip(p3, 6).card);
	}

	/** 16 in hand and a kan: 101-102-103, 2-7-10, 2-7-10, 104-105-106, 201 x3 and the pair of 203 */
	void winningHand() {
		newRoom(cards(), cards(101, 102, 103, 102, 107, 110, 202, 207, 210, 104, 105, 106, 201, 201, 201, 203),
				cards());
		p2.kanGroup.add(new int[] { 209, 209, 209 });
		// The kan is worth 3 hu xi and is laid out (pailie), as DEAL_KAN lays it.
		p2.opCardList.add(new OpCard(3, 209, 209, 209, 3, true, 0, 0));
	}

	@Test
	public void winSplitsTheHandAndCountsHuXi() {
		winningHand();
		assertTrue(Paixing.checkWin(p2, 203, false));
		// 1 + kan 3 + 2-7-10 1 + 1 + kezi 1 + pair 1
		assertEquals(8, p2.huXi);
		assertEquals(6, p2.handCard.size());
		assertTrue(p2.handCardEx.isEmpty());
		int pairs = 0;
		for (OpCard g : p2.handCard) {
			if (g.type == 1) {
				pairs++;
				assertEquals(203, g.card1);
				assertEquals(203, g.card2);
			}
		}
		assertEquals(1, pairs);
		// the hand alone, as EXRoom.win splits it
		p2.resetHuXi();
		assertTrue(new WinCard(p2.cardInhand, 203).tryWin(p2));
		// one hu xi short
		p2.opCardList.get(0).huXi = 2;
		assertFalse(Paixing.checkWin(p2, 203, false));
	}

	@Test
	public void scoringRoundsHuXiAndTheLosersPay() {
		winningHand();
		room.activeCard = 203;
		Paixing.checkWin(p2, 203, false);
		// hu xi of the groups 7 -> 6, no 名堂 (7 reds)
		assertEquals(6, room.caclScore(p2));
		assertEquals(7, p2.huXi);
		assertTrue(p2.mingtangList.isEmpty());
		room.addScore(p2);
		// 12 = 6 from each of the two losers.
		assertEquals(12, p2.score.round_score);
		assertEquals(-6, p1.score.round_score);
		assertEquals(-6, (int) p3.score.round_log.get(EXScore.WIN));

		// ten reds or more: 十红, 2 fan
		winningHand();
		p2.cardInhand = cards(102, 107, 110, 102, 107, 110, 202, 207, 210, 104, 105, 106, 201, 201, 201, 202);
		assertTrue(Paixing.checkWin(p2, 202, false));
		int score = room.caclScore(p2);
		assertEquals(1, p2.mingtangList.get(0).mingTang);
		assertEquals(2, p2.winFan);
		// Hu xi is rounded down to a multiple of 3, then doubled: 13 -> 12 -> 24.
		assertEquals((p2.huXi - p2.huXi % 3) * 2, score);
	}

	@Test
	public void aPongWaitsForTheWinOnTheSameDiscard() {
		winningHand();
		// seat 3 holds two 203, seat 2 wins on it
		p3.cardInhand = cards(203, 203, 108);
		p1.cardInhand = cards(109);
		discard(203);
		Tip pong = tip(p3, 2);
		Tip win = tip(p2, 8);
		p3.stateMachine.execute("action", 0, param("id", pong.id));
		// The pong is held back while seat 2 may still win on the same 203.
		assertTrue(p3.pongGroup.isEmpty());
		p2.stateMachine.execute("action", 0, param("id", win.id));
		// The win settles the discard, so the waiting pong is never laid.
		assertTrue(p3.pongGroup.isEmpty());
		assertEquals(1, p2.winCount);
		// Only seat 3, the discarder, is charged here: 12 in, -6 shown for seat 3.
		assertEquals(12, p2.score.total_score);
		assertEquals(-6, p3.score.total_score);
	}
}
