/*
 * Starting-hand win rule. Paixing.qs_check fills a map of win types from the current hand, the
 * room config and the base score. A non-empty result becomes one tip with card 0, the whole hand
 * as opcard, weight 8, type 7 and group_type 6. Choosing the tip passes it to the game
 * controller's qsWinEvent.
 */
package extend.mj.player.rule;

import com.game.Util;

import extend.mj.EXMainServer;
import extend.mj.EXPlayer;
import extend.mj.EXRoom;
import extend.mj.WinCardType;
import extend.mj.tip.IRuleBase;
import extend.mj.tip.Tip;
import extend.mj.uitl.Paixing;

import java.util.HashMap;

/**
 * 
 * 起手胡
 * 
 */
public class RuleQSWin implements IRuleBase {

	@Override
	public boolean condition(EXPlayer player) {
		// A fresh map for each call, so a player who does not qualify gets no tip and the method
		// returns false.
		EXRoom room = player.getRoom();
		HashMap<Integer, WinCardType> map = new HashMap<Integer, WinCardType>();
		Paixing.qs_check(map, player.cardInhand, room.config, room.difen_score);
		if (map.size() == 0) {
			return false;
		}
		Tip tip = new Tip(0, Util.toTArray(player.cardInhand), 8, this, 7);
		tip.group_type = 6;
		tip.winMap = map;
		player.tipMgr.addTip(tip);
		return true;
	}

	@Override
	public void action(EXPlayer player, Tip tip) {
		EXMainServer.gameCtr.qsWinEvent(player, tip);
	}
}
