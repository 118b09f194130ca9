/*
 * Server entry for the zp game: it overrides the base MainServer factories so that rooms, players,
 * the controller and the deal state are this game's versions. The controller and the rule manager
 * are stored in static fields that states and rules reach directly. playerRuleMgr is only created
 * in onStart, so it is null before the base server calls that.
 */
package extend.zp;

import com.game.GameController;
import com.game.Global;
import com.game.MainServer;
import com.game.data.Player;
import com.game.data.Room;
import com.game.state.StateBase;

import extend.zp.room.state.EXRoomDealState;

import java.util.Map;

public class EXMainServer extends MainServer {
	public static EXGameController gameCtr;
	public static PlayerRuleManager playerRuleMgr;

	@Override
	protected GameController newController() {
		gameCtr = new EXGameController();
		return gameCtr;
	}

	@Override
	public void onStart() {
		playerRuleMgr = new PlayerRuleManager();
	}

	@Override
	public Room newRoom(String roomid, Map<String, String> redis_room_map) {
		return new EXRoom(roomid, redis_room_map);
	}

	@Override
	public Player newPlayer(int playerid, Room room, String session_id) {
		return new EXPlayer(playerid, room, session_id);
	}

	@Override
	public StateBase getDealState() {
		return Global.getState(EXRoomDealState.class);
	}
}
