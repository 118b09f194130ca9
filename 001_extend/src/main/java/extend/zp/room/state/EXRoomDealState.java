/*
 * Starts a round by clearing the room's per-round tip map, action list and card fields, then
 * either waits for piao or deals at once. When the piao option is positive, piaoCount is set to
 * maxPlayers and every player enters the piao state; execute deals only when a "piao" command
 * arrives with piaoCount at zero, so code elsewhere must count it down. deal refills the pile,
 * fixes a banker on the first round and deletes this round's Redis keys. It then hands out cards
 * through the game controller, starts a new playback record and puts the banker into the pre-draw
 * state.
 */
package extend.zp.room.state;

import com.game.Global;
import com.game.data.Player;
import com.game.state.StateBase;
import com.jalderen.core.plugin.redis.Redis;

import extend.zp.EXMainServer;
import extend.zp.EXPlayer;
import extend.zp.EXRoom;
import extend.zp.PlayBack;
import extend.zp.player.state.EXPlayerPiaoState;
import extend.zp.player.state.EXPlayerPreDrawState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import redis.clients.jedis.Jedis;

// 发牌
public class EXRoomDealState extends StateBase<EXRoom> {

	@Override
	public void enter(EXRoom owner) {
		owner.tipMap.clear();
		owner.actionList.clear();
		owner.activeCard = 0;
		owner.drawCard = 0;
		// 飘
		Integer piao = owner.config.getInt("piao");
		// A missing or zero piao option skips the wait and deals straight away.
		if (piao != null && piao > 0) {
			owner.piaoCount = owner.maxPlayers;
			for (Player player : owner.playerMapById.values()) {
				player.stateMachine.changeState(Global.getState(EXPlayerPiaoState.class));
			}
			return;
		}
		deal(owner);
	}

	@Override
	public void execute(EXRoom owner, String cmd, int gid, Object param) {
		if (cmd.equals("piao") && owner.piaoCount == 0) {
			deal(owner);
		}
	}

	private void deal(EXRoom owner) {
		owner.card.init();
		// bankerSeat 0 means no banker yet. Seat 1 is used unless first_rand_zhuang is on, in
		// which case a random occupied seat is chosen.
		if (owner.bankerSeat == 0) {
			owner.bankerSeat = 1;
			if (owner.config.getBoolean("first_rand_zhuang")) {
				List<Integer> seats = new ArrayList<Integer>(owner.playerMapBySeat.keySet());
				Collections.shuffle(seats);
				owner.bankerSeat = seats.get(0);
			}
		}
		// 清掉这个房间这一局以前留下的偎牌和放偎记录
		Jedis jedis = Redis.use("group1_db5").getJedis();
		try {
			jedis.del("p" + owner + owner.round);
			for (Player player : owner.playerMapById.values()) {
				jedis.del("pao" + owner + owner.round + player.playerid);
			}
		} finally {
			jedis.close();
		}

		EXMainServer.gameCtr.dealCard(owner);
		owner.playBackData = new PlayBack(owner);

		EXPlayer banker = (EXPlayer) owner.playerMapBySeat.get(owner.bankerSeat);
		// 庄家起手20张, 只发了19张的再摸一张
		banker.drawCard = banker.cardInhand.size() < 20 ? owner.card.pop() : 0;
		// The room mirrors the banker's drawn card, including 0 when the banker already held 20.
		owner.drawCard = banker.drawCard;
		EXMainServer.gameCtr.changeActiveSeat(owner, banker.seat);
		banker.stateMachine.changeState(Global.getState(EXPlayerPreDrawState.class));
	}
}
