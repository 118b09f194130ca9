/*
 * Decides whether a player can win on a tile played by another seat. That tile is either the
 * active discard or each tile drawn off an open kong. A win adds one tip whose win map holds
 * pattern types from Paixing.checkWin plus any extra patterns: kong-shot, last tile, concealed
 * hand, robbed kong and early ready. Choosing the tip stores the map on the player and enters the
 * other-win state.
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
import extend.mj.player.rulestate.PROtherWinState;
import extend.mj.player.rulestate.PRPongOpenKongState;
import extend.mj.tip.IRuleBase;
import extend.mj.tip.Tip;
import extend.mj.uitl.Paixing;

import java.util.HashMap;

/**
 * 
 * 胡别人打出或杠出的牌
 * 
 */
public class RuleOtherWin implements IRuleBase {

	@Override
	public boolean condition(EXPlayer player) {
		EXRoom room = player.getRoom();
		boolean zimo = room.config.getBoolean("zimo");
		// When zimo is off, a player flagged louhu cannot win on another's tile. When zimo is on,
		// a win whose only pattern is still XIAOHU gives no tip.
		if (!zimo) {
			if (player.louhu) {
				return false;
			}
		}

		if (room.activeSeat == player.seat) {
			return false;
		}
		boolean jiang = room.config.getBoolean("no_jiang");

		EXPlayer cur_player = (EXPlayer) room.playerMapBySeat
				.get(room.activeSeat);
		// A robbed-kong win is detected from the discarder being in the pong/open-kong state at
		// this moment.
		boolean qiang_kong = cur_player.stateMachine.curState instanceof PRPongOpenKongState;

		OpenKong ok = room.activeKong;

		boolean result = false;
		ITArray opcard = TArray.newInstance();
		HashMap<Integer, WinCardType> map = new HashMap<Integer, WinCardType>();

		if (ok != null) {
			// Kong tiles are checked with the no_jiang flag negated, while the discard below uses
			// it as read. The map is shared across the drawn tiles, so their patterns pile up, and
			// every winning tile is added to opcard.
			for (int element : ok.drawList) {

				if (Paixing.checkWin(map, player.opCardList,
						player.cardInhand, element, !jiang, room.difen_score)) {
					Paixing.putWinCardType(map, WinCardType.GANGSHANGPAO, 1, 7);
					map.remove(WinCardType.XIAOHU);
					result = true;
					opcard.addInt(element);
				}
			}
		} else {
			result = Paixing.checkWin(map, player.opCardList,
					player.cardInhand, room.activeCard, jiang, room.difen_score);
			opcard.addInt(room.activeCard);
		}

		// Each extra pattern below removes XIAOHU, so a win that earns any extra pattern no longer
		// counts as plain.
		if (result) {

			// 海底
			if (room.activeHaidi) {
				map.remove(WinCardType.XIAOHU);
				map.put(WinCardType.HAIDIPAO, new WinCardType(
						WinCardType.HAIDIPAO, 1, 7));
			}

			boolean menqing = room.config.getBoolean("menqing");

			if (menqing) {
				boolean allConcealedKong = true;
				// An empty opCardList also counts here, so a hand with no melds gets the
				// concealed-hand pattern.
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

			// 抢杠
			if (qiang_kong) {
				map.remove(WinCardType.XIAOHU);
				map.put(WinCardType.QIANG_GANG_HU, new WinCardType(
						WinCardType.QIANG_GANG_HU, 1, 7));
			}

			if (player.tianting) {
				map.remove(WinCardType.XIAOHU);
				map.put(WinCardType.TYPE_TIANTINGHU, new WinCardType(
						WinCardType.TYPE_TIANTINGHU, 1, 7));
			}
			if (zimo) {
				if (map.containsKey(WinCardType.XIAOHU)) {
					return false;
				}
			}
			// The tip's card is the first winning tile. opcard holds every winning tile so the
			// client can show each one.
			Tip tip = new Tip(opcard.getInt(0), opcard, 16, this, 6);
			tip.group_type = 5;
			tip.winMap = map;
			player.tipMgr.addTip(tip);

		}
		return result;
	}

	@Override
	public void action(EXPlayer player, Tip tip) {

		player.getRoom().activeCard = tip.card;
		player.winMap = tip.winMap;
		player.stateMachine.changeState(Global.getState(PROtherWinState.class));
	}

}
