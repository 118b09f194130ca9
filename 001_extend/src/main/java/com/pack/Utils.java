/*
 * Packaging helpers: read a game's metadata from its Redis hash, push a built file by HTTP PUT to
 * each configured storage element, and fetch a URL's body. Both transfers use HttpURLConnection
 * and treat only status 200 as success.
 */
package com.pack;

import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.jdom.Element;

import redis.clients.jedis.Jedis;

public class Utils {
	// svr_type 对应游戏的redis组 (0 测试 1 正式)
	public static String[] svr_list = { "group0", "group1" };

	// 游戏数据 game:<id>; pack 为打包后的版本 (补丁号加一)
	public static ITObject getGameData(Jedis jedis, int gameId, boolean pack) {
		Map<String, String> map = jedis.hgetAll("game:" + gameId);
		String version = map.get("version");
		if (pack) {
			// Bumps the third dotted part, so 1.2.9 becomes 1.2.10; a missing version field or one
			// with fewer than three parts throws.
			String[] v = version.split("\\.");
			version = v[0] + "." + v[1] + "." + (Integer.parseInt(v[2]) + 1);
		}
		ITObject obj = TObject.newInstance();
		obj.putInt("game_id", gameId);
		obj.putUtfString("name", map.get("name"));
		obj.putUtfString("version", version);
		obj.putUtfString("bundle", map.get("bundle"));
		return obj;
	}

	// 上传 localDir/objectKey 到每个oss 路径 <probjectName>/objectKey
	public static void uploadOssPack(String objectKey, String localDir) throws Exception {
		byte[] data = Files.readAllBytes(Paths.get(localDir, objectKey));
		// The file is read once and the same bytes go to every configured child element under the
		// project name prefix; the first failed upload throws and stops the rest.
		for (Object o : MainServer.ossListConfig.getChildren()) {
			uploadOss((Element) o, MainServer.probjectName + "/" + objectKey, data);
		}
	}

	public static void uploadOss(Element ossConfig, String objectKey, byte[] data) throws Exception {
		// The target URL is endpoint/bucket/objectKey, built from the element's trimmed child
		// texts.
		String url = ossConfig.getChildTextTrim("endpoint") + "/" + ossConfig.getChildTextTrim("bucket") + "/" + objectKey;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("PUT");
		conn.setDoOutput(true);
		try (OutputStream os = conn.getOutputStream()) {
			os.write(data);
		}
		// Any status other than 200 throws, including other 2xx codes such as 201.
		int code = conn.getResponseCode();
		conn.disconnect();
		if (code != 200) {
			throw new IOException("oss upload " + url + " : " + code);
		}
	}

	// GET 请求的内容 失败返回null
	public static byte[] httpGet(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Non-200 statuses and IO errors both return null, so callers cannot tell them apart.
			if (conn.getResponseCode() != 200) {
				conn.disconnect();
				return null;
			}
			try (InputStream in = conn.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
