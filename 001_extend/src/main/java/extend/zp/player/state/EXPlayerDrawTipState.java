/*
 * Waits for a player's answer to the operation tips after a card appears. action serves both the
 * client "action" command and the auto timer. A missing or unknown id counts as a pass: the passed
 * pong and chi cards are remembered, the tips are cleared, and the room re-checks actions. A valid
 * id becomes an Action queued with the room, with chosen bi cards merged in for chi. toNextState
 * hands control back to the state the player came from.
 */
package extend.zp.player.state;

import com.game.Global;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateBase;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;

import extend.zp.EXPlayer;
import extend.zp.EXRoom;
import extend.zp.tip.Action;
import extend.zp.tip.Tip;

// 摸牌后的提示,等玩家选择
public class EXPlayerDrawTipState extends StateBase<EXPlayer> {

	@Override
	public void execute(EXPlayer owner, String cmd, int gid, Object param) {
		if (cmd.equals("action")) {
			action(owner, (ITObject) param);
		} else if (cmd.equals("timer_auto")) {
			// 托管: 胡 提 跑 偎 溜 自动做,吃碰不要
			Tip tip = owner.tipMgr.getWeightestTip();
			ITObject netParam = TObject.newInstance();
			// The weightiest tip is taken only at weight 4 or more; for example, a lone pong at
			// weight 3 leads to a pass with id 0.
			netParam.putInt("id", tip != null && tip.weight >= 4 ? tip.id : 0);
			action(owner, netParam);
		}
	}

	// 都过了,回到提示前的状态继续
	@Override
	public void toNextState(EXPlayer owner) {
		// Delegates to the previous state's toNextState; for example, EXPlayerDrawState then
		// throws the card if no tips remain.
		owner.stateMachine.lastState.toNextState(owner);
	}

	public static void action(EXPlayer owner, ITObject param) {
		EXRoom room = owner.getRoom();
		// 没有待选的提示
		if (room.tipMap.get(owner.seat) != owner.tipMgr)
			return;
		// A missing id becomes 0, which is never a tip id because TipManager ids start at 1.
		int id = param.containsKey("id") ? param.getInt("id") : 0;
		Tip tip = owner.tipMgr.tipMap.get(id);
		if (tip == null) {
			// 过: 记下不要的碰和吃
			for (Tip t : owner.tipMgr.tipMap.values()) {
				// Passed pongs (type 2) and chis (type 1) go into the chou sets, which RulePong
				// and RuleDrawPong consult to skip that card later.
				if (t.type == 2) {
					owner.chouPongSet.add(t.card);
				} else if (t.type == 1) {
					owner.chouChiSet.add(t.card);
				}
			}
			owner.tipMgr.clean();
			room.tipMap.remove(owner.seat);
			// Only a non-active player in this state returns to waiting; the active player keeps
			// its current state.
			if (owner.seat != room.activeSeat && owner.stateMachine.curState instanceof EXPlayerDrawTipState) {
				owner.stateMachine.changeState(Global.getState(PlayerWaitState.class));
			}
			room.checkAction();
			return;
		}
		Action action = new Action(owner, tip);
		if (tip.bi_list != null) {
			action.opcard = biCard(tip, param.getTArray("bi"));
		}
		// The seat's tip entry is removed before addAction, so the room no longer counts this
		// player as undecided.
		room.tipMap.remove(owner.seat);
		room.addAction(action);
	}

	// 吃的两张加上选的比牌,没选就用第一种
	private static ITArray biCard(Tip tip, ITArray bi) {
		ITArray opcard = TArray.newInstance();
		for (int i = 0; i < tip.opcard.size(); i++) {
			opcard.addInt(tip.opcard.getInt(i));
		}
		ITArray list = tip.bi_list;
		for (int level = 0; list != null && list.size() > 0; level++) {
			int index = bi != null && level < bi.size() ? bi.getInt(level) : 0;
			if (index < 0 || index >= list.size()) {
				index = 0;
			}
			ITObject obj = list.getTObject(index);
			ITArray cards = obj.getTArray("opcard");
			opcard.addInt(cards.getInt(0));
			opcard.addInt(cards.getInt(1));
			list = obj.getTArray("bi_list");
		}
		return opcard;
	}
}
