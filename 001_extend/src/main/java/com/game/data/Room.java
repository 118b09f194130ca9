/*
 * Holds one live room built from its Redis hash room:<id>, its players indexed by id and by seat,
 * and a state machine. Tasks given to enqueueRunnable run one at a time on a single daemon thread.
 * endGame stores scores, converts them to hp in hp rooms and writes the round record. After the
 * last round it also writes the total record, clears players' session room fields, sets status 3,
 * closes the room and stops the executor.
 */
package com.game.data;

import com.data.cache.GroupMemberCache;
import com.game.Global;
import com.group.job.UpdatePlayRoomJob;
import com.game.MainServer;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateMachine;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.database.DataBase;
import com.jalderen.core.plugin.redis.Redis;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import redis.clients.jedis.Jedis;

public class Room {
	public String roomid;
	//room:<id>
	public String room_key;
	//战绩 military:<id>:<create_time>
	public String rec_key;
	//亲友圈 0个人房间
	public int group;
	public int game;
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
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "room");
		t.setDaemon(true);
		return t;
	});

	public Room(String roomid, Map<String, String> redis_room_map) {
		this.roomid = roomid;
		this.redis_room_map = redis_room_map;
		room_key = "room:" + roomid;
		// The record key includes create_time, so a room id that is reused later gets a separate
		// record. A missing create_time gives military:<id>:0.
		rec_key = "military:" + roomid + ":" + redis_room_map.getOrDefault("create_time", "0");
		group = Integer.parseInt(redis_room_map.getOrDefault("group", "0"));
		game = Integer.parseInt(redis_room_map.getOrDefault("game", "0"));
		String options = redis_room_map.get("options");
		config = options == null ? TObject.newInstance() : TObject.newFromJsonData(options);
		// hpData inside the options JSON marks an hp room and may supply the times multiplier that
		// multipleScore uses.
		hpData = config.containsKey("hpData") ? config.getTObject("hpData") : null;
		// Defaults used when the hash lacks a field: 4 players, 1 total round and round 0.
		maxPlayers = Integer.parseInt(redis_room_map.getOrDefault("maxPlayers", "4"));
		times = Integer.parseInt(redis_room_map.getOrDefault("times", "1"));
		round = Integer.parseInt(redis_room_map.getOrDefault("round", "0"));
		stateMachine = new StateMachine(this);
	}

	public void broadCastToClient(int exceptPlayerId, String cmd, ITObject param) {
		for (Player player : playerMapById.values()) {
			// notifyXiPai passes 0 as the excluded player id.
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
				// Runs the command on each other player's state machine in the calling thread,
				// with gid 0.
				player.stateMachine.execute(cmd, 0, param);
			}
		}
	}

	public ITObject getReloadInfo(Player player) {
		ITObject data = TObject.newInstance();
		data.putUtfString("room_id", roomid);
		data.putInt("active_seat", activeSeat);
		data.putInt("banker_seat", bankerSeat);
		data.putBoolean("playing", isplaying);
		data.putInt("round", round);
		data.putInt("times", times);
		ITArray info_list = TArray.newInstance();
		for (Player p : playerMapById.values()) {
			// Passes true only for the requesting player's own entry.
			info_list.addTObject(p.getReloadInfo(p == player));
		}
		data.putTArray("info_list", info_list);
		return data;
	}

	/**
	 * 一局结束 最后一局写战绩并关闭房间
	 */
	public void endGame() {
		isplaying = false;
		Map<String, String> map = new HashMap<>();
		for (Player player : playerMapById.values()) {
			// Every round writes total_score to the room hash as score_<playerId>.
			map.put("score_" + player.playerid, String.valueOf(player.score.total_score));
			//体力结算
			if (hpData != null) {
				// In an hp room, the round score times hpData.times is added both in memory and to
				// hp in the member hash in group1_db10. A round score of -3 with times 10 removes
				// 30 hp.
				int hp = multipleScore(player.score.round_score);
				player.hp.cur_hp += hp;
				Redis.use("group1_db10").hincrBy(GroupMemberCache.genKey(group, player.playerid), "hp", hp);
			}
		}
		// round >= times marks the last round; with times 8, the room ends after round 8.
		if (round >= times) {
			saveMilitaryTotal(false);
			saveRecRound();
			isDestroy = true;
			try (Jedis jedis = Redis.use().getJedis()) {
				for (Player player : playerMapById.values()) {
					// Only sessions that still point at this room lose room and seat, so a player
					// who is already in another room keeps it.
					if (room_key.equals(jedis.hget(player.session_id, "room"))) {
						jedis.hdel(player.session_id, "room", "seat");
					}
				}
			}
			map.put("status", "3");
			// status 3 goes into the room hash in the same updateRedis call as the final scores.
			updateRedis(map);
			if (MainServer.instance != null) {
				MainServer.instance.closeRoom(this);
			}
			// After shutdown, tasks already queued still run, and enqueueRunnable silently drops
			// new ones.
			executor.shutdown();
		} else {
			// roomResult is empty here. A subclass can override it, and it runs before
			// saveRecRound and before clear resets the players.
			roomResult();
			saveRecRound();
			updateRedis(map);
			clear();
		}
	}

	/**
	 * 本局回放和分数 db5 rec_key
	 */
	public void saveRecRound() {
		ITArray result = TArray.newInstance();
		for (Player player : playerMapById.values()) {
			ITObject obj = TObject.newInstance();
			obj.putInt("playerId", player.playerid);
			obj.putInt("score", player.score.round_score);
			result.addTObject(obj);
		}
		Map<String, String> map = new HashMap<>();
		// Each round adds its own result_<round> and rec_<round> fields to the same record hash,
		// and getMilitaryList later reads the result fields back.
		map.put("result_" + round, result.toJson());
		if (playBackData != null) {
			map.put("rec_" + round, playBackData.getData().toJson());
		}
		Redis.use("group1_db5").hmset(rec_key, map);
		// Every write resets the record's expiry to four days, 345600 seconds.
		Redis.use("group1_db5").expire(rec_key, 4 * 24 * 3600);
	}

	/**
	 * 总战绩 db5 rec_key + 每个玩家一条room_rec_log
	 */
	public void saveMilitaryTotal(boolean dissmiss) {
		ITArray info = TArray.newInstance();
		for (Player player : playerMapById.values()) {
			ITObject obj = TObject.newInstance();
			obj.putInt("playerId", player.playerid);
			obj.putUtfString("nick", player.nick);
			obj.putUtfString("portrait", player.portrait);
			obj.putInt("score", player.score.total_score);
			info.addTObject(obj);
		}
		Map<String, String> map = new HashMap<>();
		map.put("room_id", roomid);
		map.put("game_id", String.valueOf(game));
		map.put("group", String.valueOf(group));
		map.put("create_time", redis_room_map.getOrDefault("create_time", "0"));
		map.put("round", String.valueOf(round));
		map.put("times", String.valueOf(times));
		map.put("hpOnOff", redis_room_map.getOrDefault("hpOnOff", "0"));
		map.put("info", info.toJson());
		Redis.use("group1_db5").hmset(rec_key, map);
		Redis.use("group1_db5").expire(rec_key, 4 * 24 * 3600);
		int time = (int) (System.currentTimeMillis() / 1000);
		// Writes one room_rec_log row per player, all stamped with the same second.
		for (Player player : playerMapById.values()) {
			ITObject row = TObject.newInstance();
			row.putInt("uid", player.playerid);
			row.putInt("gid", group);
			row.putUtfString("roomid", roomid);
			row.putInt("time", time);
			row.putUtfString("rec_key", rec_key);
			DataBase.use().insert("room_rec_log", row);
		}
	}

	protected void roomResult() {
	}

	public void clear() {
		isplaying = false;
		for (Player player : playerMapById.values()) {
			player.clear();
			player.ready = false;
			// Every player moves into the one shared PlayerWaitState instance. changeState also
			// restarts the entrust timer when its owner is a Player.
			player.stateMachine.changeState(Global.getState(PlayerWaitState.class));
		}
	}

	/**
	 * 洗牌动画 通知哪些玩家洗牌
	 */
	public void notifyXiPai() {
		ITArray seats = TArray.newInstance();
		for (Player player : playerMapById.values()) {
			if (player.xi_pai) {
				seats.addInt(player.seat);
				// Each flag is cleared once it is reported, so a player is announced for one
				// shuffle only.
				player.xi_pai = false;
			}
		}
		ITObject param = TObject.newInstance();
		param.putTArray("seats", seats);
		broadCastToClient(0, "xi_pai", param);
	}

	/**
	 * 写房间redis cache_ver加一 亲友圈房间通知更新
	 */
	public void updateRedis(Map<String, String> map) {
		Redis.use().hmset(room_key, map);
		// Bumping cache_ver after the write makes any reader that compares cache_ver, as BaseCache
		// does, reload the new hash.
		Redis.use().hincrBy(room_key, "cache_ver", 1);
		UpdatePlayRoomJob.updateRoomEvt(group, roomid);
	}

	/**
	 * 分数换算成体力
	 */
	public int multipleScore(int score) {
		if (hpData != null && hpData.containsKey("times")) {
			// Without hpData.times the score passes through unchanged; with times 5, a score of 4
			// becomes 20.
			return score * hpData.getInt("times");
		}
		return score;
	}

	public void enqueueRunnable(Runnable runnable) {
		try {
			executor.execute(() -> {
				try {
					runnable.run();
				} catch (Exception e) {
					Global.logger.error(e);
				}
			});
		} catch (RejectedExecutionException e) {
			//房间已关闭
		}
	}

	@Override
	public String toString() {
		return roomid;
	}
}
