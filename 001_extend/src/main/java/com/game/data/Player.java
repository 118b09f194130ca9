/*
 * Per-seat player state: identity and profile read from Redis on join, neighbour seats, ready,
 * online and entrust flags, and a state machine whose stamp drives the entrust timeout. MainServer
 * creates it through newPlayer, calls load, and sends it out with getReloadInfo in join and reload
 * replies. Subclasses can supply their own Score through newScore.
 */
package com.game.data;

import com.data.cache.GroupMemberCache;
import com.game.Global;
import com.game.player.state.PlayerPauseState;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateBase;
import com.game.state.StateMachine;
import com.jalderen.core.Settings;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.permanent.TPServer;
import com.jalderen.permanent.data.Session;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Player {
	public int playerid;
	public String session_id;
	//连接 掉线时为null
	public Session session;
	public int seat;
	//下家座位
	public int nextSeat;
	//上家座位
	public int lastSeat;
	//0 无 1 赢 2 输
	public int winer;
	public int winCount;
	public Room room;
	public Score score;
	public StateMachine stateMachine;
	public HpInfo hp = new HpInfo();
	public boolean ready;
	public boolean online = true;
	public boolean entrust;
	public String nick = "";
	public String portrait = "";
	public int sex;
	//洗牌
	public boolean xi_pai;
	//幸运玩家
	public boolean is_white;
	//0 无 1 黑名单 2 白名单
	public int black_white_status;
	public double black_white_rate;

	public Player(int playerid, Room table, String session_id) {
		this.playerid = playerid;
		this.room = table;
		this.session_id = session_id;
		stateMachine = new StateMachine(this);
		// New players start in PlayerWaitState, which entrustTimer never times.
		stateMachine.curState = Global.getState(PlayerWaitState.class);
		// newScore is called from the constructor, so an override runs before any subclass field
		// initializers.
		score = newScore();
	}

	protected Score newScore() {
		return new Score(this);
	}

	public Room getRoom() {
		return room;
	}

	public void sendEvent(String cmd, ITObject param) {
		// The field is read once so that a disconnect setting it to null between the check and the
		// send does no harm.
		Session s = session;
		if (s != null) {
			s.send(cmd, param);
		}
	}

	/**
	 * 加入房间时读取玩家数据 session缓存 幸运玩家 亲友圈体力/黑白名单
	 */
	public void load(Map<String, String> acc) {
		nick = acc.getOrDefault("nick", "");
		portrait = acc.getOrDefault("portrait", "");
		sex = Integer.parseInt(acc.getOrDefault("sex", "0"));
		String uid = String.valueOf(playerid);
		// Membership in the gods set marks this player and also flags the whole room, setting
		// white_value from gods_value, or 0 when that field is absent.
		is_white = Redis.use("group1_db1").sismember("gods", uid);
		if (is_white) {
			String value = Redis.use("group1_db1").hget("gods_value", uid);
			room.while_list = true;
			room.white_value = value == null ? 0 : Double.parseDouble(value);
		}
		// Group data is read only when the room's group is above 0; hp.cur_hp is set only when the
		// room has hpData, and a missing field counts as 0.
		if (room.group > 0) {
			List<String> gm = Redis.use("group1_db10").hmget(GroupMemberCache.genKey(room.group, playerid), "hp", "black");
			if (room.hpData != null) hp.cur_hp = gm.get(0) == null ? 0 : Long.parseLong(gm.get(0));
			black_white_status = gm.get(1) == null ? 0 : Integer.parseInt(gm.get(1));
		}
	}

	/**
	 * 托管房间 玩家超时不操作 执行timer_auto
	 */
	public void entrustTimer() {
		StateBase state = stateMachine.curState;
		// Nothing is scheduled in rooms without entrust, or while the player waits or is paused.
		if (!room.isEntrust || state instanceof PlayerWaitState || state instanceof PlayerPauseState) {
			return;
		}
		// Any bump of stateMachine.stamp before the timeout (each request makes one) turns the
		// scheduled task into a no-op.
		int stamp = stateMachine.stamp;
		// The timer thread only enqueues; the stamp check and timer_auto run on the room's queue.
		// The delay comes from entrust.timeout and defaults to 15000 ms.
		TPServer.me().getTimerPool().schedule(() -> room.enqueueRunnable(() -> {
			if (stamp != stateMachine.stamp || room.isDestroy) {
				return;
			}
			// entrust is set before timer_auto runs; MainServer clears it on the player's next
			// request.
			entrust = true;
			stateMachine.execute("timer_auto", 0, null);
		}), Settings.getInt("entrust.timeout", 15000), TimeUnit.MILLISECONDS);
	}

	/**
	 * 结算时加入体力信息
	 */
	public void hp_info(ITObject param) {
		if (room.hpData != null) {
			param.putLong("hp", hp.cur_hp);
		}
	}

	public boolean isEntrust() {
		return entrust;
	}

	/**
	 * Per-round reset; winCount is left untouched.
	 */
	public void clear() {
		winer = 0;
		ready = false;
		score.resetRound();
	}

	public ITObject getReloadInfo() {
		ITObject data = TObject.newInstance();
		data.putInt("playerid", playerid);
		data.putInt("seat", seat);
		data.putUtfString("nick", nick);
		data.putUtfString("portrait", portrait);
		data.putInt("sex", sex);
		data.putBoolean("ready", ready);
		data.putBoolean("online", online);
		data.putBoolean("entrust", entrust);
		data.putInt("total_score", score.total_score);
		if (room.hpData != null) {
			data.putLong("hp", hp.cur_hp);
		}
		return data;
	}

	/**
	 * Ignores self and returns the same data as getReloadInfo().
	 */
	public ITObject getReloadInfo(boolean self) {
		return getReloadInfo();
	}

	@Override
	public String toString() {
		return "player[" + playerid + "," + seat + "]";
	}
}
