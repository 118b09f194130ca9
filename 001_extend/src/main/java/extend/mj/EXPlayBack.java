/*
 * Builds a replay record for a room. The constructor snapshots the remaining wall count and, for
 * each seated player, the seat, id, nick, piao_niao and starting hand. Each add method then
 * appends one named command (GetCard, OutCard, Action, Win, Niao, QSWin or OpenKong) through the
 * inherited addCommand, carrying the acting seat and a small data object. Commands are stored in
 * the order these methods are called.
 */
package extend.mj;

import com.game.Util;
import com.game.data.PlayBack;
import com.game.data.Player;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;

// 回放
public class EXPlayBack extends PlayBack {

	/**
	 * Must run after the deal, because it copies the current hands and room.card.getCount() once.
	 * Later changes appear only through the commands.
	 */
	public EXPlayBack(EXRoom room) {
		super(room);
		info.putInt("left_card", room.card.getCount());
		ITArray playerData = TArray.newInstance();
		for (Player p : room.playerMapBySeat.values()) {
			EXPlayer player = (EXPlayer) p;
			ITObject obj = TObject.newInstance();
			obj.putInt("seat", player.seat);
			obj.putInt("playerid", player.playerid);
			obj.putUtfString("nick", player.nick);
			obj.putInt("piao_niao", player.piaoNiao);
			obj.putTArray("hand_card", Util.toTArray(player.cardInhand));
			playerData.addTObject(obj);
		}
		info.putTArray("playerData", playerData);
	}

	/**
	 * Shared payload base: an object holding only the card, which the command builders then
	 * extend.
	 */
	private ITObject card(int card) {
		ITObject data = TObject.newInstance();
		data.putInt("card", card);
		return data;
	}

	public void addGetCardCommand(int seat, int card, int leftCount) {
		ITObject data = card(card);
		data.putInt("left_count", leftCount);
		addCommand("GetCard", seat, data);
	}

	public void addOutCardCommand(int seat, int card) {
		addCommand("OutCard", seat, card(card));
	}

	public void addActionCommand(int seat, int type, int card, int fromSeat, ITArray opcard, boolean opengang) {
		ITObject data = card(card);
		data.putInt("type", type);
		data.putInt("from_seat", fromSeat);
		// A null opcard leaves the key out of the payload rather than writing an empty array.
		if (opcard != null) {
			data.putTArray("opcard", opcard);
		}
		data.putBoolean("opengang", opengang);
		addCommand("Action", seat, data);
	}

	public void addWinCardCommand(int seat, boolean zimo) {
		ITObject data = TObject.newInstance();
		data.putBoolean("zimo", zimo);
		addCommand("Win", seat, data);
	}

	public void addNiaoCommand(int seat, ITObject param) {
		addCommand("Niao", seat, param);
	}

	public void addQSWinCardCommand(int seat, int groupType, ITArray winList) {
		ITObject data = TObject.newInstance();
		data.putInt("type", groupType);
		data.putTArray("win_list", winList);
		addCommand("QSWin", seat, data);
	}

	/**
	 * The payload is the open kong's own serialised form (kong_seat, draw_list, haidi), with
	 * left_count added to it.
	 */
	public void addOpenKongCommand(int seat, int leftCount, OpenKong ok) {
		ITObject data = ok.getTObject();
		data.putInt("left_count", leftCount);
		addCommand("OpenKong", seat, data);
	}
}
