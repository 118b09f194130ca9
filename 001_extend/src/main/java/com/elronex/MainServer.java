/*
 * Reads startup settings from Redis group1_db1 into static fields and registers the account,
 * index, military and room controllers behind one WebInterceptor. It also starts a single-thread
 * timer that calls System.gc every 600 seconds. The timer runs from construction until onStop
 * shuts it down.
 */
package com.elronex;

import com.elronex.service.AccountService;
import com.elronex.service.IndexService;
import com.elronex.service.MilitaryService;
import com.elronex.service.RoomService;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.routes.Extension;
import com.jalderen.core.routes.Routes;
import com.jalderen.core.util.StringUtil;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainServer extends Extension {
	public static int DEFAULT_DAIMO = 5;
	public static String GROUP_WEB_URL = "";
	private ScheduledThreadPoolExecutor timeScheduler;
	
	private static final String WEB_CONFIG_KEY = "web_config";
	private static final String FORCE_VER_KEY = "force_ver";
	
	public MainServer(){
		String str = Redis.use("group1_db1").hget(WEB_CONFIG_KEY, "default_daimo");
		// The field is parsed only when non-empty, so DEFAULT_DAIMO keeps 5 when it is absent; a
		// non-numeric value makes construction fail with NumberFormatException.
		if(StringUtil.isNotEmpty(str)){
			DEFAULT_DAIMO = Integer.parseInt(Redis.use("group1_db1").hget(WEB_CONFIG_KEY, "default_daimo"));
		}
		GROUP_WEB_URL = Redis.use("group1_db1").hget("web_requrl", "groupWeb");
		
		timeScheduler = new ScheduledThreadPoolExecutor(1);
		timeScheduler.scheduleAtFixedRate(new Runnable()
		{
			@Override
			public void run() {
				System.gc();
			}
		}, 0, 600, TimeUnit.SECONDS);
	}
	
	@Override
	public int readVersion() {
		// Reads force_ver on every call; a missing or non-numeric field throws
		// NumberFormatException, since Integer.parseInt rejects null.
		return Integer.parseInt(Redis.use("group1_db1").hget(WEB_CONFIG_KEY, FORCE_VER_KEY));
	}
	
	@Override
	public void configRoute(Routes me) {
		me.setInterceptor(new WebInterceptor());
		me.add("acc", AccountService.class);
		me.add("index", IndexService.class);
		me.add("military", MilitaryService.class);
		me.add("room", RoomService.class);
	}
	
	@Override
	public void onStart(){

	}
	@Override
	public void onStop(){
		if(timeScheduler != null) 
			timeScheduler.shutdownNow();
	}
}
