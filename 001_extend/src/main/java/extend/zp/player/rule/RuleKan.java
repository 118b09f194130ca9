/*
 * At deal, moves each group of three identical hand cards into kanGroup and adds a type-3 OpCard
 * shown in the hand row.
 */
package extend.zp.player.rule;

import extend.zp.EXPlayer;
import extend.zp.OpCard;
import extend.zp.tip.IRuleBase;
import extend.zp.uitl.CardUtil;
import extend.zp.uitl.Paixing;

// 起手坎: 手上三张一样的
public class RuleKan implements IRuleBase {

	@Override
	public boolean condition(EXPlayer player) {
		// getCards matches counts exactly, so four identical cards are not counted here and are
		// left to RuleTi.
		return !RuleTi.getCards(player, 3).isEmpty();
	}

	@Override
	public void action(EXPlayer player) {
		for (int card : RuleTi.getCards(player, 3)) {
			CardUtil.removeCard(player.cardInhand, card, 3);
			player.kanGroup.add(new int[] { card, card, card });
			player.opCardList.add(new OpCard(3, card, card, card, Paixing.caclHuxi(3, card), true, 0, 0));
		}
	}
}
