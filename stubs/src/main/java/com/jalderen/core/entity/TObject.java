// Stand-in for the maker's framework (com.jalderen): ITObject over an ordered map, JSON through fastjson.
package com.jalderen.core.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class TObject implements ITObject {
	final Map<String, Object> map = new LinkedHashMap<>();

	public static TObject newInstance() {
		return new TObject();
	}

	public static ITObject newFromJsonData(String json) {
		return fromJson(JSON.parseObject(json, Feature.OrderedField));
	}

	static TObject fromJson(Map<String, Object> json) {
		TObject obj = new TObject();
		for (Map.Entry<String, Object> e : json.entrySet()) {
			obj.map.put(e.getKey(), wrap(e.getValue()));
		}
		return obj;
	}

	static Object wrap(Object v) {
		if (v instanceof JSONObject) return fromJson((JSONObject) v);
		if (v instanceof JSONArray) return TArray.fromJson((JSONArray) v);
		if (v instanceof java.math.BigDecimal) return ((java.math.BigDecimal) v).floatValue();
		return v;
	}

	static Object unwrap(Object v) {
		if (v instanceof TObject) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : ((TObject) v).map.entrySet()) m.put(e.getKey(), unwrap(e.getValue()));
			return m;
		}
		if (v instanceof TArray) {
			List<Object> l = new java.util.ArrayList<>();
			for (Object o : ((TArray) v).list) l.add(unwrap(o));
			return l;
		}
		return v;
	}

	public Integer getInt(String key) {
		Object v = map.get(key);
		return v == null ? null : ((Number) v).intValue();
	}

	public Long getLong(String key) {
		Object v = map.get(key);
		return v == null ? null : ((Number) v).longValue();
	}

	public boolean getBoolean(String key) {
		Object v = map.get(key);
		return v != null && (Boolean) v;
	}

	public String getUtfString(String key) {
		Object v = map.get(key);
		return v == null ? null : v.toString();
	}

	public String getString(String key) {
		return getUtfString(key);
	}

	public ITObject getTObject(String key) {
		return (ITObject) map.get(key);
	}

	public ITArray getTArray(String key) {
		return (ITArray) map.get(key);
	}

	public void putInt(String key, int value) {
		map.put(key, value);
	}

	public void putLong(String key, long value) {
		map.put(key, value);
	}

	public void putBoolean(String key, boolean value) {
		map.put(key, value);
	}

	public void putFloat(String key, float value) {
		map.put(key, value);
	}

	public void putUtfString(String key, String value) {
		map.put(key, value);
	}

	public void putString(String key, String value) {
		map.put(key, value);
	}

	public void putTObject(String key, ITObject value) {
		map.put(key, value);
	}

	public void putTArray(String key, ITArray value) {
		map.put(key, value);
	}

	public void putAll(TObject other) {
		map.putAll(other.map);
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public void del(String key) {
		map.remove(key);
	}

	public String toJson() {
		return JSON.toJSONString(unwrap(this));
	}

	@Override
	public String toString() {
		return toJson();
	}
}
