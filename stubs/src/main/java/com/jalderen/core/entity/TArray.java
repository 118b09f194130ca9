// Stand-in for the maker's framework (com.jalderen): ITArray over a list, JSON through fastjson.
package com.jalderen.core.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

public class TArray implements ITArray {
	final List<Object> list = new ArrayList<>();

	public static TArray newInstance() {
		return new TArray();
	}

	public static TArray newFromJsonData(String json) {
		return fromJson(JSON.parseArray(json));
	}

	static TArray fromJson(List<Object> json) {
		TArray arr = new TArray();
		for (Object o : json) arr.list.add(TObject.wrap(o));
		return arr;
	}

	public int size() {
		return list.size();
	}

	public Integer getInt(int index) {
		Object v = list.get(index);
		return v == null ? null : ((Number) v).intValue();
	}

	public String getUtfString(int index) {
		Object v = list.get(index);
		return v == null ? null : v.toString();
	}

	public ITObject getTObject(int index) {
		return (ITObject) list.get(index);
	}

	public TDataWrapper get(int index) {
		return new TDataWrapper(list.get(index));
	}

	public void addInt(int value) {
		list.add(value);
	}

	public void addTObject(ITObject value) {
		list.add(value);
	}

	public void clear() {
		list.clear();
	}

	public void del(int index) {
		list.remove(index);
	}

	public String toJson() {
		return JSON.toJSONString(TObject.unwrap(this));
	}

	@Override
	public String toString() {
		return toJson();
	}
}
