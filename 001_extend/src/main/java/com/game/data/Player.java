package com.game.data;

import com.game.Global;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateMachine;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;

public class Player {
	public int playerid;
	public String session_id;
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
		stateMachine.curState = Global.getState(PlayerWaitState.class);
		score = newScore();
	}

	protected Score newScore() {
		return new Score(this);
	}

	public Room getRoom() {
		return room;
	}

	public void sendEvent(String cmd, ITObject param) {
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

	public ITObject getReloadInfo(boolean self) {
		return getReloadInfo();
	}

	@Override
	public String toString() {
		return "player[" + playerid + "," + seat + "]";
	}
}
