/*
 * Runs one card-game room: it holds the round state, settles which pending player response goes
 * ahead, and scores a win. The constructor fills in missing config options and registers this
 * room's own draw-rule lists with the server's rule manager. Player responses arrive through
 * addAction. checkAction runs the highest-weight actions once no other pending tip can outrank
 * them, or moves the active player on when everyone has passed. win may turn a matching triplet
 * into a four-card group, keeping it only if caclScore does not drop. It then transfers points
 * from every other player, makes the winner banker and ends the game. clear resets the per-round
 * fields between rounds.
 */
package extend.zp;

import static extend.zp.uitl.CardUtil.cardType;
import static extend.zp.uitl.CardUtil.isRedCard;

import com.game.Global;
import com.game.Util;
import com.game.data.Player;
import com.game.data.Room;
import com.game.player.state.PlayerWaitState;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TDataWrapper;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.util.Logger;

import extend.zp.player.rule.RuleDrawChi;
import extend.zp.player.rule.RuleLiu;
import extend.zp.player.rule.RuleWei;
import extend.zp.player.rule.RuleWeiHu;
import extend.zp.player.rule.RuleWeiLiu;
import extend.zp.player.rule.RuleWin;
import extend.zp.player.state.EXPlayerDisCardTipState;
import extend.zp.player.state.EXPlayerDrawTipState;
import extend.zp.tip.Action;
import extend.zp.tip.IRuleBase;
import extend.zp.tip.TipManager;
import extend.zp.uitl.CardUtil;
import extend.zp.uitl.Paixing;
import extend.zp.uitl.WinCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;

/**
 * Extends the base Room with round state and scoring. Most fields are public and read and written
 * directly by player states and rules.
 */
public class EXRoom extends Room {
	Logger logger = Logger.getLogger(getClass());

	/**
	 * Tip managers for players who still have a choice pending. isAllPass treats an empty map
	 * together with an empty actionList as everyone having passed.
	 */
	public Map<Integer, TipManager> tipMap;
	/**
	 * Holds only the actions that share the highest weight submitted so far; addAction drops any
	 * lower-weight ones.
	 */
	public List<Action> actionList;
	/**
	 * The room's deck. getCount() is reported as the cards left on reload, and a count of zero
	 * grants the seabed bonus in caclScore.
	 */
	public RoomCard card;
	/**
	 * Fallback for the reload "acitve_card" value when the active player's own drawCard is 0.
	 */
	public int activeCard;
	/**
	 * When nonzero, win copies it into the winner's winCard before scoring.
	 */
	public int drawCard;
	public int currenDiscardSeat;
	public int lastDiscardSeat;

	/**
	 * When it equals the scoring player's seat, caclScore records MingTang 16 and adds 3 points
	 * after the cap, on the MingTang path only.
	 */
	public int winSeat;
	public int winCount = 0;
	public boolean liuju = false;
	/**
	 * Consecutive count used by the huangfan option, which multiplies the score by liujuNum + 1.
	 * win sets it back to 0, and clear leaves it untouched, so it carries across rounds.
	 */
	public int liujuNum = 0;

	/**
	 * Set by checkAction when it finds that everyone passed; clear sets it back to false.
	 */
	public boolean isAllPass = false;

	/**
	 * Gates the banker/non-banker opening bonus on the MingTang scoring path. clear sets it back
	 * to true for each round.
	 */
	public boolean isTianHu = true;
	/**
	 * Reported on reload as "discard": 0 while true, 1 once false.
	 */
	public boolean isDiHu = true;
	public int piaoCount = 0;
	/**
	 * The next seven flags are true when their option is absent or set to 0. dhdf is the reverse:
	 * true only when present and nonzero.
	 */
	public boolean hh = false;
	public boolean dh = false;
	public boolean hw = false;
	public boolean wh = false;
	public boolean hd = false;
	public boolean wd = false;
	public boolean jhd = false;
	public boolean dhdf = false;

	public int step;

	/**
	 * Both throw-card collections are emptied by clear at the end of each round.
	 */
	public HashSet<Integer> throwCardsSet;
	public ArrayList<Integer> throwCardsList;
	public int typeface = 1;

	/**
	 * Per-seat card arrangements, keyed by the seat number as a string. changePaiXing fills it,
	 * getReloadInfo reads it, and clear replaces it with an empty object.
	 */
	public ITObject paiXing;

	public int adminSeat;

	public EXRoom(String roomid, Map<String, String> redis_room_map) {
		// The base constructor runs first, because the code below reads config, which must already
		// be filled.
		super(roomid, redis_room_map);

		// The deck takes this room, so it is built before any other per-room state.
		card = new RoomCard(this);
		tipMap = new HashMap<Integer, TipManager>();
		actionList = new ArrayList<Action>();

		paiXing = TObject.newInstance();

		throwCardsSet = new HashSet<Integer>();
		throwCardsList = new ArrayList<Integer>();

		isEntrust = true;

		// Option present with value 0 gives true; option absent also gives true. For example, "hh"
		// set to 1 gives false.
		hh = config.containsKey("hh") ? config.getInt("hh") == 0 : true;
		dh = config.containsKey("dh") ? config.getInt("dh") == 0 : true;
		hw = config.containsKey("hw") ? config.getInt("hw") == 0 : true;
		wh = config.containsKey("wh") ? config.getInt("wh") == 0 : true;
		hd = config.containsKey("hd") ? config.getInt("hd") == 0 : true;
		wd = config.containsKey("wd") ? config.getInt("wd") == 0 : true;
		jhd = config.containsKey("jhd") ? config.getInt("jhd") == 0 : true;
		// Unlike the flags above, dhdf defaults to false and is true only for a nonzero option
		// value.
		dhdf = config.containsKey("dhdf") ? config.getInt("dhdf") != 0 : false;

		// Missing options get defaults here because caclScore and other code call config.getInt
		// for these keys without a containsKey check. mode defaults to 2.
		if (!config.containsKey("mode")) {
			config.putInt("mode", 2);
		}
		if (!config.containsKey("tun")) {
			config.putInt("tun", 0);
		}
		if (!config.containsKey("fengding")) {
			config.putInt("fengding", 0);
		}
		if (!config.containsKey("tuanyuan")) {
			config.putInt("tuanyuan", 0);
		}
		if (!config.containsKey("hanghangxi")) {
			config.putInt("hanghangxi", 0);
		}
		if (!config.containsKey("shuahou")) {
			config.putInt("shuahou", 0);
		}
		if (!config.containsKey("huangfan")) {
			config.putInt("huangfan", 0);
		}
		if (!config.containsKey("jiaxingxing")) {
			config.putInt("jiaxingxing", 0);
		}
		if (!config.containsKey("tinghu")) {
			config.putInt("tinghu", 0);
		}
		if (!config.containsKey("siqi")) {
			config.putInt("siqi", 0);
		}
		if (!config.containsKey("duizifu")) {
			config.putInt("duizifu", 0);
		}
		if (!config.containsKey("yuan")) {
			config.putInt("yuan", 0);
		}
		if (!config.containsKey("back")) {
			config.putInt("back", 0);
		}
		if (!config.containsKey("tianhu")) {
			config.putInt("tianhu", 0);
		}
		if (!config.containsKey("dihu")) {
			config.putInt("dihu", 0);
		}
		if (!config.containsKey("haihu")) {
			config.putInt("haihu", 0);
		}
		if (!config.containsKey("qupai")) {
			config.putInt("qupai", 0);
		}
		if (!config.containsKey("kawai")) {
			config.putInt("kawai", 0);
		}
		if (!config.containsKey("first_rand_zhuang")) {
			config.putBoolean("first_rand_zhuang", false);
		}
		if (!config.containsKey("hao_config")) {
			config.putInt("hao_config", 0);
		}
		if (!config.containsKey("hao_jiabei")) {
			config.putInt("hao_jiabei", 0);
		}
		if (!config.containsKey("ming_tang")) {
			config.putInt("ming_tang", 0);
		}
		// The configured xi_pai_score is copied into the field as well as kept in config, with 1
		// when absent.
		if (!config.containsKey("xi_pai_score")) {
			config.putInt("xi_pai_score", 1);
			xi_pai_score = 1;
		} else {
			xi_pai_score = config.getInt("xi_pai_score");
		}

		if (!config.containsKey("an_chou_score")) {
			config.putInt("an_chou_score", 0);
			an_chou_score = 1;
		} else {
			an_chou_score = config.getInt("an_chou_score");
		}
		if (!config.containsKey("xi_pai")) {
			config.putBoolean("xi_pai", false);
		}
		if (!config.containsKey("zhuang_di_hu")) {
			config.putInt("zhuang_di_hu", 0);
		}
		if (!config.containsKey("piao")) {
			config.putInt("piao", 0);
		}
		// Copies the server-wide rule map, so the put calls below replace entries only in this
		// room's copy. The lists kept under the other keys are still shared with the server map.
		Map<Integer, List<IRuleBase>> ruleMap = new HashMap<Integer, List<IRuleBase>>(EXMainServer.playerRuleMgr.ruleMap);
		// With kawai at 0, a self-draw is checked only against RuleWei, and a draw gets win, chi,
		// wei-hu and wei-liu rules. Otherwise the self-draw list is empty, and a draw gets win,
		// chi, liu, wei and wei-liu.
		if (config.getInt("kawai") == 0) {
			List<IRuleBase> drawSelfRuleList = new ArrayList<IRuleBase>();
			drawSelfRuleList.add(new RuleWei());
			ruleMap.put(PlayerRuleManager.DRAW_SELF, drawSelfRuleList);
			List<IRuleBase> drawRuleList = new ArrayList<IRuleBase>();
			drawRuleList.add(new RuleWin());
			drawRuleList.add(new RuleDrawChi());
			drawRuleList.add(new RuleWeiHu());
			drawRuleList.add(new RuleWeiLiu());
			ruleMap.put(PlayerRuleManager.DRAW, drawRuleList);
		} else {
			List<IRuleBase> drawSelfRuleList = new ArrayList<IRuleBase>();
			ruleMap.put(PlayerRuleManager.DRAW_SELF, drawSelfRuleList);
			List<IRuleBase> drawRuleList = new ArrayList<IRuleBase>();
			drawRuleList.add(new RuleWin());
			drawRuleList.add(new RuleDrawChi());
			drawRuleList.add(new RuleLiu());
			drawRuleList.add(new RuleWei());
			drawRuleList.add(new RuleWeiLiu());
			ruleMap.put(PlayerRuleManager.DRAW, drawRuleList);
		}
		// Registered under this room instance. The entry keeps the room referenced for as long as
		// it stays in roomRuleMap.
		EXMainServer.playerRuleMgr.roomRuleMap.put(this, ruleMap);

		adminSeat = 0;
	}

	/**
	 * Accepts a player's rearranged card layout only when it holds exactly the same cards as the
	 * player. Those cards are the hand plus the three cards of each type-3 group flagged pailie.
	 * On a match the layout is stored for reloads and written to the playback; otherwise event
	 * "3005" is sent with an empty object and nothing is stored.
	 */
	public void changePaiXing(EXPlayer player, ITObject params) {
		ITArray paixing = null;
		// A missing or unreadable card_list is treated as an empty layout. That only matches a
		// player whose hand and flagged groups are empty.
		try {
			paixing = params.getTArray("card_list");
		} catch (Exception e) {

		}
		if (paixing == null) {
			paixing = TArray.newInstance();
		}

		ArrayList<Integer> tmpCardList = new ArrayList<Integer>();
		for (int i = 0; i < paixing.size(); i++) {
			TDataWrapper card = paixing.get(i);
			// Each list element is cast to TObject and must carry an int "card" entry.
			TObject map = (TObject) card.getObject();
			tmpCardList.add(map.getInt("card"));
		}
		// Both lists are sorted before equals, so the check compares card multisets and ignores
		// order. For example, hand [101,102] and submitted [102,101] both become [101,102] and
		// match, while a duplicate or missing card fails.
		Collections.sort(tmpCardList);
		ArrayList<Integer> tmpHandCardList = new ArrayList<Integer>();
		tmpHandCardList.addAll(player.cardInhand);
		for (OpCard opCard : player.opCardList) {
			if (opCard.type == 3 && opCard.pailie) {
				tmpHandCardList.add(opCard.card1);
				tmpHandCardList.add(opCard.card2);
				tmpHandCardList.add(opCard.card3);
			}
		}
		Collections.sort(tmpHandCardList);

		if (!tmpCardList.equals(tmpHandCardList)) {
			ITObject param = new TObject();
			player.sendEvent("3005", param);
			return;
		}
		paiXing.putTArray(player.seat + "", paixing);

		ITObject cmdData = TObject.newInstance();
		cmdData.putTArray("card_list", paixing);
		getPlayBack().addCommand("ChangePaiXing", player.seat, cmdData);
	}

	/**
	 * Keeps actionList limited to the top weight. With a weight-2 action held, a weight-3 action
	 * clears the list and replaces it, another weight-2 action is appended, and a weight-1 action
	 * is dropped. checkAction runs in every case, so a dropped action can still trigger the
	 * pending decision.
	 */
	public void addAction(Action action) {
		if (actionList.size() == 0) {
			actionList.add(action);
		} else {
			if (action.tip.weight > actionList.get(0).tip.weight) {
				actionList.clear();
				actionList.add(action);
			} else if (action.tip.weight == actionList.get(0).tip.weight) {
				actionList.add(action);
			}
		}
		checkAction();
	}

	/**
	 * Does nothing until isWeightestAction says the current best action cannot be outranked. After
	 * that, either everyone passed and the active seat's player moves to its next state, or every
	 * held action runs and the list is emptied.
	 */
	public void checkAction() {
		if (!isWeightestAction()) {
			return;
		}
		if (isAllPass()) {
			isAllPass = true;

			Player activePlayer = playerMapBySeat.get(activeSeat);
			activePlayer.stateMachine.toNextState();
		} else {
			// All actions of the top weight run, not only the first; they were all kept because
			// their weights tie.
			for (Action action : actionList) {
				action.run();
			}
			actionList.clear();
		}
	}

	/**
	 * True only when no action was submitted and no tip is still pending.
	 */
	public boolean isAllPass() {
		if (actionList.size() == 0 && tipMap.size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Decides whether the first held action can go ahead. Its weight must be strictly greater than
	 * the highest weight of every pending tip owned by another player. A tie, or any higher
	 * pending tip, returns false and keeps waiting. An empty actionList with tips still pending
	 * also returns false.
	 */
	public boolean isWeightestAction() {
		if (isAllPass()) {
			return true;
		}
		if (actionList.size() == 0) {
			return false;
		}
		Action curaction = actionList.get(0);
		for (Entry<Integer, TipManager> entry : tipMap.entrySet()) {
			TipManager tip = entry.getValue();
			if (curaction.player.seat == tip.owner.seat) {
				continue;
			}
			// Strictly greater is needed: an action of weight 3 against another player's pending
			// tip of weightest 3 returns false.
			if (curaction.tip.weight > tip.getWeightest()) {
				continue;
			}
			return false;
		}
		// A side effect of a positive decision: every other player still in a discard-tip or
		// draw-tip state is forced to the wait state, which ends their chance to respond.
		for (Entry<Integer, Player> entry : playerMapById.entrySet()) {
			Player player = entry.getValue();
			if (curaction.player.seat == player.seat) {
				continue;
			}
			if ((player.stateMachine.curState instanceof EXPlayerDisCardTipState)
					|| (player.stateMachine.curState instanceof EXPlayerDrawTipState)) {
				player.stateMachine.changeState(Global.getState(PlayerWaitState.class));
			}
		}
		return true;
	}

	/**
	 * Builds the snapshot a player receives on reload. It starts from getReloadInfoEx and adds
	 * this player's hand, deck count, discard seats, stored layout and the active card.
	 */
	public ITObject getReloadInfo(Player player) {
		ITObject data = getReloadInfoEx(player);

		EXPlayer p = (EXPlayer) player;
		data.putTArray("hand_card", Util.toTArray(p.cardInhand));

		// 剩余牌数
		data.putInt("left_card", card.getCount());
		// 当前出牌的位置
		data.putInt("curren_outcard_seat", currenDiscardSeat);
		// 上次出牌的位置
		data.putInt("last_outcard_seat", lastDiscardSeat);
		data.putInt("typeface", typeface);
		data.putInt("discard", isDiHu ? 0 : 1);

		// Falls back to an empty array when this seat never submitted a layout through
		// changePaiXing.
		ITArray paiXing = this.paiXing.getTArray(player.seat + "");
		if (paiXing == null) {
			paiXing = TArray.newInstance();
		}
		data.putTArray("card_list", paiXing);

		// Reports the active player's drawCard when it is nonzero, otherwise the room's
		// activeCard. It reports 0 when no player sits at activeSeat.
		EXPlayer activePlayer = (EXPlayer) playerMapBySeat.get(activeSeat);
		if (activePlayer != null) {
			if (activePlayer.drawCard != 0) {
				data.putInt("acitve_card", activePlayer.drawCard);
			} else {
				data.putInt("acitve_card", activeCard);
			}
		} else {
			data.putInt("acitve_card", 0);
		}

		return data;
	}

	/**
	 * Common reload data: seats, playing flag and one info entry per player. The self flag is true
	 * only for the requesting player's seat, so each player's entry is built with self set only
	 * for its own reload.
	 */
	public ITObject getReloadInfoEx(Player player) {
		ITObject data = new TObject();

		data.putInt("active_seat", activeSeat);
		data.putInt("banker_seat", bankerSeat);
		data.putBoolean("playing", isplaying);

		ITArray info_list = TArray.newInstance();
		boolean self = false;
		EXPlayer tempPlayer;
		for (Entry<Integer, Player> entry : playerMapById.entrySet()) {
			tempPlayer = (EXPlayer) entry.getValue();
			self = tempPlayer.seat == player.seat;
			info_list.addTObject(tempPlayer.getReloadInfo(self));
		}
		data.putTArray("info_list", info_list);

		return data;
	}

	/**
	 * Books a score change in three places at once: the per-type round log bucket, the round score
	 * and the total score.
	 */
	public void addScore(EXPlayer player, int score, int type) {
		player.score.round_log.put(type, player.score.round_log.get(type) + score);
		player.score.round_score += score;
		player.score.total_score += score;
	}

	/**
	 * Settles a win. caclScore is computed once and charged to each other player. If
	 * multipleScore(score) exceeds a player's cur_hp, that player pays reMultipleScore(cur_hp)
	 * instead. The winner is credited the sum actually collected, so capped payers shrink the
	 * winner's gain.
	 */
	public void addScore(EXPlayer destPlayer) {
		// caclScore also rewrites the winner's mingtangList, winFan and huXi, so those reflect the
		// final layout after win's regrouping.
		int score = caclScore(destPlayer);
		int tmp_all_score = 0;
		for (Entry<Integer, Player> entry : playerMapById.entrySet()) {
			if (entry.getKey().equals(destPlayer.playerid)) {
				continue;
			}
			EXPlayer fromPlayer = (EXPlayer) entry.getValue();
			if (multipleScore(score) > fromPlayer.hp.cur_hp) {
				tmp_all_score += reMultipleScore((int) fromPlayer.hp.cur_hp);
				addScore(fromPlayer, -reMultipleScore((int) fromPlayer.hp.cur_hp), EXScore.WIN);
				continue;
			}
			tmp_all_score += score;
			addScore(fromPlayer, -score, EXScore.WIN);
		}

		// Credits only the entry whose key equals destPlayer.playerid; if destPlayer is not in
		// playerMapById, no one is credited.
		for (Entry<Integer, Player> entry : playerMapById.entrySet()) {
			if (entry.getKey().equals(destPlayer.playerid)) {
				addScore(destPlayer, tmp_all_score, EXScore.WIN);
			}
		}

	}

	/**
	 * Computes the winner's score and rebuilds the player's mingtangList and winFan. It counts
	 * red, big and small cards across three card sources: the leftover hand cards in handCardEx,
	 * the grouped hand in handCard, and the exposed groups in opCardList. Then huXi is rounded
	 * down to a multiple of 3, plus tun, times the fan total and the huangfan factor, and capped
	 * by fengding. Which bonuses apply depends on isMingTang and mode.
	 */
	public int caclScore(EXPlayer player) {
		int redCard = 0;
		int bigCard = 0;
		int smallCard = 0;
		int huXi = 0;
		int huXiNum = 0;
		boolean isDuzi = true;
		int huangFan = 0;

		// Any leftover ungrouped hand card clears isDuzi. Each card counts as big when cardType is
		// 2 and small otherwise.
		if (!player.handCardEx.isEmpty()) {
			isDuzi = false;
			for (int card : player.handCardEx) {
				if (isRedCard(card)) {
					redCard++;
				}
				if (cardType(card) == 2) {
					bigCard++;
				} else {
					smallCard++;
				}
			}
		}

		// Only card1 and card2 are counted for every hand group, and card3 only for type-2 groups.
		// A type-2 group clears isDuzi unless all three cards are equal.
		for (OpCard opCard : player.handCard) {
			if (opCard.huXi != 0) {
				huXi += opCard.huXi;
				huXiNum++;
			}

			if (isRedCard(opCard.card1)) {
				redCard++;
			}
			if (isRedCard(opCard.card2)) {
				redCard++;
			}
			if (cardType(opCard.card1) == 2) {
				bigCard++;
			} else {
				smallCard++;
			}
			if (cardType(opCard.card2) == 2) {
				bigCard++;
			} else {
				smallCard++;
			}
			if (opCard.type == 2) {
				if (opCard.card1 != opCard.card2 || opCard.card1 != opCard.card3) {
					isDuzi = false;
				}
				if (isRedCard(opCard.card3)) {
					redCard++;
				}
				if (cardType(opCard.card3) == 2) {
					bigCard++;
				} else {
					smallCard++;
				}
			}

		}

		// A type-1 exposed group counts its three cards one by one and clears isDuzi. Other groups
		// count card1 three times for types 2 to 5 and four times for types 6 and 7. For example,
		// a type-6 group of a red big card adds 4 to redCard and 4 to bigCard. Other types add
		// nothing to the counts.
		for (OpCard opCard : player.opCardList) {
			if (opCard.huXi != 0) {
				huXi += opCard.huXi;
				huXiNum++;
			}

			if (opCard.type == 1) {
				isDuzi = false;
				if (isRedCard(opCard.card1)) {
					redCard++;
				}
				if (isRedCard(opCard.card2)) {
					redCard++;
				}
				if (isRedCard(opCard.card3)) {
					redCard++;
				}
				if (cardType(opCard.card1) == 2) {
					bigCard++;
				} else {
					smallCard++;
				}
				if (cardType(opCard.card2) == 2) {
					bigCard++;
				} else {
					smallCard++;
				}
				if (cardType(opCard.card3) == 2) {
					bigCard++;
				} else {
					smallCard++;
				}
			} else {
				if (isRedCard(opCard.card1)) {
					if (opCard.type == 2 || opCard.type == 3 || opCard.type == 4 || opCard.type == 5) {
						redCard += 3;
					} else if (opCard.type == 6 || opCard.type == 7) {
						redCard += 4;
					}
				}
				if (cardType(opCard.card1) == 2) {
					if (opCard.type == 2 || opCard.type == 3 || opCard.type == 4 || opCard.type == 5) {
						bigCard += 3;
					} else if (opCard.type == 6 || opCard.type == 7) {
						bigCard += 4;
					}
				} else {
					if (opCard.type == 2 || opCard.type == 3 || opCard.type == 4 || opCard.type == 5) {
						smallCard += 3;
					} else if (opCard.type == 6 || opCard.type == 7) {
						smallCard += 4;
					}
				}
			}
		}

		// These outputs are reset before being rebuilt because win calls caclScore several times
		// on the same player; without the reset, fan and MingTang entries would pile up.
		player.mingtangList.clear();

		player.winFan = 0;
		player.huXi = huXi;
		player.total_huxi = huXi;
		// Rounds huXi down to a multiple of 3: huXi 17 gives winScore 15. The base score is that
		// plus tun.
		player.winScore = huXi - huXi % 3;
		int score = player.winScore + config.getInt("tun");

		// Path for a win without isMingTang. It returns here, so the MingTang bonuses below and
		// the winSeat +3 are not applied.
		if (!player.isMingTang) {// 非名堂胡牌算法
			if (player.room.config.getInt("mode") == 3) {// 12王

				// In mode 3 this path always adds a 6-fan entry, type 5 for the banker and type 6
				// for anyone else.
				if (player.seat == bankerSeat) {
					player.mingtangList.add(new MingTang(5, 1, 6));
				} else {
					player.mingtangList.add(new MingTang(6, 1, 6));
				}
				player.winFan += 6;

				if (config.getInt("huangfan") == 1 && liujuNum > 0) {
					huangFan = liujuNum;
					player.mingtangList.add(new MingTang(15, 3, huangFan + 1));
				}

				// 10红
				if (redCard >= 10) {
					int fan = 0;
					if (config.getInt("mode") == 3) {
						// Example: 12 red cards give 3 + 12 - 10 = 5 fan.
						fan = 3 + redCard - 10;
					} else if (config.getInt("mode") == 2) {
						if (redCard < 13) {
							fan = 2;
						}
					} else {
						fan = 2 + redCard - 10;
					}
					player.winFan += fan;
					player.mingtangList.add(new MingTang(1, 1, fan));
				}
				// 2春
				if (config.getInt("mode") == 2 && redCard >= 13) {
					player.winFan += 4;
					player.mingtangList.add(new MingTang(18, 1, 4));
				}

				// 无胡
				if (redCard == 0) {
					int fan = 0;
					if (config.getInt("mode") == 3) {
						fan = 8;
					} else if (config.getInt("mode") == 2) {
						fan = 5;
					} else {
						fan = 5;
					}
					player.winFan += fan;
					player.mingtangList.add(new MingTang(2, 1, fan));
				}
				// 单红
				if (redCard == 1) {
					int fan = 0;
					if (config.getInt("mode") == 3) {
						fan = 6;
					} else if (config.getInt("mode") == 2) {
						fan = 3;
					} else {
						fan = 3;
					}
					player.winFan += fan;
					player.mingtangList.add(new MingTang(3, 1, fan));
				}
				// 4七
				if (config.getInt("siqi") == 1 && (redCard == 4 || redCard == 7)) {
					player.winFan += 2;
					player.mingtangList.add(new MingTang(13, 1, 2));
				}
			} // 12王

			else if (player.room.config.getInt("mode") == 1) {// 十三厘

				// In mode 1, huXi of 30 or more adds 2 fan without a MingTang entry. Only below 30
				// do the tianhu/dihu options, set to 1, add their 2-fan entries.
				if (huXi >= 30) {
					player.winFan += 2;
				} else {
					if (player.seat == bankerSeat) {
						if (config.getInt("tianhu") == 1) {
							player.winFan += 2;
							player.mingtangList.add(new MingTang(5, 1, 2));
						}
					} else {
						if (config.getInt("dihu") == 1) {
							player.winFan += 2;
							player.mingtangList.add(new MingTang(6, 1, 2));
						}
					}
					if (config.getInt("huangfan") == 1 && liujuNum > 0) {
						huangFan = liujuNum;
						player.mingtangList.add(new MingTang(15, 3, huangFan + 1));
					}
				}

			} // 十三厘

			// Fan multiplies only when positive, so a win with no fan keeps the base score.
			// Example: winScore 15, tun 0, winFan 6 and liujuNum 1 give 15 * 6 * 2 = 180.
			if (player.winFan > 0) {
				score *= player.winFan;
			}

			if (huangFan > 0) {
				score *= (huangFan + 1);
			}

			// 封顶
			if (config.getInt("fengding") == 1) {
				if (player.room.config.getInt("mode") == 3) {
					score = Math.min(score, 100);
				} else if (player.room.config.getInt("mode") == 2) {
					score = Math.min(score, 20);
				} else {
					score = Math.min(score, 60);
				}
			}
			if (config.getInt("fengding") == 2) {
				if (player.room.config.getInt("mode") == 3) {
					score = Math.min(score, 200);
				} else if (player.room.config.getInt("mode") == 2) {
					score = Math.min(score, 40);
				} else {
					score = Math.min(score, 80);
				}
			}
			if (config.getInt("fengding") == 3) {
				if (player.room.config.getInt("mode") == 3) {
					score = Math.min(score, 300);
				}
			}
			if (config.getInt("fengding") == 4) {
				if (player.room.config.getInt("mode") == 3) {
					score = Math.min(score, 500);
				}
			}

			// 平胡
			return score;
		}

		// 10红
		if (redCard >= 10) {
			int fan = 0;
			if (config.getInt("mode") == 3) {
				fan = 3 + redCard - 10;
			} else if (config.getInt("mode") == 2) {
				// In mode 2, 10 to 12 red cards give 2 fan. At 13 or more the fan stays 0, but the
				// type-1 entry is still added, and the check below adds 4 fan instead.
				if (redCard < 13) {
					fan = 2;
				}
			} else {
				fan = 2;
			}
			player.winFan += fan;
			player.mingtangList.add(new MingTang(1, 1, fan));
		}

		// 2春
		if (config.getInt("mode") == 2 && redCard >= 13) {
			player.winFan += 4;
			player.mingtangList.add(new MingTang(18, 1, 4));
		}

		// 无胡
		if (redCard == 0) {
			int fan = 0;
			if (config.getInt("mode") == 3) {
				fan = 8;
			} else if (config.getInt("mode") == 2) {
				fan = 5;
			} else {
				fan = 2;
			}
			player.winFan += fan;
			player.mingtangList.add(new MingTang(2, 1, fan));
		}
		// 单红
		if (redCard == 1) {
			int fan = 0;
			if (config.getInt("mode") == 3) {
				fan = 6;
			} else if (config.getInt("mode") == 2) {
				fan = 3;
			} else {
				fan = 2;
			}
			player.winFan += fan;
			player.mingtangList.add(new MingTang(3, 1, fan));
		}

		// 对子

		if (isDuzi) {
			if (config.getInt("mode") == 3) {
				player.winFan += 8;
				player.mingtangList.add(new MingTang(4, 1, 8));
			} else if (config.getInt("mode") == 2) {
				if (config.getInt("duizifu") == 1) {
					player.winFan += 4;
					player.mingtangList.add(new MingTang(4, 1, 4));
				}
			} else {
				player.winFan += 2;
				player.mingtangList.add(new MingTang(4, 1, 2));
			}
		}

		// 炸弹
		if (winSeat == player.seat) {
			player.mingtangList.add(new MingTang(16, 2, 3));
		}

		if (config.getInt("mode") == 3) {

			// 天胡 6番
			if (isTianHu) {
				if (player.seat == bankerSeat) {
					player.winFan += 6;
					player.mingtangList.add(new MingTang(5, 1, 6));
				} else {
					player.winFan += 6;
					player.mingtangList.add(new MingTang(6, 1, 6));
				}
			}

			// 海底胡 6番
			if (card.getCount() == 0) {
				player.winFan += 6;
				player.mingtangList.add(new MingTang(7, 1, 6));
			}
			// 听胡 6番
			if (config.getInt("tinghu") == 1 && player.isTingHu) {
				player.winFan += 6;
				player.mingtangList.add(new MingTang(8, 1, 6));
			}

			// 大字胡 8番起
			if (bigCard >= 18) {
				int fan = 8 + bigCard - 18;
				player.winFan += fan;
				player.mingtangList.add(new MingTang(9, 1, fan));
			}

			// 小字胡 10番起
			if (smallCard >= 16) {
				int fan = 10 + smallCard - 16;
				player.winFan += fan;
				player.mingtangList.add(new MingTang(10, 1, fan));
			}

			// 团圆 8番
			if (config.getInt("tuanyuan") == 1) {

				int duan = 0;
				int num = 0;

				// For each value i from 1 to 10, counts type-6/7 groups whose card1 % 100 equals
				// i. Each value with exactly two such groups adds 8 fan. For example, groups with
				// card1 105 and 205 give one match and 8 fan.
				for (int i = 1; i <= 10; i++) {
					num = 0;
					for (OpCard opCard : player.opCardList) {
						if ((opCard.type == 6 || opCard.type == 7) && opCard.card1 % 100 == i) {
							num++;
						}
					}
					if (num == 2) {
						duan++;
					}
				}

				if (duan > 0) {
					int fan = duan * 8;
					player.winFan += fan;
					player.mingtangList.add(new MingTang(11, 1, fan));
				}
			}

			if (config.getInt("hanghangxi") == 1) {
				// Exactly seven groups with nonzero huXi, counted over both handCard and
				// opCardList, give 8 fan.
				if (huXiNum == 7) {
					player.winFan += 8;
					player.mingtangList.add(new MingTang(12, 1, 8));
				}
			}

			if (config.getInt("jiaxingxing") == 1) {

				// Needs at least one ti or kong plus exactly six scoring groups.
				if (player.tiCount + player.kongCount > 0) {
					if (huXiNum == 6) {
						player.winFan += 4;
						player.mingtangList.add(new MingTang(17, 1, 4));
					}
				}
			}

			if (config.getInt("siqi") == 1 && (redCard == 4 || redCard == 7)) {
				player.winFan += 2;
				player.mingtangList.add(new MingTang(13, 1, 2));
			}

			// 耍猴
			if (config.getInt("shuahou") == 1) {

				// Requires no kanGroup and exactly one card left in cardInhand.
				if (player.kanGroup.isEmpty() && player.cardInhand.size() == 1) {
					player.winFan += 8;
					player.mingtangList.add(new MingTang(14, 1, 8));
				}
			}

			// Only records the huangfan entry here; huangFan feeds the multiplier applied after
			// all fan is summed.
			if (config.getInt("huangfan") == 1 && liujuNum > 0) {
				huangFan = liujuNum;
				player.mingtangList.add(new MingTang(15, 3, huangFan + 1));
			}

			// 原
			if (config.getInt("yuan") == 1) {
				// Sorts the card1 values of type-6/7 groups and counts neighbours that differ by
				// exactly 1. For example, [103,104,105] gives 2, which is 12 fan, while [103,103]
				// gives 0.
				List<Integer> cardList = new ArrayList<Integer>();
				for (OpCard opCard : player.opCardList) {
					if (opCard.type == 6 || opCard.type == 7) {
						cardList.add(opCard.card1);
					}
				}

				if (!cardList.isEmpty()) {
					Collections.sort(cardList);
					int yuan = 0;
					int num = cardList.get(0);

					for (int i = 1; i < cardList.size(); i++) {
						if ((num + 1) == cardList.get(i)) {
							yuan++;
						}
						num = cardList.get(i);
					}
					if (yuan > 0) {
						int fan = yuan * 6;
						player.winFan += fan;
						player.mingtangList.add(new MingTang(19, 1, fan));
					}
				}
			}

			// 靠背
			if (config.getInt("back") == 1) {
				// Scans the hand groups in stack order. A type-1 group with a card other than
				// winCard but the same % 100 sets kezi1, and any other type-1 group stops the
				// scan. An identical triple of winCard sets kezi2. A mixed triple containing
				// winCard clears isBeiKaoBei and stops.
				boolean kezi1 = false;
				boolean kezi2 = false;
				boolean isBeiKaoBei = true;
				for (OpCard opCard : player.handCard) {
					if (opCard.type == 1) {
						if (opCard.card1 != player.winCard) {
							if (opCard.card1 % 100 == player.winCard % 100) {
								kezi1 = true;
								continue;
							}
						}
					} else {
						if (opCard.card1 == opCard.card2 && opCard.card1 == opCard.card3) {
							if (opCard.card1 == player.winCard) {
								kezi2 = true;
							}
							continue;
						} else if (opCard.card1 == player.winCard || opCard.card2 == player.winCard
								|| opCard.card3 == player.winCard) {
							isBeiKaoBei = false;
							break;
						}
						continue;
					}
					break;
				}
				if (isBeiKaoBei) {
					// An exposed type 3, 4 or 5 group of winCard also sets kezi2, but only when no
					// mixed hand group held winCard. Both kezi flags are needed for the 8 fan.
					for (OpCard opCard : player.opCardList) {
						if (opCard.type == 4 || opCard.type == 5 || opCard.type == 3) {
							if (opCard.card1 == player.winCard) {
								kezi2 = true;
							}
						}
					}
				}
				if (kezi1 && kezi2) {
					player.winFan += 8;
					player.mingtangList.add(new MingTang(20, 1, 8));
				}
			}

		} // 12王

		if (config.getInt("mode") == 1) {

			// 天胡
			if (isTianHu) {
				if (player.seat == bankerSeat) {
					if (config.getInt("tianhu") == 0) {
						player.winFan += 2;
						player.mingtangList.add(new MingTang(5, 1, 2));
					}
				} else {
					if (config.getInt("dihu") == 0) {
						player.winFan += 2;
						player.mingtangList.add(new MingTang(6, 1, 2));
					}
				}
			}

			// 海底胡
			if (config.getInt("haihu") == 1 && card.getCount() == 0) {
				player.winFan += 2;
				player.mingtangList.add(new MingTang(7, 1, 2));
			}

			// 大字胡
			if (bigCard >= 18) {
				int fan = 8 + bigCard - 18;
				fan = 2;
				player.winFan += 2;
				player.mingtangList.add(new MingTang(9, 1, fan));
			}

			// 小字胡
			if (smallCard >= 18) {
				int fan = 10 + smallCard - 18;
				fan = 2;
				player.winFan += 2;
				player.mingtangList.add(new MingTang(10, 1, fan));
			}

			// Acts as a fallback: 30 or more huXi add 2 fan (MingTang 21) only when the other
			// bonuses gave at most 1 fan.
			if (player.winFan <= 1) {
				if (huXi >= 30) {
					player.winFan += 2;
					player.mingtangList.add(new MingTang(21, 1, 2));
				}
			}

		} // 十三厘

		// Recomputed from winScore and tun, then multiplied and capped with the same rules as the
		// non-MingTang path.
		score = player.winScore + config.getInt("tun");
		if (player.winFan > 0) {
			score *= player.winFan;
		}
		if (huangFan > 0) {
			score *= (huangFan + 1);
		}

		// 封顶
		if (config.getInt("fengding") == 1) {
			if (player.room.config.getInt("mode") == 3) {
				score = Math.min(score, 100);
			} else if (player.room.config.getInt("mode") == 2) {
				score = Math.min(score, 20);
			} else {
				score = Math.min(score, 60);
			}
		}
		if (config.getInt("fengding") == 2) {
			if (player.room.config.getInt("mode") == 3) {
				score = Math.min(score, 200);
			} else if (player.room.config.getInt("mode") == 2) {
				score = Math.min(score, 40);
			} else {
				score = Math.min(score, 80);
			}
		}
		if (config.getInt("fengding") == 3) {
			if (player.room.config.getInt("mode") == 3) {
				score = Math.min(score, 300);
			}
		}
		if (config.getInt("fengding") == 4) {
			if (player.room.config.getInt("mode") == 3) {
				score = Math.min(score, 500);
			}
		}

		// Added after the cap, so a score capped at 100 becomes 103 for the winSeat player.
		if (winSeat == player.seat) {
			score += 3;
		}
		return score;
	}

	// 检查是否跑牌,返回true可以跑
	public boolean checkPao(int eventCard, boolean isDis) {

		for (Entry<Integer, Player> entry : playerMapById.entrySet()) {
			EXPlayer player = (EXPlayer) entry.getValue();
			if (isDis) {
				for (int i = 0; i < player.kanGroup.size(); i++) {
					if (eventCard == player.kanGroup.get(i)[0]) {
						return true;
					}
				}
				for (int i = 0; i < player.weiGroup.size(); i++) {
					if (eventCard == player.weiGroup.get(i)[0]) {
						return true;
					}
				}
			} else {
				// 碰跑
				for (int i = 0; i < player.pongGroup.size(); i++) {
					if (eventCard == player.pongGroup.get(i)[0]) {
						return true;
					}
				}

				if (player.seat != activeSeat) {
					// 提跑
					for (int i = 0; i < player.kanGroup.size(); i++) {
						if (eventCard == player.kanGroup.get(i)[0]) {
							return true;
						}
					}
					// 偎跑
					for (int i = 0; i < player.weiGroup.size(); i++) {
						if (eventCard == player.weiGroup.get(i)[0]) {
							return true;
						}
					}
				}

			}

		}

		return false;
	}

	/**
	 * Finalises a win. The baseline score is taken, then a drawn card matching one of the winner's
	 * pong groups, or a kan or wei group when the winner did not draw it, may upgrade that group
	 * to four. The hand is regrouped from WinCard, and the upgrade is kept only when the rescored
	 * total is not lower. Then points are settled, the winner becomes banker and the game ends.
	 */
	public void win(EXPlayer player, EXPlayer activePlayer) {
		if (player.getRoom().drawCard != 0) {
			player.winCard = player.getRoom().drawCard;
		}
		player.winer = 1;

		// Baseline to compare regroupings against. An empty handCard forces it to 0, so any
		// regrouping with a score of 0 or more is kept.
		int scoreSrc = caclScore(player);
		if (player.handCard.isEmpty()) {
			scoreSrc = 0;
		}

		player.resetHuXi();

		// The huXi a type-6 group of the drawn card would add, used in the 15-huXi threshold
		// below.
		int huXi = Paixing.caclHuxi(6, activePlayer.drawCard);

		// Copies of the current groups and leftovers, restored if a regrouping scores lower.
		Stack<OpCard> handCard = new Stack<OpCard>();// 保存手上牌
		List<Integer> handCardEx = new ArrayList<Integer>();
		handCard.addAll(player.handCard);
		handCardEx.addAll(player.handCardEx);

		// 摸到的牌与碰牌相同时尝试碰跑
		for (int i = 0; i < player.pongGroup.size(); i++) {
			if (activePlayer.drawCard == player.pongGroup.get(i)[0]) {
				// kongCount is raised before tryWin and lowered on every path that rejects or
				// reverts the upgrade, so it stays raised only when the four-card group is kept.
				player.kongCount++;
				WinCard win = new WinCard(player.cardInhand, 0);
				if (win.tryWin(player)) {
					int pongHuXi = Paixing.caclHuxi(2, activePlayer.drawCard);
					// Swapping the triplet's value for the four-card value must still reach 15.
					// For example, player.huXi 12, pong 1 and four 6 give 12 - 1 + 6 = 17, so the
					// upgrade is tried.
					if (player.huXi - pongHuXi + huXi >= 15) {
						player.pongGroup.remove(i);
						CardUtil.removeOpcard(player.opCardList,
								new OpCard(2, activePlayer.drawCard, activePlayer.drawCard, activePlayer.drawCard, 0));

						int[] paoGroup = new int[4];
						paoGroup[0] = activePlayer.drawCard;
						paoGroup[1] = activePlayer.drawCard;
						paoGroup[2] = activePlayer.drawCard;
						paoGroup[3] = activePlayer.drawCard;
						player.paoGroup.add(paoGroup);
						huXi = Paixing.caclHuxi(6, activePlayer.drawCard);
						player.opCardList.add(new OpCard(6, activePlayer.drawCard, activePlayer.drawCard,
								activePlayer.drawCard, huXi));

						player.handCard.clear();
						player.handCardEx.clear();
						// Rebuilds the hand groups from the WinCard split: a two-card entry
						// becomes type 1 and a longer one type 2, each with its matching stackHuxi
						// value.
						for (int j = 0; j < win.stack.size(); j++) {
							OpCard opcard = new OpCard();
							opcard.card1 = win.stack.get(j).get(0);
							opcard.card2 = win.stack.get(j).get(1);
							opcard.type = 1;
							if (win.stack.get(j).size() > 2) {
								opcard.card3 = win.stack.get(j).get(2);
								opcard.type = 2;
							}
							opcard.huXi = win.stackHuxi.get(j);

							player.handCard.push(opcard);
							if (!win.cardList.isEmpty()) {
								player.handCardEx.addAll(win.cardList);
							}

						}

						// Rescoring on the new layout. A lower result than scoreSrc undoes the
						// upgrade.
						int scoreDes = caclScore(player);
						if (scoreDes < scoreSrc) {
							// 重置
							for (int j = 0; j < player.paoGroup.size(); j++) {
								if (activePlayer.drawCard == player.paoGroup.get(j)[0]) {
									player.paoGroup.remove(j);
									break;
								}
							}
							CardUtil.removeOpcard(player.opCardList,
									new OpCard(6, activePlayer.drawCard, activePlayer.drawCard, activePlayer.drawCard,
											0));

							// The restored triplet is appended at the end of pongGroup and
							// opCardList, not put back at its old index.
							int[] pongGroup = new int[3];
							pongGroup[0] = activePlayer.drawCard;
							pongGroup[1] = activePlayer.drawCard;
							pongGroup[2] = activePlayer.drawCard;
							player.pongGroup.add(pongGroup);
							huXi = Paixing.caclHuxi(2, activePlayer.drawCard);
							player.opCardList.add(new OpCard(2, activePlayer.drawCard, activePlayer.drawCard,
									activePlayer.drawCard, huXi));

							player.handCard.clear();
							player.handCardEx.clear();
							player.handCard.addAll(handCard);
							player.handCardEx.addAll(handCardEx);

							player.kongCount--;
						}
					} else {
						player.kongCount--;
					}

				} else {
					player.kongCount--;
				}
				// Only the first matching pong group is considered.
				break;
			}
		}
		// 检查提跑偎跑
		if (player.seat != activePlayer.seat) {
			for (int i = 0; i < player.kanGroup.size(); i++) {
				if (activePlayer.drawCard == player.kanGroup.get(i)[0]) {
					player.kongCount++;
					WinCard win = new WinCard(player.cardInhand, 0);
					if (win.tryWin(player)) {
						int kanHuXi = Paixing.caclHuxi(3, activePlayer.drawCard);
						if (player.huXi - kanHuXi + huXi >= 15) {
							player.kanGroup.remove(i);
							CardUtil.removeOpcard(player.opCardList,
									new OpCard(3, activePlayer.drawCard, activePlayer.drawCard, activePlayer.drawCard,
											0));

							int[] paoGroup = new int[4];
							paoGroup[0] = activePlayer.drawCard;
							paoGroup[1] = activePlayer.drawCard;
							paoGroup[2] = activePlayer.drawCard;
							paoGroup[3] = activePlayer.drawCard;
							player.paoGroup.add(paoGroup);
							huXi = Paixing.caclHuxi(6, activePlayer.drawCard);
							player.opCardList.add(new OpCard(6, activePlayer.drawCard, activePlayer.drawCard,
									activePlayer.drawCard, huXi));

							player.handCard.clear();
							player.handCardEx.clear();
							for (int j = 0; j < win.stack.size(); j++) {
								OpCard opcard = new OpCard();
								opcard.card1 = win.stack.get(j).get(0);
								opcard.card2 = win.stack.get(j).get(1);
								opcard.type = 1;
								if (win.stack.get(j).size() > 2) {
									opcard.card3 = win.stack.get(j).get(2);
									opcard.type = 2;
								}
								opcard.huXi = win.stackHuxi.get(j);

								player.handCard.push(opcard);
								if (!win.cardList.isEmpty()) {
									player.handCardEx.addAll(win.cardList);
								}

							}

							int scoreDes = caclScore(player);
							if (scoreDes < scoreSrc) {
								// 重置
								for (int j = 0; j < player.paoGroup.size(); j++) {
									if (activePlayer.drawCard == player.paoGroup.get(j)[0]) {
										player.paoGroup.remove(j);
										break;
									}
								}
								CardUtil.removeOpcard(player.opCardList, new OpCard(6, activePlayer.drawCard,
										activePlayer.drawCard, activePlayer.drawCard, 0));

								int[] kanGroup = new int[3];
								kanGroup[0] = activePlayer.drawCard;
								kanGroup[1] = activePlayer.drawCard;
								kanGroup[2] = activePlayer.drawCard;
								player.kanGroup.add(kanGroup);
								huXi = Paixing.caclHuxi(3, activePlayer.drawCard);
								player.opCardList.add(new OpCard(3, activePlayer.drawCard, activePlayer.drawCard,
										activePlayer.drawCard, huXi));

								player.handCard.clear();
								player.handCardEx.clear();
								player.handCard.addAll(handCard);
								player.handCardEx.addAll(handCardEx);

								player.kongCount--;
							}

						} else {
							player.kongCount--;
						}
					} else {
						player.kongCount--;
					}
					break;
				}
			}
			for (int i = 0; i < player.weiGroup.size(); i++) {
				if (activePlayer.drawCard == player.weiGroup.get(i)[0]) {
					player.kongCount++;
					WinCard win = new WinCard(player.cardInhand, 0);
					if (win.tryWin(player)) {
						int weiHuXi = Paixing.caclHuxi(4, activePlayer.drawCard);
						if (player.huXi - weiHuXi + huXi >= 15) {
							player.weiGroup.remove(i);

							CardUtil.removeOpcard(player.opCardList,
									new OpCard(4, activePlayer.drawCard, activePlayer.drawCard, activePlayer.drawCard,
											0));

							int[] paoGroup = new int[4];
							paoGroup[0] = activePlayer.drawCard;
							paoGroup[1] = activePlayer.drawCard;
							paoGroup[2] = activePlayer.drawCard;
							paoGroup[3] = activePlayer.drawCard;
							player.paoGroup.add(paoGroup);
							huXi = Paixing.caclHuxi(6, activePlayer.drawCard);
							player.opCardList.add(new OpCard(6, activePlayer.drawCard, activePlayer.drawCard,
									activePlayer.drawCard, huXi));

							player.handCard.clear();
							player.handCardEx.clear();
							for (int j = 0; j < win.stack.size(); j++) {
								OpCard opcard = new OpCard();
								opcard.card1 = win.stack.get(j).get(0);
								opcard.card2 = win.stack.get(j).get(1);
								opcard.type = 1;
								if (win.stack.get(j).size() > 2) {
									opcard.card3 = win.stack.get(j).get(2);
									opcard.type = 2;
								}
								opcard.huXi = win.stackHuxi.get(j);

								player.handCard.push(opcard);
								if (!win.cardList.isEmpty()) {
									player.handCardEx.addAll(win.cardList);
								}

							}

							int scoreDes = caclScore(player);
							if (scoreDes < scoreSrc) {
								// 重置
								for (int j = 0; j < player.paoGroup.size(); j++) {
									if (activePlayer.drawCard == player.paoGroup.get(j)[0]) {
										player.paoGroup.remove(j);
										break;
									}
								}
								CardUtil.removeOpcard(player.opCardList, new OpCard(6, activePlayer.drawCard,
										activePlayer.drawCard, activePlayer.drawCard, 0));

								int[] weiGroup = new int[3];
								weiGroup[0] = activePlayer.drawCard;
								weiGroup[1] = activePlayer.drawCard;
								weiGroup[2] = activePlayer.drawCard;
								player.weiGroup.add(weiGroup);
								huXi = Paixing.caclHuxi(4, activePlayer.drawCard);
								player.opCardList.add(new OpCard(4, activePlayer.drawCard, activePlayer.drawCard,
										activePlayer.drawCard, huXi));

								player.handCard.clear();
								player.handCardEx.clear();
								player.handCard.addAll(handCard);
								player.handCardEx.addAll(handCardEx);

								player.kongCount--;
							}
						} else {
							player.kongCount--;
						}
					} else {
						player.kongCount--;
					}
					break;
				}
			}
		}

		// Scores the final layout once more inside addScore, so the transfer uses the kept
		// grouping.
		addScore(player);
		// Ends the huangfan streak so the multiplier does not carry into the next win.
		liujuNum = 0;// 黄番重置
		for (Entry<Integer, Player> entry : playerMapById.entrySet()) {
			if (entry.getKey().equals(player.playerid)) {
				continue;
			}
			EXPlayer fromPlayer = (EXPlayer) entry.getValue();
			fromPlayer.winer = 2;
		}

		EXMainServer.gameCtr.winEvent(player, player.seat);

		// The winner becomes banker for the next round, and endGame runs last, after scores and
		// winer flags are set.
		bankerSeat = player.seat;
		player.winCount++;

		endGame();
	}

	@Override
	public void endGame() {
		super.endGame();
	}

	@Override
	public void saveRecRound() {
		// The room result data is attached to the playback before the base class saves the round.
		getPlayBack().addResultData(EXMainServer.gameCtr.getRoomResultData(this));
		super.saveRecRound();
	}

	protected void roomResult() {
		EXMainServer.gameCtr.roomResult(this);
	}

	@Override
	public void saveMilitaryTotal(boolean dissmiss) {
		// The base class runs first, then the game controller builds the room's total result,
		// passing on the dismiss flag.
		super.saveMilitaryTotal(dissmiss);

		EXMainServer.gameCtr.roomTotalResult(this, dissmiss);
	}

	public PlayBack getPlayBack() {
		// Requires playBackData to be a PlayBack instance; any other type throws
		// ClassCastException.
		return (PlayBack) playBackData;
	}

	@Override
	public void clear() {
		// Resets only the per-round fields after the base class clears. Config flags, liujuNum,
		// winCount and bankerSeat keep their values into the next round.
		super.clear();

		liuju = false;
		currenDiscardSeat = 0;
		lastDiscardSeat = 0;
		activeSeat = 0;
		isAllPass = false;
		isplaying = false;
		isDiHu = true;
		isTianHu = true;
		paiXing = TObject.newInstance();
		throwCardsSet.clear();
		throwCardsList.clear();
	}

	/**
	 * With an hpData "times" entry the score is divided by it using integer division before
	 * Math.round, so 15 with times 2 gives 7. Without the entry the score is returned unchanged.
	 */
	private int reMultipleScore(int score) {
		if (hpData != null && hpData.containsKey("times")) {
			return Math.round(score / hpData.getInt("times"));
		}
		return score;
	}
}
