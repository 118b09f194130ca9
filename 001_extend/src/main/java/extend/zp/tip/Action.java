/*
 * Carries one chosen tip for a player until the room runs it. run stops if the round is no longer
 * in play, wipes every tip, stores the tip and cards on the player, and then calls the rule's
 * action.
 */
package extend.zp.tip;

import com.game.data.Player;
import com.jalderen.core.entity.ITArray;

import extend.zp.EXPlayer;
import extend.zp.EXRoom;

public class Action {
	public EXPlayer player;
	public Tip tip;
	// 操作的牌 吃牌时加上选的比牌
	public ITArray opcard;

	public Action(EXPlayer player, Tip tip) {
		this.player = player;
		this.tip = tip;
		// Defaults to the tip's own cards; EXPlayerDrawTipState replaces them when bi cards are
		// chosen.
		this.opcard = tip.opcard;
	}

	public void run() {
		EXRoom room = player.getRoom();
		// 同权重的另一个操作已经结束了这局
		if (!room.isplaying || room.isDestroy)
			return;
		// 有人操作了,其他提示作废
		room.tipMap.clear();
		for (Player p : room.playerMapById.values()) {
			((EXPlayer) p).tipMgr.clean();
		}
		player.actionTip = tip;
		// initOpCard runs before rule.action, so the rule sees the chosen cards.
		player.initOpCard(opcard);
		tip.rule.action(player);
	}
}
