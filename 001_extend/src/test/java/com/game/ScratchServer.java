package com.game;

import com.game.data.*;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateBase;
import com.jalderen.core.entity.*;
import com.jalderen.core.routes.ActionKey;
import com.jalderen.permanent.data.Session;
import java.util.Map;

public class ScratchServer extends MainServer {
	public static class Ctr extends GameController {
		@ActionKey("611")
		public void discard(Session s, ITObject p, int gid, Player owner) {
			owner.stateMachine.execute("discard", 0, p);
		}
	}
	public static class Ask extends StateBase<Player> {
		public void enter(Player o) { o.sendEvent("813", null); }
		public void execute(Player o, String cmd, int gid, Object p) {
			o.stateMachine.changeState(Global.getState(PlayerWaitState.class));
			o.score.round_score = 3; o.score.total_score += 3;
			ITObject r = TObject.newInstance(); r.putUtfString("by", cmd);
			o.room.broadCastToClient(0, "817", r);
			o.room.playBackData.addResult(r);
			o.room.endGame();
		}
	}
	public static class Deal extends StateBase<Room> {
		public void enter(Room r) {
			r.playBackData = new PlayBack(r);
			for (Player p : r.playerMapById.values()) p.sendEvent("811", null);
			r.playerMapBySeat.get(1).stateMachine.changeState(Global.getState(Ask.class));
		}
	}
	protected GameController newController() { return new Ctr(); }
	public Room newRoom(String id, Map<String, String> m) { Room r = new Room(id, m); r.isEntrust = true; return r; }
	public Player newPlayer(int id, Room r, String s) { return new Player(id, r, s); }
	public StateBase getDealState() { return Global.getState(Deal.class); }
}
