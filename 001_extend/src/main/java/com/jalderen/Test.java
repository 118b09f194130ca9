/*
 * Empty entry point: running it does nothing.
 */
package com.jalderen;

public class Test {

	public static void main(String[] args) {
	}

}
