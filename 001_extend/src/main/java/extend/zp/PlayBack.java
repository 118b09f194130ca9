/*
 * Builds the replay of one zp round on top of the base PlayBack. The constructor snapshots the
 * deck count and, for each player, the id, seat, nick, piao and current hand into the base info
 * object, so the snapshot shows whatever hands exist when the replay is created. Each
 * add...Command method wraps its values in a fresh TObject and appends it through addCommand under
 * a command name and a seat. addResultData passes the final result to the base addResult.
 */
package extend.zp;

import com.game.Util;
import com.game.data.Player;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;

import java.util.Map;

public class PlayBack extends com.game.data.PlayBack {

	public PlayBack(EXRoom room) {
		super(room);
		// 开局时的牌
		info.putInt("left_card", room.card.getCount());
		ITArray playerList = TArray.newInstance();
		// Players are written in playerMapById iteration order, and the cast assumes every player
		// in the room is an EXPlayer.
		for (Map.Entry<Integer, Player> entry : room.playerMapById.entrySet()) {
			EXPlayer player = (EXPlayer) entry.getValue();
			ITObject obj = TObject.newInstance();
			obj.putInt("playerid", player.playerid);
			obj.putInt("seat", player.seat);
			obj.putUtfString("nick", player.nick);
			obj.putInt("piao", player.piao);
			obj.putTArray("hand_card", Util.toTArray(player.cardInhand));
			playerList.addTObject(obj);
		}
		info.putTArray("playerData", playerList);
	}

	public void addGetCardCommand(int seat, int card, int left) {
		ITObject data = TObject.newInstance();
		data.putInt("card", card);
		data.putInt("left_count", left);
		addCommand("GetCard", seat, data);
	}

	public void addOutCardCommand(int seat, int card) {
		ITObject data = TObject.newInstance();
		data.putInt("card", card);
		addCommand("OutCard", seat, data);
	}

	/**
	 * Action commands record who acted, the active card, the source seat and the hu xi; the opcard
	 * list is optional and is skipped when null.
	 */
	public void addActionCommand(int seat, int type, int activeCard, int card, int fromSeat, int huxi, ITArray opcard) {
		ITObject data = TObject.newInstance();
		data.putInt("type", type);
		data.putInt("active_card", activeCard);
		data.putInt("card", card);
		data.putInt("from_seat", fromSeat);
		data.putInt("hu_xi", huxi);
		// 存一份 玩家的opCard下次操作会清掉重填
		if (opcard != null)
			data.putTArray("opcard", TArray.newFromJsonData(opcard.toJson()));
		addCommand("Action", seat, data);
	}

	public void addWinCardCommand(int seat, boolean zimo) {
		ITObject data = TObject.newInstance();
		data.putBoolean("zimo", zimo);
		addCommand("Win", seat, data);
	}

	public void addAddCardCommand(int seat, int card) {
		ITObject data = TObject.newInstance();
		data.putInt("card", card);
		addCommand("AddCard", seat, data);
	}

	// 没人要的牌
	public void addThrowCardCommand(int seat, int card) {
		ITObject data = TObject.newInstance();
		data.putInt("card", card);
		addCommand("ThrowCard", seat, data);
	}

	public void addResultData(ITObject result) {
		addResult(result);
	}
}
