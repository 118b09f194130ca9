/*
 * Creates and joins game rooms stored as room:<id> hashes in group1_db0, each under a RedisLock
 * keyed by the session. createRoom rejects a session that already has a room, picks the
 * least-loaded server for the game and charges the price from the game's pay table. It then writes
 * the room with the creator in seat 1 and links it from the session hash. publicJoinRoom prefers a
 * room the caller already holds, checks status and the open flag, and replaces a vanished server.
 * joinRoom turns its errors into response codes.
 */
package com.elronex.service;

import static com.elronex.WebInterceptor.V_SESSION;

import com.data.bean.GameBean;
import com.data.cache.AccountCache;
import com.data.cache.GameCache;
import com.data.util.Utility;
import com.elronex.Protocol;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.plugin.redis.RedisLock;
import com.jalderen.core.routes.ActionKey;
import com.jalderen.core.util.Logger;
import com.jalderen.core.util.StringUtil;
import com.jalderen.web.Controller;
import com.jalderen.web.WebException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class RoomService extends Controller {
	private static Logger log = Logger.getLogger(RoomService.class);
	/**
	 * 创建房间
	 * @throws Exception
	 */
	@ActionKey(value = Protocol.CREATE_ROOM, validate = V_SESSION)
	public final void createRoom() throws Exception {
		String session = getSession();
		
		ITObject reqData = getParams();
		
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		RedisLock lock = null;
		try{
			// Because the lock is keyed by the session, create and join calls from one session run
			// one at a time; the finally block unlocks it when it was acquired, including on
			// thrown WebExceptions.
			lock = new RedisLock(session,jedis0);
			lock.lock();
			
			String oldRoom = jedis0.hget(session, "room");
			if (StringUtil.isNotEmpty(oldRoom)) {//房间信息不为空，代表已存在房间号，返回错误码
				throw new WebException(3);
			}

			int gameId = reqData.getInt("game_id");
			GameBean gb = GameCache.getGame(gameId);
			
			// _getSvr returns null when no server in the game's list has a conns field, which
			// becomes error 6.
			String svr = _getSvr(jedis0, gb);
			if (svr == null) {
				throw new WebException(6);
			}
			
			ITObject configData = reqData.getTObject("config_data");
			
			// maxPlayers defaults to the game's value and can be overridden by config_data.
			// Together with opt it forms the pay key: opt 2 with 4 players looks up pay2_4, and a
			// missing entry is error 1.
			int maxPlayers = gb.maxPlayers;
			if (configData.containsKey("maxPlayers"))
				maxPlayers = configData.getInt("maxPlayers");
			
			int opt = configData.getInt("opt");
			Integer pay = gb.pay.get("pay" + opt + "_" + maxPlayers);
			if(pay == null){
				log.warn("pay no set!");
				throw new WebException(1);
			}
			
			int uid = AccountCache.getAccount(session).id;
			
			// A price of 0 or less skips charging. Otherwise the first element of the payDiamo
			// result must be 0 (else error 7), and the second, the new balance, goes to the other
			// payDiamo overload.
			if (pay.intValue() > 0) {
				ArrayList<Long> result_list = Utility.payDiamo(jedis0, session, pay.intValue());
				if(result_list == null) {
					throw new WebException(1);
				}
				long result = result_list.get(0);
				if (result != 0) {
					throw new WebException(7);
				}
				long cur_diamo = result_list.get(1);
				Utility.payDiamo(98, uid, gameId, pay, (int) cur_diamo, 0, 0);
			}
			
			List<String> server_ip = jedis0.hmget(svr, "ip", "port");
			//生成房间号
			String newRoomId = Redis.use("group1_db1").rpop("free_room");
			Redis.use("group1_db1").lpush("free_room", newRoomId);
			
			String room_key = "room:" + newRoomId;
			// create_time is stored in seconds, since milliseconds are divided by 1000.
			Long createTime = System.currentTimeMillis()/1000;
			
			Map<String, String> roomMap = new HashMap<String, String>();
			roomMap.put("id", newRoomId);
			roomMap.put("owner", session);
			roomMap.put("svr", svr);
			roomMap.put("create_time", createTime + "");
			roomMap.put("AA", "0" );
			roomMap.put("pay", pay+"");
			roomMap.put("agent", "0");
			roomMap.put("payer", uid+"");
			roomMap.put("maxPlayers", maxPlayers+"");
			roomMap.put("times", gb.opt.get(opt)+"");
			roomMap.put("opt", opt+"");
			roomMap.put("status", "0");
			// These keys are removed before config_data is serialized into options because the
			// room hash already has its own opt, AA and maxPlayers fields.
			configData.del("opt");
			configData.del("AA");
			configData.del("maxPlayers");
			roomMap.put("options", configData.toJson());
			roomMap.put("game", gameId + "");
			roomMap.put("open", "1");
			roomMap.put("round", "0");
			
			// The creator starts as the only player, with score 0, players [uid] and seats [1];
			// under API_VER 1 the seat is also stored on the session hash.
			roomMap.put("score_" + uid, "0");
			roomMap.put("players", "[" + uid + "]");
			roomMap.put("seats", "[1]");
			
			// The room hash is written before the session points at it, so the session's room
			// field names an existing key.
			jedis0.hmset(room_key, roomMap);
			jedis0.hset(session, "room", room_key);
			if(Utility.API_VER == 1){
				jedis0.hset(session, "seat", "1");
			}
			ITObject resData = TObject.newInstance();
			resData.putUtfString("room_id", newRoomId);
	
			ITObject gameObj = gb.getTObject();
			resData.putTObject("game_info", gameObj);
	
			// hmget returns values in request order, so index 0 is the ip and index 1 is the port.
			resData.putUtfString("server_ip", server_ip.get(0));
			resData.putUtfString("server_port", server_ip.get(1));
			sendResponse(0, resData);
		}finally{
			if(lock!=null)
				lock.unlock(false);
			jedis0.close();
		}
	}

	/**
	 * Returns the join payload instead of sending it, and reports refusals by throwing
	 * WebException with the join error code.
	 */
	public static final ITObject publicJoinRoom(String session, String room_key, String platform) throws Exception {
			Jedis jedis0 = Redis.use("group1_db0").getJedis();
			RedisLock lock = null;

			try{
				String finalRoom = room_key;
				int uid = AccountCache.getAccount(session).id;
				ITObject resData = TObject.newInstance();
				lock = new RedisLock(session,jedis0);
				lock.lock();
				
				// A room found by Utility.getOldRoomV2 takes precedence over the requested key;
				// enter_old then skips the agent and open checks below.
				String oldRoom = Utility.getOldRoomV2(jedis0, 0, session, uid);
				boolean enter_old = false;
				if (StringUtil.isNotEmpty(oldRoom)) {
					enter_old = true;
					finalRoom = oldRoom;
				}

				// Indexes below follow this field order: 0 agent, 1 hp_times, 2 status, 3 open, 4
				// svr, 5 game, 6 group, 7 hpOnOff, 12 gpid. A missing room yields nulls, so its
				// empty status becomes error 11.
				List<String> room_list = jedis0.hmget(finalRoom, "agent", "hp_times", "status", "open", "svr", "game", "group", "hpOnOff", "maxPlayers", "AA", "opt", "owner", "gpid");
				
				String status = room_list.get(2);
				
				if (StringUtil.isEmpty(status)) {
					throw new WebException(11);
				}
				final int _status = Integer.parseInt(status);
				// Status 2 or 3 ends the join; the session's room link (and seat under API_VER 1)
				// is removed first so the next join does not return here.
				if ( _status == 3 || _status == 2) {// 房间已经打烊
					if (Utility.API_VER == 1) {
						jedis0.hdel(session, new String[]{"room", "seat"});
					} else {
						jedis0.hdel(session, new String[]{"room"});
					}
					throw new WebException(1005);
				}
				// hp_times stays 10 unless the room has agent 1 and a non-empty hp_times; for
				// example, agent 0 with hp_times 20 still reports 10. A new join into an agent 1
				// room is error 81.
				int hp_times = 10;
				
				String agent = room_list.get(0);
				if(StringUtil.isNotEmpty(agent)){
					int _agent = Integer.parseInt(agent);
					if(!enter_old && _agent == 1){
						throw new WebException(81);
					}
					
					String hp_times_str  = room_list.get(1);
					
					hp_times = StringUtil.isNotEmpty(hp_times_str)?Integer.parseInt(hp_times_str):10;
					hp_times = (_agent == 1) ?hp_times:10;
				}
				final int gameId = Integer.parseInt(room_list.get(5));
				final GameBean gb = GameCache.getGame(gameId);
 
				// Only new joins require open to be non-empty and not 0 (error 10); a player
				// returning to their old room may enter a closed one.
				if (!enter_old) {
					String open = room_list.get(3);
					if (StringUtil.isEmpty(open) || open.equals("0")) {
						throw new WebException(10);
					}
				}
				// A stored server whose key no longer exists is replaced by the least-loaded
				// server for the game, and that choice is written back to the room.
				String svr = room_list.get(4);
				if(svr == null || !jedis0.exists(svr)){
					svr = _getSvr(jedis0, gb);	
				}

				if (svr == null) {
					throw new WebException(6);
				}
				jedis0.hset(finalRoom, "svr", svr);
				jedis0.hset(session, "room", finalRoom);
			
				resData.putUtfString("room_id", finalRoom.replace("room:", ""));
				
				resData.putInt("hp_times", hp_times);
				
				ITObject gameObj = gb.getTObject();
				resData.putTObject("game_info", gameObj);
				resData.putInt("status", _status);
				
				List<String> server_ip = jedis0.hmget(svr, "ip", "port");
				resData.putUtfString("server_ip", server_ip.get(0));
				resData.putUtfString("server_port", server_ip.get(1));
				
				String g_str = room_list.get(6);
				int groupId = 0;
				if(StringUtil.isNotEmpty(g_str)){
					groupId = Integer.parseInt(g_str);
				}
				
				String hpOnOff_str = room_list.get(7);
				int hpOnOff = 0;
				if(StringUtil.isNotEmpty(hpOnOff_str)){
					hpOnOff = Integer.parseInt(hpOnOff_str);
				}
				resData.putInt("hpOnOff", hpOnOff);
				
				// Group rooms add groupId, pid from gpid (0 if empty) and lev from
				// gm_<groupId>_<uid> in group1_db10, defaulting to 3; group 12 with uid 345 reads
				// gm_12_345.
				if(groupId > 0){
					resData.putInt("groupId", groupId);
					String gpid = room_list.get(12);
					resData.putInt("pid", StringUtil.isNotEmpty(gpid)?Integer.parseInt(gpid):0);
					String gm_key = "gm_" + groupId + "_" + uid;
					String lev_str = Redis.use("group1_db10").hget(gm_key, "lev");
					int lev = 3;
					if(StringUtil.isNotEmpty(lev_str)){
						lev = Integer.parseInt(lev_str);
					}
					
					resData.putInt("lev", lev);
				}
				return resData;
			}finally{
				if(lock!=null)
					lock.unlock(false);
				jedis0.close();
			}
			
	}
	/**
	 * 加入房间
	 * @throws Exception
	 */
	@ActionKey(value = Protocol.JOIN_ROOM, validate = V_SESSION)
	public final void joinRoom() throws Exception {
		String session = getSession();
		ITObject reqData = getParams();
		// A WebException becomes the response code with no data; any other exception is printed
		// and answered with 500.
		try{
			String room_key = "room:"+reqData.getUtfString("room_id");
			final String platform=reqData.getUtfString("platform");
			ITObject resData =publicJoinRoom(session, room_key, platform);
			sendResponse(0, resData);
		}catch(WebException e){
			sendResponse(e.getCode() , null);
		}catch(Exception e){
			e.printStackTrace();
			sendResponse(500 , null);
		}
	}

	// picks the game server with the fewest connections
	private static final String _getSvr(Jedis jedis0, GameBean gb) {
		String svr = null;
		Integer conns = null;
		for (String str : gb.svr_list) {
			String currConns = jedis0.hget(str, "conns");
			// Servers without conns are ignored. The first server with a value seeds the minimum,
			// and later ones replace it only when strictly lower, so ties keep the earlier server;
			// for example, conns 5, 3, 3 picks the second.
			if ((conns == null && currConns != null) ||(conns != null && currConns != null && Integer.parseInt(currConns) < conns)) {
				conns = Integer.parseInt(currConns);
				svr = str;
			}
		}
		return svr;
	}

}
