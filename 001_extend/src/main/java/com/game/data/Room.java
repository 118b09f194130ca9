package com.game.data;

import com.game.Global;
import com.game.state.StateMachine;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Room {
	public String roomid;
	//redis房间数据 room:<id>
	public Map<String, String> redis_room_map;
	public ITObject config;
	//体力配置 非体力房间为null
	public ITObject hpData;
	public int maxPlayers;
	//总局数
	public int times;
	public int round;
	public int activeSeat;
	public int bankerSeat;
	public int xi_pai_score;
	public int an_chou_score;
	//允许托管
	public boolean isEntrust;
	public boolean isplaying;
	public boolean isDestroy;
	//白名单发牌
	public boolean while_list;
	public double white_value;
	public Map<Integer, Player> playerMapById = new HashMap<>();
	public Map<Integer, Player> playerMapBySeat = new HashMap<>();
	public StateMachine stateMachine;
	public PlayBack playBackData;
	//房间的任务串行执行
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public Room(String roomid, Map<String, String> redis_room_map) {
		this.roomid = roomid;
		this.redis_room_map = redis_room_map;
		String options = redis_room_map.get("options");
		config = options == null ? TObject.newInstance() : TObject.newFromJsonData(options);
		hpData = config.containsKey("hpData") ? config.getTObject("hpData") : null;
		maxPlayers = Integer.parseInt(redis_room_map.getOrDefault("maxPlayers", "4"));
		times = Integer.parseInt(redis_room_map.getOrDefault("times", "1"));
		round = Integer.parseInt(redis_room_map.getOrDefault("round", "0"));
		stateMachine = new StateMachine(this);
	}

	public void broadCastToClient(int exceptPlayerId, String cmd, ITObject param) {
		for (Player player : playerMapById.values()) {
			if (player.playerid != exceptPlayerId) {
				player.sendEvent(cmd, param);
			}
		}
	}

	/**
	 * 通知其他玩家的状态机
	 */
	public void broadCastToServer(int exceptPlayerId, String cmd, Object param) {
		for (Player player : playerMapById.values()) {
			if (player.playerid != exceptPlayerId) {
				player.stateMachine.execute(cmd, 0, param);
			}
		}
	}

	public ITObject getReloadInfo(Player player) {
		ITObject data = TObject.newInstance();
		data.putInt("active_seat", activeSeat);
		data.putInt("banker_seat", bankerSeat);
		data.putBoolean("playing", isplaying);
		data.putInt("round", round);
		data.putInt("times", times);
		ITArray info_list = TArray.newInstance();
		for (Player p : playerMapById.values()) {
			info_list.addTObject(p.getReloadInfo(p == player));
		}
		data.putTArray("info_list", info_list);
		return data;
	}

	public void endGame() {
	}

	public void saveRecRound() {
	}

	public void saveMilitaryTotal(boolean dissmiss) {
	}

	protected void roomResult() {
	}

	public void clear() {
		isplaying = false;
		for (Player player : playerMapById.values()) {
			player.clear();
		}
	}

	public void notifyXiPai() {
	}

	/**
	 * 分数换算成体力
	 */
	public int multipleScore(int score) {
		if (hpData != null && hpData.containsKey("times")) {
			return score * hpData.getInt("times");
		}
		return score;
	}

	public void enqueueRunnable(Runnable runnable) {
		executor.execute(() -> {
			try {
				runnable.run();
			} catch (Exception e) {
				Global.logger.error(e);
			}
		});
	}

	@Override
	public String toString() {
		return roomid;
	}
}
