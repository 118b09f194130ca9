/*
 * Rebuilds asset packs for three platforms (Android, iOS, Win) through two web actions. Each
 * action writes a JSON data file listing the items to build, starts one batch script per platform
 * on its own thread through asynBuild, and polls buildCount until all three threads report back.
 * pack_extend builds games read from Redis and, only on success, writes each game's version back
 * to its "game:<id>" hash. pack_base bumps the patch number of named base configs and, only on
 * success, publishes a new asset_config file and updated init configs through BaseConfigData. The
 * static lock lets only one build run at a time, since every call writes the same data file.
 */
package com.pack.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.pack.MainServer;
import com.pack.Utils;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.routes.ActionKey;
import com.jalderen.core.util.Logger;
import com.jalderen.core.util.StringUtil;
import com.jalderen.web.Controller;
import com.jalderen.web.WebException;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdom.Element;

import redis.clients.jedis.Jedis;

public class PackUtilService extends Controller {
	/**
	 * Static, so builds are serialized even across different controller instances.
	 */
	private static final Object lock = new Object();
	/**
	 * Counts finished platform threads: each asynBuild thread adds exactly one, either at its
	 * normal end or in its upload-failure path, and the request thread waits for it to reach 3.
	 */
	private final AtomicInteger buildCount = new AtomicInteger();
	/**
	 * Volatile so the polling request thread sees a failure set by any build thread.
	 */
	private volatile boolean buildFailed;

	/**
	 * Runs the command, logs each stdout line decoded as GBK, and returns true only for exit code
	 * 0. Any exception yields false. Output is read to the end before waitFor so the child cannot
	 * stall on a full pipe.
	 */
	static boolean exeCmd(String cmdCode, Logger log) {
		BufferedReader br = null;
		try {
			Process p = Runtime.getRuntime().exec(cmdCode);
			br = new BufferedReader(new InputStreamReader(p.getInputStream(), "GBK"));
			String line;
			while ((line = br.readLine()) != null) {
				log.info(line);
			}
			return p.waitFor() == 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs one platform's build script, then uploads one pack per entry of arr under the os
	 * prefix, sharing buildFailed and buildCount with the other two threads.
	 */
	private void asynBuild(String threadName, String cmd, final String os, final ITArray arr) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				logger.info(new StringBuilder().append("building ").append(os).append("...").toString());
				if (!exeCmd(cmd, logger)) {
					buildFailed = true;
				}
				// Stops as soon as any thread has set buildFailed, so a failure on one platform
				// halts uploads on the others.
				for (int i = 0; !buildFailed && i < arr.size(); i++) {
					ITObject obj = arr.getTObject(i);
					String tem_ver = obj.getUtfString("version");
					String bundle = obj.getUtfString("bundle");
					// Example: bundle "a.b" with version "1.0.3" gives
					// "/a/b/asset_pack1.0.3.bytes", uploaded as
					// "Android/a/b/asset_pack1.0.3.bytes".
					bundle = bundle.replaceAll("\\.", "/");
					String obj_name = new StringBuilder().append("/").append(bundle).append("/asset_pack")
							.append(tem_ver).append(".bytes").toString();
					logger.info(new StringBuilder().append(obj.getUtfString("name")).append("[").append(tem_ver)
							.append("] pack to oss...").toString());
					try {
						String path = MainServer.packConfig.getChildTextTrim("temp-pack-path");
						Utils.uploadOssPack(new StringBuilder().append(os).append(obj_name).toString(), path);
					} catch (Exception e) {
						logger.error(e);
						buildFailed = true;
						// Counted here because the rethrow skips the increment at the end of run.
						buildCount.incrementAndGet();
						throw new RuntimeException(e);
					}
					logger.info(new StringBuilder().append(obj.getUtfString("name")).append("[").append(tem_ver)
							.append("] upload oss ok!").toString());
				}
				buildCount.incrementAndGet();
			}
		});
		thread.setName(new StringBuilder().append(threadName).append("-").append(os).toString());
		thread.start();
	}

	@ActionKey("pack_extend")
	public final void packExtend() throws Exception {
		ITObject params = getParams();
		ITArray list = params.getTArray("list");
		// An empty list answers 0 without building or touching Redis.
		if (list.size() == 0) {
			sendResponse(0, null);
			return;
		}

		// Build threads get this name plus "-<os>", so log lines can be traced to the calling
		// address.
		String threadName = new StringBuilder().append(getRemoteAddr()).append("(extend)").toString();
		Thread.currentThread().setName(threadName);
		synchronized (lock) {
			// Resets the counter, since the wait below expects exactly three increments for this
			// call.
			buildCount.set(0);
			int svr_type = params.getInt("svr_type");

			// One map per game, at the same index as the game id in list, so the write-back loop
			// can pair them.
			List<Map<String, String>> redis_list = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				redis_list.add(new HashMap<String, String>());
			}
			TArray array;
			logger.info("start build pack ...");
			// svr_type indexes Utils.svr_list; the Redis instance used is "<svr>_db1".
			String svr = Utils.svr_list[svr_type];
			Jedis jedis1 = Redis.use(new StringBuilder().append(svr).append("_db1").toString()).getJedis();
			try {
				array = TArray.newInstance();
				for (int i = 0; i < list.size(); i++) {
					int game_id = list.getInt(i);
					ITObject gameObj = Utils.getGameData(jedis1, game_id, true);
					Map<String, String> redis_map = redis_list.get(i);
					// Kept aside and written to Redis only after all builds succeed.
					String ver = gameObj.getUtfString("version");
					redis_map.put("version", ver);
					array.addTObject(gameObj);
				}

				String temp_path = MainServer.packConfig.getChildTextTrim("temp-pack-path");
				// 写数据到数据文件
				ITObject tem = TObject.newInstance();
				tem.putTArray("data", array);
				tem.putUtfString("hotpath", temp_path);
				String data_path = MainServer.packConfig.getChildTextTrim("data-path");
				// Overwritten on each call; the scripts receive {"data": [...], "hotpath":
				// temp-pack-path}.
				FileOutputStream fos = new FileOutputStream(data_path);
				try {
					fos.write(StringUtil.getBytes(tem.toJson()));
				} finally {
					fos.close();
				}

				// Each command reads as <platform-path>build-extend.bat "<data-path>"
				// "<platform>".
				String cmd_params = new StringBuilder().append(" \"").append(data_path).append("\"").toString();
				String bat_path = new StringBuilder()
						.append(MainServer.packConfig.getChildTextTrim("android-path"))
						.append("build-extend.bat").toString();
				String cmd = new StringBuilder().append(bat_path).append(cmd_params).append(" \"android\"")
						.toString();
				asynBuild(threadName, cmd, "Android", array);
				bat_path = new StringBuilder().append(MainServer.packConfig.getChildTextTrim("ios-path"))
						.append("build-extend.bat").toString();
				cmd = new StringBuilder().append(bat_path).append(cmd_params).append(" \"ios\"").toString();
				asynBuild(threadName, cmd, "iOS", array);
				bat_path = new StringBuilder().append(MainServer.packConfig.getChildTextTrim("win-path"))
						.append("build-extend.bat").toString();
				cmd = new StringBuilder().append(bat_path).append(cmd_params).append(" \"win\"").toString();
				asynBuild(threadName, cmd, "Win", array);
				// Polls every 100 ms until all three platform threads have counted in.
				while (buildCount.get() < 3) {
					Thread.sleep(100);
				}
				// Thrown before any Redis write, so a failed build leaves the game hashes
				// unchanged.
				if (buildFailed) {
					throw new WebException(1);
				}
				for (int i = 0; i < redis_list.size(); i++) {
					Map<String, String> map = redis_list.get(i);
					int game_id = list.getInt(i);
					String key = new StringBuilder().append("game:").append(game_id).toString();
					// Stores the new version, then raises cache_ver by one.
					jedis1.hmset(key, map);
					jedis1.hincrBy(key, "cache_ver", 1);
				}
			} finally {
				// Runs on success and on any failure, including the WebException above.
				jedis1.close();
			}
		}
	}

	@ActionKey("pack_base")
	public final void packBase() throws Exception {
		ITObject params = getParams();
		ITArray list = params.getTArray("list");
		ITArray config_arr;
		if (list.size() == 0) {
			sendResponse(0, null);
			return;
		}
		String threadName = new StringBuilder().append(getRemoteAddr()).append("(base)").toString();
		Thread.currentThread().setName(threadName);
		synchronized (lock) {
			buildCount.set(0);
			logger.info("start build pack ...");
			// 读取各初始化配置的当前版本
			List<BaseConfigData> config_list = new ArrayList<>();
			Element init_json_list = MainServer.packConfig.getChild("init-json-list");
			List<?> base_config = init_json_list.getChildren();
			// Each init-json-list child names a url to fetch, an oss_key and an init_json file
			// name. A fetch that returns null skips that entry.
			for (int i = 0; i < base_config.size(); i++) {
				Element elem = (Element) base_config.get(i);
				String url = elem.getChildTextTrim("url");
				String oss_key = elem.getChildTextTrim("oss_key");
				String init_json = elem.getChildTextTrim("init_json");
				BaseConfigData bcd = new BaseConfigData();
				byte[] bytes = Utils.httpGet(url);
				if (bytes == null) {
					continue;
				}
				String str = StringUtil.getString(bytes);
				// OrderedField with LinkedHashMap keeps key order, so the re-uploaded init config
				// keeps its original layout.
				bcd.init_config_map = JSON.parseObject(str, LinkedHashMap.class, Feature.OrderedField);
				@SuppressWarnings("unchecked")
				Map<String, Object> obj = (Map<String, Object>) bcd.init_config_map.get("Android");
				bcd.old_ver = (String) obj.get("version");
				// Only the Android version is read. The patch part is bumped: "1.2.9" becomes
				// "1.2.10".
				String[] v_tem = bcd.old_ver.split("\\.");
				bcd.new_ver = new StringBuilder().append(v_tem[0]).append(".").append(v_tem[1]).append(".")
						.append(Integer.parseInt(v_tem[2]) + 1).toString();
				bcd.oss_key = oss_key;
				bcd.init_json = init_json;
				config_list.add(bcd);
			}
			// The first fetched config's current version selects which asset_config file to load.
			String ver = config_list.get(0).old_ver;
			String config_url = MainServer.packConfig.getChildTextTrim("config-url");
			byte[] bytes = Utils
					.httpGet(new StringBuilder().append(config_url).append("asset_config").append(ver).append(".json")
							.toString());
			if (bytes == null) {
				throw new WebException(1);
			}
			String str = StringUtil.getString(bytes);
			config_arr = TArray.newFromJsonData(str);
			TArray array = TArray.newInstance();
			for (int i = 0; i < list.size(); i++) {
				String name = list.getUtfString(i);
				// Only the first entry with a matching name is taken; names with no match are left
				// out of the build.
				for (int k = 0; k < config_arr.size(); k++) {
					ITObject obj = config_arr.getTObject(k);
					if (!obj.getUtfString("name").equals(name)) {
						continue;
					}
					String tem_ver = obj.getUtfString("ver");
					String tem[] = tem_ver.split("\\.");
					tem_ver = new StringBuilder().append(tem[0]).append(".").append(tem[1]).append(".")
							.append(Integer.parseInt(tem[2]) + 1).toString();
					obj.putUtfString("ver", tem_ver);
					array.addTObject(obj);
					break;
				}
			}

			String temp_path = MainServer.packConfig.getChildTextTrim("temp-pack-path");
			// 写数据到数据文件
			ITObject tem = TObject.newInstance();
			tem.putTArray("data", array);
			tem.putUtfString("hotpath", temp_path);
			String data_path = MainServer.packConfig.getChildTextTrim("data-path");
			FileOutputStream fos = new FileOutputStream(data_path);
			try {
				fos.write(StringUtil.getBytes(tem.toJson()));
			} finally {
				fos.close();
			}
			// 数据提前处理
			for (int i = 0; i < array.size(); i++) {
				ITObject obj = array.getTObject(i);
				String bundle = new StringBuilder().append("base/").append(obj.getUtfString("name")).toString();
				obj.putUtfString("version", obj.getUtfString("ver"));
				obj.putUtfString("bundle", bundle);
			}

			String cmd_params = new StringBuilder().append(" \"").append(data_path).append("\"").toString();
			String bat_path = new StringBuilder().append(MainServer.packConfig.getChildTextTrim("android-path"))
					.append("build-base.bat").toString();
			String cmd = new StringBuilder().append(bat_path).append(cmd_params).append(" \"android\"").toString();
			asynBuild(threadName, cmd, "Android", array);
			bat_path = new StringBuilder().append(MainServer.packConfig.getChildTextTrim("ios-path"))
					.append("build-base.bat").toString();
			cmd = new StringBuilder().append(bat_path).append(cmd_params).append(" \"ios\"").toString();
			asynBuild(threadName, cmd, "iOS", array);
			bat_path = new StringBuilder().append(MainServer.packConfig.getChildTextTrim("win-path"))
					.append("build-base.bat").toString();
			cmd = new StringBuilder().append(bat_path).append(cmd_params).append(" \"win\"").toString();
			asynBuild(threadName, cmd, "Win", array);
			while (buildCount.get() < 3) {
				Thread.sleep(100);
			}
			if (buildFailed) {
				throw new WebException(1);
			}
			// Remote configs are published only once all three platform builds have succeeded.
			for (BaseConfigData bcd : config_list) {
				bcd.config_arr = config_arr;
				bcd.writeNewVer();
			}
		}
	}

	/**
	 * One fetched init config with its old and bumped versions. The same config_arr is set on
	 * every instance before publishing.
	 */
	private static final class BaseConfigData {
		public Map<String, Object> init_config_map;
		public String old_ver;
		public String new_ver;
		public ITArray config_arr;
		public String init_json;
		public String oss_key;

		/**
		 * Uploads the pretty-printed asset_config<new_ver>.json under probjectName to every OSS
		 * config. It then sets the Android, iOS and Win versions to new_ver and uploads the init
		 * config to the single OSS config named by oss_key.
		 */
		public void writeNewVer() throws Exception {
			// 更新远程配置
			@SuppressWarnings("unchecked")
			List<Object> object = JSON.parseObject(config_arr.toJson(), ArrayList.class, Feature.OrderedField);
			// Parsing the array's JSON into an ordered list lets fastjson pretty-print it without
			// reordering keys.
			String json_str = JSON.toJSONString(object, SerializerFeature.PrettyFormat);
			String config_path = new StringBuilder().append("/config/asset_config").append(new_ver).append(".json")
					.toString();
			byte[] config_bytes = StringUtil.getBytes(json_str);
			List<?> list = MainServer.ossListConfig.getChildren();
			for (Object o : list) {
				Element ossConfig = (Element) o;
				Utils.uploadOss(ossConfig,
						new StringBuilder().append(MainServer.probjectName).append(config_path).toString(),
						config_bytes);
			}
			// 更新初始化配置
			@SuppressWarnings("unchecked")
			Map<String, Object> obj = (Map<String, Object>) init_config_map.get("Android");
			obj.put("version", new_ver);
			obj = (Map<String, Object>) init_config_map.get("iOS");
			obj.put("version", new_ver);
			obj = (Map<String, Object>) init_config_map.get("Win");
			obj.put("version", new_ver);
			json_str = JSON.toJSONString(init_config_map, SerializerFeature.PrettyFormat);
			Element ossConfig = MainServer.ossListConfig.getChild(oss_key);
			Utils.uploadOss(ossConfig, new StringBuilder().append("configure/test1/").append(init_json).toString(),
					StringUtil.getBytes(json_str));
		}
	}
}
