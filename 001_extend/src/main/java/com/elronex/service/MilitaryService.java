/*
 * Record lookups for logged-in clients. The two list actions find rec_key values in the
 * room_rec_log table inside a window that starts 72 hours before the start of today. Each key is
 * then turned into a record object by Utility.getMilitaryList over a pooled group1_db5 connection.
 * getPlayBack reads one round's playback string directly from a group1_db5 hash.
 */
package com.elronex.service;

import static com.elronex.WebInterceptor.V_SESSION;

import com.data.bean.AccountBean;
import com.data.cache.AccountCache;
import com.data.util.Utility;
import com.elronex.Protocol;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.database.DataBase;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.routes.ActionKey;
import com.jalderen.core.util.DateUtils;
import com.jalderen.web.Controller;
import com.jalderen.web.WebException;

import redis.clients.jedis.Jedis;

public class MilitaryService extends Controller{
	@ActionKey(value = Protocol.GET_MILITARY, validate = V_SESSION)
	public final void getMilitaryList()
			throws Exception {
		String session = getSession();
		ITObject reqData = getParams();
		// Subtracts 72*3600 = 259200 from the start of today, so the window covers today plus the
		// three days before it, ending at today's end.
		int time3last = DateUtils.getBeginDay()-72*3600;
		int endTime = DateUtils.getEndDay();
		AccountBean acc = AccountCache.getAccount(session);
		// Only the 20 newest rows for this account with gid 0 are fetched, newest first.
		String sql = String.format("select rec_key from room_rec_log where uid=%s and gid = 0 and time>=%s and time<=%s ORDER BY time desc limit 0,20", acc.id, time3last, endTime);

		ITArray list = DataBase.use().executeQueryByTArray(sql);
		
		ITArray militaryList = TArray.newInstance();
		if(list.size()>0){
			String platform=reqData.getUtfString("platform");
			Jedis jedis5 = Redis.use("group1_db5").getJedis();
			try{
				for(int i=0;i<list.size();i++){
					String rec_key = list.getTObject(i).getUtfString("rec_key");
					ITObject obj = Utility.getMilitaryList(jedis5, rec_key, platform);
					
					// Keys for which Utility.getMilitaryList returns null are skipped, so the list
					// can be shorter than the number of rows found.
					if(obj !=null){
						militaryList.addTObject(obj);
					}
				}
			}finally{
				// Closed in finally so the pooled connection is returned even when building a
				// record throws.
				jedis5.close();	
			}

		}
		ITObject resData = TObject.newInstance();
		resData.putTArray("military_list", militaryList);
		sendResponse(0 , resData);
	}
	
	
	@ActionKey(value = Protocol.GET_MILITARY_BY_ROOMID, validate = V_SESSION)
	public final void getMilitaryListByRoomId()
			throws Exception {
		ITObject reqData = getParams();
		String roomId = reqData.getUtfString("roomId");
		// escape the client value before it goes into the SQL string literal
		String safeRoomId = roomId == null ? null : roomId.replace("\\", "\\\\").replace("'", "''");
		
		ITArray militaryList = TArray.newInstance();
		int time3last = DateUtils.getBeginDay()-72*3600;
		// There is no ORDER BY, so when several rows match, which one comes first is left to the
		// database.
		String sql = String.format("select rec_key from room_rec_log where roomid='%s' and time>=%s limit 0,1", safeRoomId, time3last);
		ITArray list = DataBase.use().executeQueryByTArray(sql);
		if(list.size()>0){
			String platform=reqData.getUtfString("platform");
			String rec_key = list.getTObject(0).getUtfString("rec_key");
			Jedis jedis5 = Redis.use("group1_db5").getJedis();
			try{
				ITObject data = Utility.getMilitaryList(jedis5, rec_key , platform);
				militaryList.addTObject(data);
			}finally{
				jedis5.close();
			}
		}
		ITObject resData = TObject.newInstance();
		resData.putTArray("military_list", militaryList);
		sendResponse(0 , resData);
	}
	
	@ActionKey(value = Protocol.GET_PLAYBACK, validate = V_SESSION)
	public final void getPlayBack() throws Exception {
		ITObject reqData = getParams();
		String military = reqData.getUtfString("military_id");
		String round = reqData.getUtfString("round");
		// The hash key is the client's military_id and the field is rec_ plus round, so round 3
		// reads rec_3; a missing field gives WebException 25.
		String playback = Redis.use("group1_db5").hget(military, "rec_"+round);
		if(playback==null){
			throw new WebException(25);
		}
		ITObject resData = TObject.newInstance();
		resData.putUtfString("playback",playback);
		sendResponse(0 , resData);
	}
}
