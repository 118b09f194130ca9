/*
 * zp card helpers: thin wrappers around Util for counting and removing cards, plus meld removal
 * and card classification by number.
 */
package extend.zp.uitl;

import com.game.Util;

import extend.zp.OpCard;

import java.util.List;
import java.util.Map;

public class CardUtil {

	public static void removeCard(List<Integer> cardList, int card, int count) {
		Util.removeCard(cardList, card, count);
	}

	// 牌型和牌一样就删除,不比较胡息
	public static void removeOpcard(List<OpCard> opCardList, OpCard opCard) {
		// Only the first matching entry is removed.
		for (int i = 0; i < opCardList.size(); i++) {
			OpCard tmp = opCardList.get(i);
			if (tmp.type == opCard.type && tmp.card1 == opCard.card1 && tmp.card2 == opCard.card2
					&& tmp.card3 == opCard.card3) {
				opCardList.remove(i);
				return;
			}
		}
	}

	public static int cardNum(int card, List<Integer> cardList) {
		return Util.cardNum(card, cardList);
	}

	public static Map<Integer, Integer> getCardNumMap(List<Integer> cardList) {
		return Util.getCardNumMap(cardList);
	}

	// 1小写 2大写
	public static int cardType(int card) {
		// The hundreds digit gives the type; for example, 105 gives 1 and 210 gives 2.
		return card / 100;
	}

	// 二七十为红
	public static boolean isRedCard(int card) {
		// Only the remainder matters; for example, 207 gives 7 and is red, while 103 is not.
		int value = card % 100;
		return value == 2 || value == 7 || value == 10;
	}
}
