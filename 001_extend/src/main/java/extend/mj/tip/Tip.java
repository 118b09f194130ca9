/*
 * One option offered to a player: the card, the cards used, the weight, the rule that made it, a
 * type and a group type, with an optional win map. toMP writes it for the client, leaving out
 * opcard when it is null and win_list when CardUtil returns null. The rule field lets Action call
 * back into the rule that made the tip.
 */
package extend.mj.tip;

import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;

import extend.mj.WinCardType;
import extend.mj.uitl.CardUtil;

import java.util.Map;

// 提示
public class Tip {
	public int id;
	public int card;
	public ITArray opcard;
	public int weight;
	public IRuleBase rule;
	public int type;
	// 1吃 2碰 3补张 4开杠 5胡 6起手胡
	public int group_type;
	public Map<Integer, WinCardType> winMap;
	// 自摸
	public boolean self = false;

	/**
	 * id and group_type are not set here; the creators of each tip fill in group_type afterwards.
	 */
	public Tip(int card, ITArray opcard, int weight, IRuleBase rule, int type) {
		this.card = card;
		this.opcard = opcard;
		this.weight = weight;
		this.rule = rule;
		this.type = type;
	}

	public ITObject toMP() {
		ITObject obj = TObject.newInstance();
		obj.putInt("id", id);
		obj.putInt("type", type);
		obj.putInt("card", card);
		obj.putInt("weight", weight);
		obj.putInt("group_type", group_type);
		if (opcard != null) {
			obj.putTArray("opcard", opcard);
		}
		// winMap may be null for non-win tips; the null check below relies on CardUtil then
		// returning null.
		ITArray win_list = CardUtil.toMPData_WinMap(winMap);
		if (win_list != null) {
			obj.putTArray("win_list", win_list);
		}
		return obj;
	}
}
