/*
 * Self-drawn win: every other player pays the hand score, plus 1 where checkZhuangxian holds, the
 * winner becomes banker and the round ends at once instead of waiting for other winners.
 */
package extend.mj.player.rulestate;

import com.game.data.Player;
import com.game.state.StateBase;

import extend.mj.Config;
import extend.mj.EXMainServer;
import extend.mj.EXPlayer;
import extend.mj.EXRoom;
import extend.mj.EXScore;

// 自摸 杠上花 海底捞月
public class PRSelfWinState extends StateBase<EXPlayer> {
	@Override
	public void enter(EXPlayer owner) {
		EXRoom room = owner.getRoom();
		owner.winer = 1;
		owner.win_count++;
		room.winCount++;
		int hu = PROtherWinState.huScore(owner.winMap);
		for (Player p : room.playerMapById.values()) {
			EXPlayer from = (EXPlayer) p;
			if (from == owner) {
				continue;
			}
			// Each payer's win_count streak goes back to 0, while the winner's was incremented
			// above.
			from.win_count = 0;
			room.addScore(owner, from, room.checkZhuangxian(owner, from, 1) ? hu + 1 : hu, EXScore.WIN);
		}
		room.addAllPiaoNiaoScore(owner);
		boolean dahu = EXMainServer.gameCtr.getDaHuNum(owner.winMap) > 0;
		owner.settleLog.add(dahu ? Config.SETTLE_DA_ZIMO : Config.SETTLE_XIAO_ZIMO);
		EXMainServer.gameCtr.winEvent(owner, owner.seat);
		room.niao_selfWin(owner);
		room.bankerSeat = owner.seat;
		room.endGame();
	}
}
