// Stand-in for the maker's framework (com.jalderen): the array of the data model.
package com.jalderen.core.entity;

public interface ITArray {

	int size();

	Integer getInt(int index);

	String getUtfString(int index);

	ITObject getTObject(int index);

	TDataWrapper get(int index);

	void addInt(int value);

	void addTObject(ITObject value);

	void clear();

	void del(int index);

	String toJson();
}
