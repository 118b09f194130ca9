/*
 * Card helpers over lists of integer card codes and over maps from code to count, plus seat
 * arithmetic.
 */
package com.game;

import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Util {

	public static ITArray toTArray(List<Integer> list) {
		ITArray arr = TArray.newInstance();
		for (Integer card : list) {
			arr.addInt(card);
		}
		return arr;
	}

	public static void removeCard(List<Integer> list, int card, int num) {
		for (int i = 0; i < num; i++) {
			// The cast to Integer makes remove work by value rather than by index. Each pass
			// removes one copy, and passes that find no copy change nothing.
			list.remove((Integer) card);
		}
	}

	public static boolean checkCard(int card, List<Integer> list) {
		return list.contains(card);
	}

	public static int cardNum(int card, List<Integer> list) {
		int num = 0;
		for (Integer c : list) {
			if (c == card) num++;
		}
		return num;
	}

	public static boolean cardNum(Map<Integer, Integer> cardMap, int card, int num) {
		Integer n = cardMap.get(card);
		// A card absent from the map counts as zero copies.
		return n != null && n >= num;
	}

	public static void addCard(ITArray arr, int card, int num) {
		for (int i = 0; i < num; i++) {
			arr.addInt(card);
		}
	}

	public static Map<Integer, Integer> getCardNumMap(List<Integer> list) {
		Map<Integer, Integer> map = new HashMap<>();
		for (Integer card : list) {
			map.put(card, map.getOrDefault(card, 0) + 1);
		}
		return map;
	}

	/**
	 * 相对位置 0自己 1下家 ...
	 */
	public static int getPos(int fromSeat, int toSeat, int maxPlayers) {
		// Adding maxPlayers keeps the result non-negative: from seat 3 to seat 1 with 4 players
		// gives (1-3+4)%4 = 2.
		return (toSeat - fromSeat + maxPlayers) % maxPlayers;
	}
}
