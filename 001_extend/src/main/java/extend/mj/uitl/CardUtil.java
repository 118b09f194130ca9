/*
 * Small mahjong helpers: a dice roll, and the packing of a win-type map into a network array.
 */
package extend.mj.uitl;

import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;

import extend.mj.WinCardType;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class CardUtil {

	// 骰子点数 1-6
	public static int randomDiceNum() {
		return ThreadLocalRandom.current().nextInt(1, 7);
	}

	public static ITArray toMPData_WinMap(Map<Integer, WinCardType> map) {
		return toMPData_WinMap(map, false);
	}

	public static ITArray toMPData_WinMap(Map<Integer, WinCardType> map, boolean opcard) {
		// A null map yields null rather than an empty array, so callers must handle null.
		if (map == null) {
			return null;
		}
		ITArray array = TArray.newInstance();
		// Entries keep the map's iteration order, and each is serialised with the same opcard
		// flag.
		for (WinCardType wct : map.values()) {
			array.addTObject(wct.toTObject(opcard));
		}
		return array;
	}
}
