/*
 * Offers the player a chow (吃) on the tile just played by the seat before them, as long as the
 * room allows it. For each of the three ways the tile can form a run with two held tiles, it adds
 * one tip. Choosing a tip clears the active kong, records the tile and moves the player into the
 * chow state.
 */
package extend.mj.player.rule;

import com.game.Global;
import com.game.Util;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;

import extend.mj.EXPlayer;
import extend.mj.EXRoom;
import extend.mj.OpenKong;
import extend.mj.player.rulestate.PRChowState;
import extend.mj.tip.IRuleBase;
import extend.mj.tip.Tip;

import java.util.List;

/**
 * 
 * 吃牌
 * 
 */
public class RuleChow implements IRuleBase {

	@Override
	public boolean condition(EXPlayer player) {

		// Chow is only offered when the room config sets kan_chi.
		if(!player.room.config.getBoolean("kan_chi")){
			return false;
		}
		
		if (player.autoOutCard) {
			return false;
		}
		EXRoom room = player.getRoom();

		// 海底一张牌 不能吃碰
		if (room.activeHaidi) {
			return false;
		}

		// 必须是上一家
		if (player.lastSeat != room.activeSeat) {
			return false;
		}

		boolean result = false;

		// 有可能摸抓 为自己摸自己打 生摸自己不能吃自己刚刚摸起来的牌
		if (room.activeKong != null) {
			OpenKong ak = room.activeKong;
			// 生摸不能吃
			if (ak.haidi) {
				return false;
			}

			if (ak.kongSeat == player.seat) {
				return false;
			}

			// check is called before || so that it runs for every drawn tile and adds its tips
			// even after an earlier tile succeeded.
			for (int ele : room.activeKong.drawList) {
				result = check(player, ele) || result;
			}
		} else {
			int eventCard = room.activeCard;
			result = check(player, eventCard);
		}

		return result;
	}

	/**
	 * The tile can be the high, middle or low end of a run, so up to three tips may be added. For
	 * example, with 205 and 203, 204, 206 and 207 in hand, all three are added.
	 */
	private boolean check(EXPlayer player, int eventCard) {
		boolean result = false;
		List<Integer> cardInhand = player.cardInhand;
		if (Util.checkCard(eventCard - 1, cardInhand)
				&& Util.checkCard(eventCard - 2, cardInhand)) {
			ITArray opcard = TArray.newInstance();
			opcard.addInt(eventCard - 1);
			opcard.addInt(eventCard - 2);
			Tip tip = new Tip(eventCard, opcard, 1, this, 1);
			tip.group_type = 1;
			player.tipMgr.addTip(tip);
			result = true;
		}

		if (Util.checkCard(eventCard + 1, cardInhand)
				&& Util.checkCard(eventCard - 1, cardInhand)) {
			ITArray opcard = TArray.newInstance();
			opcard.addInt(eventCard + 1);
			opcard.addInt(eventCard - 1);
			Tip tip = new Tip(eventCard, opcard, 1, this, 1);
			tip.group_type = 1;
			player.tipMgr.addTip(tip);
			result = true;
		}

		if (Util.checkCard(eventCard + 1, cardInhand)
				&& Util.checkCard(eventCard + 2, cardInhand)) {
			ITArray opcard = TArray.newInstance();
			opcard.addInt(eventCard + 1);
			opcard.addInt(eventCard + 2);
			Tip tip = new Tip(eventCard, opcard, 1, this, 1);
			tip.group_type = 1;
			player.tipMgr.addTip(tip);
			result = true;
		}
		return result;
	}

	@Override
	public void action(EXPlayer player, Tip tip) {
		// Clears activeKong so that later steps treat tip.card as a plain discard.
		player.getRoom().activeKong = null;
		player.getRoom().activeCard = tip.card;
		player.stateMachine.changeState(Global.getState(PRChowState.class));
	}

}
