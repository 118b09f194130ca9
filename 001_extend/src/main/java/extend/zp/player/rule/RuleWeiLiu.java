/*
 * Decides whether a player may turn an existing wei or ti group into a four-card liu group, and
 * offers that as a tip of op 7. The length of the tip's opcard selects the follow-up state.
 * condition first checks the drawn card against the wei groups. Right after a chi, pong, wei,
 * draw-pong or draw-chi state, it then offers four-card tips for every ti group and a three-card
 * tip for a matching wei group. action reads the tip back through player.actionTip: four cards
 * lead to PRDealLiuState and three to PRWeiLiuState.
 */
package extend.zp.player.rule;

import com.game.Global;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.util.Logger;

import extend.zp.EXPlayer;
import extend.zp.player.rulestate.PRChiState;
import extend.zp.player.rulestate.PRDealLiuState;
import extend.zp.player.rulestate.PRDrawChiState;
import extend.zp.player.rulestate.PRDrawPongState;
import extend.zp.player.rulestate.PRPongState;
import extend.zp.player.rulestate.PRWeiLiuState;
import extend.zp.player.rulestate.PRWeiState;
import extend.zp.tip.IRuleBase;
import extend.zp.tip.Tip;
import extend.zp.uitl.CardUtil;

public class RuleWeiLiu implements IRuleBase {
    Logger logger = Logger.getLogger(this.getClass());
    /**
     * 是否抢龙
     */
    public boolean qlflag = false;

    @Override
    public boolean condition(EXPlayer player) {
        //死摆不能补偎
        if (player.isDeadPut) {
            return false;
        }

        int eventCard = player.drawCard;
        logger.info("jefe weiliu wincard:" + player.winCard);
        logger.info("jefe weiliu rreventCard:" + eventCard);
        logger.info("jefe weiliu player.weiGroup:" + player.weiGroup.size());
        logger.info("jefe weiliu player.KAN:" + player.kanGroup.size());
        logger.info("jefe weiliu CardUtil.cardNum:" + CardUtil.cardNum(eventCard, player.cardInhand));
        logger.info("jefe weiliu player.cardInhand:" + player.cardInhand);
        // Outside the wei state, a drawn card equal to any wei group's card is enough for a
        // three-card tip; the first match returns, so at most one such tip is added here.
        if (!(player.stateMachine.curState instanceof PRWeiState)) {
            for (int i = 0; i < player.weiGroup.size(); i++) {
                if (eventCard == player.weiGroup.get(i)[0]) {
                    ITArray opcard = TArray.newInstance();
                    opcard.addInt(eventCard);
                    opcard.addInt(eventCard);
                    opcard.addInt(eventCard);

                    Tip tip = new Tip(eventCard, opcard, 7, this, 7);
                    player.tipMgr.addTip(tip);
                    return true;
                }
            }
        }

        // Stays false unless a ti tip is added, because every wei tip below returns true directly.
        boolean flag = false;

        //吃碰偎提后才能加龙
        if (player.stateMachine.curState instanceof PRChiState
                || player.stateMachine.curState instanceof PRPongState
                || player.stateMachine.curState instanceof PRWeiState
                || player.stateMachine.curState instanceof PRDrawPongState
                || player.stateMachine.curState instanceof PRDrawChiState) {
            //加提
            if (player.tiGroup.size() > 0) {
                for (int i = 0; i < player.tiGroup.size(); i++) {
                    // eventCard is overwritten with each ti card, so after this loop the wei check
                    // below compares against the last ti group's card rather than the drawn card.
                    eventCard = player.tiGroup.get(i)[0];
                    logger.info("jefe weitiliuaaaeventCard:" + eventCard);

                    ITArray opcard = TArray.newInstance();
                    opcard.addInt(eventCard);
                    opcard.addInt(eventCard);
                    opcard.addInt(eventCard);
                    opcard.addInt(eventCard);

                    Tip tip = new Tip(eventCard, opcard, 7, this, 7);
                    player.tipMgr.addTip(tip);
                    qlflag = true;
                    flag = true;
                }
            }

            for (int i = 0; i < player.weiGroup.size(); i++) {
                // Example: a wei group of card 12, exactly one 12 in hand and event card 12 give a
                // three-card tip and return true; two copies in hand fail this test but are still
                // caught by the hand scan below.
                if (eventCard == player.weiGroup.get(i)[0] && CardUtil.cardNum(eventCard, player.cardInhand) == 1) {
                    ITArray opcard = TArray.newInstance();
                    opcard.addInt(eventCard);
                    opcard.addInt(eventCard);
                    opcard.addInt(eventCard);

                    Tip tip = new Tip(eventCard, opcard, 7, this, 7);
                    player.tipMgr.addTip(tip);
                    return true;
                }


                // 摸牌补龙
                for (int j = 0; j < player.cardInhand.size(); j++) {
                    if (player.cardInhand.get(j).intValue() == player.weiGroup.get(i)[0]) {
                        eventCard = player.cardInhand.get(j).intValue();

                        ITArray opcard = TArray.newInstance();
                        opcard.addInt(eventCard);
                        opcard.addInt(eventCard);
                        opcard.addInt(eventCard);

                        Tip tip = new Tip(eventCard, opcard, 7, this, 7);
                        player.tipMgr.addTip(tip);

                        return true;
                    }
                }
            }
        }


        logger.info("jefe weiliu end" + player.tiGroup);
        return flag;
    }


    @Override
    public void action(EXPlayer player) {
        // A ti tip carries four cards and a wei tip three, so the length alone tells which path
        // was chosen; size 4 leads to PRDealLiuState.
        qlflag = player.actionTip.opcard.size() == 4;
        logger.info("jefe weiliu action" + qlflag);
        if (qlflag) {
            //删除原先碰 加入抢龙
            qlflag = false;
            player.stateMachine.changeState(Global.getState(PRDealLiuState.class));
        } else {
            player.stateMachine.changeState(Global.getState(PRWeiLiuState.class));
        }
    }
}
