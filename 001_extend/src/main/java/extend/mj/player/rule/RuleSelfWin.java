/*
 * Decides whether the active player can win on their own draw, or on each tile drawn off an open
 * kong, and adds a self-drawn win tip. The tip's win map holds pattern types from Paixing.checkWin
 * plus the kong-flower, last tile, early ready, heavenly win and concealed-hand patterns. Choosing
 * the tip records the winning tile as both winCard and drawCard and enters the self-win state.
 */
package extend.mj.player.rule;

import com.game.Global;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;

import extend.mj.EXPlayer;
import extend.mj.EXRoom;
import extend.mj.OpCard;
import extend.mj.OpenKong;
import extend.mj.WinCardType;
import extend.mj.player.rulestate.PRSelfWinState;
import extend.mj.tip.IRuleBase;
import extend.mj.tip.Tip;
import extend.mj.uitl.Paixing;

import java.util.HashMap;

/**
 * 
 * 自摸胡牌
 * 
 */
public class RuleSelfWin implements IRuleBase {

	@Override
	public boolean condition(EXPlayer player) {

		EXRoom room = player.getRoom();

		if (room.activeSeat != player.seat) {
			return false;
		}

		boolean jiang = room.config.getBoolean("no_jiang");

		OpenKong ok = room.activeKong;
		boolean result = false;
		ITArray opcard = TArray.newInstance();
		HashMap<Integer, WinCardType> map = new HashMap<Integer, WinCardType>();
		// Each winning kong tile adds the kong-flower pattern and its tile to opcard, in the same
		// map.
		if (ok != null) {
			for (int element : ok.drawList) {

				if (Paixing.checkWin(map, player.opCardList,
						player.cardInhand, element, !jiang, room.difen_score)) {
					Paixing.putWinCardType(map, WinCardType.GANGSHANGHUA, 1, 7);
					map.remove(WinCardType.XIAOHU);
					result = true;
					opcard.addInt(element);
				}
			}
		} else {
			// 摸到的牌先移出手牌再判断能否胡
			player.cardInhand.remove((Integer) player.drawCard);
			// checkWin gets the drawn tile apart from the hand. The tile is added back afterwards,
			// but at the end of the list, so cardInhand keeps its contents and not its order.
			result = Paixing.checkWin(map, player.opCardList,
					player.cardInhand, player.drawCard, jiang, room.difen_score);
			player.cardInhand.add(player.drawCard);
			opcard.addInt(player.drawCard);
		}
		if (result) {
			// 海底
			if (room.activeHaidi) {
				map.remove(WinCardType.XIAOHU);
				map.put(WinCardType.HAIDI, new WinCardType(WinCardType.HAIDI, 1,
						7));
			}

			if (player.tianting) {
				map.remove(WinCardType.XIAOHU);
				map.put(WinCardType.TYPE_TIANTINGHU, new WinCardType(
						WinCardType.TYPE_TIANTINGHU, 1, 7));
			}
			boolean tianhu = room.config.getBoolean("native_hu");
			// Heavenly win needs native_hu in the config, the banker seat, and no tile yet played
			// by this player.
			if (tianhu && room.bankerSeat == player.seat
					&& player.outCardCount == 0) {
				map.remove(WinCardType.XIAOHU);
				map.put(WinCardType.TYPE_TIANHU, new WinCardType(
						WinCardType.TYPE_TIANHU, 1, 7));
			}

			boolean menqing = room.config.getBoolean("menqing");

			if (menqing) {
				boolean allConcealedKong = true;
				for (OpCard oc : player.opCardList) {
					if (oc.type != 4) {
						allConcealedKong = false;
						break;
					}
				}
				if (allConcealedKong) {
					map.remove(WinCardType.XIAOHU);
					map.put(WinCardType.TYPE_MENQING, new WinCardType(
							WinCardType.TYPE_MENQING, 1, 7));
				}
			}

			// tip.self marks this tip as a self-drawn win, unlike the one RuleOtherWin builds.
			Tip tip = new Tip(opcard.getInt(0), opcard, 32, this, 6);
			tip.group_type = 5;
			tip.winMap = map;
			tip.self = true;
			player.tipMgr.addTip(tip);
		}
		return result;
	}

	@Override
	public void action(EXPlayer player, Tip tip) {

		player.winCard = tip.card;
		player.drawCard = tip.card;
		player.winMap = tip.winMap;
		player.stateMachine.changeState(Global.getState(PRSelfWinState.class));
	}

}
