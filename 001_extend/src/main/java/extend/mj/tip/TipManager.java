/*
 * Holds one player's pending operation tips for the mahjong room, keyed by ids that start at 1 so
 * that 0 can stand for pass. choose first removes the player's entry from the room's tip map,
 * which also stops a second choice. It then either queues an Action with the room or, on a pass,
 * drops its tips and asks the room to re-check actions. winAction queues at most one win tip into
 * the room's win list, and toMP packs the tips for the client.
 */
package extend.mj.tip;

import com.game.Global;
import com.game.player.state.PlayerWaitState;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;

import extend.mj.EXPlayer;
import extend.mj.EXRoom;

import java.util.HashMap;
import java.util.Map;

public class TipManager {
	public EXPlayer owner;
	// id -> 提示 0是过
	public Map<Integer, Tip> tipMap;

	public TipManager(EXPlayer owner) {
		this.owner = owner;
		tipMap = new HashMap<Integer, Tip>();
	}

	public void addTip(Tip tip) {
		// Ids are derived from the map size, so they stay unique only while tips are never removed
		// one at a time; clean() resets them to start again from 1.
		tip.id = tipMap.size() + 1;
		tipMap.put(tip.id, tip);
	}

	public void clean() {
		tipMap.clear();
	}

	public int getWeightest() {
		int weight = 0;
		for (Tip tip : tipMap.values()) {
			if (tip.weight > weight) {
				weight = tip.weight;
			}
		}
		return weight;
	}

	// 玩家选择 id 0过
	public void choose(int id) {
		EXRoom room = owner.getRoom();
		// 已经选过的不能再选
		if ((id != 0 && !tipMap.containsKey(id)) || room.tipMap.remove(owner.playerid) == null) {
			return;
		}
		if (id != 0) {
			room.addAction(new Action(tipMap.get(id), owner));
			return;
		}
		// 漏胡
		if (getWeightest() == 16) {
			owner.louhu = true;
			room.tongpao--;
		}
		clean();
		room.checkAction();
	}

	// 一炮多响 能胡的都胡
	public void winAction() {
		EXRoom room = owner.getRoom();
		room.tipMap.remove(owner.playerid);
		for (Tip tip : tipMap.values()) {
			if (tip.weight == 16) {
				// Only the first weight-16 tip is queued, so each player adds at most one win
				// action.
				room.actionWinList.add(new Action(tip, owner));
				return;
			}
		}
		// A player with no win tip is put back into the wait state.
		owner.stateMachine.changeState(Global.getState(PlayerWaitState.class));
	}

	public ITObject toMP() {
		ITObject param = TObject.newInstance();
		ITArray tip_list = TArray.newInstance();
		for (Tip tip : tipMap.values()) {
			tip_list.addTObject(tip.toMP());
		}
		param.putTArray("tip_list", tip_list);
		return param;
	}
}
