/*
 * Timer callback that re-enters the room queue and runs checkQSWin only if the room is alive and
 * still in the same deal state.
 */
package extend.mj.room.state;

import extend.mj.EXRoom;

// 洗牌动画后发牌
public class EXRoomDealStateClosure implements Runnable {
	private EXRoom room;
	private EXRoomDealState state;

	public EXRoomDealStateClosure(EXRoom room, EXRoomDealState state) {
		this.room = room;
		this.state = state;
	}

	@Override
	public void run() {
		if (room.isDestroy) {
			return;
		}
		room.enqueueRunnable(new Runnable() {
			@Override
			public void run() {
				// Guards against the state having moved on while the callback was waiting in the
				// queue.
				if (room.stateMachine.curState == state) {
					state.checkQSWin(room);
				}
			}
		});
	}
}
