/*
 * Handles client requests for one card game and pushes server events back to the players. The
 * routed actions either pass the request to the player's state machine or change room settings,
 * while the public methods deal hands and announce draws, discards, melds, wins and results.
 * Discards go through outCard or RouterFangwei, which share the same steps. A Redis hash store
 * named group1_db5 holds shared state: RouterFangwei writes a per-player "fanpao" field that
 * actionCard later reads. Because discardTipEvent sets the seat that RouterFangwei checks, it must
 * run first, and getRoomResultData feeds both roomResult and roomTotalResult.
 */
package extend.zp;

import com.game.GameController;
import com.game.Global;
import com.game.Util;
import com.game.data.Player;
import com.game.player.state.PlayerWaitState;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.redis.Redis;
import com.jalderen.core.routes.ActionKey;
import com.jalderen.core.util.Logger;
import com.jalderen.core.util.Utils;
import com.jalderen.permanent.data.Session;

import extend.zp.room.state.EXRoomSetpState;
import extend.zp.uitl.CardUtil;

import java.util.Collections;
import java.util.Map;

public class EXGameController extends GameController
{

    Logger logger = Logger.getLogger(this.getClass());

    @ActionKey("612")
    public void RouterAction(Session sender,ITObject params, int gid, final Player owner)
    {
        // The request is not handled here: the "action" event and its params go to the player's
        // current state, so the outcome depends on which state the player is in.
        owner.stateMachine.execute("action", 0, params);
    }

    @ActionKey("611")
    public void RouterDisCard(Session sender,ITObject params, int gid, final Player owner)
    {
        // As with RouterAction, the "discard" event is handed to whatever state the player's state
        // machine is in.
        owner.stateMachine.execute("discard", 0, params);
    }

    @ActionKey("613")
    public void RouterChangePaixing(Session sender,ITObject params, int gid, final Player owner)
    {
        // The cast assumes every player in this game is an EXPlayer; any other Player subclass
        // would throw ClassCastException here.
        EXPlayer player = (EXPlayer) owner;
        player.getRoom().changePaiXing(player,params);
    }

    @ActionKey("615")
    public void RouterChangeTypeFace(Session sender,ITObject params, int gid, final Player owner)
    {
        EXPlayer player = (EXPlayer) owner;
        // Only the room field is updated; nothing is broadcast, and a params object without
        // "typeface" is not guarded against.
        player.getRoom().typeface = params.getInt("typeface");
    }

    public void changeActiveSeat(EXRoom owner, int activeSeat)
    {
        // The room field is set before the broadcast so that anything reacting to the broadcast
        // already sees the new active seat.
        owner.activeSeat = activeSeat;
        ITObject param = new TObject();
        param.putInt("seat", activeSeat);
        owner.broadCastToClient(0, "820", param);
    }

    public void getCard(EXPlayer player, int leftCount)
    {
        ITObject param = new TObject();
        // Sent only to the drawing player. The seat sent is the room's active seat, not
        // player.seat, so callers are expected to pass the active player.
        param.putInt("card", player.drawCard);
        param.putInt("seat", player.room.activeSeat);
        param.putInt("left_count", leftCount);
        player.sendEvent("819", param);
        // 回放命令
        player.getRoom().getPlayBack().addGetCardCommand(player.room.activeSeat, player.drawCard, leftCount);
    }

    @ActionKey("823")
    public void RouterFangwei(Session sender,ITObject params, int gid, final Player owner)
    {
        EXPlayer player = (EXPlayer) owner;
        int discard = params.getInt("card");
        // Accepted only if discardTipEvent has opened this player's discard turn and the card is
        // actually in hand; otherwise the request is silently ignored.
        if (player.getRoom().currenDiscardSeat != player.seat || !player.cardInhand.contains(discard))
        {
            return;
        }
        ITObject response = new TObject();
        response.putInt("seat", owner.seat);
        response.putInt("card", discard);
        logger.info("jefe GAME_EVT_FANGPAO:" + discard + ";player:" + player.playerid);
        owner.room.broadCastToClient(0, "812", response);
        // Stores the card in the per-player, per-round "fanpao" field; actionCard reads this same
        // key and, once it exists, stops broadcasting that player's actions.
        Redis.use("group1_db5").hset("pao" + player.room+player.room.round+player.playerid, "fanpao", discard + "");
        EXRoom room = player.getRoom();
        // 回放命令
        room.getPlayBack().addOutCardCommand(player.seat, discard);
        room.activeCard = discard;
        room.lastDiscardSeat = player.seat;
        // Clearing the seat that discardTipEvent opened means a repeated request from this player
        // no longer passes the seat check above.
        room.currenDiscardSeat = 0;
        // Removes one copy only, so if the player holds two of this card, one stays in hand.
        CardUtil.removeCard(player.cardInhand, discard, 1);
        room.broadCastToServer(player.playerid, "other_discard", discard);
        // Unlike outCard, this path advances the player's state machine itself once the discard is
        // applied.
        player.stateMachine.toNextState();
    }

    public void outCard(EXPlayer player, int discard)
    {
        logger.info("jefe outcard:" + discard + ";player:" + player.playerid);
        // Looks up a field built from the number 4 and the card under a per-room, per-round key;
        // whether it exists decides which branch below runs.
        String wei = Redis.use("group1_db5").hget("p" + player.room+player.room.round,  4 + "," + discard);
        ITObject response = new TObject();
        response.putInt("seat", player.seat);
        response.putInt("card", discard);
        logger.info("jefe roomId:"+player.room+",playerid:"+player.playerid+",card:" + discard+",wei:"+wei+",round:"+player.room.round);
        if (wei != null) {
            logger.info("jefe roomId:"+player.room+",wei:"+wei);
            // When the field exists, the discard does not happen: only this player gets code 822,
            // and the hand, room state and playback are left unchanged.
            player.sendEvent("822", response);
        }else{
            // The normal discard path: it does the same steps as RouterFangwei but writes nothing
            // to Redis and leaves the state machine alone.
            player.room.broadCastToClient(0, "812", response);
            EXRoom room = player.getRoom();
            // 回放命令
            room.getPlayBack().addOutCardCommand(player.seat, discard);
            room.activeCard = discard;
            room.lastDiscardSeat = player.seat;
            room.currenDiscardSeat = 0;
            CardUtil.removeCard(player.cardInhand, discard, 1);
            room.broadCastToServer(player.playerid, "other_discard", discard);
        }
    }

    public void actionCard(EXPlayer player, int active_card, int card, int type, int from_seat)
    {
        // Convenience overload for actions that have no op-card list; passing null leaves "opcard"
        // out of the payload.
        actionCard(player, active_card, card, type, from_seat, null);
    }

    public void actionCard(EXPlayer player, int active_card, int card, int type, int from_seat, ITArray opcardArray)
    {
        String fp = Redis.use("group1_db5").hget("pao" + player.room+player.room.round+player.playerid,  "fanpao");
        logger.info("jefe fanpao:"+player.room+",playerid:"+player.playerid+",type:"+type+",fp:"+fp);
        // A null field means RouterFangwei has not recorded a discard for this player in this
        // round, so the action is announced normally.
        if(fp==null){
            logger.info("jefe fanpao out:"+player.room+",playerid:"+player.playerid+",type:"+type+",fp:"+fp);
            ITObject paramBroadCast = new TObject();
            paramBroadCast.putInt("playerid", player.playerid);
            paramBroadCast.putInt("active_card", active_card);
            paramBroadCast.putInt("card", card);
            paramBroadCast.putInt("type", type);
            paramBroadCast.putInt("from_seat", from_seat);
            // The acting player sees getShowHuXi(true) while the others get getShowHuXi(false), so
            // the two payloads differ only in hu_xi.
            int huxi = player.getShowHuXi(true);
            paramBroadCast.putInt("hu_xi", huxi);
            if (opcardArray != null)
            {
                paramBroadCast.putTArray("opcard", opcardArray);
            }
            EXRoom room = player.getRoom();
            // 回放命令
            room.getPlayBack().addActionCommand(player.seat, type, active_card, card, from_seat, huxi, opcardArray);
            player.sendEvent("815", paramBroadCast);
            ITObject otherBroadCast = new TObject();
            // The deep copy lets the other players' payload carry a different hu_xi without
            // changing the object already sent to the acting player.
            Utils.objectCopyDeep(paramBroadCast, otherBroadCast);
            otherBroadCast.putInt("hu_xi", player.getShowHuXi(false));
            room.broadCastToClient(player.playerid, "815", otherBroadCast);
        }else{
            logger.info("jefe fanpao into:"+player.room+",playerid:"+player.playerid);
            // When the field is set, nothing is broadcast or recorded for playback; the player is
            // just sent code 813, the same event discardTipEvent sends.
            player.sendEvent("813", null);
        }
    }

    public void dealCard(EXRoom owner)
    {
        for (Map.Entry<Integer, Player> entry : owner.playerMapById.entrySet())
        {
            EXPlayer player = (EXPlayer) entry.getValue();
            // Each player's hand is replaced by a fresh deal from the room's deck, so the deck
            // shrinks by one hand per player in map order.
            player.cardInhand = owner.card.deal();
            // Sorting in place means the hand sent to the client and the server's copy are in the
            // same ascending order.
            Collections.sort(player.cardInhand);
            ITObject param = new TObject();
            ITArray handCard = Util.toTArray(player.cardInhand);
            param.putTArray("card_list", handCard);
            param.putInt("bank_seat", player.room.bankerSeat);
            player.sendEvent("811", param);
            // Every player is forced into the wait state after dealing, whatever state they were
            // in.
            player.stateMachine.changeState(Global.getState(PlayerWaitState.class));
            logger.info("roomId:" + owner.roomid + ",round:" + owner.round + ",player:" + player + ",cardInhand" + ":" + player.cardInhand);
        }
        // Logged after the loop, so the list shows the cards still left in the deck once all hands
        // are dealt.
        logger.info("roomId:" + owner.roomid + ",round:" + owner.round + ",cardList:" + owner.card.cardList);
    }

    public void tipEvent(EXPlayer owner)
    {
        ITObject param = owner.tipMgr.toMP();
        // With no tips pending, nothing is sent and the player gets no 814 event.
        if (!owner.tipMgr.tipMap.isEmpty())
        {
            logger.info(param.toString());
            Redis.use("group1_db5").hget("pao" + owner.room+owner.room.round+owner.playerid,  "fanpao");
            logger.info("jefe tipEvent:" + param.getInt("uid"));
            if (false)
            {
                owner.outcardList.add(owner.drawCard);
                owner.getRoom().throwCardsSet.add(owner.drawCard);
                owner.getRoom().getPlayBack().addThrowCardCommand(owner.seat, owner.drawCard);
                owner.drawCard = 0;
                owner.stateMachine.changeState(Global.getState(PlayerWaitState.class));
                owner.room.stateMachine.changeState(Global.getState(EXRoomSetpState.class));
            } else
            {
                owner.sendEvent("814", param);
            }
        }
    }

    public void discardTipEvent(EXPlayer owner)
    {
        // Opens the discard turn that RouterFangwei checks; only this seat can then send a 823
        // request until it is cleared.
        owner.getRoom().currenDiscardSeat = owner.seat;
        owner.sendEvent("813", null);
    }

    public void winEvent(EXPlayer owner, int from_seat)
    {
        ITArray cardInHand = TArray.newInstance();
        for (int card : owner.cardInhand)
        {
            cardInHand.addInt(card);
        }
        ITObject param = new TObject();
        param.putTArray("card", cardInHand);
        param.putInt("seat", owner.seat);
        param.putInt("from_seat", from_seat);
        EXRoom room = owner.getRoom();
        room.broadCastToClient(0, "816", param);
        // 回放命令
        room.getPlayBack().addWinCardCommand(owner.seat, false);
    }

    public ITObject getRoomResultData(EXRoom owner)
    {
        ITObject mp = TObject.newInstance();
        mp.putBoolean("liuju", owner.liuju);
        mp.putInt("xipai_score", owner.xi_pai_score);
        // The active seat must map to a seated player; otherwise get returns null and reading
        // playerid throws.
        mp.putInt("active_player", owner.playerMapBySeat.get(owner.activeSeat).playerid);
        mp.putTArray("left_card", Util.toTArray(owner.card.cardList));
        mp.putTArray("throw_card", Util.toTArray(owner.throwCardsList));
        // Seconds since the epoch, by integer division of the millisecond clock.
        long t = System.currentTimeMillis() / 1000;
        mp.putLong("time", t);
        ITArray infoList = new TArray();
        for (Map.Entry<Integer, Player> entry : owner.playerMapById.entrySet())
        {
            EXPlayer player = (EXPlayer) entry.getValue();
            ITObject param = new TObject();
            param.putInt("seat", player.seat);
            param.putInt("win_card", player.winCard);
            param.putBoolean("is_win", player.winer == 1);
            param.putInt("hu_xi", player.huXi);
            param.putInt("tun", player.winScore);
            player.hp_info(param);
            if (owner.maxPlayers == 2)
            {
                // In two-player rooms total_tun equals round_score; in other sizes it is halved by
                // integer division, e.g. a round_score of 7 gives 3 and -7 gives -3.
                param.putInt("total_tun", player.score.round_score);
            } else
            {
                param.putInt("total_tun", player.score.round_score / 2);
            }
            param.putInt("round_score", player.score.round_score);
            param.putInt("total_score", player.score.total_score);

            ITArray mtList = TArray.newInstance();
            for (MingTang mingTang : player.mingtangList)
            {
                ITObject obj = TObject.newInstance();
                obj.putInt("mingtang", mingTang.mingTang);
                obj.putInt("type", mingTang.type);
                obj.putInt("score", mingTang.score);
                mtList.addTObject(obj);
            }
            param.putTArray("mingtang", mtList);

            // Winners report their arranged hand: the raw cards from handCardEx plus the melds
            // built from handCard. Other players only send their plain cardInhand.
            if (player.winer == 1)
            {
                ITArray handCard = Util.toTArray(player.handCardEx);
                param.putTArray("hand_card", handCard);

                ITArray cardList = TArray.newInstance();
                for (OpCard opCard : player.handCard)
                {
                    ITObject obj = TObject.newInstance();
                    obj.putInt("type", opCard.type);
                    obj.putInt("hu_xi", opCard.huXi);
                    obj.putInt("card1", opCard.card1);
                    obj.putInt("card2", opCard.card2);
                    obj.putInt("card3", opCard.card3);
                    cardList.addTObject(obj);
                }
                param.putTArray("cardList", cardList);
            } else
            {
                ITArray handCard = Util.toTArray(player.cardInhand);
                param.putTArray("hand_card", handCard);
            }

            ITArray opCardList = TArray.newInstance();
            // Melds already shown on the table are sent for every player, winner or not, using the
            // same fields as the winner's cardList.
            for (OpCard opCard : player.opCardList)
            {
                ITObject obj = TObject.newInstance();
                obj.putInt("type", opCard.type);
                obj.putInt("hu_xi", opCard.huXi);
                obj.putInt("card1", opCard.card1);
                obj.putInt("card2", opCard.card2);
                obj.putInt("card3", opCard.card3);
                opCardList.addTObject(obj);
            }
            param.putTArray("opCardList", opCardList);
            infoList.addTObject(param);
        }
        mp.putTArray("info_list", infoList);
        return mp;
    }

    public void roomResult(EXRoom owner)
    {
        ITObject mp = TObject.newInstance();
        // Type 0 marks a single-round result; roomTotalResult uses 1 for a normal finish and 2 for
        // a dismissed room, all on the same code 817.
        mp.putInt("type", 0);

        ITObject result = getRoomResultData(owner);
        mp.putTObject("result", result);
        owner.broadCastToClient(0, "817", mp);
    }

    public void roomTotalResult(EXRoom owner,boolean dissmiss)
    {
        ITObject data = TObject.newInstance();
        long t = System.currentTimeMillis() / 1000;
        data.putLong("time", t);
        ITArray infoList = new TArray();
        for (Map.Entry<Integer, Player> entry : owner.playerMapById.entrySet())
        {
            EXPlayer player = (EXPlayer) entry.getValue();
            ITObject param = new TObject();
            param.putInt("seat", player.seat);
            param.putInt("total_huxi", player.total_huxi);
            param.putInt("win_count", player.winCount);
            param.putInt("total_score", player.score.total_score);
            player.hp_info(param);
            infoList.addTObject(param);
        }
        data.putTArray("info_list", infoList);

        ITObject mp = TObject.newInstance();
        mp.putInt("type", dissmiss ? 2 : 1);

        // A dismissed room sends only the totals, so getRoomResultData and its active-seat lookup
        // are skipped in that case.
        if(!dissmiss){
            ITObject result = getRoomResultData(owner);
            mp.putTObject("result", result);
        }

        mp.putTObject("total_result", data);
        owner.broadCastToClient(0, "817", mp);
    }



}
