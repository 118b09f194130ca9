/*
 * Turns a wei group into a four-card liu, using the drawn card if it matches and otherwise one
 * from the hand. The wei's OpCard entries of type 4 and 5 are replaced by a type 7 entry, the
 * action is broadcast from the player's own seat and AFTER_ACTION rules run. toNextState follows
 * PRDealLiuState.
 */
package extend.zp.player.rulestate;

import com.game.Global;
import com.game.state.StateBase;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;

import extend.zp.EXMainServer;
import extend.zp.EXPlayer;
import extend.zp.OpCard;
import extend.zp.PlayerRuleManager;
import extend.zp.uitl.CardUtil;
import extend.zp.uitl.Paixing;

// 偎牌加第四张(摸的或手上的)成溜,溜了不出牌
public class PRWeiLiuState extends StateBase<EXPlayer> {

	@Override
	public void enter(EXPlayer player) {
		player.kongCount++;
		int card = player.actionTip.card;
		// The drawn card takes priority: if it matches, it is used up and the hand is untouched.
		if (player.drawCard == card) {
			player.drawCard = 0;
		} else {
			CardUtil.removeCard(player.cardInhand, card, 1);
		}
		// Only the first matching wei group is removed; if none matches, the liu is still added.
		for (int i = 0; i < player.weiGroup.size(); i++) {
			if (player.weiGroup.get(i)[0] == card) {
				player.weiGroup.remove(i);
				CardUtil.removeOpcard(player.opCardList, new OpCard(4, card, card, card, 0));
				CardUtil.removeOpcard(player.opCardList, new OpCard(5, card, card, card, 0));
				break;
			}
		}
		player.liuGroup.add(new int[] { card, card, card, card });
		player.opCardList.add(new OpCard(7, card, card, card, Paixing.caclHuxi(7, card), false, 3, card));

		ITArray opcard = TArray.newInstance();
		for (int i = 0; i < 4; i++) {
			opcard.addInt(card);
		}
		// The source seat is the player's own, since no other player supplies the card.
		EXMainServer.gameCtr.actionCard(player, card, card, 7, player.seat, opcard);

		// 抬放偎后跑哪8种情况
		EXMainServer.playerRuleMgr.condition(PlayerRuleManager.AFTER_ACTION, player);
		player.handleDeadPut();
	}

	// 同起手溜: 荒庄流局 否则1秒后下一家
	@Override
	public void toNextState(EXPlayer player) {
		Global.getState(PRDealLiuState.class).toNextState(player);
	}
}
