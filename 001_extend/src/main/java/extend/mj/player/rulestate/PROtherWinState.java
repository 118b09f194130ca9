/*
 * Entered when a player wins on another player's discard, the discarder being the one at
 * activeSeat. The hand is scored against the discarder, big or small win types are logged on both
 * sides and the win is announced. With several winners on one discard, settlement waits until
 * winCount reaches tongpao.
 */
package extend.mj.player.rulestate;

import com.game.state.StateBase;

import extend.mj.Config;
import extend.mj.EXMainServer;
import extend.mj.EXPlayer;
import extend.mj.EXRoom;
import extend.mj.EXScore;
import extend.mj.WinCardType;

import java.util.Map;

// 接炮 抢杠 杠上炮 海底炮
public class PROtherWinState extends StateBase<EXPlayer> {
	@Override
	public void enter(EXPlayer owner) {
		EXRoom room = owner.getRoom();
		// 点炮的玩家
		EXPlayer from = (EXPlayer) room.playerMapBySeat.get(room.activeSeat);
		owner.winer = 1;
		owner.winCard = room.activeCard;
		owner.win_count++;
		room.winCount++;
		// One extra point is added when checkZhuangxian holds for this pair; for example entries
		// 2x1 and 3x2 give 8, or 9 with the bonus.
		int hu = huScore(owner.winMap);
		if (room.checkZhuangxian(owner, from, 1)) {
			hu += 1;
		}
		room.addScore(owner, from, hu, EXScore.WIN);
		room.addPiaoNiaoScore(owner, from);
		boolean dahu = EXMainServer.gameCtr.getDaHuNum(owner.winMap) > 0;
		owner.settleLog.add(dahu ? Config.SETTLE_DA_JIE_PAO : Config.SETTLE_XIAO_JIE_PAO);
		from.settleLog.add(dahu ? Config.SETTLE_DA_DIAN_PAO : Config.SETTLE_XIAO_DIAN_PAO);
		EXMainServer.gameCtr.winEvent(owner, from.seat);
		// 一炮多响 等能胡的都胡了再结算
		if (room.winCount >= room.tongpao) {
			room.winCallback(owner);
		}
	}

	// 番型分
	static int huScore(Map<Integer, WinCardType> winMap) {
		// Sums score times value over every entry; an empty winMap scores 0.
		int score = 0;
		for (WinCardType wct : winMap.values()) {
			score += wct.score * wct.value;
		}
		return score;
	}
}
