/*
 * Records one round for replay. The round and banker seat are captured at construction, and
 * commands are appended in call order. getData wraps them as info plus cmdList, which
 * Room.saveRecRound stores as rec_<round>.
 */
package com.game.data;

import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;

/**
 * 回放数据
 */
public class PlayBack {
	protected ITObject info;
	protected ITArray cmdList;

	public PlayBack(Room room) {
		info = TObject.newInstance();
		info.putInt("round", room.round);
		info.putInt("banker_seat", room.bankerSeat);
		cmdList = TArray.newInstance();
	}

	public void addCommand(String cmd, int seat, ITObject data) {
		ITObject cmdObj = TObject.newInstance();
		cmdObj.putUtfString("cmd", cmd);
		cmdObj.putInt("seat", seat);
		cmdObj.putTObject("data", data);
		cmdList.addTObject(cmdObj);
	}

	public void addResult(ITObject result) {
		info.putTObject("result", result);
	}

	public ITObject getData() {
		ITObject data = TObject.newInstance();
		data.putTObject("info", info);
		data.putTArray("cmdList", cmdList);
		return data;
	}
}
