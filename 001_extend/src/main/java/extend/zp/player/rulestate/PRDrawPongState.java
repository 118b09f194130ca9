/*
 * Carries out a pong of the card the active-seat player just drew. The drawer is set to waiting,
 * the turn moves to the ponging player, and the three-card pong group and an op-2 entry are
 * recorded. The action is then broadcast with the drawer's seat as source. toNextState waits while
 * room tips are pending, may run the TI_LIU or WEI_LIU rules once under the isGuoliu guard, then
 * sends the player to discard.
 */
package extend.zp.player.rulestate;

import com.game.Global;
import com.game.player.state.PlayerPauseState;
import com.game.player.state.PlayerWaitState;
import com.game.state.StateBase;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.util.Logger;

import extend.zp.EXMainServer;
import extend.zp.EXPlayer;
import extend.zp.EXRoom;
import extend.zp.OpCard;
import extend.zp.PlayerRuleManager;
import extend.zp.player.state.EXPlayerDiscardState;
import extend.zp.player.state.EXPlayerDrawTipState;
import extend.zp.uitl.CardUtil;
import extend.zp.uitl.Paixing;

public class PRDrawPongState extends StateBase<EXPlayer> {
    Logger logger = Logger.getLogger(this.getClass());

    @Override
    public void enter(EXPlayer player) {
        logger.info("jefe PRDrawPongState: enter");
        EXRoom room = (EXRoom) player.room;
        player.isDiHu = false;

        // The drawer is looked up before changeActiveSeat, since afterwards activeSeat points at
        // this player.
        EXPlayer target = (EXPlayer) room.playerMapBySeat.get(player.room.activeSeat);
        target.stateMachine.changeState(Global.getState(PlayerWaitState.class));
        //被碰牌的座位
        int fromseat = target.seat;
        EXMainServer.gameCtr.changeActiveSeat(room, player.seat);

        int[] pongGroup = new int[3];
        // Read before target.drawCard is cleared.
        int card = target.drawCard;
        pongGroup[0] = card;
        pongGroup[1] = card;
        pongGroup[2] = card;
        target.drawCard = 0;

        int haoCard = 0;
        //点提
        if (CardUtil.cardNum(card, player.cardInhand) >= 2) {
            CardUtil.removeCard(player.cardInhand, card, 2);
            // Example: a chow {3,4,5} with card 4 gives haoCard 4, while card 3 leaves haoCard 0.
            for(int i=0;i<player.chowGroup.size();i++){
                int temp[] = player.chowGroup.get(i);
                if (temp[1] == card) {
                    haoCard = card;
                    break;
                }
            }

        } else {
            //摸牌提
            for (int i = 0; i < player.kanGroup.size(); i++) {
                if (card == player.kanGroup.get(i)[0]) {

                    player.kanGroup.remove(i);
                    CardUtil.removeOpcard(player.opCardList, new OpCard(3, card, card, card, 0));
                    player.cardInhand.add(card);
                    player.notPutSet.add(card);

                    haoCard = card;
                    break;
                }
            }
        }
        player.pongGroup.add(pongGroup);
        player.isTingHu = false;

        // haoCard 0 means neither branch found a linked group, so the plain op-2 entry is used;
        // otherwise the extra fields carry 4 and haoCard.
        if (haoCard == 0) {
            player.opCardList.add(new OpCard(2, card, card, card, Paixing.caclHuxi(2, card)));
        } else {
            player.opCardList.add(new OpCard(2, card, card, card, Paixing.caclHuxi(2, card), false, 4, haoCard));
        }

        ITArray opcard = TArray.newInstance();
        opcard.addInt(card);
        opcard.addInt(card);

        EXMainServer.gameCtr.actionCard(player, card, card, 2, fromseat, opcard);

        // 抬放偎后跑哪8种情况
        EXMainServer.playerRuleMgr.condition(PlayerRuleManager.AFTER_ACTION, player);
        //死摆手牌加入吃碰区
        player.handleDeadPut();
    }

    @Override
    public void exit(EXPlayer player) {
    }


    @Override
    public void toNextState(EXPlayer player) {
        logger.info("jefe PRDrawPongState:");
        // Any pending room tip stops the turn here; the player is paused unless already in
        // EXPlayerDrawTipState.
        if (player.getRoom().tipMap.size() != 0) {
            if (!(player.stateMachine.curState instanceof EXPlayerDrawTipState)) {
                player.stateMachine.changeState(Global.getState(PlayerPauseState.class));
            }
            return;
        }


        // isGuoliu is set after TI_LIU, so the WEI_LIU check below is skipped whenever TI_LIU has
        // already run.
        if (player.tiGroup.size() > 0 && !player.isGuoliu) {
            EXMainServer.playerRuleMgr.conditionEx(PlayerRuleManager.TI_LIU, player);
            player.isGuoliu = true;
        }
        boolean flags = false;

         // flags becomes true if any card in hand equals any wei group's card.
         for (int i = 0; i < player.weiGroup.size(); i++) {
             for (int j = 0; j < player.cardInhand.size(); j++) {
                if ( player.cardInhand.get(j).intValue() == player.weiGroup.get(i)[0]) {
                     flags = true;
                }

            }

        }

        if (flags && !player.isGuoliu) {
            EXMainServer.playerRuleMgr.conditionEx(PlayerRuleManager.WEI_LIU, player);
            player.isGuoliu = true;
        }
        // Reached on every path that found no pending tips.
        player.stateMachine.changeState(Global.getState(EXPlayerDiscardState.class));
    }


    /**
     * Returns 1 if some value occurs exactly four times and -1 otherwise, by counting each element
     * against all others; {6,6,6,6,2} gives 1, {6,6,6,2} gives -1. Elements must be non-null, and
     * a value seen five times does not count.
     */
    public int duplicate(Integer[] numbers) {
        Integer[] res = numbers.clone();
        for (int i = 0; i < res.length; i++) {
            int f = 0;
            for (int j = 0; j < res.length; j++) {
                if (res[i].equals(res[j])) {
                    f++;
                }

            }
            if (f == 4) {
                return 1;
            }

        }
        return -1;
    }

    @Override
    public void execute(EXPlayer player, String event, int type, Object value) {

    }
}
