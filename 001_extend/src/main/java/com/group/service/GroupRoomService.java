package com.group.service;

import com.data.bean.AccountBean;
import com.data.bean.GameBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupPlayBean;
import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.data.cache.GameCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.jalderen.client.NetManager;
import com.jalderen.client.TaurusClient;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.plugin.redis.RedisLock;
import com.jalderen.core.util.Logger;
import com.jalderen.core.util.StringUtil;
import com.jalderen.web.WebException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class GroupRoomService {
	private static final Logger log = Logger.getLogger(GroupRoomService.class);
	private static final String DISMISS_TIME[] = { "30", "60", "90", "180" };
	private static final String KICK_TIME[] = { "30", "60", "120", "180" };

	public static final String _getSvr(Jedis jedis0, GameBean gb) {
		String svr = null;
		Integer conns = null;
		for (String str : gb.svr_list) {
			String currConns = jedis0.hget(str, "conns");
			// The server with the fewest conns wins, and ties keep the earlier one in svr_list.
			// Servers without a conns field are skipped; if none has one, null is returned.
			if (conns == null && currConns != null || conns != null && currConns != null && Integer.parseInt(currConns) < conns) {
				conns = Integer.parseInt(currConns);
				svr = str;
			}
		}
		return svr;
	}

	private static final String createGroupRoom(String session, int groupId, int pid) throws Exception {
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		try {
			GroupPlayBean gpb = GroupCache.getPlay(groupId, pid);
			if (gpb == null)
				throw new WebException(1007);
			int gameId = gpb.gameId;
			GameBean gb = GameCache.getGame(gameId);
			String svr = _getSvr(jedis0, gb);
			if (svr == null) {
				log.error("createGroupRoom gameId:" + gameId + " svr:" + svr);
				throw new WebException(6);
			}
			String grooms_key = GroupCache.genRoomsKey(groupId);
			GroupBean group = GroupCache.getGroup(groupId);
			ITObject configData = TObject.newFromJsonData(gpb.config);
			int maxPlayers = gpb.maxPlayers;
			int opt = configData.getInt("opt");
			String owner_session = AccountCache.genKey(group.owner);
			// The price key combines opt and seat count; opt 2 with 4 players looks up "pay2_4". A
			// missing entry is a configuration error.
			Integer pay = gb.pay.get("pay" + opt + "_" + maxPlayers);
			if (pay == null) {
				log.warn("pay no set!");
				throw new WebException(1);
			}
			if (pay > 0) {
				// Index 0 of the result is the status, where 0 means paid. Index 1 is the owner's
				// balance after payment, which is logged.
				ArrayList<Long> result_list = Utility.payDiamo(jedis0, owner_session, pay);
				if (result_list == null)
					throw new WebException(1);
				long result = result_list.get(0).longValue();
				if (result != 0) {
					log.error("createGroupRoom groupId:" + groupId + " pid:" + pid + " group.owner:" + group.owner + " no diamo");
					throw new WebException(7);
				}
				long cur_diamo = result_list.get(1).longValue();
				Utility.payDiamo(97, group.owner, gameId, pay, (int) cur_diamo, groupId, pid);
			}
			int dissolve_opt = group.dissolve_opt;
			int kick_opt = group.kick_opt;
			// The id is popped from one end and pushed back onto the other, so free_room rotates
			// instead of shrinking. The same id comes round again and may still have a room hash
			// under room:<id>.
			String newRoomId = Redis.use("group1_db1").rpop("free_room");
			Redis.use("group1_db1").lpush("free_room", new String[] { newRoomId });
			String room_key = "room:" + newRoomId;
			long time = System.currentTimeMillis() / 1000L;
			Map<String, String> roomMap = new HashMap<String, String>();
			roomMap.put("id", newRoomId);
			roomMap.put("owner", owner_session);
			roomMap.put("svr", svr);
			roomMap.put("AA", "0");
			roomMap.put("pay", pay + "");
			roomMap.put("agent", "1");
			roomMap.put("group", groupId + "");
			roomMap.put("gpid", pid + "");
			roomMap.put("payer", group.owner + "");
			roomMap.put("maxPlayers", maxPlayers + "");
			roomMap.put("times", gb.opt.get(Integer.valueOf(opt)) + "");
			roomMap.put("opt", opt + "");
			roomMap.put("status", "0");
			roomMap.put("hpOnOff", gpb.hpOnOff + "");
			roomMap.put("rewardType", gpb.rewardType + "");
			roomMap.put("rewardValueType", gpb.rewardValueType + "");
			roomMap.put("xipai_rewardType", gpb.xipai_rewardType + "");
			roomMap.put("xipai_rewardValueType", gpb.xipai_rewardValueType + "");
			// dissolve_opt and kick_opt are 1-based into the four-entry tables. A value outside
			// 1..4 throws ArrayIndexOutOfBoundsException after the owner has already paid.
			roomMap.put("dismiss_time", DISMISS_TIME[dissolve_opt - 1]);
			roomMap.put("kick_time", KICK_TIME[kick_opt - 1]);
			roomMap.put("hp_times", gpb.hp_times + "");
			if (gpb.hpOnOff == 1) {
				ITObject hpObj = TObject.newFromJsonData(gpb.hpConfig);
				if (hpObj.getInt("limitInRoom") != null)
					roomMap.put("limitInRoom", hpObj.getInt("limitInRoom") + "");
				configData.putTObject("hpData", hpObj);
			}
			// opt and AA are stored as their own room fields, so they are removed from the options
			// JSON.
			configData.del("opt");
			configData.del("AA");
			roomMap.put("options", configData.toJson());
			roomMap.put("game", gameId + "");
			roomMap.put("open", "1");
			roomMap.put("round", "0");
			roomMap.put("create_time", time + "");
			roomMap.put("cache_ver", "1");
			// hmset merges into any hash already at room_key, so fields it does not set, such as
			// fake or players, survive from before. The fake check below reads them.
			jedis0.hmset(room_key, roomMap);
			String fake = jedis0.hget(room_key, "fake");
			// A fake field on the reused key means the new room is not published. It is marked
			// status 3 and expires in 20 seconds, and the caller still receives its key.
			if (StringUtil.isNotEmpty(fake)) {
				log.info("create room:" + newRoomId + " session:" + session + " fake:" + fake + " pay:" + pay + " players:" + jedis0.hget(room_key, "players"));
				Redis.use().hset(room_key, "status", "3");
				Redis.use().hincrBy(room_key, "cache_ver", 1L);
				Redis.use().expire(room_key, 20);
			} else {
				// Score is pid*10000 + 1101; pid 3 gives 31101. matchRoom reads exactly this range
				// per play, and score 0 entries are purged elsewhere.
				Redis.use("group1_db11").zadd(grooms_key, (double) (pid * 10000 + 1101), room_key);
				GroupPublisherService.addRoomEvt(groupId, newRoomId);
			}
			return room_key;
		} finally {
			jedis0.close();
		}
	}

	/**
	 * True when the user already has a room recorded against their session.
	 */
	public static final boolean checkRoom(int groupId, int uid) {
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		try {
			String session = AccountCache.genKey(uid);
			String oldRoom = Utility.getOldRoomV2(jedis0, 0, session, uid);
			if (!StringUtil.isNotEmpty(oldRoom)) {
				return false;
			}
			return true;
		} finally {
			jedis0.close();
		}

	}

	/**
	 * Any non-empty status other than "2" counts as live, so a status 3 room returns true.
	 */
	public static final boolean checkRoom(String room_key, Jedis jedis0) {
		RedisLock lock = new RedisLock(room_key, jedis0);
		lock.lock();
		try {
			String status = jedis0.hget(room_key, "status");
			if ((!StringUtil.isEmpty(status)) && (!status.equals("2"))) {
				return true;
			}
			return false;
		} finally {
			lock.unlock(false);
		}
	}

	public static final boolean checkFakeRoom(String room_key, Jedis jedis0) {
		RedisLock lock = new RedisLock(room_key, jedis0);
		lock.lock();
		try {
			String fake = jedis0.hget(room_key, "fake");
			if (StringUtil.isEmpty(fake)) {
				return false;
			}
			return true;
		} finally {
			lock.unlock(false);
		}
	}

	private static final ITObject publicJoinRoom(int groupId, String session, String room_key, String platform) throws Exception {
		// Fake rooms are refused before any lock is taken.
		List<String> x_room_list = Redis.use("group1_db0").hmget(room_key, new String[] { "fake" });
		String fake = x_room_list.get(0);
		if (fake != null) {
			log.error("session:" + session + " public join room:" + room_key + " fail, fake != null");
			throw new WebException(10);
		}
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		RedisLock lock = null;
		try {
			String finalRoom = room_key;
			boolean enter_old = false;
			int uid = AccountCache.getAccount(session).id;
			String oldRoom = Utility.getOldRoomV2(jedis0, 0, session, uid);
			// An existing room wins over the requested one, but only if it belongs to this group;
			// otherwise 1030.
			if (StringUtil.isNotEmpty(oldRoom)) {
				String group = jedis0.hget(oldRoom, "group");
				if ((StringUtil.isEmpty(group)) || (Integer.parseInt(group) != groupId))
					throw new WebException(1030);
				enter_old = true;
				finalRoom = oldRoom;
			}
			// The session lock is taken before the member lock on gm_key, and both paths that take
			// the two locks keep this order.
			lock = new RedisLock(session, jedis0);
			lock.lock();
			List<String> room_list = jedis0.hmget(finalRoom, new String[] { "hpOnOff", "hp_times", "limitInRoom", "status", "open", "svr", "game", "gpid", "group", "maxPlayers", "AA", "opt", "players" });
			String status = room_list.get(3);
			if (StringUtil.isEmpty(status)) {
				throw new WebException(1005);
			}
			int _status = Integer.parseInt(status);
			// Status 2 or 3 means the room is closed, so the session's pointer to it is cleared
			// before 1005.
			if ((_status == 2) || (_status == 3)) {
				Utility.delRoomBySession(jedis0, session, finalRoom);
				throw new WebException(1005);
			}
			String gm_key = GroupMemberCache.genKey(groupId, uid);
			int hp_times = 1;
			String group = room_list.get(8);
			if (StringUtil.isNotEmpty(group)) {
				String hp_times_str = room_list.get(1);
				// hp_times is read only for rooms with a positive group; otherwise it stays 1.
				hp_times = Integer.parseInt(group) > 0 ? Integer.parseInt(hp_times_str) : 1;
			}
			int gameId = Integer.parseInt(room_list.get(6));
			int hpOnOff = Integer.parseInt(room_list.get(0));
			GameBean gb = GameCache.getGame(gameId);
			String svr = room_list.get(5);
			// The stored server is replaced when its key no longer exists, and the choice is
			// written back to the room.
			if ((svr == null) || (!jedis0.exists(svr)))
				svr = _getSvr(jedis0, gb);
			if (svr == null) {
				log.error("publicJoinRoom room_key:" + room_key + " gm_key:" + gm_key + " svr:" + svr);
				throw new WebException(6);
			}
			jedis0.hset(finalRoom, "svr", svr);
			int gpid = Integer.parseInt(room_list.get(7));
			GroupBean group_bean = GroupCache.getGroup(groupId);
			int pay;
			// Rejoining an old room skips the capacity, open, payment, ban and hp checks and
			// writes no parent rewards.
			if (!enter_old) {
				int _maxPlayers = Integer.parseInt(room_list.get(9));
				String _players = room_list.get(12);
				if (StringUtil.isNotEmpty(_players)) {
					ITArray arr = TArray.newFromJsonData(_players);
					// A full room still admits a player already listed in players.
					if (arr.size() >= _maxPlayers) {
						boolean flag = true;
						for (int i = 0; i < arr.size(); i++) {
							int player_id = arr.getInt(i).intValue();
							if (player_id == uid)
								flag = false;
						}
						if (flag) {
							log.info("publicJoinRoom enter group fail, room full:" + gm_key + " room_key:" + room_key);
							throw new WebException(10);
						}
					}
				}
				String open = room_list.get(4);
				if ((StringUtil.isEmpty(open)) || (open.equals("0"))) {
					log.info("publicJoinRoom enter group fail, room open close:" + gm_key + " room_key:" + room_key);
					throw new WebException(10);
				}
				int AA = Integer.parseInt(room_list.get(10));
				if (AA == 1) {
					int maxPlayers = Integer.parseInt(room_list.get(9));
					int opt = Integer.parseInt(room_list.get(11));
					Integer pay_tem = gb.pay.get("pay" + opt + "_" + maxPlayers);
					if (pay_tem == null) {
						log.warn("pay no set!");
						throw new WebException(1);
					}
					// In AA mode each seat pays the price divided by seats, rounded up; 10 for 4
					// players gives 3 each. Nothing is charged here, it is only checked.
					pay_tem = Integer.valueOf((int) Math.ceil((double) pay_tem.intValue() / maxPlayers));
					pay = Utility.checkRoomDiamo(jedis0, session, pay_tem.intValue());
					if (pay != 0) {
						log.error("publicJoinRoom groupId:" + groupId + " no diamo");
						throw new WebException(pay);
					}
				}
				if (group_bean.ban == 1) {
					throw new WebException(1021);
				}
				GroupPlayBean gpb = GroupCache.getPlay(groupId, gpid);
				if ((gpb == null) || (gpb.ban == 1)) {
					throw new WebException(1038);
				}
				Jedis jedis10 = Redis.use("group1_db10").getJedis();
				RedisLock lock2 = new RedisLock(gm_key, jedis10);
				try {
					lock2.lock();
					List<String> list = jedis10.hmget(gm_key, new String[] { "ban", "hp" });
					String ban = list.get(0);
					if ((StringUtil.isNotEmpty(ban)) && (ban.equals("1"))) {
						throw new WebException(1025);
					}
					String ban_key = "ban{" + groupId + "}:" + uid;
					Set<String> ban_set = Redis.use("group1_db11").smembers(ban_key);
					if (ban_set.size() > 0) {
						String players = room_list.get(12);
						if (StringUtil.isNotEmpty(players)) {
							ITArray arr = TArray.newFromJsonData(players);
							for (int i = 0; i < arr.size(); i++) {
								String tem = arr.getInt(i).intValue() + "";
								if (ban_set.contains(tem))
									throw new WebException(1037);
							}
						}
					}
					long uid_hp = Long.parseLong(jedis10.hget(gm_key, "hp"));
					// Values above Integer.MAX_VALUE are refused with 1047 before the
					// Integer.parseInt calls below, which would otherwise throw.
					if (uid_hp > Integer.MAX_VALUE) {
						throw new WebException(1047);
					}
					if (uid_hp <= 0L) {
						throw new WebException(1026);
					}
					if (hpOnOff == 1) {
						String hp = list.get(1);
						String limitInRoom = room_list.get(2);
						if (Long.parseLong(hp) > Integer.MAX_VALUE) {
							throw new WebException(1047);
						}
						// Games in pass_games skip the limitInRoom check.
						boolean pass = Redis.use("group1_db1").sismember("pass_games", gameId + "");
						if ((!pass) && (StringUtil.isNotEmpty(limitInRoom)) && (Integer.parseInt(hp) < Integer.parseInt(limitInRoom)))
							throw new WebException(1026);
					}
					// The session is bound to the room only after every check has passed.
					jedis0.hset(session, "room", finalRoom);
					GroupCache.getMember(groupId, uid);
					List<Integer> parents = Utility.getMemberParents(jedis10, groupId, uid, true);
					if (parents != null) {
						ITArray parentRewards = TArray.newInstance();
						String p_reward_key = GroupCache.genRewardKey(groupId, gpid);
						String p_xipai_reward_key = GroupCache.genXiPaiRewardKey(groupId, gpid);
						String p_anchou_reward_key = GroupCache.genAnChouRewardKey(groupId, gpid);
						for (Iterator<Integer> it = parents.iterator(); it.hasNext();) {
							Integer par = it.next();
							Double val = jedis10.zscore(p_reward_key, par.toString());
							int r = 0;
							if (val != null)
								r = val.intValue();
							int x = 0;
							int a = 0;
							Double xipai_val = jedis10.zscore(p_xipai_reward_key, par.toString());
							Double anchou_val = jedis10.zscore(p_anchou_reward_key, par.toString());
							if (xipai_val != null)
								x = xipai_val.intValue();
							if (anchou_val != null)
								a = anchou_val.intValue();
							// Only parents with a positive r, x or a are recorded, and only the
							// positive fields. The JSON is stored per joiner as prs_<uid>.
							if ((r > 0) || (x > 0) || (a > 0)) {
								ITObject obj = TObject.newInstance();
								obj.putInt("p", par);
								if (r > 0)
									obj.putInt("r", r);
								if (x > 0)
									obj.putInt("x", x);
								if (a > 0)
									obj.putInt("a", a);
								parentRewards.addTObject(obj);
							}
						}
						jedis0.hset(finalRoom, "prs_" + uid, parentRewards.toJson());
					}
				} finally {
					lock2.unlock();
				}
			}
			ITObject resData = TObject.newInstance();
			resData.putString("room_id", finalRoom.replace("room:", ""));
			resData.putInt("hp_times", hp_times);
			ITObject gameObj = gb.getTObject();
			resData.putTObject("game_info", gameObj);
			resData.putInt("status", _status);
			List<String> server_ip = jedis0.hmget(svr, new String[] { "ip", "port", "intranet" });
			// server_ip carries the intranet field, not ip.
			resData.putString("server_ip", server_ip.get(2));
			resData.putString("server_port", server_ip.get(1));
			resData.putInt("groupId", groupId);
			resData.putInt("pid", gpid);
			resData.putInt("gameId", gameId);
			resData.putInt("hpOnOff", hpOnOff);
			resData.putBoolean("ban_chat1", group_bean.ban_chat1);
			resData.putBoolean("ban_chat2", group_bean.ban_chat2);
			String lev_str = Redis.use("group1_db10").hget(gm_key, "lev");
			// Members without a lev field are reported as level 3.
			int lev = 3;
			if (StringUtil.isNotEmpty(lev_str)) {
				lev = Integer.parseInt(lev_str);
			}
			resData.putInt("lev", lev);
			return resData;
		} finally {
			if (lock != null) {
				lock.unlock(false);
			}
			jedis0.close();
		}
	}

	public static ITObject joinRoom(int groupId, String roomid, String session, String platform) throws Exception {
		String grooms_key = GroupCache.genRoomsKey(groupId);
		String room_key = "room:" + roomid;
		// A room not in this group's sorted set is refused with 11, even if its hash exists.
		Long tem = Redis.use("group1_db11").zrank(grooms_key, room_key);
		if (tem == null) {
			throw new WebException(11);
		}
		List<String> room_list = Redis.use("group1_db0").hmget(room_key, new String[] { "fake" });
		String fake = room_list.get(0);
		if (fake != null) {
			throw new WebException(10);
		}
		AccountBean acc = AccountCache.getAccount(session);
		List<String> s_list = Redis.use("group1_db0").hmget(session, new String[] { "regTime" });
		String robotInfo = s_list.get(0);
		// Sessions whose regTime is "9999" are treated as robots and may not join.
		if ((StringUtil.isNotEmpty(robotInfo)) && (robotInfo.equals("9999"))) {
			log.error("robot:" + acc.id + " match room error");
			throw new WebException(10);
		}

		int uid = AccountCache.getAccount(session).id;
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		List<Integer> parents = Utility.getMemberParents(jedis10, groupId, uid, true);
		jedis10.close();

		if (parents != null)
			for (Iterator<Integer> it = parents.iterator(); it.hasNext();) {
				Integer par = it.next();
				String gm_par_key = GroupMemberCache.genKey(groupId, par.intValue());
				String autoscore1 = Redis.use("group1_db10").hget(gm_par_key, "autoscore");
				Integer autoscore = Integer.valueOf(0);
				if (!StringUtil.isEmpty(autoscore1)) {
					autoscore = Integer.valueOf(Integer.parseInt(autoscore1));
				}
				// Each parent with a positive autoscore must hold at least that much hp in total,
				// or the join fails with 1046.
				if (autoscore.intValue() <= 0)
					continue;
				ITObject data = GroupService.getHpTotal(groupId, par.intValue(), 30);
				Long hp = Long.valueOf(data.getLong("hp"));
				if (hp.longValue() < autoscore.intValue()) {
					throw new WebException(1046);
				}
			}
		boolean xingyuhao = false;
		if (Redis.use("group1_db1").sismember("gods", Integer.toString(uid))) {
			xingyuhao = true;
		}
		if (xingyuhao) {
			boolean isSpecialGods = false;
			String specail = Redis.use("group1_db1").hget("gods_special", Integer.toString(uid));
			if (StringUtil.isNotEmpty(specail)) {
				isSpecialGods = true;
			}
			  List<String> player_list = Redis.use("group1_db0").hmget(room_key, new String[] { "players" });
			  String players_json = player_list.get(0);
			  if (StringUtil.isNotEmpty(players_json)) {
			    ITArray players = TArray.newFromJsonData(players_json);
			    for (int i = 0; i < players.size(); i++) {
			      int player_id = players.getInt(i).intValue();
			      if (player_id != uid) {
				        if (Redis.use("group1_db1").sismember("gods", Integer.toString(player_id))) {
				          boolean isPlayerSpecialGods = false;
				          String specail1 = Redis.use("group1_db1").hget("gods_special", Integer.toString(player_id));
				          if (StringUtil.isNotEmpty(specail1)) {
				            isPlayerSpecialGods = true;
				          }
				          // This condition reduces to !isPlayerSpecialGods. The join is refused
				          // whenever another seated player is in gods but not in gods_special,
				          // whatever the joiner's own gods_special entry.
				          if (((isSpecialGods) || (!isPlayerSpecialGods)) && ((!isSpecialGods) || (!isPlayerSpecialGods)))
				          {
				            log.error("xingyun:" + acc.id + " can't join rooms:" + room_key + " xingyun playerId:" + player_id);
				            throw new WebException(1037);
				          }
				        }
			      }
			    }
			  }
			}



		try {
			ITObject resData = publicJoinRoom(groupId, session, room_key, platform);
			int gameId = resData.getInt("gameId").intValue();
			resData.getInt("pid").intValue();

			String robot_host = null;
			if (gameId != 0) {
				if (gameId == 10)
					robot_host = "127.0.0.1:8701";
				if (gameId == 22)
					robot_host = "127.0.0.1:8722";
			}

			if (StringUtil.isNotEmpty(robot_host)) {
				sendRoboJointData(resData.getString("room_id"), groupId, robot_host, gameId);
			}

			Jedis jedis11 = Redis.use("group1_db11").getJedis();
			jedis11.zremrangeByScore(grooms_key, 0.0D, 0.0D);
			jedis11.close();
			return resData;
		} catch (WebException e) {
			// 1005 and 11 mean the room is gone, so it is also dropped from the group set before
			// the error is rethrown.
			if ((e.getCode() == 1005) || (e.getCode() == 11)) {
				Redis.use("group1_db11").zrem(grooms_key, new String[] { room_key });
			}
			throw e;
		}
	}

	public static ITObject sendRoboJointData(final String roomid, final int groupid, final String robot_host, final int gameId) {

		System.out.println("sendRoboJointData");
		final Jedis js0 = Redis.use("group1_db0").getJedis();
		final Jedis js2 = Redis.use("group1_db2").getJedis();

		String robot = js0.hget("room:" + roomid, "robot");
		System.out.println(robot);
		String plays = js0.hget("room:" + roomid, "players");
		System.out.println(plays);
		if (StringUtil.isEmpty(plays)) {
			js0.close();
			js2.close();
			return null;
		}
		System.out.println(plays);
		ITArray players = TArray.newFromJsonData(plays);
		// Proceeds only when exactly one player id is in the room; that id is used as robotid.
		if (players.size() != 1) {
			js0.close();
			js2.close();
			return null;
		}

		final int robotid = players.getInt(0).intValue();

		// Fire-and-forget: the caller gets null at once. The async task closes js0 and js2, so the
		// early returns above must close them themselves.
		CompletableFuture.supplyAsync(() -> {
			String result = "执行结果";
			System.out.println("sendRobotData");
			TaurusClient client = null;
			Thread eventThread = null;
			try {
				// The client's events are pumped every 100 ms on a daemon thread. The finally
				// block interrupts it, and it stops on InterruptedException.
				eventThread = new Thread(() -> {
					while (true) {
						NetManager.processEvents();
						try {
							Thread.sleep(100L);
						} catch (InterruptedException ex) {
							break;
						} catch (Exception e) {
						}
					}
				}, "tstse" + robotid);
				eventThread.setDaemon(true);
				eventThread.start();
				String wokelock = "wokelock";

				if (robotid != 0) {

					js2.set(wokelock + robotid, String.valueOf(1));
					js2.expire(wokelock + robotid, 900);
					client = new TaurusClient(robot_host, "games" + robotid, TaurusClient.ConnectionProtocol.Tcp);
					client.setSession("abbccccd");
					client.connect();
					// Waits 1 s after connect before sending, then 5 s after send before dropping
					// the connection so the reply can arrive.
					Thread.sleep(1000L);
					ITObject params = TObject.newInstance();
					params.putString("roomid", roomid);
					params.putInt("groupid", groupid);
					params.putInt("robotid", robotid);
					client.send("225", params, response -> {
						System.out.println("abcd");
					});
					Thread.sleep(5000L);
					client.killConnection();
				}
				Thread.yield();
				log.info("sendRoboJointData :" + roomid + "robotid:" + robotid);
			} catch (Exception e) {
				log.error(e);
			} finally {
				if (eventThread != null)
					eventThread.interrupt();
				js0.close();
				js2.close();
			}
			return result;
		});
		return null;
	}

	public static ITObject sendRobotData(final String roomid, final int groupid, final String robot_host, final int gameId) {

		final Jedis js2 = Redis.use("group1_db2").getJedis();

		// SET NX EX 5 lets only one dispatch per room through every 5 seconds; a later call inside
		// that window returns at once.
		String flag = js2.set("roomsend" + roomid, "1", SetParams.setParams().nx().ex(5L));
		if (flag == null) {
			js2.close();
			return null;
		}

		CompletableFuture.supplyAsync(() -> {
			String result = "执行结果";
			TaurusClient client = null;
			Thread eventThread = null;
			try {
				eventThread = new Thread(() -> {
					while (true) {
						NetManager.processEvents();
						try {
							Thread.sleep(100L);
						} catch (InterruptedException ex) {
							break;
						} catch (Exception e) {
						}
					}
				}, "tstse");
				eventThread.setDaemon(true);
				eventThread.start();
				int robotid = 0;

				Map<String, String> jsRobot = js2.hgetAll("{robot426149}" + gameId);

				String wokelock = "wokelock";
				// Keeps the last key in hash iteration order whose wokelock key is absent. It
				// stays 0 when every robot is locked, and then nothing is sent.
				for (String key : jsRobot.keySet()) {
					String tmp = js2.get(wokelock + key);
					if (StringUtil.isEmpty(tmp))
						robotid = Integer.parseInt(key);
				}
				// 如果找到了托数字ID加锁
				if (robotid != 0) {

					// The robot is held for 900 seconds by a plain set followed by expire, not a
					// single atomic command.
					js2.set(wokelock + robotid, String.valueOf(1));
					js2.expire(wokelock + robotid, 900);
					client = new TaurusClient(robot_host, "games" + robotid, TaurusClient.ConnectionProtocol.Tcp);
					client.setSession("abbccccd");
					client.connect();
					Thread.sleep(1000L);
					ITObject params = TObject.newInstance();
					params.putString("roomid", roomid);
					params.putInt("groupid", groupid);
					params.putInt("robotid", robotid);
					System.out.println("ssss");
					System.out.println(client.isConnected());
					log.info("=====================sendRobotData发送前 :" + roomid + "robotid:" + robotid);
					client.send("225", params, response -> {
						System.out.println("abcd");
					});
					log.info("=====================sendRobotData发送了 :" + roomid + "robotid:" + robotid);
					Thread.sleep(10000L);
					client.killConnection();
				}
				Thread.yield();
				log.info("sendRobotData :" + roomid + "robotid:" + robotid);
			} catch (Exception e) {
				log.error(e);
			} finally {
				if (eventThread != null)
					eventThread.interrupt();
				js2.close();
			}
			return result;
		});
		return null;
	}

	public static ITObject matchRoom(int groupId, int pid, String session, String platform, boolean is_null) throws Exception {
		// The window is pid*10000+1101 to pid*10000+9999, or to +1101 only when is_null. For pid 3
		// that is 31101..39999, or just 31101.
		int min_value = pid * 10000 + 1101;
		int max_value = pid * 10000 + (is_null ? 1101 : 9999);
		String grooms_key = GroupCache.genRoomsKey(groupId);

		ITObject resData = null;
		Set<String> rooms = null;
		Jedis jedis = Redis.use("group1_db11").getJedis();
		try {
			rooms = jedis.zrevrangeByScore(grooms_key, max_value, min_value);
			Set<String> delRooms = new HashSet<String>();
			for (String room : rooms) {
				List<String> room_list = Redis.use("group1_db0").hmget(room, new String[] { "fake" });
				String fake = room_list.get(0);
				if (fake != null) {
					delRooms.add(room);
				}
			}
			rooms.removeAll(delRooms);
		} finally {
			jedis.close();
		}
		boolean isWhite = false;
		boolean isBlack = false;
		boolean xingyuhao = false;
		AccountBean acc = AccountCache.getAccount(session);
		List<String> s_list = Redis.use("group1_db0").hmget(session, new String[] { "regTime" });
		String robotInfo = s_list.get(0);
		if ((StringUtil.isNotEmpty(robotInfo)) && (robotInfo.equals("9999"))) {
			log.error("robot:" + acc.id + " match room error");
			throw new WebException(10);
		}
		int uid = acc.id;
		Jedis jedis10 = Redis.use("group1_db10").getJedis();

		List<Integer> parents = Utility.getMemberParents(jedis10, groupId, uid, true);
		String gm_keyx = GroupMemberCache.genKey(groupId, uid);
		String blackx = jedis10.hget(gm_keyx, "black");
		if ((StringUtil.isNotEmpty(blackx)) && (blackx.equals("2"))) {
			isWhite = true;
		}

		
		if ((StringUtil.isNotEmpty(blackx)) && (blackx.equals("1"))) {
			isBlack = true;
		}
		jedis10.close();
		
		if (parents != null)
			for (Iterator<Integer> it = parents.iterator(); it.hasNext();) {
				Integer par = it.next();
				String gm_par_key = GroupMemberCache.genKey(groupId, par.intValue());
				String autoscore1 = Redis.use("group1_db10").hget(gm_par_key, "autoscore");
				Integer autoscore = Integer.valueOf(0);
				if (!StringUtil.isEmpty(autoscore1)) {
					autoscore = Integer.valueOf(Integer.parseInt(autoscore1));
				}
				if (autoscore.intValue() <= 0)
					continue;
				ITObject data = GroupService.getHpTotal(groupId, par.intValue(), 30);
				Long hp = Long.valueOf(data.getLong("hp"));
				if (hp.longValue() < autoscore.intValue()) {
					throw new WebException(1046);
				}
			}

		if (Redis.use("group1_db1").sismember("gods", Integer.toString(uid))) {
			xingyuhao = true;
		}

		if (!xingyuhao) {
			if (isWhite) {
				List<String> blackRooms = new ArrayList();
				List<String> whiteRooms = new ArrayList();
				List<String> genralRooms = new ArrayList();
				for (String room : rooms) {
					List<String> room_list = Redis.use("group1_db0").hmget(room, new String[] { "players" });
					String players_json = room_list.get(0);
					// Rooms without a players field fall into no list. They are reached only by
					// the fallback loop over all rooms when every list is empty.
					if (players_json == null)
					{
						continue;
					}
					ITArray players = TArray.newFromJsonData(players_json);
					boolean hasblack = false;
					boolean haswhite = false;
					for (int i = 0; i < players.size(); i++) {
						int player_id = players.getInt(i).intValue();

						if (Redis.use("group1_db1").sismember("gods", Integer.toString(player_id))) {
							haswhite = true;
						}

						String gm_key = GroupMemberCache.genKey(groupId, player_id);
						String black = Redis.use("group1_db10").hget(gm_key, "black");

						if ((StringUtil.isNotEmpty(black)) && (black.equals("2"))) {
							haswhite = true;
						}

						if ((StringUtil.isNotEmpty(black)) && (black.equals("1"))) {
							hasblack = true;
						}
					}
					if (haswhite)
					{
						whiteRooms.add(room);
					}
					if (hasblack)
					{
						blackRooms.add(room);
					}
					if ((!hasblack) && (!haswhite))
					{
						genralRooms.add(room);
					}
				}
				// A white member prefers rooms with a black member, then general rooms, then rooms
				// with white or gods members. A room with both kinds lands in both lists.
				if (blackRooms.size() == 0) {
					blackRooms.addAll(genralRooms);
					if (blackRooms.size() == 0)
					{
						blackRooms.addAll(whiteRooms);
					}
				}
				if (blackRooms.size() > 0) {
					Collections.shuffle(blackRooms);
					for (String room : blackRooms) {
						try {
							resData = publicJoinRoom(groupId, session, room, platform);
							break;
						} catch (WebException e) {
							int code = e.getCode();
							// 1005 and 11 mean the room is gone, so it is dropped from the group
							// set and the next room is tried. Codes 6, 1021, 1026, 1025 and 1038
							// abort the match. Any other code just moves on to the next room.
							if ((code == 1005) || (code == 11)) {
								Redis.use("group1_db11").zrem(grooms_key, new String[] { room });

							} else if ((code == 6) || (code == 1021) || (code == 1026) || (code == 1025) || (code == 1038)) {
								throw e;
							}
						}
					}
				} else {
					for (String room : rooms) {
						try {
							resData = publicJoinRoom(groupId, session, room, platform);
							break;
						} catch (WebException e) {
							int code = e.getCode();
							if ((code == 1005) || (code == 11)) {
								Redis.use("group1_db11").zrem(grooms_key, new String[] { room });

							} else if ((code == 6) || (code == 1021) || (code == 1026) || (code == 1025) || (code == 1038)) {
								throw e;
							}
						}
					}
				}
			} else if (isBlack) {
				List<String> blackRooms = new ArrayList();
				List<String> whiteRooms = new ArrayList();
				List<String> genralRooms = new ArrayList();
				for (String room : rooms) {
					List<String> room_list = Redis.use("group1_db0").hmget(room, new String[] { "players" });
					String players_json = room_list.get(0);
					if (players_json == null)
					{
						continue;
					}
					ITArray players = TArray.newFromJsonData(players_json);
					boolean hasblack = false;
					boolean haswhite = false;
					for (int i = 0; i < players.size(); i++) {
						int player_id = players.getInt(i).intValue();

						if (Redis.use("group1_db1").sismember("gods", Integer.toString(player_id))) {
							haswhite = true;
						}
						String gm_key = GroupMemberCache.genKey(groupId, player_id);
						String black = Redis.use("group1_db10").hget(gm_key, "black");

						if ((StringUtil.isNotEmpty(black)) && (black.equals("1"))) {
							hasblack = true;
						}

						if ((StringUtil.isNotEmpty(black)) && (black.equals("2"))) {
							haswhite = true;
						}
					}
					if (haswhite)
					{
						whiteRooms.add(room);
					}
					if (hasblack)
					{
						blackRooms.add(room);
					}
					if ((!haswhite) && (!hasblack))
					{
						genralRooms.add(room);
					}
				}
				// A black member prefers rooms with a white or gods member, then general rooms,
				// then rooms with black members.
				if (whiteRooms.size() == 0) {
					whiteRooms.addAll(genralRooms);
					if (whiteRooms.size() == 0)
					{
						whiteRooms.addAll(blackRooms);
					}
				}
				if (whiteRooms.size() > 0) {
					Collections.shuffle(whiteRooms);
					for (String room : whiteRooms) {
						try {
							resData = publicJoinRoom(groupId, session, room, platform);
							break;
						} catch (WebException e) {
							int code = e.getCode();
							if ((code == 1005) || (code == 11)) {
								Redis.use("group1_db11").zrem(grooms_key, new String[] { room });

							} else if ((code == 6) || (code == 1021) || (code == 1026) || (code == 1025) || (code == 1038)) {
								throw e;
							}
						}
					}
				} else {
					for (String room : rooms) {
						try {
							resData = publicJoinRoom(groupId, session, room, platform);
							break;
						} catch (WebException e) {
							int code = e.getCode();
							if ((code == 1005) || (code == 11)) {
								Redis.use("group1_db11").zrem(grooms_key, new String[] { room });

							} else if ((code == 6) || (code == 1021) || (code == 1026) || (code == 1025) || (code == 1038)) {
								throw e;
							}
						}
					}
				}
			} else {
				List<String> blackRooms = new ArrayList();
				List<String> whiteRooms = new ArrayList();
				List<String> genralRooms = new ArrayList();
				for (String room : rooms) {
					List<String> room_list = Redis.use("group1_db0").hmget(room, new String[] { "players" });
					String players_json = room_list.get(0);
					if (players_json == null)
					{
						continue;
					}
					ITArray players = TArray.newFromJsonData(players_json);
					boolean hasblack = false;
					boolean haswhite = false;
					for (int i = 0; i < players.size(); i++) {
						int player_id = players.getInt(i).intValue();

						if (Redis.use("group1_db1").sismember("gods", Integer.toString(player_id))) {
							haswhite = true;
						}
						String gm_key = GroupMemberCache.genKey(groupId, player_id);
						String black = Redis.use("group1_db10").hget(gm_key, "black");

						if ((StringUtil.isNotEmpty(black)) && (black.equals("1"))) {
							hasblack = true;
						}

						if ((StringUtil.isNotEmpty(black)) && (black.equals("2"))) {
							haswhite = true;
						}
					}
					if (haswhite)
					{
						whiteRooms.add(room);
					}
					if (hasblack)
					{
						blackRooms.add(room);
					}
					if ((!hasblack) && (!haswhite))
					{
						genralRooms.add(room);
					}
				}

				// Everyone else prefers rooms with neither mark, then black rooms, then white
				// rooms.
				if (genralRooms.size() == 0) {
					genralRooms.addAll(blackRooms);
					if (genralRooms.size() == 0)
					{
						genralRooms.addAll(whiteRooms);
					}
				}
				
				if (genralRooms.size() > 0) {
					Collections.shuffle(genralRooms);
					for (String room : genralRooms) {
						try {
							resData = publicJoinRoom(groupId, session, room, platform);
							break;
						} catch (WebException e) {
							int code = e.getCode();
							if ((code == 1005) || (code == 11)) {
								Redis.use("group1_db11").zrem(grooms_key, new String[] { room });

							} else if ((code == 6) || (code == 1021) || (code == 1026) || (code == 1025) || (code == 1038)) {
								throw e;
							}
						}
					}
				} else {
					for (String room : rooms) {
						try {
							resData = publicJoinRoom(groupId, session, room, platform);
							break;
						} catch (WebException e) {
							int code = e.getCode();
							if ((code == 1005) || (code == 11)) {
								Redis.use("group1_db11").zrem(grooms_key, new String[] { room });
							} else if ((code == 6) || (code == 1021) || (code == 1026) || (code == 1025) || (code == 1038)) {
								throw e;
							}

						}
					}
				}
			}
		} else {
			List<String> blackRooms = new ArrayList();
			List<String> whiteRooms = new ArrayList();
			List<String> genralRooms = new ArrayList();
			for (String room : rooms) {
				List<String> room_list = Redis.use("group1_db0").hmget(room, new String[] { "players" });
				String players_json = room_list.get(0);
				if (players_json == null)
				{
					continue;
				}
				ITArray players = TArray.newFromJsonData(players_json);
				boolean hasblack = false;
				boolean haswhite = false;
				for (int i = 0; i < players.size(); i++) {
					int player_id = players.getInt(i).intValue();
					if (player_id != uid) {
						if (Redis.use("group1_db1").sismember("gods", Integer.toString(player_id))) {
							haswhite = true;
						}
						String gm_key = GroupMemberCache.genKey(groupId, player_id);
						String black = Redis.use("group1_db10").hget(gm_key, "black");

						if ((StringUtil.isNotEmpty(black)) && (black.equals("2"))) {
							haswhite = true;
						}

						if ((StringUtil.isNotEmpty(black)) && (black.equals("1"))) {
							hasblack = true;
						}
					}
				}
				if (haswhite)
				{
					whiteRooms.add(room);
				}
				if (hasblack)
				{
					blackRooms.add(room);
				}
				if ((!haswhite) && (!hasblack))
				{
					genralRooms.add(room);
				}
			}
			// This account tries rooms holding a black member first, then general rooms. Rooms
			// with only white or gods members are never tried here, and its own id is ignored when
			// classifying.
			if (blackRooms.size() == 0) {
				blackRooms.addAll(genralRooms);
			}
			if (blackRooms.size() > 0) {
				Collections.shuffle(blackRooms);
				for (String room : blackRooms) {
					try {
						resData = publicJoinRoom(groupId, session, room, platform);
						break;
					} catch (WebException e) {
						int code = e.getCode();
						if ((code == 1005) || (code == 11)) {
							Redis.use("group1_db11").zrem(grooms_key, new String[] { room });

						} else if ((code == 6) || (code == 1021) || (code == 1026) || (code == 1025) || (code == 1038)) {
							throw e;
						}
					}
				}
			}
		}
		// When no listed room accepts the player, a new room is created, paid for and joined.
		// Errors from either step reach the caller.
		if (resData == null) {
			String key = createGroupRoom(session, groupId, pid);
			resData = publicJoinRoom(groupId, session, key, platform);
		}

		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		try {
			// Clears score 0 entries from the group's room set.
			jedis11.zremrangeByScore(grooms_key, 0.0D, 0.0D);

			// Robot dispatch depends only on the play's gameId. Only 10, 22 and 66 map to a local
			// host; any other game dispatches nothing.
			String strGameId = jedis11.hget("g{426149}:play:" + pid, "gameId");

			String robot_host = null;
			if (StringUtil.isNotEmpty(strGameId)) {
				if (Integer.parseInt(strGameId) == 10)
					robot_host = "127.0.0.1:8701";
				if (Integer.parseInt(strGameId) == 22)
					robot_host = "127.0.0.1:8722";
				if (Integer.parseInt(strGameId) == 66)
					robot_host = "127.0.0.1:8766";

				if (StringUtil.isNotEmpty(robot_host)) {

					String roomid = resData.getString("room_id");
					String playersStr = jedis0.hget("room:" + roomid, "players");

					if (StringUtil.isNotEmpty(playersStr)) {
						ITArray players = TArray.newFromJsonData(playersStr);

						System.out.println("players:" + playersStr);

						// sendRoboJointData re-reads players and does nothing unless it then holds
						// exactly one id.
						if (players.size() == 2) {
							System.out.println("******************房间是2个人空的:" + roomid);
							sendRoboJointData(roomid, groupId, robot_host, Integer.parseInt(strGameId));
						} else if (players.size() == 1) {
							System.out.println("******************房间是有人的:" + roomid);
							if (Integer.parseInt(players.get(0).toString()) != acc.id)
								sendRoboJointData(roomid, groupId, robot_host, Integer.parseInt(strGameId));
							else {
								sendRobotData(roomid, groupId, robot_host, Integer.parseInt(strGameId));

							}
						} else {
							System.out.println("******************房间没有人的:" + roomid);

							sendRobotData(roomid, groupId, robot_host, Integer.parseInt(strGameId));
						}
					} else {
						sendRobotData(roomid, groupId, robot_host, Integer.parseInt(strGameId));
					}
				}
			}
		}

		finally {
			jedis0.close();
			jedis11.close();
		}
		return resData;
	}

	public static final ITObject delRoom(int groupId, String roomId) throws Exception {
		String tag_key = "room:" + roomId;
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		RedisLock lock = new RedisLock(tag_key, jedis0);
		try {
			lock.lock();
			List<String> list = jedis0.hmget(tag_key, new String[] { "AA", "payer", "pay", "group", "game", "status", "gpid", "fake", "players" });
			String status = list.get(5);
			if (StringUtil.isEmpty(status))
				throw new WebException(11);
			int _status = Integer.parseInt(status);
			if ((_status == 2) || (_status == 3)) {
				throw new WebException(1005);
			}
			String group = list.get(3);
			int _gid = 0;
			if (StringUtil.isNotEmpty(group))
				_gid = Integer.parseInt(group);
			String strGpid = list.get(6);
			int _gpid = 0;
			if (StringUtil.isNotEmpty(strGpid))
				_gpid = Integer.parseInt(strGpid);
			if (_gid != groupId) {
				throw new WebException(1030);
			}
			String strFake = list.get(7);
			// Only a room still at status 0, not fake and not AA is passed to payDiamo with its
			// recorded payer and pay.
			if ((_status == 0) && (strFake == null)) {
				int gameId = Integer.parseInt(list.get(4));
				boolean pay_AA = Integer.parseInt(list.get(0)) == 1;
				if (!pay_AA) {
					int payer = Integer.parseInt(list.get(1));
					int pay = Integer.parseInt(list.get(2));
					Utility.payDiamo(4, payer, gameId, pay, groupId, _gpid);
				}
			}
			// For fake rooms every seated id is removed from used_robot. A missing or unparsable
			// players field is ignored.
			if (strFake != null) {
				try {
					ITArray players = TArray.newFromJsonData(list.get(8));
					for (int i = 0; i < players.size(); i++) {
						int player_id = players.getInt(i).intValue();
						Redis.use("group1_db1").srem("used_robot", new String[] { Integer.toString(player_id) });
					}
				} catch (Exception e) {
				}
			}
			// Status 2 marks the room closed; cache_ver is bumped so cached copies reload.
			jedis0.hset(tag_key, "status", "2");
			BaseCache.updateCacheVer(jedis0, tag_key);
			GroupPublisherService.delRoomEvt(groupId, roomId);
			return TObject.newInstance();
		} finally {
			lock.unlock();
		}
	}
}
