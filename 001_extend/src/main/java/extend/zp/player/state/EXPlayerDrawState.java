/*
 * Runs after a draw: every player, the drawer first, is checked against the DRAW rules, and any
 * tips gather in the room's tip map. With no tips, the card is thrown at once; otherwise
 * toNextState is called again later and throws the card only once the map is empty.
 */
package extend.zp.player.state;

import com.game.Global;
import com.game.data.Player;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateBase;

import extend.zp.EXMainServer;
import extend.zp.EXPlayer;
import extend.zp.EXRoom;
import extend.zp.PlayerRuleManager;
import extend.zp.room.state.EXRoomSetpState;

// 摸了牌,等所有人看能不能要这张牌
public class EXPlayerDrawState extends StateBase<EXPlayer> {

	@Override
	public void enter(EXPlayer owner) {
		EXRoom room = owner.getRoom();
		// The drawer is checked before the others, so its tips are registered first.
		EXMainServer.playerRuleMgr.conditionEx(PlayerRuleManager.DRAW, owner);
		for (Player player : room.playerMapById.values()) {
			if (player != owner) {
				EXMainServer.playerRuleMgr.conditionEx(PlayerRuleManager.DRAW, (EXPlayer) player);
			}
		}
		if (room.tipMap.size() == 0) {
			toNextState(owner);
		}
	}

	// 没人要的牌扔掉,下一家摸牌
	@Override
	public void toNextState(EXPlayer owner) {
		EXRoom room = owner.getRoom();
		// Still-pending tips block the throw; each resolution calls back here until none remain.
		if (room.tipMap.size() != 0)
			return;
		int card = owner.drawCard;
		// drawCard is cleared before recording, so later rule checks no longer see a drawn card.
		owner.drawCard = 0;
		owner.outcardList.add(card);
		room.throwCardsSet.add(card);
		room.throwCardsList.add(card);
		room.getPlayBack().addThrowCardCommand(owner.seat, card);
		owner.stateMachine.changeState(Global.getState(PlayerWaitState.class));
		room.stateMachine.changeState(Global.getState(EXRoomSetpState.class));
	}
}
