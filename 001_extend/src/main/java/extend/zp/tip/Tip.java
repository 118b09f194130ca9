/*
 * One operation a player may choose, as offered by a rule and held by TipManager.
 */
package extend.zp.tip;

import com.jalderen.core.entity.ITArray;

public class Tip {
	/**
	 * Set by TipManager.addTip, starting at 1; it stays 0 until then.
	 */
	public int id;
	public int card;
	public ITArray opcard;
	/**
	 * Decides priority; the shown rules use 3 for pong, 4 for wei, 5 for pao, 7 for liu and 10 for
	 * wins.
	 */
	public int weight;
	public IRuleBase rule;
	// 1吃 2碰 4偎 6跑 7提溜 8胡
	public int type;
	// 吃牌时要比的牌
	public ITArray bi_list;

	public Tip(int card, ITArray opcard, int weight, IRuleBase rule, int type) {
		this.card = card;
		this.opcard = opcard;
		this.weight = weight;
		this.rule = rule;
		this.type = type;
	}
}
