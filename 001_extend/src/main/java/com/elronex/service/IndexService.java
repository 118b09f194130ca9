/*
 * Serves the notice list to logged-in clients from a static array. The array is rebuilt from the
 * Redis list admin_notice in group1_db1 once more than ten seconds have passed since the last
 * rebuild.
 */
package com.elronex.service;

import static com.elronex.WebInterceptor.V_SESSION;

import com.elronex.Protocol;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.routes.ActionKey;
import com.jalderen.web.Controller;

import java.util.List;

import redis.clients.jedis.Jedis;

public class IndexService extends Controller {
	private static ITArray noticeList = TArray.newInstance();
	private static long lastTime = 0; 
	
	
	/**
	 * Synchronized on the class so two requests cannot clear and refill the shared array at the
	 * same time; callers receive that same static instance.
	 */
	static synchronized ITArray getNoticeList(){
		Jedis jedis1 = Redis.use("group1_db1").getJedis();
        try{
        	// reload the notices at most every 10 seconds
        	if(System.currentTimeMillis()-lastTime>10*1000){
        		noticeList.clear();
        		// lastTime is set before the read, so if lrange or JSON parsing throws, the
        		// cleared list stays partly or fully empty until the next ten-second window.
        		lastTime = System.currentTimeMillis();
        		final List<String> list = jedis1.lrange("admin_notice", 0, -1);  
        		
        		for(String json:list){
        			ITObject notice = TObject.newFromJsonData(json);
        			noticeList.addTObject(notice);
        		}
        	}
        }finally{
        	jedis1.close();
        }
		return noticeList;
	}
	@ActionKey(value = Protocol.GET_NOTICE, validate = V_SESSION)
	public final void getNotice() throws Exception{
		ITObject resData = TObject.newInstance();
		ITArray noticeList = IndexService.getNoticeList();
		resData.putTArray("notice_list", noticeList);
		sendResponse(0 , resData);
	}
}
