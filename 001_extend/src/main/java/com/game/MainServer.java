/*
 * Abstract game server that routes client sessions to rooms and players. startup creates the game
 * controller, indexes its ActionKey methods by command name and registers this server's address
 * and a connection counter in Redis. Each request is either join_room, handled by joinRoom and
 * then seatPlayer, or a command run by reflection on the player's room queue. Disconnects also go
 * through that queue. roomMap and playerMap are concurrent maps, written from connection callbacks
 * as well as from room runnables. Subclasses supply the concrete controller, room, player and deal
 * state.
 */
package com.game;

import com.game.data.Player;
import com.game.data.Room;
import com.game.state.StateBase;
import com.jalderen.core.Settings;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.routes.ActionKey;
import com.jalderen.permanent.TPExtension;
import com.jalderen.permanent.data.Session;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 游戏服务器 扩展(extend.mj/zp.EXMainServer)继承
 */
public abstract class MainServer extends TPExtension {
	/**
	 * Assigned in startup to the running server.
	 */
	public static MainServer instance;
	//房间号 -> 房间
	public final Map<String, Room> roomMap = new ConcurrentHashMap<>();
	//连接 -> 玩家
	public final Map<Session, Player> playerMap = new ConcurrentHashMap<>();
	/**
	 * Maps a command name to its controller method; filled in startup and read by onRequest.
	 */
	private final Map<String, Method> actionMap = new HashMap<>();
	/**
	 * Redis hash key that holds this server's ip, port, intranet and conns fields.
	 */
	public String serverKey;

	protected abstract GameController newController();

	public abstract Room newRoom(String roomid, Map<String, String> redis_room_map);

	public abstract Player newPlayer(int playerid, Room room, String session_id);

	public abstract StateBase getDealState();

	public void onStart() {
	}

	@Override
	public void startup() {
		instance = this;
		Global.gameCtr = newController();
		// getMethods returns only public methods, inherited ones included, so a handler must be
		// public to be found; a repeated ActionKey value keeps the last method seen.
		for (Method m : Global.gameCtr.getClass().getMethods()) {
			ActionKey key = m.getAnnotation(ActionKey.class);
			if (key != null) actionMap.put(key.value(), m);
		}
		// onStart runs after the controller and the action map exist and before the server
		// registers in Redis.
		onStart();
		//注册服务器
		serverKey = Settings.get("permanent.server_key", "mj1");
		Map<String, String> svr = new HashMap<>();
		svr.put("ip", Settings.get("permanent.host", "127.0.0.1"));
		svr.put("port", Settings.get("permanent.port", "7101"));
		svr.put("intranet", Settings.get("permanent.intranet", "127.0.0.1"));
		svr.put("conns", "0");
		// hmset overwrites these fields, so a restart under the same key resets conns to 0.
		Redis.use().hmset(serverKey, svr);
	}

	@Override
	public void onConnect(Session session) {
		// The per-server connection counter; onDisconnect decrements it by the same amount.
		Redis.use().hincrBy(serverKey, "conns", 1);
	}

	@Override
	public void onDisconnect(Session session) {
		Redis.use().hincrBy(serverKey, "conns", -1);
		// Once removed, this session no longer routes requests to the player.
		Player player = playerMap.remove(session);
		if (player == null) return;
		player.room.enqueueRunnable(() -> {
			// A reconnect may already have bound a new session in seatPlayer; the player is marked
			// offline only if it still holds the disconnected one.
			if (player.session != session) return;
			player.session = null;
			player.online = false;
			onlineEvent(player);
		});
	}

	@Override
	public void onRequest(Session session, String cmd, int gid, ITObject param) {
		// join_room is the only command accepted before the session is bound to a player.
		if ("join_room".equals(cmd)) {
			joinRoom(session, gid, param);
			return;
		}
		Player player = playerMap.get(session);
		if (player == null) {
			// Code 2: the session has no player yet.
			session.sendResponse(cmd, gid, 2, null);
			return;
		}
		Method action = actionMap.get(cmd);
		// ready has no controller method and is handled by ready() inside the room queue; any
		// other unknown command gets code 1.
		if (action == null && !"ready".equals(cmd)) {
			session.sendResponse(cmd, gid, 1, null);
			return;
		}
		player.room.enqueueRunnable(() -> {
			//玩家操作了 托管计时作废
			player.entrust = false;
			// Each accepted request bumps the stamp, so a pending entrust timer that captured the
			// old value does nothing when it fires.
			int stamp = ++player.stateMachine.stamp;
			if (action == null) {
				ready(player, session, gid);
				return;
			}
			try {
				// Handler methods must take (Session, ITObject, int, Player) in this order.
				// Success is answered with code 0 after the handler returns; a failure logs the
				// underlying cause and answers 500.
				action.invoke(Global.gameCtr, session, param, gid, player);
				session.sendResponse(cmd, gid, 0, null);
			} catch (IllegalAccessException | InvocationTargetException e) {
				Global.logger.error(e instanceof InvocationTargetException ? e.getCause() : e);
				session.sendResponse(cmd, gid, 500, null);
			}
			//状态没变 重新托管计时
			if (stamp == player.stateMachine.stamp) player.entrustTimer();
		});
	}

	/**
	 * Checks the join against Redis before touching any room: the session hash needs an id (else
	 * code 3), its room field must equal room:<roomid> (else 4), and the room hash needs a status
	 * other than 2 or 3 (else 5).
	 */
	private void joinRoom(Session session, int gid, ITObject param) {
		String session_id = param.getUtfString("session");
		String roomid = param.getUtfString("room_id");
		String room_key = "room:" + roomid;
		// A missing session id yields an empty map, which fails the id check with code 3.
		Map<String, String> acc = session_id == null ? new HashMap<>() : Redis.use().hgetAll(session_id);
		if (acc.get("id") == null) {
			session.sendResponse("join_room", gid, 3, null);
			return;
		}
		if (!room_key.equals(acc.get("room"))) {
			session.sendResponse("join_room", gid, 4, null);
			return;
		}
		Map<String, String> redis_room_map = Redis.use().hgetAll(room_key);
		String status = redis_room_map.get("status");
		if (status == null || status.equals("2") || status.equals("3")) {
			session.sendResponse("join_room", gid, 5, null);
			return;
		}
		// computeIfAbsent on the concurrent map builds at most one Room per id even when joins
		// race; redis_room_map is used only when a new room is created.
		Room room = roomMap.computeIfAbsent(roomid, k -> newRoom(k, redis_room_map));
		// Seating is deferred to the room's queue, like every other room action started here.
		room.enqueueRunnable(() -> seatPlayer(room, session, gid, session_id, acc));
	}

	/**
	 * Seats a first-time joiner or rebinds a reconnecting player; both paths then bind the session
	 * and reply with the room's reload info.
	 */
	private void seatPlayer(Room room, Session session, int gid, String session_id, Map<String, String> acc) {
		int uid = Integer.parseInt(acc.get("id"));
		Player player = room.playerMapById.get(uid);
		if (player == null) {
			//房间里已有座位的用原座位 否则第一个空位
			List<String> list = Redis.use().hmget(room.room_key, "players", "seats");
			ITArray players = TArray.newFromJsonData(list.get(0) == null ? "[]" : list.get(0));
			ITArray seats = TArray.newFromJsonData(list.get(1) == null ? "[]" : list.get(1));
			// A uid already listed in the Redis players array reuses the seat at the same index;
			// for example players [7,9] with seats [2,1] gives uid 9 seat 1.
			int seat = 0;
			for (int i = 0; i < players.size(); i++) {
				if (players.getInt(i) == uid) seat = seats.getInt(i);
			}
			// Otherwise the lowest seat from 1 to maxPlayers that is neither in playerMapBySeat
			// nor in the Redis seats list is taken, and the uid and seat are appended; the loop
			// stops once seat is nonzero.
			for (int s = 1; seat == 0 && s <= room.maxPlayers; s++) {
				boolean used = room.playerMapBySeat.containsKey(s);
				for (int i = 0; i < seats.size(); i++) {
					if (seats.getInt(i) == s) used = true;
				}
				if (!used) {
					seat = s;
					players.addInt(uid);
					seats.addInt(s);
				}
			}
			// No free seat: code 6 is sent and nothing is stored.
			if (seat == 0) {
				session.sendResponse("join_room", gid, 6, null);
				return;
			}
			player = newPlayer(uid, room, session_id);
			player.seat = seat;
			// Seats are 1-based and wrap around. With maxPlayers 4, seat 4 has nextSeat 4%4+1 = 1,
			// and seat 1 has lastSeat (1+4-2)%4+1 = 4.
			player.nextSeat = seat % room.maxPlayers + 1;
			player.lastSeat = (seat + room.maxPlayers - 2) % room.maxPlayers + 1;
			player.load(acc);
			room.playerMapById.put(uid, player);
			room.playerMapBySeat.put(seat, player);
			Map<String, String> map = new HashMap<>();
			map.put("players", players.toJson());
			map.put("seats", seats.toJson());
			// The updated players and seats arrays are saved so a later join finds this uid's
			// seat.
			room.updateRedis(map);
			Redis.use().hset(session_id, "seat", String.valueOf(seat));
			ITObject param = TObject.newInstance();
			param.putTObject("player", player.getReloadInfo(false));
			room.broadCastToClient(uid, "player_join", param);
		} else {
			//重连
			if (player.session != null && player.session != session) playerMap.remove(player.session);
			player.session_id = session_id;
			player.online = true;
			onlineEvent(player);
		}
		player.session = session;
		playerMap.put(session, player);
		session.sendResponse("join_room", gid, 0, room.getReloadInfo(player));
	}

	private void onlineEvent(Player player) {
		ITObject param = TObject.newInstance();
		param.putInt("seat", player.seat);
		param.putBoolean("online", player.online);
		player.room.broadCastToClient(player.playerid, "player_online", param);
	}

	/**
	 * Marks the player ready at most once while the room is not playing and broadcasts it. The
	 * request is acknowledged with code 0 even when nothing changes. A round starts only if the
	 * room is not playing, all maxPlayers seats are taken and every player is ready.
	 */
	private void ready(Player player, Session session, int gid) {
		Room room = player.room;
		if (!room.isplaying && !player.ready) {
			player.ready = true;
			ITObject param = TObject.newInstance();
			param.putInt("seat", player.seat);
			room.broadCastToClient(0, "player_ready", param);
		}
		session.sendResponse("ready", gid, 0, null);
		if (room.isplaying || room.playerMapById.size() < room.maxPlayers) return;
		for (Player p : room.playerMapById.values()) {
			if (!p.ready) return;
		}
		startRound(room);
	}

	/**
	 * 开始一局
	 */
	public void startRound(Room room) {
		// The round counter is incremented before it is written to Redis along with status 1; the
		// subclass's deal state then takes over.
		room.round++;
		room.isplaying = true;
		Map<String, String> map = new HashMap<>();
		map.put("round", String.valueOf(room.round));
		map.put("status", "1");
		room.updateRedis(map);
		room.stateMachine.changeState(getDealState());
	}

	/**
	 * 房间结束 玩家离开房间
	 */
	public void closeRoom(Room room) {
		// Only the session mappings are removed; the Player objects stay in the room's own maps.
		roomMap.remove(room.roomid);
		for (Player p : room.playerMapById.values()) {
			if (p.session != null) playerMap.remove(p.session);
		}
	}
}
