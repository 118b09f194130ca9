/*
 * Offers a win reached by doing a wei first. condition applies the wei on a trial basis, tests the
 * win, and then reverses every change whatever the result. action redoes the wei for real and ends
 * the round through room.win.
 */
package extend.zp.player.rule;

import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;

import extend.zp.EXPlayer;
import extend.zp.OpCard;
import extend.zp.tip.IRuleBase;
import extend.zp.tip.Tip;
import extend.zp.uitl.CardUtil;
import extend.zp.uitl.Paixing;

// 偎胡: 手上一对摸到第三张,偎了再胡
public class RuleWeiHu implements IRuleBase {

	@Override
	public boolean condition(EXPlayer player) {
		int card = player.drawCard;
		if (card == 0 || player.seat != player.room.activeSeat || CardUtil.cardNum(card, player.cardInhand) != 2)
			return false;
		// The trial wei changes cardInhand, weiGroup, opCardList and drawCard; each change must be
		// undone below, or later rule checks would see a corrupted hand.
		wei(player, card);
		boolean isWin = Paixing.checkWin(player, 0, true);
		// 还原
		player.weiGroup.remove(player.weiGroup.size() - 1);
		CardUtil.removeOpcard(player.opCardList, new OpCard(4, card, card, card, 0));
		player.cardInhand.add(card);
		player.cardInhand.add(card);
		player.drawCard = card;
		if (!isWin)
			return false;
		ITArray opcard = TArray.newInstance();
		opcard.addInt(card);
		opcard.addInt(card);
		opcard.addInt(card);
		// Uses the same weight 10 and type 8 as RuleWin.
		player.tipMgr.addTip(new Tip(card, opcard, 10, this, 8));
		return true;
	}

	@Override
	public void action(EXPlayer player) {
		wei(player, player.drawCard);
		// checkWin runs again for its effect on the player's split before the win is recorded.
		Paixing.checkWin(player, 0, true);
		// The player is passed as both the winner and the source, since the card was self-drawn.
		player.getRoom().win(player, player);
	}

	private void wei(EXPlayer player, int card) {
		CardUtil.removeCard(player.cardInhand, card, 2);
		player.weiGroup.add(new int[] { card, card, card });
		player.opCardList.add(new OpCard(4, card, card, card, Paixing.caclHuxi(4, card)));
		player.drawCard = 0;
	}
}
