/*
 * Carries out a four-card liu action for the action tip's card. It finds the kan, ti or wei group
 * holding that card and replaces it with a four-card liu group and a matching op-7 entry in
 * opCardList. It then broadcasts the action and reruns the after-action rules. toNextState ends
 * the round as a draw when the deck is empty; otherwise, after one second, it returns the player
 * to waiting and moves the room to its step state.
 */
package extend.zp.player.rulestate;

import com.game.Global;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateBase;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.util.Logger;
import com.jalderen.permanent.TPServer;

import extend.zp.EXMainServer;
import extend.zp.EXPlayer;
import extend.zp.OpCard;
import extend.zp.PlayerRuleManager;
import extend.zp.room.state.EXRoomSetpState;
import extend.zp.uitl.CardUtil;
import extend.zp.uitl.Paixing;

import java.util.concurrent.TimeUnit;

public class PRDealLiuState extends StateBase<EXPlayer> {
    Logger logger = Logger.getLogger(this.getClass());

    @Override
    public void enter(EXPlayer player) {
        // 进入抢龙状态
        player.kongCount++;
        
        ITArray opcard = TArray.newInstance();
        int eventCard = player.actionTip.card;
        logger.info("jefe PRDealLiuState :" + eventCard);


        //删除原先碰 加入抢龙
        for (int i = 0; i < player.kanGroup.size(); i++) {
            if (eventCard == player.kanGroup.get(i)[0]) {
                // Only in this branch is the drawn card moved to winCard and drawCard cleared.
                player.winCard = player.drawCard;
                player.drawCard = 0;

                player.kanGroup.remove(i);
                // The old op-3 entry is removed before the op-7 entry is added, so opCardList does
                // not list both for the same card.
                CardUtil.removeOpcard(player.opCardList, new OpCard(3, eventCard, eventCard, eventCard, 0));

                int[] liuGroup = new int[4];
                liuGroup[0] = eventCard;
                liuGroup[1] = eventCard;
                liuGroup[2] = eventCard;
                liuGroup[3] = eventCard;
                player.liuGroup.add(liuGroup);

                player.opCardList.add(new OpCard(7, eventCard, eventCard, eventCard, Paixing.caclHuxi(7, eventCard), false, 3, eventCard));

                break;
            }
        }

        //手中已有
        for (int i = 0; i < player.tiGroup.size(); i++) {
            if (eventCard == player.tiGroup.get(i)[0]) {
                player.tiGroup.remove(i);
                CardUtil.removeOpcard(player.opCardList, new OpCard(7, eventCard, eventCard, eventCard, 0));

                int[] liuGroup = new int[4];
                liuGroup[0] = eventCard;
                liuGroup[1] = eventCard;
                liuGroup[2] = eventCard;
                liuGroup[3] = eventCard;
                player.liuGroup.add(liuGroup);

                //加入到吃碰Map
                player.opCardList.add(new OpCard(7, eventCard, eventCard, eventCard, Paixing.caclHuxi(7, eventCard), false, 2, eventCard));

                break;
            }
        }
        for (int i = 0; i < player.weiGroup.size(); i++) {
            // Requires exactly one copy in hand, the same test RuleWeiLiu uses; that copy is taken
            // out of cardInhand so it is not counted both in hand and in the liu group.
            if (eventCard == player.weiGroup.get(i)[0] && CardUtil.cardNum(eventCard, player.cardInhand) == 1 ) {
                player.weiGroup.remove(i);
                CardUtil.removeOpcard(player.opCardList, new OpCard(4, eventCard, eventCard, eventCard, 0));
                CardUtil.removeCard(player.cardInhand, eventCard, 1);

                int[] liuGroup = new int[4];
                liuGroup[0] = eventCard;
                liuGroup[1] = eventCard;
                liuGroup[2] = eventCard;
                liuGroup[3] = eventCard;
                player.liuGroup.add(liuGroup);

                player.opCardList.add(new OpCard(7, eventCard, eventCard, eventCard, Paixing.caclHuxi(7, eventCard), false, 3, eventCard));

                break;
            }
        }
        opcard.addInt(eventCard);
        opcard.addInt(eventCard);
        opcard.addInt(eventCard);
        opcard.addInt(eventCard);
        // Broadcast with the player's own seat as source and a four-card opcard, after all groups
        // have been updated.
        EXMainServer.gameCtr.actionCard(player, eventCard, eventCard, 7, player.seat, opcard);

        // 抬放偎后跑哪8种情况
        EXMainServer.playerRuleMgr.condition(PlayerRuleManager.AFTER_ACTION, player);
        //死摆手牌加入吃碰区
        player.handleDeadPut();
    }


    @Override
    public void toNextState(EXPlayer player) {
        //抢龙马上轮到我 不是天胡不是点炮 清除
        player.getRoom().isTianHu = false;
        //荒庄 流局
        if (player.getRoom().card.getCount() == 0) {
            player.getRoom().liuju = true;
            player.getRoom().liujuNum++;
            player.getRoom().endGame();
            return;
        }

        //延迟1秒
        timer(player);
    }


    /**
     * Waits one second on the timer pool, then hands the state changes to the room's runnable
     * queue instead of running them on the timer thread; a room destroyed in the meantime is
     * skipped.
     */
    public static void timer(EXPlayer owner) {
        TPServer.me().getTimerPool().schedule(new Runnable() {
            @Override
            public void run() {
                if (owner.room.isDestroy) {
                    return;
                }
                owner.room.enqueueRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // The player goes to waiting first, then the room advances to its step
                        // state.
                        owner.stateMachine.changeState(Global.getState(PlayerWaitState.class));
                        owner.room.stateMachine.changeState(Global.getState(EXRoomSetpState.class));
                    }
                });
            }
        }, 1l, TimeUnit.SECONDS);
    }

}
