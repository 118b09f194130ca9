// Stand-in for the maker's framework (com.jalderen): the keyed data object sent to clients and kept in Redis as JSON.
package com.jalderen.core.entity;


public interface ITObject {

	Integer getInt(String key);

	Long getLong(String key);

	boolean getBoolean(String key);

	String getUtfString(String key);

	String getString(String key);

	ITObject getTObject(String key);

	ITArray getTArray(String key);

	void putInt(String key, int value);

	void putLong(String key, long value);

	void putBoolean(String key, boolean value);

	void putFloat(String key, float value);

	void putUtfString(String key, String value);

	void putString(String key, String value);

	void putTObject(String key, ITObject value);

	void putTArray(String key, ITArray value);

	boolean containsKey(String key);

	void del(String key);

	String toJson();
}
