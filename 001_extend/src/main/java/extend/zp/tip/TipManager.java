/*
 * Holds one player's offered tips in insertion order. addTip drops duplicates and hands out rising
 * ids, the weight queries pick the strongest tip, and toMP sends the list with the player's uid.
 */
package extend.zp.tip;

import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;

import extend.zp.EXPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

public class TipManager {
	public EXPlayer owner;
	public Map<Integer, Tip> tipMap;
	/**
	 * clean() does not reset this counter, so ids keep rising and never reuse 0, the pass id.
	 */
	private int id = 0;

	public TipManager(EXPlayer owner) {
		this.owner = owner;
		tipMap = new LinkedHashMap<Integer, Tip>();
	}

	public void addTip(Tip tip) {
		// 同样的提示只加一次
		for (Tip t : tipMap.values()) {
			// Tips count as duplicates when type, card and opcard JSON all match.
			if (t.type == tip.type && t.card == tip.card && t.opcard.toJson().equals(tip.opcard.toJson()))
				return;
		}
		tip.id = ++id;
		tipMap.put(tip.id, tip);
	}

	public int getWeightest() {
		int weight = 0;
		for (Tip tip : tipMap.values()) {
			if (tip.weight > weight)
				weight = tip.weight;
		}
		return weight;
	}

	public Tip getWeightestTip() {
		Tip weightest = null;
		for (Tip tip : tipMap.values()) {
			// The strict > keeps the earliest-added tip when weights tie.
			if (weightest == null || tip.weight > weightest.weight)
				weightest = tip;
		}
		return weightest;
	}

	public void clean() {
		tipMap.clear();
	}

	public ITObject toMP() {
		ITObject param = TObject.newInstance();
		param.putInt("uid", owner.playerid);
		ITArray list = TArray.newInstance();
		for (Tip tip : tipMap.values()) {
			ITObject obj = TObject.newInstance();
			obj.putInt("id", tip.id);
			obj.putInt("type", tip.type);
			obj.putInt("card", tip.card);
			obj.putInt("weight", tip.weight);
			obj.putTArray("opcard", tip.opcard);
			if (tip.bi_list != null)
				obj.putTArray("bi_list", tip.bi_list);
			list.addTObject(obj);
		}
		param.putTArray("tip_list", list);
		return param;
	}
}
