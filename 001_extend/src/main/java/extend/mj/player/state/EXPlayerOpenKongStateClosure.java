/*
 * Runnable, perhaps scheduled after an open kong turns over its cards. It re-queues its work on
 * the room's queue, unless the room is destroyed. When it runs, it only acts if the player is
 * still in the same open-kong state, moves that player on and offers every seat group 3 tips. If
 * none arise, room.checkAction is called.
 */
package extend.mj.player.state;

import extend.mj.EXMainServer;
import extend.mj.EXPlayer;
import extend.mj.EXRoom;

// 开杠翻牌后 看谁能胡 吃 碰 杠
public class EXPlayerOpenKongStateClosure implements Runnable {
	private EXRoom room;
	private EXPlayer player;
	private EXPlayerOpenKongState state;

	public EXPlayerOpenKongStateClosure(EXRoom room, EXPlayer player, EXPlayerOpenKongState state) {
		this.room = room;
		this.player = player;
		this.state = state;
	}

	@Override
	public void run() {
		// This check happens when the closure fires, before it is queued. The queued work checks
		// the player state again.
		if (room.isDestroy) {
			return;
		}
		room.enqueueRunnable(new Runnable() {
			@Override
			public void run() {
				// Stops a late timer from acting after the player has already left this state.
				if (player.stateMachine.curState != state) {
					return;
				}
				state.toNextState(player);
				// Seats are numbered from 1, as EXRoomSetpState shows, so except seat 0 includes
				// every player, even the one who made the kong.
				if (!EXMainServer.playerRuleMgr.conditionOther(3, room, 0)) {
					room.checkAction();
				}
			}
		});
	}
}
