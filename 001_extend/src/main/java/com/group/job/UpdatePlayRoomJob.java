package com.group.job;

import com.data.bean.AccountBean;
import com.data.bean.GameBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.bean.GroupPlayBean;
import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.data.cache.GameCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.group.service.GroupPublisherService;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.database.DataBase;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.util.Logger;
import com.jalderen.core.util.MD5;
import com.jalderen.core.util.StringUtil;
import com.jalderen.core.util.Utils;
import com.jalderen.web.WebException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;

import redis.clients.jedis.Jedis;

public class UpdatePlayRoomJob implements Job
{
	private Logger logger = Logger.getLogger(UpdatePlayRoomJob.class);
	public static final String CHANNEL_NAME = "mgr_group";
	private static final String CMD_DEL_ROOM =  "del_room";
	private static final String CMD_UPDATE_ROOM = "update_room";
	

	private void createPlayRoom(int groupId)
	{
		String gp_key = GroupCache.genPidsKey(groupId);
		Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 11, 11);
		if (pids.size() == 0)
		{
			return;
		}
		//检测群组是否存在。
		GroupBean gb = GroupCache.getGroup(groupId);
		if (gb == null)
		{
			return;
		}
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try
		{
			for (String str : pids)
			{
				int pid = Integer.parseInt(str);
				GroupPlayBean gpb = GroupCache.getPlay(groupId, pid);
				if (gpb == null)
				{
					continue;
				}
				if(gpb.robot_room <= 0){
					continue;
				}
				
				try
				{
					Set<String> rooms = null;
					Jedis jedis = Redis.use("group1_db11").getJedis();
					try
					{
						int min_value = pid * 10000;
						int max_value = pid * 10000 + 9999;
						String grooms_key = GroupCache.genRoomsKey(groupId);
						rooms = jedis.zrevrangeByScore(grooms_key, max_value, min_value);
						int qfroomnum = 0;
						for (String room : rooms)
						{

							List<String> room_list = Redis.use("group1_db0").hmget(room, "fake", "status", "round", "id", "times", "players");
							String fake = room_list.get(0);
							if (fake == null)
							{
								continue;
							}
							qfroomnum += 1;
							String status = room_list.get(1);
							if (StringUtil.isEmpty(status))
							{
								continue;
							}
							String strRound = room_list.get(2);
							if (StringUtil.isEmpty(strRound)) 
							{
								continue;
							}
							int round = Integer.parseInt(strRound);

							String roomId = room_list.get(3);
							if (StringUtil.isEmpty(roomId)) 
							{
								continue;
							}
							

							if (round != 0) //非0 过
							{
								continue;
							}
							
							roomUpdateEvent(room, groupId, roomId);
							round += 1;
							updateRound(room, groupId, roomId, round);

						} 
						if(qfroomnum < gpb.robot_room && rooms.size() < 20){
							String exist = Redis.use("group1_db1").get("robot_exist");
							if(StringUtil.isNotEmpty(exist)){
								createGroupRoom(groupId, pid);
							}
						}
					}
					finally
					{
						jedis.close();
					}
				}
				catch (Exception e)
				{
					logger.error(e);
				}
			}
		}
		finally
		{
			jedis10.close();
		}
	}


	private void updateBlackSpecial(int groupId){
		Map<String, String> mapString = Redis.use("group1_db1").hgetAll("gods_special");
		if(mapString == null){
			return;
		}
		for(Map.Entry<String, String> entry : mapString.entrySet()){
			String strPlayerId = entry.getKey();
			String strPlayerValue = entry.getValue();
			int playerId = Integer.parseInt(strPlayerId);
			
			GroupMemberBean gmb = GroupCache.getMember(groupId, playerId);		
			if(gmb == null){
				continue;
			}
			if(Redis.use("group1_db1").sismember("gods", strPlayerId)){
				continue;
			}
			
			String gm_key = GroupMemberCache.genKey(groupId, playerId);
			String black_key = Redis.use("group1_db10").hget(gm_key, "group_black_key");
			if (StringUtil.isEmpty(black_key))
			{
				continue;
			}
			String strblack = Redis.use("group1_db10").hget(black_key, "black");
			
			int black = 0;
			if (StringUtil.isNotEmpty(strblack))
			{
				try
				{
					black = Integer.parseInt(strblack);
					if(black == 0){	
						logger.info("sadd gods " +strPlayerId);
						Redis.use("group1_db1").sadd("gods", new String[]{strPlayerId});			
						String StrWhiteValue = Redis.use("group1_db1").hget("gods_value", strPlayerId);
						if(StringUtil.isEmpty(StrWhiteValue)){
							Redis.use("group1_db1").hset("gods_value", strPlayerId, strPlayerValue);	
						}
					}
				}
				catch (NumberFormatException e)
				{
					black = 0;
				}
			}
			
		}
		
	}
	
	private void updatePlayRoom(int groupId)
	{
		String gp_key = GroupCache.genPidsKey(groupId);
		Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 11, 11);
		if (pids.size() == 0)
		{
			return;
		}
		//检测群组是否存在。
		GroupBean gb = GroupCache.getGroup(groupId);
		if (gb == null)
		{
			return;
		}
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try
		{
			for (String str : pids)
			{
				int pid = Integer.parseInt(str);
				GroupPlayBean gpb = GroupCache.getPlay(groupId, pid);
				if (gpb == null)
				{
					continue;
				}
				if(gpb.robot_room <= 0){
					continue;
				}
				
				try
				{
					Set<String> rooms = null;
					Jedis jedis = Redis.use("group1_db11").getJedis();
					try
					{
						int min_value = pid * 10000;
						int max_value = pid * 10000 + 9999;
						String grooms_key = GroupCache.genRoomsKey(groupId);
						rooms = jedis.zrevrangeByScore(grooms_key, max_value, min_value);
						long time = System.currentTimeMillis() / 1000;
						
						for (String room : rooms)
						{

							List<String> room_list = Redis.use("group1_db0").hmget(room, "fake", "status", "round", "id", "times", "players", "create_time","fake_existTime");
							String roomId = room_list.get(3);
							
							String fake = room_list.get(0);
							if (fake == null)
							{
								continue;
							}
							ITArray players = TArray.newFromJsonData(room_list.get(5));

							String status = room_list.get(1);
							if (StringUtil.isEmpty(status))
							{
								continue;
							}
							String strRound = room_list.get(2);
							if (StringUtil.isEmpty(strRound)) 
							{
								continue;
							}
							int round = Integer.parseInt(strRound);

							if (StringUtil.isEmpty(roomId)) 
							{
								continue;
							}
							String maxStrRound = room_list.get(4);
							if (StringUtil.isEmpty(maxStrRound)) 
							{
								continue;
							}
							int maxRound = Integer.parseInt(maxStrRound);
							
							if (round == 0) //初次进入处理
							{
								roomUpdateEvent(room, groupId, roomId);
								round += 1;
								updateRound(room, groupId, roomId, round);
							}
							else
							{
								Long createTime = Long.parseLong(room_list.get(6));							
								Long useTime = time - createTime;
								String str_fake_existTime = room_list.get(7);
								int fake_existTime;
								if(StringUtil.isEmpty(str_fake_existTime)){  
									fake_existTime = 30;                    
								}else{
									fake_existTime = Integer.parseInt(str_fake_existTime);  
								}
								if(fake_existTime * round < useTime){  
									boolean exitGame = false;
									//增加一个假死的概率
									if (round >= 1)
									{
										int fake_hp = (int)(Math.random() * 100000);	
										int rate = (int)(Math.random() * 100);
										for (int i=0; i<players.size(); i++)
										{
											int player_id = players.getInt(i);
											if(i % 2 == 0){												
												if(rate < 50){
													Redis.use("group1_db10").hincrBy("fake_"+ player_id, "fake_hp", fake_hp);
												}else{
													Redis.use("group1_db10").hincrBy("fake_"+ player_id, "fake_hp", -fake_hp);
												}
												
											}else{											
												if(rate < 50){
													Redis.use("group1_db10").hincrBy("fake_"+ player_id, "fake_hp", -fake_hp);
												}else{
													Redis.use("group1_db10").hincrBy("fake_"+ player_id, "fake_hp", fake_hp);
												}
												
											}
											String fakeHp = Redis.use("group1_db10").hget("fake_"+ player_id, "fake_hp");							
											if (StringUtil.isNotEmpty(fakeHp))
											{												
												long curFakeHp = Long.parseLong(fakeHp);
												if(curFakeHp <= 1000){
													curFakeHp = (long)(Math.random() * 10000000);
													Redis.use("group1_db10").hset("fake_"+ player_id, "fake_hp", Long.toString(curFakeHp));								
													exitGame = true;
													break;
												}
											}
										}
									}
									
									round += 1;
									if(round > maxRound || exitGame){
										//假死，假玩到最后一轮。释放玩家
										for (int i=0; i<players.size(); i++)
										{
											int player_id = players.getInt(i);
											Redis.use("group1_db1").srem("used_robot", new String[]{Integer.toString(player_id)});
											Redis.use("group1_db1").sadd("free_robot", new String[]{Integer.toString(player_id)});		
										}
										GroupPublisherService.delRoomEvt(groupId, roomId);
										jedis.zrem(grooms_key, room);
										Redis.use().hset(room, "status", "3");
										Redis.use().hincrBy(room, "cache_ver", 1);
										Redis.use().expire(room, 20);
									}else{
										updateRound(room, groupId, roomId, round);
									}				
									
								}
							}
						} 
					}
					finally
					{
						jedis.close();
					}
				}
				catch (Exception e)
				{
					logger.error(e);
				}
			}
		}
		finally
		{
			jedis10.close();
		}
	}
	
	private static final String[] DISMISS_TIME = {"30", "60", "90", "180"};
	private static final String[] KICK_TIME = {"30", "60", "120", "180"};
	
	
	private String createGroupRoom(int groupId, int pid) throws Exception
	{
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		try
		{
			GroupPlayBean gpb = GroupCache.getPlay(groupId, pid);
			if (gpb == null)
			{
				throw new WebException(1007);
			}
			int gameId = gpb.gameId;
			GameBean gb = GameCache.getGame(gameId);
			String grooms_key = GroupCache.genRoomsKey(groupId);
			GroupBean group = GroupCache.getGroup(groupId);
			ITObject configData = TObject.newFromJsonData(gpb.config);
			int maxPlayers = gpb.maxPlayers;

			int opt = configData.getInt("opt");
			String owner_session = AccountCache.genKey(group.owner);
			int dissolve_opt = group.dissolve_opt;
			int kick_opt = group.kick_opt;
	
			String newRoomId = Redis.use("group1_db1").rpop("free_room");
			Redis.use("group1_db1").lpush("free_room", new String[] { newRoomId });
	
			String room_key = "room:" + newRoomId;
			long time = System.currentTimeMillis() / 1000;
			Map<String, String> roomMap = new HashMap<String, String>();
			roomMap.put("id", newRoomId);
			roomMap.put("owner", owner_session);
			roomMap.put("AA", "0");
			roomMap.put("agent", "1");
			roomMap.put("group", groupId + "");
			roomMap.put("gpid", pid + "");
			roomMap.put("payer", group.owner + "");
			roomMap.put("maxPlayers", maxPlayers + "");
			roomMap.put("times", gb.opt.get(opt) + "");
			roomMap.put("opt", opt + "");
			roomMap.put("status", "0");
			roomMap.put("fake", "1");

			int fake_existTime = (int)((Math.random() + 0.5) * 40);
			roomMap.put("fake_existTime", fake_existTime + "");
			
			roomMap.put("hpOnOff", gpb.hpOnOff + "");
			roomMap.put("rewardType", gpb.rewardType + "");
			roomMap.put("rewardValueType", gpb.rewardValueType + "");
			roomMap.put("xipai_rewardType", gpb.xipai_rewardType + "");
			roomMap.put("xipai_rewardValueType", gpb.xipai_rewardValueType + "");
			
			roomMap.put("dismiss_time", DISMISS_TIME[dissolve_opt - 1]);
			roomMap.put("kick_time", KICK_TIME[kick_opt - 1]);
			
			roomMap.put("hp_times", gpb.hp_times  + "");
			if (gpb.hpOnOff == 1)
			{
				ITObject hpObj = TObject.newFromJsonData(gpb.hpConfig);
				if (hpObj.getInt("limitInRoom") != null)
					roomMap.put("limitInRoom", hpObj.getInt("limitInRoom") + "");
				
				configData.putTObject("hpData", hpObj);
			}
			configData.del("opt");
			configData.del("AA");
			roomMap.put("options", configData.toJson());
	
			roomMap.put("game", gameId + "");
			roomMap.put("open", "1");
			roomMap.put("round", "0");
			roomMap.put("create_time", time + "");
			roomMap.put("cache_ver", "1");
			String exist = Redis.use("group1_db1").get("robot_exist");
			
			if(!StringUtil.isNotEmpty(exist)){
				return null;
			}
			jedis0.hmset(room_key, roomMap);
			Redis.use("group1_db11").zadd(grooms_key, pid * 10000 + 1101, room_key);
			GroupPublisherService.addRoomEvt(groupId, newRoomId);
			
			updateRedisMap(groupId, newRoomId, room_key, roomMap, maxPlayers);
			
			return room_key;
		}
		finally
		{
			jedis0.close();
		}
	}
	
	private void updateRound(String roomKey, int groupId, String roomid,int round)
	{
		Redis.use().hset(roomKey, "round", Integer.toString(round));
		roomUpdateEvent(roomKey, groupId, roomid);
	}
	
	public static final ITArray toTArray(List<Integer> list)
	{
		ITArray result = new TArray();
		for (Integer value : list)
		{
			result.addInt(value);
		}
		return result;
	}
	
	public void updateRedisMap(int groupId,String roomId,String roomKey,Map<String,String> redis_room_map,int maxPlayers){
		Map<Integer, Integer> playerMapBySeat = new HashMap<Integer, Integer>();
		for (int i=1; i<=maxPlayers; i++)
		{
			int robotId = getRobot(maxPlayers);
			if (robotId != 0)
				playerMapBySeat.put(i, robotId);
		}
		Iterator<Map.Entry<Integer, Integer>> it = playerMapBySeat.entrySet().iterator();
		List<Integer> seat_list = new ArrayList<Integer>();
		List<Integer> player_list = new ArrayList<Integer>();
		while (it.hasNext())
		{
			Map.Entry<Integer, Integer> entry = it.next();
			seat_list.add(entry.getKey());
			player_list.add(entry.getValue());
		}
		redis_room_map.put("players", toTArray(player_list).toJson());
		redis_room_map.put("seats", toTArray(seat_list).toJson());
		Redis.use().hmset(roomKey, redis_room_map);
		updateRound(roomKey, groupId, roomId, 0);
	}
	
	public void roomUpdateEvent(String roomKey, int groupId, String roomid)
	{
		Redis.use("group1_db0").hincrBy(roomKey, "cache_ver", 1);
		updateRoomEvt(groupId, roomid);
	}
	public static void updateRoomEvt(int groupId, String roomid)
	{
		if (groupId == 0)
			return;
		ITObject data = TObject.newInstance();
		data.putInt("gid", groupId);
		data.putUtfString("roomid", roomid);
		data.putUtfString("cmd", CMD_UPDATE_ROOM);
		Redis.use("group1_db11").publish(CHANNEL_NAME, data.toJson());
	}
	
	public void execute(JobExecutionContext context) 
	{
		JobKey jobKey = context.getJobDetail().getKey();
		
		if(jobKey.getName().equals("update_play_room")){
			Set<String> robotGroup = Redis.use("group1_db1").smembers("robot_group");
			for(String strGroupId:robotGroup){				
				updatePlayRoom(Integer.parseInt(strGroupId));
				updateBlackSpecial(Integer.parseInt(strGroupId));
			}
		}else if(jobKey.getName().equals("create_play_room")){
			Set<String> robotGroup = Redis.use("group1_db1").smembers("robot_group");
			for(String strGroupId:robotGroup){				
				createPlayRoom(Integer.parseInt(strGroupId));
			}
		}
	}
	
	//机器人
	 public int getRobot(int maxPlayers){
		 long freeRobotNum = Redis.use("group1_db1").scard("free_robot");
		 if(freeRobotNum < maxPlayers){
			 long useRobotNum = Redis.use("group1_db1").scard("used_robot");
			 if(useRobotNum >= 100){
				 logger.warn("robot not enough, cur used robot " + useRobotNum);
			 }
			 try{			 
				 createRobot();
				 freeRobotNum = Redis.use("group1_db1").scard("free_robot");
				 if(freeRobotNum < maxPlayers)
				 {
					logger.error("create robot failed............");
					return 0;
				 }
	        	}catch(Exception e){
	        		logger.error(e);
	        	}			 
		 }
		 try{
			while(freeRobotNum > 0){
				String strRobotId = Redis.use("group1_db1").spop("free_robot");
				freeRobotNum = Redis.use("group1_db1").scard("free_robot");
				if(StringUtil.isEmpty(strRobotId)){
					createRobot();
					continue;
				}else{
					AccountBean acc_bean = AccountCache.getAccount(Integer.parseInt(strRobotId));
					if(acc_bean != null)
					{
						URL url = null;
						try {
							url = new URL(acc_bean.portrait);
							InputStream in = url.openStream();
							String jsonStr = inputStreamToString(in);
							String md5 = MD5.getInstance().getHash(jsonStr);
							
							if (md5.equals("787d66f3fdfa8df70795629c62a3a850") || md5.equals("f1fce77813a0fc9660c76d523813bb59") || 
								md5.equals("d629ac346299c2640dfb6e8fd4232646") || md5.equals("1e76068afc60d7dcff851936b3c2b24b")) 
							{
								url = null;
							}
							
						} catch (Exception e1) {
							url = null;
						}
						if(url == null)
						{
							logger.error("robot head error, this robot:" + strRobotId + " will not use");
							continue;
						}
						Redis.use("group1_db1").sadd("used_robot", new String[]{strRobotId});	
						int robotId = Integer.parseInt(strRobotId);
						String fakeHp = Redis.use("group1_db10").hget("fake_"+ strRobotId, "fake_hp");	
						if(StringUtil.isEmpty(fakeHp))
						{								
							int fake_hp = (int)(Math.random() * 10000000);
							Redis.use("group1_db10").hset("fake_"+ strRobotId, "fake_hp", Integer.toString(fake_hp));
						}
						return robotId;	
					}
				}
	
			}
			return 0;
		}catch(Exception e){
			logger.error(e);
		}
		return 0;
	 }
	 
	public final void createRobot() throws Exception{
		 //生成机器人	
		int num = 100;
		int regTime = 9999;
		
		String listSql = "select * from old_account";
		ITArray resultArray = DataBase.use().executeQueryByTArray(listSql);
		
		ArrayList<String> nameList = new ArrayList<String>();
		ArrayList<String> headList = new ArrayList<String>();
		for (int i = 0; i < resultArray.size(); i++)
		{
			ITObject userData = resultArray.getTObject(i);
			String nick = userData.getUtfString("nick");			
			nameList.add(nick);
			
			String head = userData.getUtfString("portrait");
			headList.add(head);
		}
	
		Math.random();
		Collections.shuffle(nameList);
		Collections.shuffle(headList);
		
		for(int i = 0; i < num; i++){
			String sql = "";
			int accountid = create_register(regTime, "<robot_password>", nameList, headList);
		
			AccountBean acc_bean = AccountCache.getAccount(accountid);
			if (acc_bean == null)
			{			
				sql = String.format("SELECT * FROM account WHERE id ='%d'", accountid);
				ITArray resultArray2 = DataBase.use().executeQueryByTArray(sql);
				if (resultArray2.size() == 0)
				{
					throw new WebException(1);
				}			
				ITObject userData = resultArray2.getTObject(0);
				UpdateUserData(userData, accountid);				
				acc_bean = AccountCache.getAccount(accountid);			
			}
			Redis.use("group1_db1").sadd("free_robot", new String[]{Integer.toString(acc_bean.id)});	
			int fake_hp = (int)(Math.random() * 10000000);
			Redis.use("group1_db10").hset("fake_"+ acc_bean.id, "fake_hp", Integer.toString(fake_hp));
		}
	 }
	 
	private final int UpdateUserData(ITObject reqData, long id) throws Exception 
	{
		ITObject userData = TObject.newInstance();
		userData.putInt("id", (int)id);
		userData.putUtfString("acc",  reqData.getUtfString("acc"));
		userData.putUtfString("portrait", reqData.getUtfString("portrait"));
		userData.putUtfString("nick", reqData.getUtfString("nick"));
		
		int sex = reqData.getInt("sex");
		if (sex == 0)
		{
			sex = 1;
			reqData.putInt("sex", sex);
		}
		
		userData.putInt("sex", sex);
		userData.putInt("mng",0);
		userData.putInt("type", 0);
		
		if (reqData.containsKey("diamo"))
			userData.putInt("diamo", reqData.getInt("diamo"));
		
		userData.putInt("invitation", 1);
		
		updateSession(userData, (int)id);
		return (int)id;
	}
	
	private static String updateSession(ITObject userData, int id)
	{
		String session = AccountCache.genKey(id);
		Map<String, String> map = new HashMap<String, String>();
		Utils.objectToMap(userData, map);
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		try
		{
			jedis0.hmset(session, map);
			BaseCache.updateCacheVer(jedis0, session);
		}
		finally
		{
			jedis0.close();
		}
		return session;
	}
	
	/** 字符转换 字节流转换为字符 */
    private static String inputStreamToString(InputStream inputStream) throws IOException
    {
        StringBuffer buffer = new StringBuffer();
        try
        {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String str = null;
            //BufferedReader特有功能，一次读取一行数据  
            while ((str = bufferedReader.readLine()) != null)
            {
                buffer.append(str);
            }
            bufferedReader.close();
            inputStreamReader.close();
            
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            inputStream.close();
        }
        
       return buffer.toString();
    }

	private final int create_register(int regTime, String password, ArrayList<String> nickList, ArrayList<String> headList) throws Exception 
	{
		int count = 0;
		long id = 0;
	
		ArrayList<String> list = new ArrayList<String>();
		
		for (int i = 0; i < 10; i++) 
		{
			String strId = Redis.use("group1_db1").rpop("free_account");
			if (StringUtil.isEmpty(strId)) 
			{
				break;
			}
			list.add(strId);
		}
		Collections.shuffle(list);
		do 
		{
			if (list.isEmpty())
			{
				id = 0;
				break;
			}
			id = Long.parseLong(list.remove(0));
			String sql = "SELECT id FROM account WHERE id =" + id;
			ITArray resultArray = DataBase.use().executeQueryByTArray(sql);
			if (resultArray.size() == 0)
			{
				break;
			} 
			else 
			{
				count++;
				if (count > 11) 
				{
					break;
				}
			}
		} 
		while (true);

		for (int i = 0; i < list.size(); i++) 
		{
			Redis.use("group1_db1").lpush("free_account", new String[] { list.get(i) });
		}

		if (id == 0)
		{
			throw new WebException(1);
		}

		ITObject userData = TObject.newInstance();
		userData.putInt("id", (int) id);
		userData.putUtfString("acc", "" + id);
		userData.putUtfString("portrait", "");
		while (headList.size() > 0)
		{
			String head = null;
			try
			{
				head = headList.remove(0);
				URL url = new URL(head);
				InputStream in = url.openStream();
				String jsonStr = inputStreamToString(in);
				String md5 = MD5.getInstance().getHash(jsonStr);
				logger.info("robot:" + id + " head:" + head + " md5:" + md5);
				if (md5.equals("787d66f3fdfa8df70795629c62a3a850") || md5.equals("f1fce77813a0fc9660c76d523813bb59") || 
					md5.equals("d629ac346299c2640dfb6e8fd4232646") || md5.equals("1e76068afc60d7dcff851936b3c2b24b")) 
				{
					head = null;
				}
				
			}
			catch (Exception e1) 
			{
				head = null;
			}
			if (head != null) 
			{
				userData.putUtfString("portrait", head);
				break;
			}
		}
	
		String nick = "";
		if (nickList.size() > 0)
		{
			nick = nickList.remove(0);
		}
		nick = nick.replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5]", " ");
		userData.putUtfString("nick", nick);
		int sex = 1;
		if (sex == 0) {
			sex = 1;
		}
		userData.putInt("sex", sex);
		userData.putInt("diamo", 0);
		userData.putInt("mng", 0);
		userData.putInt("regTime", regTime);
		userData.putInt("type", 0);
		
		userData.putUtfString("password", Utils.getMD5Hash(password));
		long reg_time = System.currentTimeMillis() / 1000;
		userData.putLong("reg_time", reg_time);
		userData.putInt("jiqiren", 0);
		userData.putInt("start", 0);
		
		logger.info("create robot account:" + userData.toJson());
		int result = DataBase.use().insert("account", userData);
		if (result == -1)
		{
			throw new WebException(1);
		}
		userData.putInt("invitation", 1);

		updateSession(userData, (int) id);
		return (int) id;
	}
}
