/*
 * When the room has an active open kong, the player draws two cards from the wall into that kong's
 * draw list, or up to four when the kai_gong option is set; every card after the first is taken
 * only while the wall still has cards. The drawn cards are copied to the player's out cards and
 * announced with the remaining wall count, and a 4-second timer is scheduled. toNextState pauses
 * the player while activeKong is still set, and once it is null returns the player to waiting and
 * moves the room to EXRoomSetpState.
 */
package extend.mj.player.state;

import com.game.Global;
import com.game.player.state.PlayerPauseState;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateBase;
import com.jalderen.permanent.TPServer;

import extend.mj.EXGameController;
import extend.mj.EXPlayer;
import extend.mj.EXRoom;
import extend.mj.OpenKong;
import extend.mj.room.state.EXRoomSetpState;

import java.util.concurrent.TimeUnit;

public class EXPlayerOpenKongState extends StateBase<EXPlayer> {
	@Override
	public void enter(EXPlayer owner) {
		owner.louhu = false;
		owner.autoOutCard = true;
		EXRoom room = owner.getRoom();
		OpenKong ok = room.activeKong;
		if (ok != null) {
			ok.drawList.add(room.card.pop());			
			if(room.card.getCount()>0){
				ok.drawList.add(room.card.pop());			
			}
			if(room.config.getInt("kai_gong")>0){
				if(room.card.getCount()>0){
					ok.drawList.add(room.card.pop());			
				}
				if(room.card.getCount()>0){					
					ok.drawList.add(room.card.pop());				
				}
			}			
			// haidi marks that these draws emptied the wall.
			if(room.card.getCount()==0){
				ok.haidi = true;
			}
		}
		
		for(Integer card: ok.drawList){
			owner.outcardList.add(card);
		}
		
		int leftCount = room.card.getCount();
		
		((EXGameController)Global.gameCtr).openKongEvent(owner,leftCount,ok);
		timer(owner.getRoom(),owner,this);
	}

	/**
	 * The delay is fixed at 4000 ms, and the closure receives the room, the player and this state.
	 */
	public static void timer(EXRoom room,EXPlayer player,EXPlayerOpenKongState state){
		TPServer.me().getTimerPool().schedule(new EXPlayerOpenKongStateClosure(room, player, state), 4000, TimeUnit.MILLISECONDS);	
	}
	
	@Override
	public void toNextState(EXPlayer owner) {
		if(owner.getRoom().activeKong== null){
			owner.stateMachine.changeState(Global.getState(PlayerWaitState.class));
			owner.room.stateMachine.changeState(Global.getState(EXRoomSetpState.class));
		}
		else{
			owner.stateMachine.changeState(Global.getState(PlayerPauseState.class));
		}
	}
}
