/*
 * Counts how often each settlement key has been added and writes the counts out as a TObject of
 * integers.
 */
package extend.mj;

import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;

import java.util.LinkedHashMap;
import java.util.Map;

// 大小站结算次数
public class SettleLog {
	/**
	 * A LinkedHashMap keeps the keys in the order they were first added, so toTObject writes them
	 * in that order. For example, add("a"), add("b"), add("a") gives a=2, b=1.
	 */
	private Map<String, Integer> log = new LinkedHashMap<String, Integer>();

	public void add(String key) {
		log.put(key, log.getOrDefault(key, 0) + 1);
	}

	public ITObject toTObject() {
		ITObject obj = TObject.newInstance();
		for (Map.Entry<String, Integer> entry : log.entrySet()) {
			obj.putInt(entry.getKey(), entry.getValue());
		}
		return obj;
	}
}
