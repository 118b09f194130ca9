/*
 * Runs the pre-draw phase for a player. enter shows the dealt card to every player in the room,
 * then starts a 1.5-second timer. The timer calls toNextState through the room's queue.
 * toNextState either pauses for pending tips or adds the card to the hand and moves to the discard
 * state.
 */
package extend.zp.player.state;

import com.game.Global;
import com.game.data.Player;
import com.game.player.state.PlayerPauseState;
import com.game.state.StateBase;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;
import com.jalderen.permanent.TPServer;

import extend.zp.EXMainServer;
import extend.zp.EXPlayer;
import extend.zp.EXRoom;
import extend.zp.PlayerRuleManager;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class EXPlayerPreDrawState extends StateBase<EXPlayer>
{
	@Override
	public void enter(EXPlayer entity)
	{

		EXRoom room = entity.getRoom();
		// Cleared on every entry, so toNextState runs the TIAN_HU check and the tip pause unless
		// isAllPass is set to true before the timer fires.
		room.isAllPass = false;
		int leftCount = room.card.getCount();
		// One payload is built and sent to every player in the room, so all seats see the same
		// card, active seat and remaining count.
		ITObject otherParam = new TObject();
		otherParam.putInt("card", entity.drawCard);
		otherParam.putInt("seat", entity.room.activeSeat);
		otherParam.putInt("left_count", leftCount);

		for (Map.Entry<Integer, Player> entry : room.playerMapById.entrySet())
		{
			EXPlayer player = (EXPlayer) entry.getValue();
			if (player.room.bankerSeat == player.seat)
			{
			}

			player.sendEvent("819", otherParam);

		}
		// Scheduled last, so toNextState runs about 1.5 seconds after the 819 events are sent.
		timer(entity);

	}

	@Override
	public void toNextState(final EXPlayer entity)
	{
		if (!entity.getRoom().isAllPass)
		{
			EXMainServer.playerRuleMgr.conditionEx(PlayerRuleManager.TIAN_HU, entity);
			entity.room.broadCastToServer(entity.playerid, "deal", null);

			// Pending tips stop the state here before drawCard is added to the hand, so the card
			// stays in drawCard.
			if (entity.getRoom().tipMap.size() != 0)
			{
				// If a rule has already moved the machine into EXPlayerDrawTipState, it is left
				// there instead of paused.
				if (!(entity.stateMachine.curState instanceof EXPlayerDrawTipState))
					entity.stateMachine.changeState(Global.getState(PlayerPauseState.class));
				return;
			}
		}
		entity.getRoom().isTianHu = false;
		EXMainServer.playerRuleMgr.conditionEx(PlayerRuleManager.DEAL_TI, entity);
		EXMainServer.playerRuleMgr.conditionEx(PlayerRuleManager.DEAL_KAN, entity);
		int drawCard = entity.drawCard;
		// Cleared before use so a repeated call cannot add the same card twice; zero means there
		// is no card to add.
		entity.drawCard = 0;
		if (drawCard != 0)
		{
			entity.cardInhand.add(drawCard);
			// The hand is kept sorted after each insert.
			Collections.sort(entity.cardInhand);
			ITObject param = new TObject();
			param.putInt("card", drawCard);
			param.putInt("seat", entity.room.activeSeat);
			entity.room.broadCastToClient(0, "821", param);
			entity.getRoom().getPlayBack().addAddCardCommand(entity.room.activeSeat, drawCard);
		}

		entity.stateMachine.changeState(Global.getState(EXPlayerDiscardState.class));
	}

	public static void timer(EXPlayer owner)
	{
		TPServer.me().getTimerPool().schedule(new Runnable()
		{

			@Override
			public void run()
			{
				// The timer can outlive the room: a null or destroyed room stops the callback
				// before any rule runs.
				if (owner.room == null)
				{
					Global.logger.error("EXPlayerDiscardState room is null");
					return;
				}
				if (owner.room.isDestroy)
					return;
				// Rule checks and the state change run through the room's queue rather than on the
				// timer-pool thread.
				owner.room.enqueueRunnable(new Runnable()
				{

					@Override
					public void run()
					{
						EXMainServer.playerRuleMgr.conditionEx(PlayerRuleManager.DEAL_TI, owner);
						owner.stateMachine.toNextState();
					}
				});

			}
		}, 1500, TimeUnit.MILLISECONDS);
	}

}
