/*
 * Finds every way a hand can chow a discarded event card and records each as an object. The
 * constructor keeps a sorted copy of the hand. tryChow asks getChowList for candidate pairs, which
 * addChow keeps only if the hand holds enough copies. When a copy of the event card is left after
 * taking a pair, tryChow recurses on the rest and nests those ways as bi_list.
 */
package extend.zp.uitl;

import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChowCard {
	private List<Integer> cardList;
	private int eventCard;

	public ChowCard(ArrayList<Integer> cards, int eventCard) {
		cardList = new ArrayList<Integer>(cards);
		Collections.sort(cardList);
		this.eventCard = eventCard;
	}

	// 每一种吃法: opcard 手上的两张, bi_list 手上还有这张牌时要比的吃法
	public boolean tryChow(ITArray list) {
		return tryChow(cardList, list);
	}

	/**
	 * Each level takes three cards from its copy of the hand, so the recursion ends. A pair is
	 * skipped when the leftover copy of the event card cannot itself be chowed.
	 */
	private boolean tryChow(List<Integer> cards, ITArray list) {
		for (int[] pair : getChowList(cards)) {
			List<Integer> rest = new ArrayList<Integer>(cards);
			CardUtil.removeCard(rest, pair[0], 1);
			CardUtil.removeCard(rest, pair[1], 1);
			ITArray biList = TArray.newInstance();
			// 手上还有这张牌 要比出去,比不了就不能吃
			if (CardUtil.cardNum(eventCard, rest) > 0) {
				CardUtil.removeCard(rest, eventCard, 1);
				if (!tryChow(rest, biList))
					continue;
			}
			ITArray opcard = TArray.newInstance();
			opcard.addInt(pair[0]);
			opcard.addInt(pair[1]);
			ITObject obj = TObject.newInstance();
			obj.putTArray("opcard", opcard);
			obj.putTArray("bi_list", biList);
			list.addTObject(obj);
		}
		return list.size() > 0;
	}

	private List<int[]> getChowList(List<Integer> cards) {
		List<int[]> result = new ArrayList<int[]>();
		// Cards are coded as type*100+value. For 107 this gives value 7, type 1 and other 207,
		// which is the same value in the other type.
		int value = eventCard % 100;
		int type = eventCard / 100;
		int other = type == 1 ? eventCard + 100 : eventCard - 100;
		// 顺子
		if (value >= 3)
			addChow(result, cards, eventCard - 2, eventCard - 1);
		if (value >= 2 && value <= 9)
			addChow(result, cards, eventCard - 1, eventCard + 1);
		if (value <= 8)
			addChow(result, cards, eventCard + 1, eventCard + 2);
		// 二七十
		if (value == 2 || value == 7 || value == 10) {
			List<Integer> red = new ArrayList<Integer>();
			for (int v : new int[] { 2, 7, 10 }) {
				if (v != value)
					red.add(type * 100 + v);
			}
			addChow(result, cards, red.get(0), red.get(1));
		}
		// 大小绞
		addChow(result, cards, Math.min(eventCard, other), Math.max(eventCard, other));
		// Two copies of the other-type card also form a chow, checked by addChow's equal-cards
		// branch.
		addChow(result, cards, other, other);
		return result;
	}

	private void addChow(List<int[]> result, List<Integer> cards, int card1, int card2) {
		if (card1 == card2) {
			if (CardUtil.cardNum(card1, cards) < 2)
				return;
		} else if (CardUtil.cardNum(card1, cards) < 1 || CardUtil.cardNum(card2, cards) < 1) {
			return;
		}
		result.add(new int[] { card1, card2 });
	}
}
