/*
 * Scores mahjong-style hands held as integer card codes, where the code reads card / 100 as the
 * suit group and card % 100 as the rank. Each detector adds its findings to a caller-owned map
 * keyed by type through putWinCardType, which sums value when a type is already present, so
 * calling several checks on one map accumulates results. qs_check and zt_check tally config-gated
 * patterns found by counting cards in hand and attach the cards to show in opcard. checkWin tries
 * whole-hand patterns in a fixed priority order and falls back to WinCard.tryWin, while tingCheck
 * and tingKongCheck run the same detectors without a drawn card.
 */
package extend.mj.uitl;

import com.game.Util;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;

import extend.mj.OpCard;
import extend.mj.WinCardType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class Paixing {

	/**
	 * True only when card se + index occurs exactly once and no other rank from 1 to 9 of suit
	 * group se is in cardMap; e.g. se 200, index 5 passes for {205:1, 103:2} but fails for {205:1,
	 * 207:1}.
	 */
	private final static boolean qs_yijihua_check(Map<Integer, Integer> cardMap, int se, int index) {
		Integer num = cardMap.get(se + index);
		if (num != null && num == 1) {
			for (int i = 1; i <= 9; i++) {
				if (i != index && cardMap.containsKey(se + i)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Checks card against cardInhand for two config-gated patterns; llsCardRecord holds cards
	 * already used by the second pattern and is only read here, so the caller must record new
	 * ones.
	 */
	public final static void zt_check(Map<Integer, WinCardType> map, List<Integer> cardInhand, ITObject config,
			int card, Set<Integer> llsCardRecord, int difen) {
		if (config.getBoolean("zhongtusixi")) {
			// Three copies already in hand plus card make four, so one DASIXI entry is added
			// showing card four times.
			int num = Util.cardNum(card, cardInhand);
			if (num >= 3) {
				ITArray opcard4 = new TArray();
				WinCardType wct = Paixing.putWinCardType(map, WinCardType.TYPE_DASIXI, 1, 1);
				Util.addCard(opcard4, card, 4);
				wct.opcard = opcard4;
			}
		}
		if (config.getBoolean("zhongtuliuliushun")) {
			// Needs card not yet recorded and at least two copies in hand, then pairs it with the
			// first other unrecorded card holding three or more copies; the break limits this to
			// one entry per call.
			if (!llsCardRecord.contains(card) && Util.cardNum(card, cardInhand) >= 2) {
				Map<Integer, Integer> cardMap = Util.getCardNumMap(cardInhand);
				for (Entry<Integer, Integer> entry : cardMap.entrySet()) {
					int t_card = entry.getKey();
					int num = entry.getValue();
					if (num >= 3) {
						if (t_card != card && !llsCardRecord.contains(t_card)) {
							ITArray opcard3 = new TArray();
							Util.addCard(opcard3, card, 3);
							Util.addCard(opcard3, t_card, 3);
							WinCardType wct = Paixing.putWinCardType(map, WinCardType.TYPE_LIULIUSHUN, 1, 1);
							wct.opcard = opcard3;
							break;
						}
					}
				}
			}
		}
	}

	public final static void qs_check(Map<Integer, WinCardType> map, List<Integer> cardInhand, ITObject config,
			int difen) {
		Map<Integer, Integer> cardMap = Util.getCardNumMap(cardInhand);
		int card3count = 0;
		int card4count = 0;
		// banban stays true only if no card of rank 2, 5 or 8 is in hand.
		boolean banban = true;
		ITArray opcard4 = new TArray();
		ITArray opcard3 = new TArray();
		// se collects the distinct suit groups, used later to detect a missing suit.
		Set<Integer> se = new HashSet<>();
		for (Entry<Integer, Integer> entry : cardMap.entrySet()) {
			int card = entry.getKey();
			if (card % 100 == 2 || card % 100 == 5 || card % 100 == 8) {
				banban = false;
			}
			se.add(card / 100);
			int num = entry.getValue();
			// A group of four counts both as a four and as a three, so it can feed DASIXI and
			// LIULIUSHUN together.
			if (num >= 4) {
				Util.addCard(opcard4, card, 4);
				Util.addCard(opcard3, card, 3);
				card4count++;
				card3count++;
			} else if (num >= 3) {
				Util.addCard(opcard3, card, 3);
				card3count++;
			}
		}
		if (card4count > 0) {
			WinCardType wct = Paixing.putWinCardType(map, WinCardType.TYPE_DASIXI, card4count, 1);
			wct.opcard = opcard4;
		}
		if (card3count >= 2) {
			// LIULIUSHUN pays per two triples: with an odd count above two, the last three cards
			// added (whichever triple the map yielded last) are dropped from the shown cards and
			// the value is card3count / 2; e.g. three triples show two and give value 1.
			if (card3count > 2 && card3count % 2 != 0) {
				opcard3.del(opcard3.size() - 1);
				opcard3.del(opcard3.size() - 1);
				opcard3.del(opcard3.size() - 1);
			}
			WinCardType wct = Paixing.putWinCardType(map, WinCardType.TYPE_LIULIUSHUN, card3count / 2, 1);
			wct.opcard = opcard3;
		}
		if (banban) {
			WinCardType wct = Paixing.putWinCardType(map, WinCardType.TYPE_BANBANHU, 1, 1);
			wct.opcard = Util.toTArray(cardInhand);
		}

		// Fires when the queyimen option is off and fewer than three suit groups are present.
		if (!config.getBoolean("queyimen") && se.size() < 3) {
			WinCardType wct = Paixing.putWinCardType(map, WinCardType.TYPE_QUEYISE, 1, 1);
			wct.opcard = Util.toTArray(cardInhand);
		}

		if (config.getBoolean("yizhihua")) {
			int yizhihua_count = 0;
			// Counts suit groups 100, 200 and 300 whose only card is a single rank 5.
			for (int k = 100; k <= 300; k += 100) {
				if (qs_yijihua_check(cardMap, k, 5)) {
					yizhihua_count++;
				}
			}
			// Fallback: card_5 ends true only if a single rank-5 card is met before any other card
			// of rank 2, 5 or 8 and none comes after it; any such card clears the flag and stops
			// the scan.
			if (yizhihua_count <= 0) {
				boolean card_5 = false;
				for (Entry<Integer, Integer> entry : cardMap.entrySet()) {
					int card = entry.getKey();
					if (!card_5 && card % 100 == 5 && entry.getValue() == 1) {
						card_5 = true;
						continue;
					}
					if (card % 100 == 2 || card % 100 == 5 || card % 100 == 8) {
						card_5 = false;
						break;
					}
				}
				if (card_5) {
					WinCardType wct = Paixing.putWinCardType(map, WinCardType.TYPE_YIZHIHUA, 1, 1);
					wct.opcard = Util.toTArray(cardInhand);
				}
			} else {
				WinCardType wct = Paixing.putWinCardType(map, WinCardType.TYPE_YIZHIHUA, yizhihua_count, 1);
				wct.opcard = Util.toTArray(cardInhand);
			}
		}

		boolean santong_2 = false;
		if (config.getBoolean("santong")) {
			int santong_count = 0;
			ITArray st_opcard = new TArray();
			// A rank qualifies when Util.cardNum(cardMap, card, 2) holds for it in all three suit
			// groups, and six cards are shown per hit; santong_2 marks rank 2, which bars the
			// two_pair check below.
			for (int i = 1; i <= 9; i++) {
				if (Util.cardNum(cardMap, 100 + i, 2) && Util.cardNum(cardMap, 200 + i, 2)
						&& Util.cardNum(cardMap, 300 + i, 2)) {
					santong_count++;
					Util.addCard(st_opcard, 100 + i, 2);
					Util.addCard(st_opcard, 200 + i, 2);
					Util.addCard(st_opcard, 300 + i, 2);
					if (i == 2) {
						santong_2 = true;
					}
				}
			}
			if (santong_count > 0) {
				WinCardType wct = Paixing.putWinCardType(map, WinCardType.TYPE_SANTONG, santong_count, 1);
				wct.opcard = st_opcard;
			}
		}

		// Runs only when santong did not already claim rank 2; it checks 202 and 302 and records
		// under type 30.
		if (!santong_2 && config.getBoolean("two_pair")) {
			if (Util.cardNum(cardMap, 202, 2) && Util.cardNum(cardMap, 302, 2)) {
				ITArray st_opcard = new TArray();
				Util.addCard(st_opcard, 202, 2);
				Util.addCard(st_opcard, 302, 2);
				WinCardType wct = Paixing.putWinCardType(map, 30, 1, 1);
				wct.opcard = st_opcard;
			}
		}

		if (config.getBoolean("jiejiegao")) {
			int jjg_count = 0;
			ITArray jjg_opcard = new TArray();
			for (int k = 100; k <= 300; k += 100) {
				// Looks for three consecutive ranks in one suit that each pass the cardNum test;
				// after a hit i advances by three in total, so runs never overlap: ranks 1 to 6
				// all qualifying give two hits, 1-3 and 4-6, not four.
				for (int i = 1; i <= 7; i++) {
					if (Util.cardNum(cardMap, k + i, 2) && Util.cardNum(cardMap, k + i + 1, 2)
							&& Util.cardNum(cardMap, k + i + 2, 2)) {
						jjg_count++;
						Util.addCard(jjg_opcard, k + i, 2);
						Util.addCard(jjg_opcard, k + i + 1, 2);
						Util.addCard(jjg_opcard, k + i + 2, 2);
						i = i + 2;
					}
				}
			}
			if (jjg_count > 0) {
				WinCardType wct = Paixing.putWinCardType(map, WinCardType.TYPE_JIEJIEGAO, jjg_count, 1);
				wct.opcard = jjg_opcard;
			}
		}
	}

	public static void main(String[] args) {
	}

	/**
	 * 全球人
	 */
	private final static boolean quanqiuren(List<OpCard> opCards, List<Integer> cardInhand, int drawCard) {
		// True when at most one card is left in hand and, if a drawn card is given (non-zero),
		// that lone card equals it.
		if (cardInhand.size() > 1) {
			return false;
		}
		if (drawCard == 0) {
			return true;
		}
		if (cardInhand.get(0) != drawCard) {
			return false;
		}
		return true;
	}

	/**
	 * 清一色
	 */
	private final static boolean qingyise(List<OpCard> opCards, List<Integer> cardInhand, int drawCard) {
		// Takes the suit group of the first hand card as reference and requires the drawn card
		// (when non-zero), every meld card and every hand card to share it; the hand must not be
		// empty.
		int se = cardInhand.get(0) / 100;
		if (drawCard != 0 && drawCard / 100 != se) {
			return false;
		}
		for (OpCard card : opCards) {
			if (se != card.card / 100) {
				return false;
			}
		}
		for (int card : cardInhand) {
			if (se != card / 100) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 碰碰胡
	 */
	private final static boolean pongpong(List<OpCard> opCards, List<Integer> cardInhand, int drawCard,
			boolean quanqiuren) {
		// Rejects any meld of type 1, then accepts at once when quanqiuren is true. Otherwise it
		// counts hand cards: a group of four fails, at most two pairs and one single are allowed,
		// a single must equal drawCard when one is given, and a single may not coexist with pairs.
		// With two pairs and a drawn card, drawCard must be one of the pairs; e.g. {101x3, 204x2,
		// 307x2} with draw 204 passes, with draw 101 fails.
		for (OpCard card : opCards) {
			if (card.type == 1) {
				return false;
			}
		}
		if (quanqiuren) {
			return true;
		}
		int card1count = 0;
		int card2count = 0;
		Map<Integer, Integer> cardMap = Util.getCardNumMap(cardInhand);
		for (Entry<Integer, Integer> entry : cardMap.entrySet()) {
			int card = entry.getKey();
			int num = entry.getValue();
			switch (num) {
			case 4:
				return false;
			case 2:
				if (card2count >= 2) {
					return false;
				}
				card2count++;
				break;
			case 1:
				if (card1count >= 1) {
					return false;
				}
				if (drawCard != 0 && card != drawCard) {
					return false;
				}
				card1count++;
				break;
			default:
				break;
			}
		}
		if (card1count > 0 && card2count > 0) {
			return false;
		}
		if (card1count > 0 && drawCard != 0 && !cardMap.containsKey(drawCard)) {
			return false;
		}
		if (card2count == 2 && drawCard != 0) {
			if (!cardMap.containsKey(drawCard)) {
				return false;
			}
			if (cardMap.get(drawCard) != 2) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 将将胡
	 */
	private final static boolean jiangjiang(List<OpCard> opCards, List<Integer> cardInhand, int drawCard) {
		// The drawn card if non-zero, each meld card and each hand card must have rank 2, 5 or 8,
		// and no meld may be of type 1.
		if (drawCard != 0 && drawCard % 100 != 2 && drawCard % 100 != 5 && drawCard % 100 != 8) {
			return false;
		}
		for (OpCard card : opCards) {
			if (card.type == 1) {
				return false;
			}
			if (card.card % 100 != 2 && card.card % 100 != 5 && card.card % 100 != 8) {
				return false;
			}
		}
		for (int card : cardInhand) {
			if (card % 100 != 2 && card % 100 != 5 && card % 100 != 8) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 七小对
	 * 
	 * @return 返回大于等于1表示胡，否则不胡
	 */
	private final static int qixiaodui(List<OpCard> opCards, List<Integer> cardInhand, int drawCard) {
		// Needs exactly 13 hand cards and at least six pairs among them, a group of four counting
		// as two. A triple or single is allowed only when it is the drawn card, and with drawCard
		// 0 singles are not checked. The result is one plus the number of fours, including a
		// triple the drawn card completes; e.g. four pairs, one four and a single 105 with draw
		// 105 give pair 6 and return 2, while any failure returns -1.
		if (cardInhand.size() != 13) {
			return -1;
		}
		int pair = 0;
		int card4count = 0;
		Map<Integer, Integer> cardMap = Util.getCardNumMap(cardInhand);
		for (Entry<Integer, Integer> entry : cardMap.entrySet()) {
			int num = entry.getValue();
			int card = entry.getKey();
			if (num == 4) {
				pair += 2;
				card4count++;
			} else if (num >= 2) {
				if (num == 3) {
					if (drawCard != 0 && drawCard != card) {
						return -1;
					}
				}
				pair++;
			} else if (num == 1 && drawCard != 0 && drawCard != card) {
				return -1;
			}
		}
		if (pair < 6) {
			return -1;
		}
		if (drawCard == 0) {
			return card4count + 1;
		} else {
			if (!cardMap.containsKey(drawCard)) {
				return -1;
			}
			if (cardMap.get(drawCard) == 3) {
				card4count++;
			}
			return card4count + 1;
		}
	}

	/**
	 * Returns null and records nothing when map is null; an existing entry gets value added and
	 * keeps its first score, otherwise a new entry is stored, and callers set opcard on the
	 * returned object.
	 */
	public final static WinCardType putWinCardType(Map<Integer, WinCardType> map, int type, int value, int score) {
		if (map == null) {
			return null;
		}
		if (map.containsKey(type)) {
			WinCardType wct = map.get(type);
			wct.value += value;
			return wct;
		}
		WinCardType wct = new WinCardType(type, value, score);
		map.put(type, wct);
		return wct;
	}

	/**
	 * 默认可以将对
	 */
	public static boolean checkWin(Map<Integer, WinCardType> map, List<OpCard> opCards, List<Integer> cardInhand,
			int drawCard, int difen) {
		// Delegates with jiang set to true.
		return checkWin(map, opCards, cardInhand, drawCard, true, difen);
	}

	/**
	 * @param jiang
	 *            将否
	 */
	public static boolean checkWin(Map<Integer, WinCardType> map, List<OpCard> opCards, List<Integer> cardInhand,
			int drawCard, boolean jiang, int difen) {
		// 七小对
		int qixiaodui = Paixing.qixiaodui(opCards, cardInhand, drawCard);
		// The first pattern that matches returns true after adding its bonus patterns, so later
		// branches run only when earlier ones fail; the count from qixiaodui becomes the QIXIAODUI
		// value.
		if (qixiaodui != -1) {
			Paixing.putWinCardType(map, WinCardType.QIXIAODUI, qixiaodui, WinCardType.QI_XIAO_DUI_HU_SCORE);
			if (Paixing.qingyise(opCards, cardInhand, drawCard)) {
				Paixing.putWinCardType(map, WinCardType.QINGYISE, 1, WinCardType.QING_YI_SE_HU_SCORE);
			}
			if (Paixing.jiangjiang(opCards, cardInhand, drawCard)) {
				Paixing.putWinCardType(map, WinCardType.JIANGJIANGHU, 1, WinCardType.JIANG_JIANG_HU_SCORE);
			}
			return true;
		}
		if (Paixing.jiangjiang(opCards, cardInhand, drawCard)) {
			/* 将将胡下面不可能需要将对胡牌，直接返回 */
			Paixing.putWinCardType(map, WinCardType.JIANGJIANGHU, 1, WinCardType.JIANG_JIANG_HU_SCORE);
			// Inside this branch QUANQIUREN takes a literal score of 7 and PENGPENGHU the combined
			// score constant.
			boolean quanqiuren = Paixing.quanqiuren(opCards, cardInhand, drawCard);
			if (quanqiuren) {
				Paixing.putWinCardType(map, WinCardType.QUANQIUREN, 1, 7);
			}
			if (Paixing.pongpong(opCards, cardInhand, drawCard, quanqiuren)) {
				Paixing.putWinCardType(map, WinCardType.PENGPENGHU, 1, WinCardType.JIANG_JIANG_HU_PENG_PENG_HU_SCORE);
			}
			return true;
		} else if (Paixing.quanqiuren(opCards, cardInhand, drawCard)) {
			Paixing.putWinCardType(map, WinCardType.QUANQIUREN, 1, WinCardType.QUAN_QIU_REN_HU_SCORE);
			if (Paixing.qingyise(opCards, cardInhand, drawCard)) {
				Paixing.putWinCardType(map, WinCardType.QINGYISE, 1, WinCardType.QING_YI_SE_HU_SCORE);
			}
			if (Paixing.jiangjiang(opCards, cardInhand, drawCard)) {
				Paixing.putWinCardType(map, WinCardType.JIANGJIANGHU, 1, WinCardType.JIANG_JIANG_HU_SCORE);
			}
			// quanqiuren already holds here, so pongpong is passed true and succeeds unless a meld
			// has type 1.
			if (Paixing.pongpong(opCards, cardInhand, drawCard, true)) {
				Paixing.putWinCardType(map, WinCardType.PENGPENGHU, 1, WinCardType.PENG_PENG_HU_SCORE);
			}
			return true;
		} else if (Paixing.pongpong(opCards, cardInhand, drawCard, false)) {
			/* 碰碰胡下面需要拆对胡牌来检查清一色之后可能返回 */
			Paixing.putWinCardType(map, WinCardType.PENGPENGHU, 1, WinCardType.PENG_PENG_HU_SCORE);
			if (Paixing.qingyise(opCards, cardInhand, drawCard)) {
				Paixing.putWinCardType(map, WinCardType.QINGYISE, 1, WinCardType.QING_YI_SE_HU_PENG_PENG_HU_SCORE);
			}
			return true;
		} else if (Paixing.qingyise(opCards, cardInhand, drawCard)) {
			/* 如果是清一色的话，就不需要将对了 */
			WinCard win = new WinCard(cardInhand, drawCard);
			// A single-suit hand is tested with jiang false; only the final fallback uses the
			// caller's jiang and scores XIAOHU with difen.
			win.jiang = false;
			if (win.tryWin()) {
				Paixing.putWinCardType(map, WinCardType.QINGYISE, 1, WinCardType.QING_YI_SE_HU_SCORE);
				return true;
			}
		} else {
			WinCard win = new WinCard(cardInhand, drawCard);
			win.jiang = jiang;
			if (win.tryWin()) {
				Paixing.putWinCardType(map, WinCardType.XIAOHU, 1, difen);
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the same detectors as checkWin with no drawn card and returns at the first that
	 * accepts; the last tryWin keeps WinCard's own jiang setting.
	 */
	public static boolean tingCheck(List<OpCard> opCards, List<Integer> cardInhand) {
		// 七小对
		if (qixiaodui(opCards, cardInhand, 0) != -1) {
			return true;
		}
		if (quanqiuren(opCards, cardInhand, 0)) {
			return true;
		}
		if (jiangjiang(opCards, cardInhand, 0)) {
			return true;
		}
		if (pongpong(opCards, cardInhand, 0, false)) {
			return true;
		}
		if (qingyise(opCards, cardInhand, 0)) {
			WinCard win = new WinCard(cardInhand, 0);
			win.jiang = false;
			return win.tryWin();
		}
		WinCard win = new WinCard(cardInhand, 0);
		return win.tryWin();
	}

	/**
	 * kongCard is passed as the drawn card only to jiangjiang and qingyise; the other detectors
	 * and WinCard see 0, and jiang applies only to the final tryWin.
	 */
	public static boolean tingKongCheck(List<OpCard> opCards, List<Integer> cardInhand, int kongCard, boolean jiang) {
		if (quanqiuren(opCards, cardInhand, 0)) {
			return true;
		}
		if (jiangjiang(opCards, cardInhand, kongCard)) {
			return true;
		}
		if (pongpong(opCards, cardInhand, 0, false)) {
			return true;
		}
		if (qingyise(opCards, cardInhand, kongCard)) {
			WinCard win = new WinCard(cardInhand, 0);
			win.jiang = false;
			return win.tryWin();
		}
		WinCard win = new WinCard(cardInhand, 0);
		win.jiang = jiang;
		return win.tryWin();
	}
}
