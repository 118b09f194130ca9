/*
 * At deal, moves each group of four identical hand cards into tiGroup and adds a type-7 OpCard
 * shown in the hand row. It also holds getCards, which RuleKan uses too.
 */
package extend.zp.player.rule;

import extend.zp.EXPlayer;
import extend.zp.OpCard;
import extend.zp.tip.IRuleBase;
import extend.zp.uitl.CardUtil;
import extend.zp.uitl.Paixing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// 起手提: 手上四张一样的
public class RuleTi implements IRuleBase {

	@Override
	public boolean condition(EXPlayer player) {
		return !getCards(player, 4).isEmpty();
	}

	@Override
	public void action(EXPlayer player) {
		// tiCount rises once per group, so two different four-of-a-kinds add 2.
		for (int card : getCards(player, 4)) {
			CardUtil.removeCard(player.cardInhand, card, 4);
			player.tiGroup.add(new int[] { card, card, card, card });
			player.tiCount++;
			player.opCardList.add(new OpCard(7, card, card, card, Paixing.caclHuxi(7, card), true, 0, 0));
		}
	}

	/**
	 * Returns cards whose count equals num exactly; for example, a hand with three 5s and four 7s
	 * gives [5] for num 3 and [7] for num 4, in the count map's order.
	 */
	static List<Integer> getCards(EXPlayer player, int num) {
		List<Integer> cards = new ArrayList<Integer>();
		for (Map.Entry<Integer, Integer> entry : CardUtil.getCardNumMap(player.cardInhand).entrySet()) {
			if (entry.getValue() == num)
				cards.add(entry.getKey());
		}
		return cards;
	}
}
