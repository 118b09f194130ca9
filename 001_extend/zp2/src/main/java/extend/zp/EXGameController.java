/*
 * Routes numbered client actions to a player's state machine or room, and builds every outgoing
 * game event for the room: deal, draw, discard, melds, tips, wins, piao and the round and match
 * results. Routes 612, 611 and 1015 pass params on to the state machine under a key, so the
 * player's current state decides the outcome; 613 and 615 change room data directly. Outgoing
 * methods fill a TObject, either broadcast it or send it to one player, and most also record the
 * step in the room's playback. outCard also changes the hand, the kan and ti groups and the room's
 * discard fields, so callers depend on it for game state and not only for messages.
 * getRoomResultData builds the per-round payload that both roomResult and roomTotalResult send.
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
import com.jalderen.core.routes.ActionKey;
import com.jalderen.core.util.Logger;
import com.jalderen.core.util.Utils;
import com.jalderen.permanent.data.Session;

import extend.zp.uitl.CardUtil;

import java.util.Collections;
import java.util.Map;

public class EXGameController extends GameController {
    Logger logger = Logger.getLogger(this.getClass());

    @ActionKey("612")
    public void RouterAction(Session sender, ITObject params, int gid, Player owner) {
        logger.info("step:1");
        // The 0 and params go to whatever state the player is in; if that state does not handle
        // "action" the request has no effect here.
        owner.stateMachine.execute("action", 0, params);
    }

    @ActionKey("611")
    public void RouterDisCard(Session sender, ITObject params, int gid, Player owner) {
        owner.stateMachine.execute("discard", 0, params);
    }

    @ActionKey("613")
    public void RouterChangePaixing(Session sender, ITObject params, int gid, Player owner) {
        // Casts without checking, so a Player that is not an EXPlayer throws ClassCastException.
        EXPlayer player = (EXPlayer) owner;
        player.getRoom().changePaiXing(player, params);
    }

    @ActionKey("615")
    public void RouterChangeTypeFace(Session sender, ITObject params, int gid, Player owner) {
        EXPlayer player = (EXPlayer) owner;
        // Stored on the room with no range check, so every later reader of typeface sees the raw
        // client value.
        player.getRoom().typeface = params.getInt("typeface");
    }

    @ActionKey("1015")
    public void RouterPiao(Session sender, ITObject params, int gid, Player owner) {
        // The route number itself is the state-machine key, unlike 611 and 612, which map to named
        // keys.
        owner.stateMachine.execute("1015", 0, params);
    }


    /**
     * Sets the room field before broadcasting, so anything reading activeSeat after the 820 event
     * already sees the new seat.
     */
    public void changeActiveSeat(EXRoom owner, int activeSeat) {
        owner.activeSeat = activeSeat;
        ITObject param = new TObject();
        param.putInt("seat", activeSeat);
        owner.broadCastToClient(0, "820", param);
    }

    /**
     * Sent only to the drawing player. The seat comes from room.activeSeat, not player.seat, so it
     * names the drawer only if changeActiveSeat ran first; playback records the same seat, card
     * and count.
     */
    public void getCard(EXPlayer player, int leftCount) {
        ITObject param = new TObject();
        param.putInt("card", player.drawCard);
        param.putInt("seat", player.room.activeSeat);
        param.putInt("left_count", leftCount);
        player.sendEvent("819", param);
        player.getRoom().getPlayBack().addGetCardCommand(player.room.activeSeat, player.drawCard, leftCount);
    }

    public void outCard(EXPlayer player, int discard) {
        ITObject response = new TObject();
        response.putInt("seat", player.seat);
        response.putInt("card", discard);
        player.room.broadCastToClient(0, "812", response);
        EXRoom room = player.getRoom();
        room.getPlayBack().addOutCardCommand(player.seat, discard);
        room.activeCard = discard;
        room.lastDiscardSeat = player.seat;
        // Clears the seat that discardTipEvent set, so no seat is marked as waiting to discard
        // once the card is out.
        room.currenDiscardSeat = 0;
        // A card missing from cardInhand must come from an open kan or ti group. Example:
        // discarding 5 from a kan of 5 removes that group and its type-3 OpCard(5,5,5) and adds
        // 5,5 back to the hand; a ti match does the same with type 7 and adds three copies. Each
        // loop stops at its first match, but both loops run.
        if (!Util.checkCard(discard, player.cardInhand)) {
            for (int i = 0; i < player.kanGroup.size(); i++) {
                if (discard != player.kanGroup.get(i)[0])
                    continue;
                player.kanGroup.remove(i);
                CardUtil.removeOpcard(player.opCardList, new OpCard(3, discard, discard, discard, 0));
                player.cardInhand.add(discard);
                player.cardInhand.add(discard);
                break;
            }
            for (int i = 0; i < player.tiGroup.size(); i++) {
                if (discard != player.tiGroup.get(i)[0])
                    continue;
                player.tiGroup.remove(i);
                CardUtil.removeOpcard(player.opCardList, new OpCard(7, discard, discard, discard, 0));
                player.cardInhand.add(discard);
                player.cardInhand.add(discard);
                player.cardInhand.add(discard);
                break;
            }
        } else {
            // Removes exactly one copy, so a hand holding 5,5 keeps one 5.
            CardUtil.removeCard(player.cardInhand, discard, 1);
        }
        // Sent last, after activeCard, lastDiscardSeat and the hand have been updated.
        room.broadCastToServer(player.playerid, "other_discard", discard);
    }

    public void actionCard(EXPlayer player, int active_card, int card, int type, int from_seat) {
        // Passes a null opcardArray, so no "opcard" key is written to either message.
        actionCard(player, active_card, card, type, from_seat, null);
    }


    public void actionCard(EXPlayer player, int active_card, int card, int type, int from_seat, ITArray opcardArray) {
        ITObject paramBroadCast = new TObject();
        paramBroadCast.putInt("playerid", player.playerid);
        paramBroadCast.putInt("active_card", active_card);
        paramBroadCast.putInt("card", card);
        paramBroadCast.putInt("type", type);
        paramBroadCast.putInt("from_seat", from_seat);
        // The acting player's hu_xi uses getShowHuXi(true), and playback stores that same value;
        // the other players receive getShowHuXi(false) instead.
        int huxi = player.getShowHuXi(true);
        paramBroadCast.putInt("hu_xi", huxi);
        if (opcardArray != null) {
            paramBroadCast.putTArray("opcard", opcardArray);
        }
        EXRoom room = player.getRoom();
        room.getPlayBack().addActionCommand(player.seat, type, active_card, card, from_seat, huxi, opcardArray);
        ITObject otherBroadCast = new TObject();
        // The copy is taken before notput is added and then has its hu_xi replaced, so the other
        // players get neither the actor's full hu_xi nor the notput list.
        Utils.objectCopyDeep(paramBroadCast, otherBroadCast);
        otherBroadCast.putInt("hu_xi", player.getShowHuXi(false));
        room.broadCastToClient(player.playerid, "815", otherBroadCast);
        ITArray notPutArray = TArray.newInstance();
        // notput holds the entries of player.notPutSet and goes only to the acting player, in the
        // set's iteration order.
        for (Integer notPutCard : player.notPutSet) {
            notPutArray.addInt(notPutCard);
        }
        paramBroadCast.putTArray("notput", notPutArray);
        player.sendEvent("815", paramBroadCast);
    }

    public void dealCard(EXRoom owner) {
        for (Map.Entry<Integer, Player> entry : owner.playerMapById.entrySet()) {
            EXPlayer player = (EXPlayer) entry.getValue();
            // The banker's hand comes from dealBanker(), every other seat's from deal(); each hand
            // is sorted before it is sent in 811.
            if (player.room.bankerSeat == player.seat) {
                player.cardInhand = owner.card.dealBanker();
            } else {
                player.cardInhand = owner.card.deal();
            }
            Collections.sort(player.cardInhand);
            ITObject param = new TObject();
            ITArray handCard = Util.toTArray(player.cardInhand);
            param.putTArray("card_list", handCard);
            param.putInt("bank_seat", player.room.bankerSeat);
            player.sendEvent("811", param);
            // Every player is switched to PlayerWaitState right after receiving their hand, in
            // playerMapById iteration order.
            player.stateMachine.changeState(Global.getState(PlayerWaitState.class));
            logger.info("roomId:" + owner.roomid + ",round:" + owner.round + ",player:" + player + ",cardInhand:" + player.cardInhand);
        }
        logger.info("roomId:" + owner.roomid + ",round:" + owner.round + ",cardList:" + owner.card.cardList);
    }

    public void tipEvent(EXPlayer owner) {
        // toMP is always built, but 814 is sent only when tipMap has entries, so a player with no
        // tips gets no message.
        ITObject param = owner.tipMgr.toMP();
        if (!owner.tipMgr.tipMap.isEmpty()) {
            owner.sendEvent("814", param);
        }
    }

    public void discardTipEvent(EXPlayer owner) {
        // Records which seat is being asked to discard; outCard sets it back to 0.
        owner.getRoom().currenDiscardSeat = owner.seat;
        owner.sendEvent("813", null);
    }

    /**
     * Broadcasts the winner's whole hand to everyone; playback gets addWinCardCommand with false
     * whatever from_seat is.
     */
    public void winEvent(EXPlayer owner, int from_seat) {
        ITArray cardInHand = TArray.newInstance();
        for (int card : owner.cardInhand) {
            cardInHand.addInt(card);
        }
        ITObject param = new TObject();
        param.putTArray("card", cardInHand);
        param.putInt("seat", owner.seat);
        param.putInt("from_seat", from_seat);
        EXRoom room = owner.getRoom();
        room.broadCastToClient(0, "816", param);
        room.getPlayBack().addWinCardCommand(owner.seat, false);
    }

    public ITObject getRoomResultData(EXRoom owner) {
        ITObject mp = TObject.newInstance();
        mp.putBoolean("liuju", owner.liuju);
        // Expects a player at activeSeat; if the seat map has none there, reading playerid fails.
        mp.putInt("active_player", owner.playerMapBySeat.get(owner.activeSeat).playerid);
        mp.putTArray("left_card", Util.toTArray(owner.card.cardList));
        mp.putTArray("throw_card", Util.toTArray(owner.throwCardsList));
        mp.putInt("xipai_score", owner.xi_pai_score);
        mp.putInt("anchou_score", owner.an_chou_score);
        // Unix time in seconds.
        long t = System.currentTimeMillis() / 1000;
        mp.putLong("time", t);
        ITArray infoList = new TArray();
        for (Map.Entry<Integer, Player> entry : owner.playerMapById.entrySet()) {
            EXPlayer player = (EXPlayer) entry.getValue();
            ITObject param = new TObject();
            param.putInt("seat", player.seat);
            param.putInt("win_card", player.winCard);
            param.putBoolean("is_win", player.winer == 1);
            param.putInt("hu_xi", player.huXi);      //胡息数
            param.putInt("tun", player.winScore);    //赢顿数
            param.putInt("piao", player.piao);       //飘
            player.hp_info(param);
            // Two-player rooms report round_score as total_tun; larger rooms halve it with integer
            // division, so 7 becomes 3.
            if (owner.maxPlayers == 2) {
                param.putInt("total_tun", player.score.round_score);  //总数
            } else {
                param.putInt("total_tun", player.score.round_score / 2);  //总数
            }
            param.putInt("round_score", player.score.round_score);
            param.putInt("total_score", player.score.total_score); //计分
            ITArray mtList = TArray.newInstance();
            for (MingTang mingTang : player.mingtangList) {
                ITObject obj = TObject.newInstance();
                obj.putInt("mingtang", mingTang.mingTang);
                obj.putInt("type", mingTang.type);
                obj.putInt("score", mingTang.score);
                mtList.addTObject(obj);
            }
            param.putTArray("mingtang", mtList); //明堂
            ITArray haoList = TArray.newInstance();        //浩
            // Winners report handCardEx and grouped melds; everyone else reports only cardInhand
            // as hand_card.
            if (player.winer == 1) {
                ITArray handCard = Util.toTArray(player.handCardEx);
                param.putTArray("hand_card", handCard);
                ITArray cardList = TArray.newInstance();
                // Each ti group adds a hao entry with value 2 for its card.
                for (int i = 0; i < player.tiGroup.size(); i++) {
                    int ti_card = player.tiGroup.get(i)[0];
                    ITObject hao = TObject.newInstance();
                    hao.putInt("hao", 2);
                    hao.putInt("hao_card", ti_card);
                    haoList.addTObject(hao);
                }
                for (OpCard opCard : player.handCard) {
                    boolean flag = true;
                    // A hand triple whose card already has a ti group is left out of cardList, so
                    // a ti of 8 plus a triple 8,8,8 shows only as the ti's hao entry.
                    if (opCard.card1 == opCard.card2 && opCard.card1 == opCard.card3 && opCard.card1 != 0) {
                        for (int i = 0; i < player.tiGroup.size(); i++) {
                            int ti_card = player.tiGroup.get(i)[0];
                            if (ti_card == opCard.card1) {
                                flag = false;
                            }
                        }

                    }
                    if (flag) {
                        ITObject obj = TObject.newInstance();
                        // A triple equal to drawCard is reported as type 4 instead of its own
                        // type; for example drawCard 3 with OpCard 3,3,3 gives type 4.
                        if (opCard.card1 == opCard.card2 && opCard.card2 == opCard.card3 && opCard.card3 == player.drawCard) {
                            obj.putInt("type", 4);
                        } else {
                            obj.putInt("type", opCard.type);
                        }
                        obj.putInt("hu_xi", opCard.huXi);
                        obj.putInt("card1", opCard.card1);
                        obj.putInt("card2", opCard.card2);
                        obj.putInt("card3", opCard.card3);
                        if (opCard.hao != 0) {
                            ITObject hao = TObject.newInstance();
                            hao.putInt("hao", opCard.hao);
                            hao.putInt("hao_card", opCard.haoCard);
                            haoList.addTObject(hao);
                        }
                        cardList.addTObject(obj);
                    }
                }
                param.putTArray("cardList", cardList);
            } else {
                ITArray handCard = Util.toTArray(player.cardInhand);
                param.putTArray("hand_card", handCard);
            }
            // Listed for every player; open-meld hao entries go into the same haoList as the
            // winner's ti and hand entries.
            ITArray opCardList = TArray.newInstance();
            for (OpCard opCard : player.opCardList) {
                ITObject obj = TObject.newInstance();
                obj.putInt("type", opCard.type);
                obj.putInt("hu_xi", opCard.huXi);
                obj.putInt("card1", opCard.card1);
                obj.putInt("card2", opCard.card2);
                obj.putInt("card3", opCard.card3);
                opCardList.addTObject(obj);
                if (opCard.hao != 0) {
                    ITObject hao = TObject.newInstance();
                    hao.putInt("hao", opCard.hao);
                    hao.putInt("hao_card", opCard.haoCard);
                    haoList.addTObject(hao);
                }
            }
            param.putTArray("opCardList", opCardList);
            param.putTArray("haoList", haoList);
            infoList.addTObject(param);
        }
        mp.putTArray("info_list", infoList);
        return mp;
    }

    public void roomResult(EXRoom owner) {
        ITObject mp = TObject.newInstance();
        // Type 0 marks a single-round result.
        mp.putInt("type", 0);
        ITObject result = getRoomResultData(owner);
        mp.putTObject("result", result);
        owner.broadCastToClient(0, "817", mp);
    }

    public void roomTotalResult(EXRoom owner, boolean dissmiss) {
        ITObject data = TObject.newInstance();
        long t = System.currentTimeMillis() / 1000;
        data.putLong("time", t);
        ITArray infoList = new TArray();
        for (Map.Entry<Integer, Player> entry : owner.playerMapById.entrySet()) {
            EXPlayer player = (EXPlayer) entry.getValue();
            ITObject param = new TObject();
            param.putInt("seat", player.seat);
            param.putInt("total_huxi", player.total_huxi);   //总胡息
            param.putInt("win_count", player.winCount);   //总数
            param.putInt("total_score", player.score.total_score); //计分
            player.hp_info(param);
            infoList.addTObject(param);
        }
        data.putTArray("info_list", infoList);
        ITObject mp = TObject.newInstance();
        // Type 2 means the match was dismissed and carries no round result; type 1 also includes
        // the last round's result from getRoomResultData.
        mp.putInt("type", dissmiss ? 2 : 1);
        if (!dissmiss) {
            ITObject result = getRoomResultData(owner);
            mp.putTObject("result", result);
        }
        mp.putTObject("total_result", data);
        owner.broadCastToClient(0, "817", mp);
    }

    public void piaoTipEvent(EXPlayer owner, int reload) {
        ITObject response = new TObject();
        // The piao value comes from room config and is sent only to this player, together with the
        // caller's reload flag.
        response.putInt("piao", owner.room.config.getInt("piao"));
        response.putInt("reload", reload);
        owner.sendEvent("2031", response);
    }

    public void piaoEvent(EXPlayer owner) {
        // A piao of -1 sends nothing, so other players see no choice from this seat.
        if (owner.piao == -1) return;
        ITObject param = new TObject();
        param.putInt("seat", owner.seat);
        param.putInt("piao", owner.piao);
        owner.room.broadCastToClient(0, "2032", param);
    }
}
