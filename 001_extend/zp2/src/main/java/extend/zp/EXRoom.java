/*
 * Runs one card-game room on top of the shared Room base: it fills in default config values,
 * builds the room's own draw rule lists, and keeps the round state that player states and rules
 * read and change. Players' claim actions arrive through addAction; checkAction and
 * isWeightestAction hold them back while any other player's open tip could outrank them. Then
 * either the active player's state machine moves on (everyone passed) or the queued actions run.
 * On a win, caclScore totals the winner's hand, addScore moves points from every other player to
 * the winner, and win ends the game. clear resets the per-round fields for the next round.
 */
package extend.zp;

import com.game.Global;
import com.game.Util;
import com.game.data.Player;
import com.game.data.Room;
import com.game.player.state.PlayerWaitState;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TDataWrapper;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.util.Logger;

import extend.zp.player.rule.RuleDrawChi;
import extend.zp.player.rule.RuleLiu;
import extend.zp.player.rule.RuleWei;
import extend.zp.player.rule.RuleWeiHu;
import extend.zp.player.rule.RuleWeiLiu;
import extend.zp.player.rule.RuleWin;
import extend.zp.player.state.EXPlayerDisCardTipState;
import extend.zp.player.state.EXPlayerDrawTipState;
import extend.zp.tip.Action;
import extend.zp.tip.IRuleBase;
import extend.zp.tip.TipManager;
import extend.zp.uitl.CardUtil;
import extend.zp.uitl.Paixing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class EXRoom extends Room {
	
    /**
     * Open tips that players have not yet answered, keyed by an integer. isAllPass needs this map
     * to be empty, and isWeightestAction compares each tip's highest weight with the queued
     * action.
     */
    public Map<Integer, TipManager> tipMap;
    /**
     * Claim actions waiting to run. Every entry shares the same tip weight, which is the highest
     * weight queued so far. checkAction clears the list after running it.
     */
    public List<Action> actionList;

    public RoomCard card;
    Logger logger = Logger.getLogger(this.getClass());
    /**
     * Sent as the active card on reconnect when the active player's drawCard is 0.
     */
    public int activeCard;//主动操作的牌
    public int drawCard;//摸起来的牌
    public int currenDiscardSeat;
    public int lastDiscardSeat;
    public int winSeat;
    public int winCount = 0;//胡牌次数
    public boolean liuju = false;//流局
    public int liujuNum = 0;//流局加底
    public boolean isAllPass = false;
    /**
     * isTianHu and isDiHu start true and clear() sets them back to true each round. isDiHu is sent
     * to reconnecting clients as "discard" 0.
     */
    public boolean isTianHu = true;
    public boolean isDiHu = true;
    public int piaoCount = 0;
    public boolean hh = false;
    public boolean dh = false;
    public boolean hw = false;
    public boolean wh = false;
    public boolean hd = false;
    public boolean wd = false;
    public boolean jhd = false;
    public boolean dhdf = false;
    
    public int step;
    
    /**
     * Both discard records are emptied in clear().
     */
    public HashSet<Integer> throwCardsSet;
    public ArrayList<Integer> throwCardsList; //出牌记录
    public int typeface = 1;
    /**
     * Each player's submitted card arrangement, keyed by the seat number as a string. clear()
     * replaces it with a fresh empty object.
     */
    public ITObject paiXing;//玩家摆牌
    public int adminSeat;

    public EXRoom(String roomid,Map<String, String> redis_room_map)
    {
        super(roomid,redis_room_map);

        card = new RoomCard(this);
        tipMap = new HashMap<Integer,TipManager>();
        actionList = new ArrayList<Action>();
        paiXing = TObject.newInstance();
        throwCardsSet = new HashSet<Integer>();
        throwCardsList = new ArrayList<Integer>();
        
        isEntrust = true;
        
        // Each of these flags is true when its key is absent or set to 0. dhdf is the reverse:
        // true only for a present, non-zero value.
        hh = config.containsKey("hh") ? config.getInt("hh") == 0 : true;
        dh = config.containsKey("dh") ? config.getInt("dh") == 0 : true;
        hw = config.containsKey("hw") ? config.getInt("hw") == 0 : true; 
        wh = config.containsKey("wh") ? config.getInt("wh") == 0 : true;
        hd = config.containsKey("hd") ? config.getInt("hd") == 0 : true; 
        wd = config.containsKey("wd") ? config.getInt("wd") == 0 : true; 
        jhd = config.containsKey("jhd") ? config.getInt("jhd") == 0 : true; 
        dhdf = config.containsKey("dhdf") ? config.getInt("dhdf") != 0 : false;
        adminSeat = 0;
        
        // Missing keys are written into config with defaults, so the later config.getInt calls
        // (kawai, hao_config, ming_tang, zhuang_di_hu and others) find a value.
        if (!config.containsKey("mode"))
        {
            config.putInt("mode", 2);
        }
        if (!config.containsKey("tun"))
        {
            config.putInt("tun", 0);
        }
        if (!config.containsKey("tun"))
        {
            config.putInt("tun", 0);
        }
        if (!config.containsKey("fengding"))
        {
            config.putInt("fengding", 0);
        }
        if (!config.containsKey("tuanyuan"))
        {
            config.putInt("tuanyuan", 0);
        }
        if (!config.containsKey("tuanyuan"))
        {
            config.putInt("tuanyuan", 0);
        }
        if (!config.containsKey("hanghangxi"))
        {
            config.putInt("hanghangxi", 0);
        }
        if (!config.containsKey("shuahou"))
        {
            config.putInt("shuahou", 0);
        }
        if (!config.containsKey("shuahou"))
        {
            config.putInt("shuahou", 0);
        }
        if (!config.containsKey("huangfan"))
        {
            config.putInt("huangfan", 0);
        }
        if (!config.containsKey("jiaxingxing"))
        {
            config.putInt("jiaxingxing", 0);
        }
        if (!config.containsKey("tinghu"))
        {
            config.putInt("tinghu", 0);
        }
        if (!config.containsKey("siqi"))
        {
            config.putInt("siqi", 0);
        }
        if (!config.containsKey("duizifu"))
        {
            config.putInt("duizifu", 0);
        }
        if (!config.containsKey("yuan"))
        {
            config.putInt("yuan", 0);
        }
        if (!config.containsKey("back"))
        {
            config.putInt("back", 0);
        }
        if (!config.containsKey("tianhu"))
        {
            config.putInt("tianhu", 0);
        }
        if (!config.containsKey("dihu"))
        {
            config.putInt("dihu", 0);
        }
        if (!config.containsKey("haihu"))
        {
            config.putInt("haihu", 0);
        }
        if (!config.containsKey("qupai"))
        {
            config.putInt("qupai", 0);
        }
        if (!config.containsKey("kawai"))
        {
            config.putInt("kawai", 0);
        }
        if(!config.containsKey("first_rand_zhuang")){
            config.putBoolean("first_rand_zhuang",false);
        }
        if (!config.containsKey("hao_config"))
        {
            config.putInt("hao_config", 0);
        }
        if (!config.containsKey("hao_jiabei"))
        {
            config.putInt("hao_jiabei", 0);
        }
        if (!config.containsKey("ming_tang"))
        {
            config.putInt("ming_tang", 0);
        }
        // The field keeps a copy of the config value. When the key is absent, both become 1.
        if (!config.containsKey("xi_pai_score")) {
            config.putInt("xi_pai_score", 1);
            xi_pai_score = 1;
        } else {
            xi_pai_score = config.getInt("xi_pai_score");
        }
        // When the key is present, the field is read back as an int. When it is absent, the field
        // is set to 1.
        if (!config.containsKey("an_chou_score")) {
            config.putFloat("an_chou_score", 0);
            an_chou_score = 1;
        }else{
            an_chou_score = config.getInt("an_chou_score");
        }
        if (!config.containsKey("xi_pai")) {
            config.putBoolean("xi_pai",false);
        }
        if (!config.containsKey("zhuang_di_hu")) {
            config.putInt("zhuang_di_hu", 0);
        }
        logger.info("zp kawai:"+config.getInt("kawai"));
        // A HashMap copy of the server-wide rule map. Replacing the DRAW_SELF and DRAW entries
        // below changes only this room's map. The lists under every other key are the same objects
        // as in the shared map.
        Map<Integer, List<IRuleBase>> ruleMap = new HashMap<Integer, List<IRuleBase>>(EXMainServer.playerRuleMgr.ruleMap);
        // With kawai 0, the self-draw check holds only RuleWei, and the draw list is Win, DrawChi,
        // WeiHu, WeiLiu in that order. With any other value, the self-draw list is empty and the
        // draw list is Win, DrawChi, Liu, Wei, WeiLiu.
        if(config.getInt("kawai")==0){
            List<IRuleBase> drawSelfRuleList = new ArrayList<IRuleBase>();
            drawSelfRuleList.add(new RuleWei());
            ruleMap.put(PlayerRuleManager.DRAW_SELF, drawSelfRuleList);
            List<IRuleBase> drawRuleList = new ArrayList<IRuleBase>();
            drawRuleList.add(new RuleWin());
            drawRuleList.add(new RuleDrawChi());
            drawRuleList.add(new RuleWeiHu());
            drawRuleList.add(new RuleWeiLiu());
            ruleMap.put(PlayerRuleManager.DRAW, drawRuleList);
        }else{
            List<IRuleBase> drawSelfRuleList = new ArrayList<IRuleBase>();
            ruleMap.put(PlayerRuleManager.DRAW_SELF, drawSelfRuleList);
            List<IRuleBase> drawRuleList = new ArrayList<IRuleBase>();
            drawRuleList.add(new RuleWin());
            drawRuleList.add(new RuleDrawChi());
            drawRuleList.add(new RuleLiu());
            drawRuleList.add(new RuleWei());
            drawRuleList.add(new RuleWeiLiu());
            ruleMap.put(PlayerRuleManager.DRAW, drawRuleList);
        }
        // The rule map is registered under this room instance, so rule lookups for this room use
        // these lists.
        EXMainServer.playerRuleMgr.roomRuleMap.put(this, ruleMap);
    }

    /**
     * Checks and stores a player's card arrangement. The submitted cards must be the same multiset
     * as the hand plus every laid-out (pailie) group. If they differ, the player gets event "3005"
     * with an empty object and the previous arrangement stays. If they match, the arrangement is
     * saved under the seat and recorded in the playback.
     */
    public void changePaiXing(EXPlayer player,ITObject params)
    {
        ITArray paixing = params.getTArray("card_list");
        // A missing card_list counts as an empty arrangement. That only matches when the player
        // holds no hand cards and no pailie groups.
        if( paixing == null){
            paixing = TArray.newInstance();
        }

        // 牌型摆放操作
        ArrayList<Integer> tmpCardList = new ArrayList<>();
        for (int i = 0; i < paixing.size(); i++) {
            TDataWrapper card = paixing.get(i);
            TObject map = (TObject)card.getObject();
            tmpCardList.add(map.getInt("card"));
        }
        // Both lists are sorted so that equals compares them as multisets. For example, submitted
        // [5,3,3] and held [3,5,3] both become [3,3,5] and match.
        Collections.sort(tmpCardList);
        ArrayList<Integer> tmpHandCardList = new ArrayList<>();
        tmpHandCardList.addAll(player.cardInhand);
        // A type 3 group with pailie set counts its three cards as hand cards.
        for (OpCard opCard : player.opCardList) {
            if (opCard.type == 3 && opCard.pailie) {
                tmpHandCardList.add(opCard.card1);
                tmpHandCardList.add(opCard.card2);
                tmpHandCardList.add(opCard.card3);
            }
        }
        // A type 7 group with pailie set adds four entries to the expected list.
        for (OpCard opCard : player.opCardList) {
            if (opCard.type == 7 && opCard.pailie) {
                tmpHandCardList.add(opCard.card1);
                tmpHandCardList.add(opCard.card2);
                tmpHandCardList.add(opCard.card3);
                tmpHandCardList.add(opCard.card3);
            }
        }
        Collections.sort(tmpHandCardList);
        if (!tmpCardList.equals(tmpHandCardList)) {//手牌不一致
            ITObject param = new TObject();
            player.sendEvent("3005",param);
            return;
        }
        
        // Stored under the seat as a string key, the same key that getReloadInfo reads back.
        paiXing.putTArray(player.seat + "", paixing);
        ITObject cmdData = TObject.newInstance();
        cmdData.putTArray("card_list", paixing);
        getPlayBack().addCommand("ChangePaiXing", player.seat, cmdData);
    }

    /**
     * Keeps only the highest-weight actions. Example: with weight 2 queued, a weight 3 action
     * replaces the list, another weight 3 is appended, and a weight 1 is dropped. Every call,
     * including one that drops the action, goes on to checkAction.
     */
    public void addAction(Action action)
    {
        if(actionList.size()==0)
        {
            actionList.add(action);
        }
        else
        {
            if(action.tip.weight > actionList.get(0).tip.weight)//权重大的覆盖权重小的
            {
                actionList.clear();
                actionList.add(action);
            }
            else if(action.tip.weight==actionList.get(0).tip.weight)
            {
                actionList.add(action);
            }
        }

        checkAction();
    }

    /**
     * Does nothing while another player's open tip could still outrank the queue. Once nothing is
     * pending, there are two outcomes. If no action and no tip is left, the active player's state
     * machine advances. Otherwise every queued action runs in insertion order and the list is
     * emptied.
     */
    public void checkAction()
    {
        if( !isWeightestAction() )
        {
            return;
        }

        if(isAllPass())
        {
            isAllPass = true;

            // The active player is looked up by activeSeat, so activeSeat must point at a seated
            // player whenever everyone passes.
            Player activePlayer = playerMapBySeat.get(activeSeat);

            activePlayer.stateMachine.toNextState(); //直接调用下一个状态
        }
        else
        {
            for(Action action : actionList)
            {
                action.run();
            }
            actionList.clear();
        }
    }

    public boolean isAllPass()
    {
        return actionList.size()==0 && tipMap.size()==0;
    }

    /**
     * Returns false when nothing is queued but tips are still open, so the room keeps waiting. Any
     * other seat's tip whose highest weight is equal to or above the queued weight also returns
     * false. Example: queued weight 3 against another tip's best of 3 waits, while 4 against 3
     * goes ahead.
     */
    public boolean isWeightestAction()
    {
        if( isAllPass() )
        {
            return true;
        }

        if( actionList.size()==0 )
        {
            return false;
        }

        Action curaction = actionList.get(0);

        for(Map.Entry<Integer,TipManager> entry : tipMap.entrySet() )
        {
            TipManager tip = entry.getValue();
            // The acting player's own tip manager does not block its own action.
            if(curaction.player.seat == tip.owner.seat)
            {
                continue;
            }

            if(curaction.tip.weight > tip.getWeightest() )
            {
                continue;

            }
            else
            {
                return false;
            }
        }

        // Only reached when the queued action wins. Every other player still in a discard-tip or
        // draw-tip state is moved to the wait state before checkAction runs the actions.
        for(Map.Entry<Integer,Player> entry: playerMapById.entrySet())
        {
            Player player = entry.getValue();

            if(curaction.player.seat == player.seat)
            {
                continue;
            }

            if(player.stateMachine.curState instanceof EXPlayerDisCardTipState ||
                    player.stateMachine.curState instanceof EXPlayerDrawTipState)
            {
                player.stateMachine.changeState(Global.getState(PlayerWaitState.class));
            }
        }

        return true;
    }

    /**
     * Builds the reconnect snapshot for one player from the base info. The hand is rebuilt with
     * pailie type 7 groups as four copies of card1 and type 3 groups as three copies. Deck count,
     * seats, typeface, the discard flag and the player's saved arrangement are added. The active
     * card is the active player's drawCard when it is non-zero, otherwise the room's activeCard,
     * and 0 when no player sits at activeSeat.
     */
    public ITObject getReloadInfo(Player player){
        ITObject data = this.getReloadInfoEx(player);
        EXPlayer p = (EXPlayer)player;
        ArrayList<Integer> tempList = new ArrayList<Integer>();
        tempList.addAll(p.cardInhand);
        for(OpCard opcard: p.opCardList){
            if (opcard.type == 7 && opcard.pailie) {
                tempList.add(opcard.card1);
                tempList.add(opcard.card1);
                tempList.add(opcard.card1);
                tempList.add(opcard.card1);
            } else if (opcard.type == 3 && opcard.pailie) {
                tempList.add(opcard.card1);
                tempList.add(opcard.card1);
                tempList.add(opcard.card1);
            }
        }
        data.putTArray("hand_card",Util.toTArray(tempList));
        data.putInt("left_card",card.getCount());
        data.putInt("curren_outcard_seat",currenDiscardSeat);
        data.putInt("last_outcard_seat",lastDiscardSeat);
        data.putInt("typeface",typeface);
        data.putInt("discard", isDiHu ? 0 : 1);
        // This local shadows the paiXing field and holds only this seat's array. A seat with
        // nothing saved gets an empty array.
        ITArray paiXing = this.paiXing.getTArray(player.seat+"");
        if (paiXing == null) {
            paiXing = TArray.newInstance();
        }
        data.putTArray("card_list", paiXing);
        EXPlayer activePlayer = (EXPlayer) playerMapBySeat.get(activeSeat);
        if(activePlayer != null){
            if(activePlayer.drawCard != 0){
                data.putInt("acitve_card", activePlayer.drawCard);
            } else {
                data.putInt("acitve_card", this.activeCard);
            }
        } else {
            data.putInt("acitve_card",0);
        }

        return data;
    }

    /**
     * Shared part of the reconnect data: seats, playing flag, this player's notPutSet cards, and
     * one entry per player from EXPlayer.getReloadInfo. The self flag is true only for the
     * requesting seat.
     */
    public ITObject getReloadInfoEx(Player player)
    {

        ITObject data = new TObject();
        data.putInt("active_seat",activeSeat);
        data.putInt("banker_seat",bankerSeat);
        data.putBoolean("playing",isplaying);
        EXPlayer exPlayer = (EXPlayer) player;
        ITArray notPutArray = TArray.newInstance();

        for (Integer notPutCard : exPlayer.notPutSet) {
            notPutArray.addInt(notPutCard);
        }
        data.putTArray("notput", notPutArray);

        ITArray info_list = TArray.newInstance();

        boolean self = false;
        for(Map.Entry<Integer,Player> entry :playerMapById.entrySet())
        {
            EXPlayer tempPlayer = (EXPlayer) entry.getValue();
            // self is reset on every pass so that only the matching seat gets true.
            self=false;
            if(tempPlayer.seat == player.seat)
            {
                self=true;
            }

            info_list.addTObject(tempPlayer.getReloadInfo(self));
        }
        data.putTArray("info_list",info_list);

        return data;
    }

    /**
     * Adds score to the round_log entry for type, the round score and the total score. round_log
     * is expected to already hold an entry for type.
     */
    public void addScore(EXPlayer player,int score,int type)
    {
        player.score.round_log.put(type,player.score.round_log.get(type)+score);
        player.score.round_score += score;
        player.score.total_score += score;
    }

    /**
     * The winner collects from each other player: the caclScore result, plus the winner's piao and
     * the payer's piao when each is positive. When multipleScore of that amount exceeds the
     * payer's cur_hp, the payer instead loses cur_hp passed through reMultipleScore. Example:
     * cur_hp 10 with hpData times 2 gives 5. The winner gains the sum of all amounts paid.
     */
    public void addScore(EXPlayer destPlayer)
    {
        EXPlayer fromPlayer;

        int score = caclScore(destPlayer);

        int tmp_all_score = 0;

        for(Map.Entry<Integer,Player> entry :playerMapById.entrySet())
        {
            if(!entry.getKey().equals(destPlayer.playerid))
            {
                fromPlayer = (EXPlayer) entry.getValue();
                int temp_score = score;

                // A piao of 0 or below adds nothing.
                if(destPlayer.piao > 0 )
                {
                    temp_score += destPlayer.piao;
                }

                if(fromPlayer.piao > 0 )
                {
                    temp_score += fromPlayer.piao;
                }

                if(this.multipleScore(temp_score) > fromPlayer.hp.cur_hp)
                {
                    tmp_all_score +=this.reMultipleScore((int)fromPlayer.hp.cur_hp);
                    addScore(fromPlayer,-this.reMultipleScore((int)fromPlayer.hp.cur_hp),EXScore.WIN);
                }
                else
                {
                    tmp_all_score +=temp_score;
                    addScore(fromPlayer,-temp_score,EXScore.WIN);
                }
            }
        }
        // This loop only locates the winner's entry, so the winner is credited exactly once, with
        // the full collected total.
        for(Map.Entry<Integer,Player> entry :playerMapById.entrySet())
        {
            if(entry.getKey().equals(destPlayer.playerid))
            {
                addScore(destPlayer,tmp_all_score,EXScore.WIN);
            }
        }
    }

    /**
     * Scores a winning hand and stores the result in huXi, total_huxi and winScore. It also
     * changes the player's opCardList, kanGroup, mingtangList and winFan. huXi starts at 1 and
     * gathers group huxi and hao bonuses, while the red, big and small counters feed the
     * special-hand (MingTang) checks. The return value is huXi when no special hand applies.
     * Otherwise it is winFan plus kanXi, waiXi and haoXi.
     */
    public int caclScore(EXPlayer player)
    {
    	int redCard = 0; //红心数量
    	int bigCard = 0; //大牌数量
    	int smallCard = 0; //小牌数量
    	int huXi = 1;
    	int huXiNum = 0;
    	int kanXi = 0;
    	int haoXi = 0;
    	int waiXi = 0;
    	boolean isDuzi = true; //是否有独自,默认全部独自
        // For each ti group, its type 7 OpCard is removed, and each matching triple in handCard
        // becomes a kan group plus a pailie type 3 OpCard. The opCardList loop below therefore
        // counts these cards as type 3. Each ti group also adds 30 to huXi and haoXi, or 40 when
        // hao_config is non-zero.
        for (int i = 0; i < player.tiGroup.size(); i++) {
			int ti_card = player.tiGroup.get(i)[0];
			CardUtil.removeOpcard(player.opCardList, new OpCard(7, ti_card, ti_card, ti_card, 0));
	        for (OpCard opCard : player.handCard) {
	            if (opCard.card1 == opCard.card2 && opCard.card1 == opCard.card3 && opCard.card1 == ti_card) {
	            	int[] kanGroup = new int[3];
	            	kanGroup[0] = ti_card;
	            	kanGroup[1] = ti_card;
	            	kanGroup[2] = ti_card;
	            	player.kanGroup.add(kanGroup);
					player.opCardList.add(new OpCard(3, ti_card, ti_card, ti_card, Paixing.caclHuxi(3, ti_card), true,
							0, 0));
	            }
	        }
            if(config.getInt("hao_config")==0){
                huXi += 30;
                haoXi += 30;
            } else {
                huXi += 40;
                haoXi += 40;
            }
		}
        // Any leftover single cards rule out isDuzi and are counted as red, big or small one by
        // one.
        if (!player.handCardEx.isEmpty()) {
        	isDuzi = false;
            for (int card : player.handCardEx) {
                if (CardUtil.isRedCard(card)) {
                    redCard++;
                }
            	if (CardUtil.cardType(card) == 2) {
                    bigCard++;
                } else {
                    smallCard++;
                }
            }
        }
        // For each hand group, card1 and card2 are always counted, and card3 only for type 2.
        // isDuzi is lost on a type 1 pair with different cards or a type 2 triple that is not all
        // one card.
        for (OpCard opCard : player.handCard) {
        	if (opCard.huXi != 0) {
        		boolean flag = true; //暗摊不加胡息
        		// A triple of a card that is also a ti group adds no huxi here, since its ti bonus
        		// was already added above.
        		if (opCard.card1 == opCard.card2 && opCard.card1 == opCard.card3 && opCard.card1 != 0) {
        			for (int i = 0; i < player.tiGroup.size(); i++) {
        				int ti_card = player.tiGroup.get(i)[0];
        				if (ti_card == opCard.card1) {
        					flag = false;
        				}
        			}
        		}
        		if (flag) {
        			huXi += opCard.huXi;
                    huXiNum++;
        		}
        	}
        	// The hao bonus for hao 1 to 4 is 40/30/20/10 when hao_config is 0, and 50/40/30/20
        	// otherwise. Other hao values add nothing.
        	if (config.getInt("hao_config") == 0) {
	            if (opCard.hao == 1) {
	                huXi += 40;
	                haoXi += 40;
	            } else if (opCard.hao == 2) {
	                huXi += 30;
	                haoXi += 30;
	            } else if (opCard.hao == 3) {
	                huXi += 20;
	                haoXi += 20;
	            } else if (opCard.hao == 4) {
	                huXi += 10;
	                haoXi += 10;
	            }
        	} else {
        		if (opCard.hao == 1) {
	                huXi += 50;
	                haoXi += 50;
	            } else if (opCard.hao == 2) {
	                huXi += 40;
	                haoXi += 40;
	            } else if (opCard.hao == 3) {
	                huXi += 30;
	                haoXi += 30;
	            } else if (opCard.hao == 4) {
	                huXi += 20;
	                haoXi += 20;
	            }
        	}
        	if (CardUtil.isRedCard(opCard.card1)) {
        		redCard++;
        	}
        	if (CardUtil.isRedCard(opCard.card2)) {
        		redCard++;
        	}
        	if (CardUtil.cardType(opCard.card1) == 2) {
    			bigCard++;
    		} else {
    			smallCard++;
    		}
        	if (CardUtil.cardType(opCard.card2) == 2) {
    			bigCard++;
    		} else {
    			smallCard++;
    		}
        	if (opCard.type == 1) {
        		if (opCard.card1 != opCard.card2) {
        			isDuzi = false;
        		}
        	} else if (opCard.type == 2) {
        		if (opCard.card1 != opCard.card2 || opCard.card1 != opCard.card3) {
        			isDuzi = false;
        		}
        		if (CardUtil.isRedCard(opCard.card3)) {
            		redCard++;
            	}
            	if (CardUtil.cardType(opCard.card3) == 2) {
        			bigCard++;
        		} else {
        			smallCard++;
        		}
        	}
        }
        // Every opened group with non-zero huxi adds to huXi and to huXiNum, which the seven-group
        // check reads. Type 3 goes into kanXi, types 4 and 5 into waiXi, and type 7 into haoXi.
        for (OpCard opCard : player.opCardList) {
        	if (opCard.huXi != 0) {
        		huXi += opCard.huXi;
        		huXiNum++;
        	}
        	if (opCard.type == 3) {
        		kanXi += opCard.huXi;
        	} else if (opCard.type == 4) {
        		waiXi += opCard.huXi;
        	} else if (opCard.type == 5) {
        		waiXi += opCard.huXi;
        	} else if (opCard.type == 7) {
        		haoXi += opCard.huXi;
        	}
        	if(config.getInt("hao_config")==0){
	            if (opCard.hao == 1) {
	                huXi += 40;
	                haoXi += 40;
	            } else if (opCard.hao == 2) {
	                huXi += 30;
	                haoXi += 30;
	            } else if (opCard.hao == 3) {
	                huXi += 20;
	                haoXi += 20;
	            } else if (opCard.hao == 4) {
	                huXi += 10;
	                haoXi += 10;
	            }
        	} else {
        		if (opCard.hao == 1) {
	                huXi += 50;
	                haoXi += 50;
	            } else if (opCard.hao == 2) {
	                huXi += 40;
	                haoXi += 40;
	            } else if (opCard.hao == 3) {
	                huXi += 30;
	                haoXi += 30;
	            } else if (opCard.hao == 4) {
	                huXi += 20;
	                haoXi += 20;
	            }
        	}
        	// A type 1 group counts its three cards one by one and rules out isDuzi. Other types
        	// count card1 three times (types 2 to 5) or four times (types 6 and 7). Other type
        	// values add nothing.
        	if (opCard.type == 1) {
        		isDuzi = false;
        		if (CardUtil.isRedCard(opCard.card1)) {
            		redCard++;
            	}
        		if (CardUtil.isRedCard(opCard.card2)) {
            		redCard++;
            	}
            	if (CardUtil.isRedCard(opCard.card3)) {
            		redCard++;
            	}
            	if (CardUtil.cardType(opCard.card1) == 2) {
        			bigCard++;
        		} else {
        			smallCard++;
        		}
            	if (CardUtil.cardType(opCard.card2) == 2) {
        			bigCard++;
        		} else {
        			smallCard++;
        		}   
            	if (CardUtil.cardType(opCard.card3) == 2) {
        			bigCard++;
        		} else {
        			smallCard++;
        		}
        	} else {
        		if (CardUtil.isRedCard(opCard.card1)) {
            		if (opCard.type == 2 || opCard.type == 3 || opCard.type == 4 || opCard.type == 5) {
            			redCard += 3;
            		} else if (opCard.type == 6 || opCard.type == 7) {
            			redCard += 4;
            		}
            	}
            	if (CardUtil.cardType(opCard.card1) == 2) {
            		if (opCard.type == 2 || opCard.type == 3 || opCard.type == 4 || opCard.type == 5) {
            			bigCard += 3;
            		} else if (opCard.type == 6 || opCard.type == 7) {
            			bigCard += 4;
            		}
            	} else {
            		if (opCard.type == 2 || opCard.type == 3 || opCard.type == 4 || opCard.type == 5) {
            			smallCard += 3;
            		} else if (opCard.type == 6 || opCard.type == 7) {
            			smallCard += 4;
            		}
            	}
        	}
		}
        // Cleared at the start so repeated scoring does not stack earlier results.
        player.mingtangList.clear();
        player.winFan = 0; //番数
        boolean mingtang = false; //是否是名堂胡
        boolean duiFlag = true;
        int duziNum = 0;
        int siduiNum = 0;
        // Rebuilds the concealed cards: the hand plus four copies per ti group and three per kan
        // group. This runs after the ti-to-kan conversion above.
        ArrayList<Integer> duiList = new ArrayList<Integer>();
        duiList.addAll(player.cardInhand);
        for (int i = 0; i < player.tiGroup.size(); i++) {
        	int card = player.tiGroup.get(i)[0];
        	duiList.add(card);duiList.add(card);duiList.add(card);duiList.add(card);
        }
        for (int i = 0; i < player.kanGroup.size(); i++) {
        	int card = player.kanGroup.get(i)[0];
        	duiList.add(card);duiList.add(card);duiList.add(card);
		}
        // The pair-based checks run only with at least 19 cards, and the active player's drawn
        // card is added first. Cards held 2 or 3 times count as duzi, and cards held 4 times as
        // sidui.
        if (duiList.size() >= 19) {
        	// 听牌的时候需要加上含有的牌
        	EXPlayer activePlayer = (EXPlayer) player.room.playerMapBySeat.get(player.room.activeSeat);
        	if (activePlayer != null && activePlayer.drawCard > 0) {
        		duiList.add(activePlayer.drawCard);
        	}
        	Map<Integer, Integer> cardNumMap = CardUtil.getCardNumMap(duiList);
        	for (Map.Entry<Integer, Integer> card : cardNumMap.entrySet()) {
				if (card.getValue() == 2 || card.getValue() == 3) {
					duziNum++;
				} else if (card.getValue() == 4) {
					siduiNum++;
				}
			}
        	// Example: eight cards held twice and one held four times give 8+1=9, but 8+2=10. The
        	// 10 check comes before the 9 check, so this hand earns MingTang 28 at 120. Any match
        	// clears duiFlag, which blocks the isTingHu bonus.
        	if ((duziNum + siduiNum) == 0) {
	            player.winFan += 120;
	        	player.mingtangList.add(new MingTang(25, 1, 120));
	            mingtang = true;
	            duiFlag = false;
	        } else if ((duziNum + siduiNum) == 10 || (duziNum + siduiNum * 2) == 10) {
	            player.winFan += 120;
	        	player.mingtangList.add(new MingTang(28, 1, 120));
	            mingtang = true;
	            duiFlag = false;
	        } else if ((duziNum + siduiNum) == 1 || (duziNum + siduiNum * 2) == 1) {
	        	if (config.getInt("ming_tang") == 0) {
	                player.winFan += 100;
	            	player.mingtangList.add(new MingTang(26, 1, 100));
	        	} else {
	                player.winFan += 120;
	            	player.mingtangList.add(new MingTang(26, 1, 120));
	        	}
	            mingtang = true;
	            duiFlag = false;
	        } else if ((duziNum + siduiNum) == 9 || (duziNum + siduiNum * 2) == 9) {
	        	if (config.getInt("ming_tang") == 0) {
	                player.winFan += 100;
	            	player.mingtangList.add(new MingTang(27, 1, 100));
	        	} else {
	                player.winFan += 120;
	            	player.mingtangList.add(new MingTang(27, 1, 120));
	        	}
	            mingtang = true;
	            duiFlag = false;
	        }
        }
		// Only the banker can score this while isTianHu holds. Otherwise the player's own isDiHu
		// flag applies: a non-banker always scores it, and the banker only when zhuang_di_hu is 0.
		if (isTianHu) { //天胡
			if (player.seat == bankerSeat) {
				if (config.getInt("ming_tang") == 0) {
					player.winFan += 100;
					player.mingtangList.add(new MingTang(5, 1, 100));
				} else {
					player.winFan += 120;
					player.mingtangList.add(new MingTang(5, 1, 120));
				} 
				mingtang = true;
			}
		} else if (player.isDiHu){ //地胡
			if (player.seat == bankerSeat && config.getInt("zhuang_di_hu")==0) {
				if (config.getInt("ming_tang") == 0) {
					player.winFan += 100;
					player.mingtangList.add(new MingTang(6, 1, 100));
				} else {
					player.winFan += 120;
					player.mingtangList.add(new MingTang(6, 1, 120));
				} 
				mingtang = true;
			} else if (player.seat != bankerSeat) {
				if (config.getInt("ming_tang") == 0) {
					player.winFan += 100;
					player.mingtangList.add(new MingTang(6, 1, 100));
				} else {
					player.winFan += 120;
					player.mingtangList.add(new MingTang(6, 1, 120));
				} 
				mingtang = true;
			}
		}
		// The isTingHu bonus needs no pair-based match and neither tian nor di hu.
		if (duiFlag) {
			if (!isTianHu && !player.isDiHu) {
				if (player.isTingHu) { //听胡
					if (config.getInt("ming_tang") == 0) {
						player.winFan += 60;
						player.mingtangList.add(new MingTang(8, 1, 60));
					} else {
						player.winFan += 80;
						player.mingtangList.add(new MingTang(8, 1, 80));
					} 
					mingtang = true;
				}
			}
		}
		// An empty deck adds 30 whatever ming_tang is set to.
		if (card.getCount() == 0) { //海胡
			player.winFan += 30;
			player.mingtangList.add(new MingTang(7, 1, 30));
            mingtang = true;
		}
		// Winning with exactly one card in hand and no kan or ti groups adds MingTang 29.
		if (player.cardInhand.size() == 1 && player.kanGroup.size() == 0 && player.tiGroup.size() == 0) {
			if (config.getInt("ming_tang") == 0) {
				player.winFan += 60;
				player.mingtangList.add(new MingTang(29, 1, 60));
			} else {
				player.winFan += 80;
				player.mingtangList.add(new MingTang(29, 1, 80));
			} 
            mingtang = true;
		}
		// redCard 0, 1 and 13 or more are separate cases, so at most one of these three applies.
		if (redCard == 0) { //黑胡
			if (config.getInt("ming_tang") == 0) {
				int fan = 80;
				player.winFan += fan;
				player.mingtangList.add(new MingTang(2, 1, fan));
			} else {
				int fan = 100;
				player.winFan += fan;
				player.mingtangList.add(new MingTang(2, 1, fan));
			} 
            mingtang = true;
		}
		if (redCard == 1) { //小爬胡
			if (config.getInt("ming_tang") == 0) {
				int fan = 60;
				player.winFan += fan;
				player.mingtangList.add(new MingTang(3, 1, fan));
			} else {
				int fan = 80;
				player.winFan += fan;
				player.mingtangList.add(new MingTang(3, 1, fan));
			} 
            mingtang = true;
		}
		// Both ming_tang branches give the same value. Each red card past 13 adds 10, or 20 when
		// hao_config is non-zero. Example: 15 red with hao_config 0 gives 80 + 2×10 = 100.
		if (redCard >= 13) { //十三红
			if (config.getInt("ming_tang") == 0) {
				int fan = 80;
				if (config.getInt("hao_config") == 0) {
					fan = fan + (redCard - 13) * 10;
				} else {
					fan = fan + (redCard - 13) * 20;
				}
				player.winFan += fan;
				player.mingtangList.add(new MingTang(1, 1, fan));
			} else {
				int fan = 80;
				if (config.getInt("hao_config") == 0) {
					fan = fan + (redCard - 13) * 10;
				} else {
					fan = fan + (redCard - 13) * 20;
				}
				player.winFan += fan;
				player.mingtangList.add(new MingTang(1, 1, fan));
			} 
            mingtang = true;
		}
		if (smallCard <= 0) { //没有小牌
			if (config.getInt("ming_tang") == 0) {
				int fan = 100;
				player.winFan += fan;
				player.mingtangList.add(new MingTang(9, 1, fan));
			} else {
				int fan = 120;
				player.winFan += fan;
				player.mingtangList.add(new MingTang(9, 1, fan));
			} 
            mingtang = true;
		}
		if (bigCard <= 0) { //无大
			if (config.getInt("ming_tang") == 0) {
				int fan = 100;
				player.winFan += fan;
				player.mingtangList.add(new MingTang(10, 1, fan));
			} else {
				int fan = 120;
				player.winFan += fan;
				player.mingtangList.add(new MingTang(10, 1, fan));
			} 
            mingtang = true;
		}
		if (isDuzi) { //独自胡
			if (config.getInt("ming_tang") == 0) {
				player.winFan += 100;
				player.mingtangList.add(new MingTang(4, 1, 100));
			} else {
				player.winFan += 120;
				player.mingtangList.add(new MingTang(4, 1, 120));
			} 
            mingtang = true;
		}
		// The seven-group bonus needs exactly seven scoring groups and a hand that is not duzi.
		if (!isDuzi && huXiNum == 7) { //七星
			if (config.getInt("ming_tang") == 0) {
				player.winFan += 60;
				player.mingtangList.add(new MingTang(12, 1, 60));
			} else {
				player.winFan += 80;
				player.mingtangList.add(new MingTang(12, 1, 80));
			} 
            mingtang = true;
		}
		// Example with a special hand: winFan 80, kanXi 6, waiXi 0 and haoXi 30 give 116. The
		// starting 1 and the huxi of other group types are not counted in that case.
		if (!mingtang) {
			player.huXi = huXi; //胡息
	    	player.total_huxi += player.huXi;
	    	player.winScore = player.huXi;
	    	return player.winScore;
		} else {
			player.huXi = player.winFan + kanXi + waiXi + haoXi;
	    	player.total_huxi += player.huXi;
	    	player.winScore = player.huXi;
	    	return player.winScore;
		}
    }

    /**
     * Returns true as soon as any player holds a group that could take eventCard. For a discard, a
     * kan or wei group in any player's hand matches. For a draw, any pong group matches, while kan
     * and wei groups count only for players other than activeSeat.
     */
    public boolean checkPao(int eventCard,boolean isDis)
    {
        EXPlayer player;

        for (Map.Entry<Integer, Player> entry : playerMapById.entrySet()) {
            player = (EXPlayer) entry.getValue();

            if (isDis) //出牌检查可否炮
            {
                for (int i = 0; i < player.kanGroup.size(); i++) //坎可跑
                {
                    if (eventCard == player.kanGroup.get(i)[0]) {
                        return true;
                    }
                }
                for (int i = 0; i < player.weiGroup.size(); i++) //偎可跑
                {
                    if (eventCard == player.weiGroup.get(i)[0]) {
                        return true;
                    }
                }
            }
            else //摸牌检查可否跑
            {
            	for (int i = 0; i < player.pongGroup.size(); i++)
                {
                    if (eventCard == player.pongGroup.get(i)[0])
                    {
                        return true;
                    }
                }
            	if (player.seat != activeSeat) {
            		for (int i = 0; i < player.kanGroup.size(); i++)
            		{
            			if (eventCard == player.kanGroup.get(i)[0])
            			{
            				return true;
            			}
            		}
            		for (int i = 0; i < player.weiGroup.size(); i++)
            		{
            			if (eventCard == player.weiGroup.get(i)[0])
            			{
            				return true;
            			}
            		}
            	}
            }
        }
        return false;
    }

    /**
     * The room's drawCard, when non-zero, becomes the winning card. Scores are settled before the
     * winner and loser flags are set. Then winEvent fires, the winner becomes banker, and the game
     * ends. bankerSeat is set before endGame runs.
     */
    public void win(EXPlayer player,EXPlayer activePlayer)
    {
        if (player.getRoom().drawCard != 0) {
            player.winCard = player.getRoom().drawCard; //最后胡牌
        }
        player.winer = 1;
        //计算分数
        this.addScore(player);

        // Set to 0 on every win.
        this.liujuNum = 0; //流局加底

        for(Map.Entry<Integer,Player> entry :playerMapById.entrySet())
        {
            if(!entry.getKey().equals(player.playerid))
            {
                EXPlayer fromPlayer = (EXPlayer) entry.getValue();
                fromPlayer.winer = 2; //输了
            }
        }

        EXMainServer.gameCtr.winEvent(player,player.seat);

        this.bankerSeat = player.seat;//庄家为赢方

        player.winCount++;//自己胜利次数

        this.endGame();
    }
    
    /**
     * Result data goes into the playback before the base endGame runs.
     */
    @Override
    public void endGame() {
    	this.getPlayBack().addResultData(EXMainServer.gameCtr.getRoomResultData(this));
        super.endGame();
    }

    protected void roomResult(){
        EXMainServer.gameCtr.roomResult(this);
    }

    @Override
    public void saveMilitaryTotal(boolean dissmiss) {
        super.saveMilitaryTotal(dissmiss);
        EXMainServer.gameCtr.roomTotalResult(this, dissmiss);
    }

    public PlayBack getPlayBack()
    {
        return (PlayBack)this.playBackData;
    }

    /**
     * Resets the per-round fields after the base clear. tipMap, actionList, config and the win
     * counters are not touched here.
     */
    @Override
    public void clear()
    {
        super.clear();
        logger.info("zp clear:"+isAllPass);

        liuju = false;

        currenDiscardSeat = 0;
        lastDiscardSeat = 0;

        activeSeat = 0;

        isAllPass = false;

        isplaying = false;

        isDiHu = true;
        isTianHu = true;

        paiXing = TObject.newInstance();
        throwCardsSet.clear();
        throwCardsList.clear();
    }

    /**
     * Divides by hpData "times" using integer division before rounding. For example, 11 with times
     * 2 gives 5. Without hpData or a times entry, the score is returned unchanged.
     */
    private  int reMultipleScore(int score) {

        if(this.hpData != null && this.hpData.containsKey("times")){
            return Math.round(score/(this.hpData.getInt("times")));
        }

        return score;
    }
}
