/*
 * Pairs a tip with its player. run stores the tip as the player's actionTip before calling the
 * rule's action, because the rule states read owner.actionTip.
 */
package extend.mj.tip;

import extend.mj.EXPlayer;

public class Action {
	public Tip tip;
	public EXPlayer player;

	public Action(Tip tip, EXPlayer player) {
		this.tip = tip;
		this.player = player;
	}

	public void run() {
		player.actionTip = tip;
		tip.rule.action(player, tip);
	}
}
