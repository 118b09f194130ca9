/*
 * Handles a player's wei meld on a single card. On entering, it stores a three-card group and a
 * meld entry with its huxi value, broadcasts the action, then runs the after-action rules.
 * toNextState ends the round as a draw when the room's card pile is empty. Otherwise it passes the
 * turn to the step state while tiCount exceeds 1, or moves the player to discarding.
 */
package extend.zp.player.rulestate;

import com.game.Global;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateBase;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.util.Logger;

import extend.zp.EXMainServer;
import extend.zp.EXPlayer;
import extend.zp.OpCard;
import extend.zp.PlayerRuleManager;
import extend.zp.player.state.EXPlayerDiscardState;
import extend.zp.room.state.EXRoomSetpState;
import extend.zp.uitl.Paixing;

public class PRWeiState extends StateBase<EXPlayer> {
	Logger logger = Logger.getLogger(getClass());
	public PRWeiState() {

	}

	@Override
	public void enter(EXPlayer owner) {
		int card = owner.opCard.getInt(0);
		int[] weiGroup = new int[3];
		weiGroup[0] = card;
		weiGroup[1] = card;
		weiGroup[2] = card;
		owner.weiGroup.add(weiGroup);
		// Type starts at 4 and becomes 5 when the card is in chouPongSet, so only the type-4 case
		// is written to Redis below.
		int type = 4;
		if (owner.chouPongSet.contains(card)) {
			type = 5;
		}
		logger.info("jefe chouwei,player:"+owner+",seat:"+owner.seat+",room:"+owner.room+",card:"+card+",type:"+type);
		// record a plain wei for this room and round
		if (type == 4) {
			// The hash key joins "p", the room's string form and the round, and the field joins
			// type and card; for example, card 12 gives field "4,12" with value "12".
			Redis.use("group1_db5").hset("p" + owner.room + owner.room.round, type + "," + card, card + "");
		}
		owner.opCardList.add(new OpCard(type, card, card, card, Paixing.caclHuxi(type, card)));

		ITArray opcard = TArray.newInstance();
		// The payload repeats the card twice, alongside the same card passed as the other
		// arguments.
		opcard.addInt(card);
		opcard.addInt(card);
		EXMainServer.gameCtr.actionCard(owner, card, card, type, owner.seat, opcard);
		EXMainServer.playerRuleMgr.condition(PlayerRuleManager.AFTER_ACTION, owner);
	}
	@Override
	public void execute(EXPlayer owner, String cmd, int gid, Object param) {
	}

	@Override
	public void exit(EXPlayer owner) {

	}
	@Override
	public void toNextState(EXPlayer owner) {
		owner.isTingHu=false;
		// An empty pile ends the game as a draw and increments liujuNum, taking priority over any
		// remaining tiCount.
		if (owner.getRoom().card.getCount() == 0) {
			owner.getRoom().liuju = true;
			owner.getRoom().liujuNum++;
			owner.getRoom().endGame();
		} else {
			// When tiCount is above 1, it is reduced by one and the player waits in the room's
			// step state; for example, 2 becomes 1.
			if (owner.tiCount > 1) {
				owner.tiCount = owner.tiCount - 1;
				owner.stateMachine.changeState(Global.getState(PlayerWaitState.class));
				owner.room.stateMachine.changeState(Global.getState(EXRoomSetpState.class));
			} else {
				owner.stateMachine.changeState(Global.getState(EXPlayerDiscardState.class));
			}
		}
	}
}
