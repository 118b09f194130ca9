/*
 * Draw turn. The banker skips the first draw. Anyone else pops a card, noting it as the haidi card
 * when haidi is active, and announces the draw. Group 1 rules are then checked. With no tips the
 * player goes straight to discard; otherwise the draw tip state takes over.
 */
package extend.mj.player.state;

import com.game.Global;
import com.game.state.StateBase;

import extend.mj.EXMainServer;
import extend.mj.EXPlayer;
import extend.mj.EXRoom;

// 摸牌 庄家第一轮不摸
public class EXPlayerDrawState extends StateBase<EXPlayer> {
	@Override
	public void enter(EXPlayer owner) {
		EXRoom room = owner.getRoom();
		// A new draw clears the missed-win flag.
		owner.louhu = false;
		// skipDraw is consumed once, so the banker's first turn checks the dealt hand without
		// drawing. drawCard keeps its earlier value here.
		if (owner.skipDraw) {
			owner.skipDraw = false;
		} else {
			owner.drawCard = room.card.pop();
			if (room.activeHaidi) {
				room.haidiCard = owner.drawCard;
			}
			EXMainServer.gameCtr.getCard(owner, room.card.getCount());
		}
		// The rule check runs after both branches, so the banker's dealt hand is checked too.
		if (!EXMainServer.playerRuleMgr.condition(1, owner)) {
			toNextState(owner);
		}
	}

	@Override
	public void toNextState(EXPlayer owner) {
		owner.stateMachine.changeState(Global.getState(EXPlayerDiscardState.class));
	}
}
