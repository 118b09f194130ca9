/*
 * Room state that moves play to the next seat and deals that seat a card. An empty deck ends the
 * round as a draw. Otherwise di hu is cleared for all players, the active seat advances, one card
 * is popped, sent to the drawer and broadcast, and the drawer enters EXPlayerDrawState to gather
 * tips.
 */
package extend.zp.room.state;

import com.game.Global;
import com.game.data.Player;
import com.game.state.StateBase;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;

import extend.zp.EXMainServer;
import extend.zp.EXPlayer;
import extend.zp.EXRoom;
import extend.zp.player.state.EXPlayerDrawState;

// 下一家摸牌
public class EXRoomSetpState extends StateBase<EXRoom> {

	@Override
	public void enter(EXRoom owner) {
		// 荒庄 流局
		if (owner.card.getCount() == 0) {
			owner.liuju = true;
			owner.liujuNum++;
			owner.endGame();
			return;
		}
		// 开始摸牌就没有地胡了
		for (Player p : owner.playerMapById.values()) {
			((EXPlayer) p).isDiHu = false;
		}
		EXPlayer activePlayer = (EXPlayer) owner.playerMapBySeat.get(owner.activeSeat);
		// The next drawer is found through the current active player's nextSeat.
		EXPlayer player = (EXPlayer) owner.playerMapBySeat.get(activePlayer.nextSeat);
		EXMainServer.gameCtr.changeActiveSeat(owner, player.seat);

		player.drawCard = owner.card.pop();
		owner.drawCard = player.drawCard;
		// The count is read after pop, so left_count excludes the card just drawn.
		int leftCount = owner.card.getCount();
		EXMainServer.gameCtr.getCard(player, leftCount);
		// 摸的牌大家都看得到
		ITObject param = new TObject();
		param.putInt("card", player.drawCard);
		param.putInt("seat", player.seat);
		param.putInt("left_count", leftCount);
		owner.broadCastToClient(player.playerid, "819", param);

		// EXPlayerDrawState checks the draw against every player's rules.
		player.stateMachine.changeState(Global.getState(EXPlayerDrawState.class));
	}
}
