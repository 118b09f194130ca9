// Stand-in for the maker's framework (com.jalderen): data-object helpers.
package com.jalderen.core.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;

public class Utils {

	/** copies every entry of src into dst; later changes of dst leave src alone */
	public static void objectCopyDeep(ITObject src, ITObject dst) {
		((TObject) dst).putAll((TObject) TObject.newFromJsonData(src.toJson()));
	}

	public static void objectToMap(ITObject obj, Map<String, String> map) {
		Map<String, Object> m = JSON.parseObject(obj.toJson());
		for (Map.Entry<String, Object> e : m.entrySet()) {
			map.put(e.getKey(), String.valueOf(e.getValue()));
		}
	}

	public static String getMD5Hash(String str) {
		return MD5.getInstance().getHash(str);
	}
}
