/*
 * Pao: a fourth copy of a card joins an existing kan, wei or pong group, which is replaced by a
 * four-card pao group worth caclHuxi(6, card). The source goes to waiting, the player becomes
 * active, the action is broadcast with four copies and AFTER_ACTION rules run. toNextState follows
 * PRDealLiuState.
 */
package extend.zp.player.rulestate;

import com.game.Global;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateBase;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;

import extend.zp.EXMainServer;
import extend.zp.EXPlayer;
import extend.zp.EXRoom;
import extend.zp.OpCard;
import extend.zp.PlayerRuleManager;
import extend.zp.uitl.CardUtil;
import extend.zp.uitl.Paixing;

import java.util.List;

// 跑: 坎 偎 碰 加第四张,跑了不出牌
public class PRPaoState extends StateBase<EXPlayer> {

	@Override
	public void enter(EXPlayer player) {
		EXRoom room = player.getRoom();
		player.isDiHu = false;
		// Counted in kongCount, as PRWeiLiuState also does.
		player.kongCount++;

		EXPlayer target = (EXPlayer) room.playerMapBySeat.get(room.activeSeat);
		if (target != player) {
			target.stateMachine.changeState(Global.getState(PlayerWaitState.class));
		}
		target.drawCard = 0;
		int fromseat = target.seat;
		EXMainServer.gameCtr.changeActiveSeat(room, player.seat);

		int card = player.actionTip.card;
		// All three lists are searched; each loses at most its first matching group, and a list
		// without the card is left as it is.
		removeGroup(player.kanGroup, card, player, 3);
		removeGroup(player.weiGroup, card, player, 4);
		removeGroup(player.pongGroup, card, player, 2);
		player.paoGroup.add(new int[] { card, card, card, card });
		player.opCardList.add(new OpCard(6, card, card, card, Paixing.caclHuxi(6, card)));

		ITArray opcard = TArray.newInstance();
		for (int i = 0; i < 4; i++) {
			opcard.addInt(card);
		}
		EXMainServer.gameCtr.actionCard(player, card, card, 6, fromseat, opcard);

		EXMainServer.playerRuleMgr.condition(PlayerRuleManager.AFTER_ACTION, player);
		player.handleDeadPut();
	}

	private static void removeGroup(List<int[]> groups, int card, EXPlayer player, int type) {
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i)[0] == card) {
				groups.remove(i);
				CardUtil.removeOpcard(player.opCardList, new OpCard(type, card, card, card, 0));
				// 臭偎
				if (type == 4)
					CardUtil.removeOpcard(player.opCardList, new OpCard(5, card, card, card, 0));
				return;
			}
		}
	}

	// 同起手溜: 荒庄流局 否则1秒后下一家
	@Override
	public void toNextState(EXPlayer player) {
		Global.getState(PRDealLiuState.class).toNextState(player);
	}
}
