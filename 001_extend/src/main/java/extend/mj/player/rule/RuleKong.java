/*
 * Kong rule. On the player's own turn it offers a concealed kong for any four of a kind in hand,
 * and an added kong for any pong with the matching card in hand. On another player's turn it
 * offers an exposed kong when three copies in hand match a discarded or kong-drawn card. Every
 * option becomes a replacement-draw tip, plus an open-kong tip when the remaining hand can still
 * wait. action passes control to the kong states.
 */
package extend.mj.player.rule;

import com.game.Global;
import com.game.Util;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;

import extend.mj.EXPlayer;
import extend.mj.EXRoom;
import extend.mj.OpCard;
import extend.mj.player.rulestate.PRKongState;
import extend.mj.player.rulestate.PRPongOpenKongState;
import extend.mj.tip.IRuleBase;
import extend.mj.tip.Tip;
import extend.mj.uitl.Paixing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 杠牌 摸牌后暗杠 补杠 别人打出或杠出的牌明杠
 * 补张或开杠 开杠要杠后听牌
 * 
 */
public class RuleKong implements IRuleBase {

	// 别人打出或杠出的牌
	static List<Integer> eventCards(EXRoom room) {
		// While an open kong is active, every card it turned over can be claimed. Otherwise only
		// the single active discard can be.
		List<Integer> list = new ArrayList<Integer>();
		if (room.activeKong != null) {
			list.addAll(room.activeKong.drawList);
		} else {
			list.add(room.activeCard);
		}
		return list;
	}

	/**
	 * No kong is offered with autoOutCard set, in haidi, or when the wall is empty, because a kong
	 * needs at least one more draw.
	 */
	@Override
	public boolean condition(EXPlayer player) {
		EXRoom room = player.getRoom();
		if (player.autoOutCard || room.activeHaidi || room.card.getCount() == 0) {
			return false;
		}
		boolean result = false;
		if (room.activeSeat == player.seat) {
			// On the player's own turn, the cards turned over by an open kong are not checked for
			// a kong.
			if (room.activeKong != null) {
				return false;
			}
			// 暗杠
			Map<Integer, Integer> cardMap = Util.getCardNumMap(player.cardInhand);
			for (Map.Entry<Integer, Integer> entry : cardMap.entrySet()) {
				// For example, a hand holding four 5s gives addTip(player, 5, 4, 4): an opcard of
				// [5,5,5,5] with type 4.
				if (entry.getValue() == 4) {
					result = addTip(player, entry.getKey(), 4, 4) || result;
				}
			}
			// 补杠
			for (OpCard oc : player.opCardList) {
				// Type 5 (added kong) uses only the one card in hand, so num is 1.
				if (oc.type == 2 && Util.checkCard(oc.card, player.cardInhand)) {
					result = addTip(player, oc.card, 1, 5) || result;
				}
			}
		} else {
			for (int card : eventCards(room)) {
				// Exactly three copies are needed. With two, RulePong offers a pong instead.
				if (Util.cardNum(card, player.cardInhand) == 3) {
					result = addTip(player, card, 3, 3) || result;
				}
			}
		}
		return result;
	}

	/**
	 * Always returns true, so the `|| result` chains above only record that at least one tip
	 * exists.
	 */
	private boolean addTip(EXPlayer player, int card, int num, int type) {
		ITArray opcard = TArray.newInstance();
		Util.addCard(opcard, card, num);
		// 补张
		Tip tip = new Tip(card, opcard, 3, this, type);
		// Both tips share card, opcard, weight 3 and type. Only group_type tells the replacement
		// draw (3) from the open kong (4).
		tip.group_type = 3;
		player.tipMgr.addTip(tip);
		// 开杠 杠后要听牌
		List<Integer> hand = new ArrayList<Integer>(player.cardInhand);
		// The open kong is offered only if the hand, once the kong cards are removed, passes
		// tingKongCheck. The negated no_jiang setting is passed in as the last argument.
		Util.removeCard(hand, card, num);
		boolean jiang = player.room.config.getBoolean("no_jiang");
		if (Paixing.tingKongCheck(player.opCardList, hand, card, !jiang)) {
			tip = new Tip(card, opcard, 3, this, type);
			tip.group_type = 4;
			player.tipMgr.addTip(tip);
		}
		return true;
	}

	/**
	 * Sets activeCard and clears activeKong before the state change, because the kong states read
	 * room.activeCard and create a new OpenKong if needed. Type 5 first passes through
	 * PRPongOpenKongState so that others can rob the kong.
	 */
	@Override
	public void action(EXPlayer player, Tip tip) {
		EXRoom room = player.getRoom();
		room.activeKong = null;
		room.activeCard = tip.card;
		if (tip.type == 5) {
			player.stateMachine.changeState(Global.getState(PRPongOpenKongState.class));
		} else {
			player.stateMachine.changeState(Global.getState(PRKongState.class));
		}
	}
}
