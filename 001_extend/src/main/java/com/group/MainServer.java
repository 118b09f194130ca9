/*
 * Extension for the group, group/room and group/log routes, which use the same WebInterceptor
 * session check as the other routes. The constructor starts a single-thread timer that clears
 * AccountCache and GroupCache and calls System.gc every 600 seconds. It also loads four Lua
 * scripts into Redis group1_db10, keeping their digests in lua_map, and starts a Quartz scheduler
 * with two cron triggers. onStop shuts down both the timer and the scheduler.
 */
package com.group;

import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.elronex.WebInterceptor;
import com.group.controller.GroupController;
import com.group.controller.GroupLogController;
import com.group.controller.GroupRoomController;
import com.group.job.UpdatePlayRoomJob;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.routes.Extension;
import com.jalderen.core.routes.Routes;
import com.jalderen.core.util.FileUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import redis.clients.jedis.Jedis;

public class MainServer extends Extension{

	/**
	 * Created at field initialization, so it exists before the constructor schedules on it; with
	 * an initial delay of 0, the first cache clear runs right at startup.
	 */
	private ScheduledThreadPoolExecutor timeScheduler = new ScheduledThreadPoolExecutor(1);
	private Scheduler sched;
	
	private static final String WEB_CONFIG_KEY = "web_config";
	private static final String FORCE_VER_KEY = "force_ver";
	
	/**
	 * Static and filled by loadLua, it maps mgr, trade, take_hp and bank_hp to the SHA1 digest
	 * returned by scriptLoad, so callers can run a script by digest. Loading stops at the first
	 * exception, which leaves later names absent.
	 */
	public static Map<String, String> lua_map = new HashMap<String, String>();

	public MainServer()
	{
		timeScheduler.scheduleAtFixedRate(new Runnable()
		{
			@Override
			public void run()
			{
				AccountCache.clearData();
				GroupCache.clearData();
				System.gc();
			}
		}, 
		0,
		600,
		TimeUnit.SECONDS);
		loadLua();
		initJob();
	}
	@Override
	public int readVersion()
	{
		return Integer.parseInt(Redis.use("group1_db1").hget(WEB_CONFIG_KEY, FORCE_VER_KEY));
	}
	@Override
	public void configRoute(Routes me)
	{
		me.setInterceptor(new WebInterceptor());
		me.add("group", GroupController.class);
		me.add("group/room", GroupRoomController.class);
		me.add("group/log", GroupLogController.class);
	}
	
	private static void  loadLua(){
		// Paths are built from the WORKDIR system property plus /config/; if the property is
		// unset, the path starts with the text null.
		String path =System.getProperty("WORKDIR");
		String str = "";
		try{
			Jedis jedis10 = Redis.use("group1_db10").getJedis();
			try{
				str = FileUtil.readTxt(path+"/config/mgr.lua");
				lua_map.put("mgr",jedis10.scriptLoad(str));

				str =  FileUtil.readTxt(path+"/config/trade.lua");
				lua_map.put("trade",jedis10.scriptLoad(str));

				str =  FileUtil.readTxt(path+"/config/take_hp.lua");
				lua_map.put("take_hp",jedis10.scriptLoad(str));

				str =  FileUtil.readTxt(path+"/config/bank_hp.lua");
				lua_map.put("bank_hp",jedis10.scriptLoad(str));
				
			}finally	{
				jedis10.close();
			}	
		}catch(Exception e){
			// Failures are only printed, so the server still starts with lua_map partly or fully
			// empty.
			e.printStackTrace();
		}
	}
	public void initJob(){

		try  {
			// Grab the Scheduler instance from the Factory
	        SchedulerFactory sf = new StdSchedulerFactory();
	        // Kept in the sched field so onStop can shut this scheduler down.
	        sched = sf.getScheduler();

	        // define the job and tie it to the UpdatePlayRoomJob class
	        JobDetail job = JobBuilder.newJob(UpdatePlayRoomJob.class)
	            .withIdentity("update_play_room", "group")
	            .build();

	        // Trigger the job every 5 seconds
	        CronTrigger trigger = TriggerBuilder.newTrigger()
	            .withIdentity("update_play_room_trigger", "group")
	            .withSchedule(CronScheduleBuilder.cronSchedule("0/5 * * * * ? "))
	            .build();

	        // Tell quartz to schedule the job using our trigger
	        sched.scheduleJob(job, trigger);
	        
	        // The second job needs its own job and trigger identities in group "group", because
	        // Quartz rejects a job key that is already scheduled; its cron expression fires every
	        // 3 seconds.
	        job = JobBuilder.newJob(UpdatePlayRoomJob.class)
		            .withIdentity("create_play_room", "group")
		            .build();
	        trigger = TriggerBuilder.newTrigger()
			            .withIdentity("create_play_room_trigger", "group")
			            .withSchedule(CronScheduleBuilder.cronSchedule("0/3 * * * * ? "))
			            .build();
	        sched.scheduleJob(job, trigger);
	        
	        // Jobs fire only after start. An exception anywhere above is printed and leaves the
	        // scheduler unstarted, while sched may already be set.
	        sched.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onStart()
	{

	}

	@Override
	public void onStop()
	{
		// shutdownNow interrupts a running cache-clear task, while the Quartz shutdown() call used
		// here does not wait for running jobs to finish.
		if(timeScheduler != null) 
			timeScheduler.shutdownNow();
		try{
			if(sched != null)
				sched.shutdown();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
