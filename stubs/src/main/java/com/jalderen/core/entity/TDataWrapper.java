// Stand-in for the maker's framework (com.jalderen): one element of a TArray.
package com.jalderen.core.entity;

public class TDataWrapper {
	private final Object object;

	public TDataWrapper(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	@Override
	public String toString() {
		return String.valueOf(object);
	}
}
