/*
 * Starts a hand for the room after initialising the wall and choosing a banker. It runs these
 * phases in order: piao niao, an optional shuffle animation, dealing with qs win checks, and tian
 * ting. Each phase may wait on player tips, and the room counters piaoNiaoCount, qsWinCount and
 * tianTingCount track the tips still outstanding. Player states decrement those counters and send
 * piao_niao, qs_win or tian_ting to execute, which resumes the chain once the matching count is
 * zero. The final phase moves the room to EXRoomSetpState.
 */
package extend.mj.room.state;

import com.game.Global;
import com.game.data.Player;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateBase;
import com.jalderen.permanent.TPServer;

import extend.mj.EXMainServer;
import extend.mj.EXPlayBack;
import extend.mj.EXPlayer;
import extend.mj.EXRoom;
import extend.mj.player.state.EXPlayerPiaoNiaoTipState;
import extend.mj.player.state.EXPlayerTianTingTipState;
import extend.mj.uitl.Paixing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class EXRoomDealState extends StateBase<EXRoom> {
	@Override
	public void enter(EXRoom owner) {
		owner.card.init();
		// A bankerSeat of 0 means no banker yet, so a random occupied seat is chosen by shuffling
		// the seat keys; seat 1 is kept if the seat map is empty.
		if (owner.bankerSeat == 0) {
			owner.bankerSeat = 1;
			ArrayList<Integer> randPlayer = new ArrayList<Integer>();
			for (Map.Entry<Integer, Player> entry : owner.playerMapBySeat
					.entrySet()) {
				Integer seat = entry.getKey();
				randPlayer.add(seat);
			}
			Collections.shuffle(randPlayer);
			if (randPlayer.size() > 0) {
				owner.bankerSeat = randPlayer.get(0);
			}
		}
		int piao_niao = owner.config.getInt("piao_niao");
		boolean piao_niao_auto = owner.config.getBoolean("auto_piao");
		if (piao_niao > 0) {			
			// Mode 1, or mode 2 with auto_piao, gives every player a tip to choose from, and the
			// room then waits for piaoNiaoCount to fall to zero.
			if (piao_niao == 1 || (piao_niao == 2 && piao_niao_auto)) {
				owner.piaoNiaoCount = owner.maxPlayers;
				for (Map.Entry<Integer, Player> entry : owner.playerMapById
						.entrySet()) {
					Player player = entry.getValue();
					player.stateMachine.changeState(Global
							.getState(EXPlayerPiaoNiaoTipState.class));
				}
			} else {
				// Mode 2 without auto_piao assigns a fixed score to everyone: opt 0, 1 and 2 give
				// 1, 2 and 3, and any other opt keeps 1.
				if (piao_niao == 2) {
					owner.piaoNiaoCount = 0;
					int opt = owner.config.getInt("piao_niao_opt");
					int piao_fen = 1;
					if(opt ==0) piao_fen = 1;
					else if(opt ==1) piao_fen = 2;
					else if(opt ==2) piao_fen = 3;

					for (Map.Entry<Integer, Player> entry : owner.playerMapById
							.entrySet()) {
						EXPlayer player = (EXPlayer) entry.getValue();

						player.piaoNiao = piao_fen;
						player.tipMgr.clean();
						player.stateMachine.changeState(Global
								.getState(PlayerWaitState.class));
						player.getRoom().piaoNiaoCount--;
						EXMainServer.gameCtr.piaoNiaoEvent(player);
					}
					// All players are settled here, so the shuffle check runs directly instead of
					// waiting for the piao_niao command.
					checkXiPai(owner);
				} else {
					checkXiPai(owner);
				}
			}
		} else {
			checkXiPai(owner);
		}
	}

	public static void timer(EXRoom owner, EXRoomDealState state) {
		TPServer.me().getTimerPool()
				.schedule(new EXRoomDealStateClosure(owner, state), 4000, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * If any player has xi_pai set, the room shows the shuffle and a 4-second timer is scheduled;
	 * otherwise dealing starts at once.
	 */
	private void checkXiPai(EXRoom owner) {
		boolean donghua = false;
		for (Map.Entry<Integer, Player> entry : owner.playerMapById.entrySet()) {
			EXPlayer player = (EXPlayer) entry.getValue();
			if(player.xi_pai){
				donghua = true;
				break;
			}
		}
		if(donghua){
			owner.notifyXiPai();
			timer(owner,this);
		}else{
			checkQSWin(owner);
		}
	}

	void checkQSWin(EXRoom owner) {
		EXMainServer.gameCtr.dealCard(owner);
		owner.playBackData = new EXPlayBack(owner);
		for (Map.Entry<Integer, Player> entry : owner.playerMapById
				.entrySet()) {
			Player player = entry.getValue();
			// qsWinCount is read right after this loop, so anything that raises it must do so
			// while condition 4 is evaluated. When it stays zero, tian ting follows immediately;
			// otherwise the qs_win command resumes the chain later.
			EXMainServer.playerRuleMgr.condition(4, (EXPlayer) player);
		}
		if (owner.qsWinCount == 0) {
			checkTianting(owner);
		}
	}

	private void checkTianting(EXRoom owner) {
		boolean ting = owner.config.getBoolean("native_hu");
		if (ting) {
			for (Map.Entry<Integer, Player> entry : owner.playerMapById
					.entrySet()) {
				EXPlayer player = (EXPlayer) entry.getValue();
				// The banker is never offered tian ting; each other player whose hand passes
				// tingCheck gets the tip and is counted.
				if (player.seat != owner.bankerSeat	&& Paixing.tingCheck(player.opCardList,	player.cardInhand)) {
					owner.tianTingCount++;
					player.stateMachine.changeState(Global
							.getState(EXPlayerTianTingTipState.class));
				}
			}
			// If no player is eligible, there is nothing to wait for and the room advances.
			if (owner.tianTingCount == 0) {
				toNextState(owner);
			}
		} else {
			toNextState(owner);
		}
	}

	@Override
	public void execute(EXRoom owner, String cmd, int gid, Object param) {
		// Each command advances only when its counter has reached zero, so earlier replies do
		// nothing and the last reply triggers the next phase.
		if (cmd.equals("piao_niao")) {
			if (owner.piaoNiaoCount == 0) {
				checkXiPai(owner);
			}
		} else if (cmd.equals("qs_win")) {
			if (owner.qsWinCount == 0) {
				checkTianting(owner);
			}
		} else if (cmd.equals("tian_ting")) {
			if (owner.tianTingCount == 0) {
				toNextState(owner);
			}
		}
	}

	@Override
	public void toNextState(EXRoom owner) {
		owner.stateMachine.changeState(Global.getState(EXRoomSetpState.class));
	}
}
