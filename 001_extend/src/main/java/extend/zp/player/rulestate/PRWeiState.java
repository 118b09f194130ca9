/*
 * Records a wei of the card at player.opCard index 0, using op type 5 instead of 4 when the card
 * is in chouPongSet, then broadcasts it and runs the after-action rules. toNextState ends the
 * round as a draw on an empty deck. Otherwise it either passes control back to the room or sends
 * the player to discard, depending on tiCount.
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
    Logger logger = Logger.getLogger(this.getClass());

    @Override
    public void enter(EXPlayer player) {
        int[] weiGroup = new int[3];
        int card = player.opCard.getInt(0);
        weiGroup[0] = card;
        weiGroup[1] = card;
        weiGroup[2] = card;
        player.weiGroup.add(weiGroup);

        int type=4;
        // Only cards in chouPongSet switch to type 5, and only type 4 is written to Redis below.
        if(player.chouPongSet.contains(card)){
            type = 5;
        }
        logger.info("jefe chouwei,player:"+player +",seat:"+player.seat+",room:"+player.room +",card:"+card+",type:"+type);


        // 入库恋龙对
        // 恋龙对判断 偎
        if (type == 4) {
            // The hash key joins "p" with the room and its round, the field is "type,card" such as
            // "4,7", and the value is the card as text.
            Redis.use("group1_db5").hset("p" + player.room + player.room.round, type + "," + card, card + "");
        }

        player.opCardList.add(new OpCard(type, card, card, card, Paixing.caclHuxi(type, card)));

        ITArray opcard = TArray.newInstance();
        opcard.addInt(card);
        opcard.addInt(card);
        EXMainServer.gameCtr.actionCard(player, card, card, type, player.seat, opcard);

        //抬放偎后跑哪8种情况
        EXMainServer.playerRuleMgr.condition(PlayerRuleManager.AFTER_ACTION, player);

    }

    @Override
    public void exit(EXPlayer player) {
    }

    @Override
    public void toNextState(EXPlayer player) {
        player.isTingHu = false;

        if (player.getRoom().card.getCount() == 0) {
            player.getRoom().liuju = true;
            player.getRoom().liujuNum++;
            player.getRoom().endGame();
            return;
        }
        // Above 1, one tiCount is used up and the player waits while the room steps on; for
        // example, 2 becomes 1. At 1 or less the player goes to discard.
        if (player.tiCount > 1) {
            player.tiCount--;
            player.stateMachine.changeState(Global.getState(PlayerWaitState.class));
            player.room.stateMachine.changeState(Global.getState(EXRoomSetpState.class));
        } else
            player.stateMachine.changeState(Global.getState(EXPlayerDiscardState.class));
    }

    @Override
    public void execute(EXPlayer player, String event, int type, Object value) {

    }
}
