/*
 * Performs a chi: the source player goes to waiting, the taker becomes active, and each pair in
 * player.opCard plus the taken card forms a group whose hu-xi is stored. Pairs after the first
 * also use up one copy of the card from the hand. The action is then broadcast, AFTER_ACTION rules
 * are checked and dead-put cards are handled; toNextState follows PRPongState.
 */
package extend.zp.player.rulestate;

import com.game.Global;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateBase;
import com.jalderen.core.entity.ITArray;

import extend.zp.EXMainServer;
import extend.zp.EXPlayer;
import extend.zp.EXRoom;
import extend.zp.OpCard;
import extend.zp.PlayerRuleManager;
import extend.zp.uitl.CardUtil;
import extend.zp.uitl.Paixing;

// 吃 opCard 为手上的两张,后面是比的牌
public class PRChiState extends StateBase<EXPlayer> {

	@Override
	public void enter(EXPlayer player) {
		EXRoom room = player.getRoom();
		player.isDiHu = false;
		player.isTingHu = false;

		EXPlayer target = (EXPlayer) room.playerMapBySeat.get(room.activeSeat);
		// In a draw chi the active player can be the taker, who must not be sent to waiting.
		if (target != player) {
			target.stateMachine.changeState(Global.getState(PlayerWaitState.class));
		}
		target.drawCard = 0;
		int fromseat = target.seat;
		EXMainServer.gameCtr.changeActiveSeat(room, player.seat);

		int card = player.actionTip.card;
		ITArray opcard = player.opCard;
		// opCard is read in pairs, and an odd trailing value is ignored. Example: [3,5,13,15] with
		// card 4 makes groups (3,4,5) and (13,4,15), taking 3, 5, 13, 15 and one extra 4 from the
		// player.
		for (int i = 0; i + 1 < opcard.size(); i += 2) {
			int card1 = opcard.getInt(i);
			int card2 = opcard.getInt(i + 1);
			takeCard(player, card1);
			takeCard(player, card2);
			// 比牌要用手上的这张
			if (i > 0) {
				takeCard(player, card);
			}
			player.chowGroup.add(new int[] { card1, card, card2 });
			player.opCardList.add(new OpCard(1, card1, card, card2, huXi(card1, card, card2)));
		}
		// biCard is set to the taken card only when more than one pair was given.
		player.biCard = opcard.size() > 2 ? card : 0;

		EXMainServer.gameCtr.actionCard(player, card, card, 1, fromseat, opcard);

		// 抬放偎后跑哪8种情况
		EXMainServer.playerRuleMgr.condition(PlayerRuleManager.AFTER_ACTION, player);
		// 死摆手牌加入吃碰区
		player.handleDeadPut();
	}

	// 同碰: 有人还要选就暂停 否则出牌
	@Override
	public void toNextState(EXPlayer player) {
		Global.getState(PRPongState.class).toNextState(player);
	}

	// 手上没有就拆坎或提
	private static void takeCard(EXPlayer player, int card) {
		// When the card is not loose, a kan or ti group holding it is broken up: the group and its
		// OpCard are removed and the remaining copies go back to the hand (two from a kan, three
		// from a ti). If nothing matches, no card is removed.
		if (player.cardInhand.contains(card)) {
			CardUtil.removeCard(player.cardInhand, card, 1);
			return;
		}
		for (int i = 0; i < player.kanGroup.size(); i++) {
			if (player.kanGroup.get(i)[0] == card) {
				player.kanGroup.remove(i);
				CardUtil.removeOpcard(player.opCardList, new OpCard(3, card, card, card, 0));
				player.cardInhand.add(card);
				player.cardInhand.add(card);
				return;
			}
		}
		for (int i = 0; i < player.tiGroup.size(); i++) {
			if (player.tiGroup.get(i)[0] == card) {
				player.tiGroup.remove(i);
				CardUtil.removeOpcard(player.opCardList, new OpCard(7, card, card, card, 0));
				player.cardInhand.add(card);
				player.cardInhand.add(card);
				player.cardInhand.add(card);
				return;
			}
		}
	}

	// 二七十有胡息
	private static int huXi(int card1, int card2, int card3) {
		// Only groups whose cards share card/100, are all red and have card%100 summing to 19
		// score caclHuxi(1, card1); every other group scores 0.
		int type = card1 / 100;
		if (card2 / 100 != type || card3 / 100 != type)
			return 0;
		int sum = card1 % 100 + card2 % 100 + card3 % 100;
		boolean red = CardUtil.isRedCard(card1) && CardUtil.isRedCard(card2) && CardUtil.isRedCard(card3);
		return red && sum == 19 ? Paixing.caclHuxi(1, card1) : 0;
	}
}
