/*
 * Handles a card room's client requests and builds the events the server sends back. Action keys
 * pass requests to the player's state machine or room, and the helpers build TObject payloads,
 * send them to one player or the whole room, and record the same steps in the room's playback.
 * Turn state is shared on EXRoom (activeSeat, activeCard, lastDiscardSeat, currenDiscardSeat) and
 * on EXPlayer (cardInhand, drawCard). discardTipEvent opens a discard turn and the two discard
 * paths close it by resetting currenDiscardSeat to 0. A Redis hash on "group1_db5" holds a
 * per-round "fanpao" field that RouterFangwei writes and that actionCard and tipEvent read.
 * getRoomResultData builds the round result, which both result broadcasts reuse.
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

import extend.zp.uitl.CardUtil;

import java.util.Collections;
import java.util.Map;

public class EXGameController extends GameController {

	/**
	 * Built from the runtime class, so a subclass logs under its own name.
	 */
	Logger logger = Logger.getLogger(this.getClass());

	/**
	 * No checks here: the raw param goes straight to whatever state the player is in, as an
	 * "action" event.
	 */
	@ActionKey("612")
	public void RouterAction(Session sender, ITObject param, int gid, Player user) {
		user.stateMachine.execute("action",0,param);
	}
	
	/**
	 * Like RouterAction, but sent as a "discard" event; checks are left to the current state.
	 */
	@ActionKey("611")
	public void RouterDisCard(Session sender, ITObject param, int gid, Player user) {
		user.stateMachine.execute("discard",0,param);
	}
	
	/**
	 * The cast assumes every Player in this game is an EXPlayer; any other type throws
	 * ClassCastException.
	 */
	@ActionKey("613")
	public void RouterChangePaixing(Session sender, ITObject param, int gid, Player user) {
		EXPlayer player = (EXPlayer)user;
		player.getRoom().changePaiXing(player, param);
	}
	
	/**
	 * The client's value is stored on the room as given, with no range check.
	 */
	@ActionKey("615")
	public void RouterChangeTypeFace(Session sender, ITObject param, int gid, Player user) {
		EXPlayer player = (EXPlayer)user;
		player.getRoom().typeface = param.getInt("typeface");
	}
	
	/**
	 * The state machine receives the action key itself, "1015", as the event name.
	 */
	@ActionKey("1015")
	public void RouterPiao(Session sender, ITObject params, int gid, Player owner) {
		owner.stateMachine.execute("1015", 0, params);
	}

	/**
	 * Updates the room's active seat and then tells the whole room about it.
	 */
	public void changeActiveSeat(EXRoom owner,int activeSeat)
	{
		owner.activeSeat = activeSeat;
		ITObject param = new TObject();
		param.putInt("seat",activeSeat);
		owner.broadCastToClient(0,"820",param);
	}
	
	/**
	 * Sent only to the drawing player, but the seat comes from room.activeSeat, so
	 * changeActiveSeat must already point at this player.
	 */
	public void getCard(EXPlayer player,int leftCount)
	{
		ITObject param = new TObject();
		param.putInt("card",player.drawCard);
		param.putInt("seat",player.room.activeSeat);
		param.putInt("left_count", leftCount);
		player.sendEvent("819", param);
		
		// Playback stores the same seat, card and count the client was sent.
		player.getRoom().getPlayBack().addGetCardCommand(player.room.activeSeat, player.drawCard, leftCount);
	}
	
	/**
	 * Client discard request, accepted only during a turn opened by discardTipEvent.
	 */
	@ActionKey("823")
	public void RouterFangwei(Session sender, ITObject param, int gid, Player owner) {
		EXPlayer player = (EXPlayer)owner;
		int discard = param.getInt("card");
		// Requests that fail are dropped with no reply. Example: if discardTipEvent set
		// currenDiscardSeat to 2, a request from seat 3, or one for a card not in hand, returns
		// here.
		if (player.getRoom().currenDiscardSeat != player.seat || player.cardInhand == null || !player.cardInhand.contains(discard)) {
			return;
		}
		ITObject mp = new TObject();
		mp.putInt("seat", owner.seat);
		mp.putInt("card", discard);
		logger.info("jefe GAME_EVT_FANGPAO:"+discard+";player:"+player.playerid);
		owner.room.broadCastToClient(0,"812",mp);
		// The key joins "pao", the room's string form, the round and the player id. actionCard and
		// tipEvent build the same key and treat any non-null "fanpao" value as set.
		Redis.use("group1_db5").hset("pao"+player.room+player.room.round+player.playerid, "fanpao",discard+"");
		EXRoom room = player.getRoom();
		room.getPlayBack().addOutCardCommand(player.seat, discard);
		room.activeCard = discard;
		room.lastDiscardSeat = player.seat;
		// Resetting to 0 closes the turn, so a repeated 823 for the same turn fails the seat check
		// above.
		room.currenDiscardSeat = 0;
		// Removes one copy only, so a duplicate of the same card stays in hand.
		CardUtil.removeCard(player.cardInhand, discard, 1);
		room.broadCastToServer(player.playerid,"other_discard",discard);
		// The state advances only on this path. outCard leaves state changes to its caller.
		player.stateMachine.toNextState();
	}
	
	/**
	 * Plays a card without the turn check. When the per-round hash "p"+room+round has a "4,"+card
	 * field, only this player receives 822, and the card stays in hand with room state untouched.
	 */
	public void outCard(EXPlayer player,int discard)
	{
		logger.info("jefe outcard:"+discard+";player:"+player.playerid);
		String wei = Redis.use("group1_db5").hget("p"+player.room+player.room.round, "4,"+discard);
		ITObject mp = new TObject();
		mp.putInt("seat", player.seat);
		mp.putInt("card", discard);
		logger.info("jefe roomId:"+player.room+",playerid:"+player.playerid+",card:"+discard+",wei:"+wei+",round:"+player.room.round);
		if(wei !=null){
			logger.info("jefe roomId:"+player.room+",wei:"+wei);
			player.sendEvent("822", mp);
			return;
		}
		player.room.broadCastToClient(0,"812",mp);
		EXRoom room = player.getRoom();
		room.getPlayBack().addOutCardCommand(player.seat, discard);
		room.activeCard = discard;
		room.lastDiscardSeat = player.seat;
		room.currenDiscardSeat = 0;
		// Like RouterFangwei, this removes a single copy after the room fields are updated.
		CardUtil.removeCard(player.cardInhand, discard, 1);
		room.broadCastToServer(player.playerid,"other_discard",discard);
	}
	
	/**
	 * Passes a null opcard array, so the payload has no "opcard" entry.
	 */
	public void actionCard(EXPlayer player,int active_card,int card,int type,int from_seat)
	{
		actionCard(player,active_card,card,type,from_seat,null);
	}
	
	public void actionCard(EXPlayer player,int active_card,int card,int type,int from_seat,ITArray opcardArray)
	{
		ITObject paramBroadCast = new TObject();
		paramBroadCast.putInt("playerid", player.playerid);
		paramBroadCast.putInt("active_card", active_card);
		paramBroadCast.putInt("card", card);
		paramBroadCast.putInt("type", type);
		paramBroadCast.putInt("from_seat", from_seat);
		// The acting player sees getShowHuXi(true). The others get a deep copy with
		// getShowHuXi(false), so that override never changes the object already sent.
		int huxi = player.getShowHuXi(true);
		paramBroadCast.putInt("hu_xi", huxi);
		if(opcardArray != null)paramBroadCast.putTArray("opcard", opcardArray);
		// Both branches record and send the same payloads; a set "fanpao" field only adds a log
		// line.
		String fp = Redis.use("group1_db5").hget("pao"+player.room+player.room.round+player.playerid, "fanpao");
		if(fp != null){
			logger.info("jefe fanpao into:"+player.room+",playerid:"+player.playerid);
			EXRoom room = player.getRoom();
			room.getPlayBack().addActionCommand(player.seat, type, active_card, card, from_seat, huxi, opcardArray);
			player.sendEvent("815", paramBroadCast);
			ITObject paramBroadCastOther = new TObject();
			Utils.objectCopyDeep(paramBroadCast, paramBroadCastOther);
			paramBroadCastOther.putInt("hu_xi", player.getShowHuXi(false));
			room.broadCastToClient(player.playerid,"815",paramBroadCastOther);
		}else{
			EXRoom room = player.getRoom();
			room.getPlayBack().addActionCommand(player.seat, type, active_card, card, from_seat, huxi, opcardArray);
			player.sendEvent("815", paramBroadCast);
			ITObject paramBroadCastOther = new TObject();
			Utils.objectCopyDeep(paramBroadCast, paramBroadCastOther);
			paramBroadCastOther.putInt("hu_xi", player.getShowHuXi(false));
			room.broadCastToClient(player.playerid,"815",paramBroadCastOther);
		}
	}
	
	/**
	 * Each player gets its own deal() result, sorted ascending in place, along with the banker
	 * seat, and is then put into PlayerWaitState.
	 */
	public void dealCard(EXRoom owner)
	{
		for (Map.Entry<Integer, Player> entry : owner.playerMapById.entrySet()) {
			EXPlayer player = (EXPlayer) entry.getValue();
			player.cardInhand = owner.card.deal();
			Collections.sort(player.cardInhand);
			ITObject param = new TObject();
			ITArray handCard = Util.toTArray(player.cardInhand);
	        param.putTArray("card_list", handCard);
	        param.putInt("bank_seat", player.room.bankerSeat);
	        player.sendEvent("811",param);
	        player.stateMachine.changeState(Global.getState(PlayerWaitState.class));
	        logger.info("roomId:"+owner.roomid+",round:"+owner.round+",player:"+player+",cardInhand:"+player.cardInhand);
		}
		// Logs the room's cardList after every player has been dealt.
		logger.info("roomId:"+owner.roomid+",round:"+owner.round+",cardList:"+owner.card.cardList);
	}
	
	/**
	 * Builds the payload from tipMgr, but sends nothing when tipMap is empty.
	 */
	public void tipEvent(EXPlayer owner)
	{
		ITObject param = owner.tipMgr.toMP();
		if(owner.tipMgr.tipMap.isEmpty()) return;
		logger.info(param.toString());
		String fp = Redis.use("group1_db5").hget("pao"+owner.room+owner.room.round+owner.playerid, "fanpao");
		logger.info("jefe tipEvent:"+param.getInt("uid"));
		// With "fanpao" set, the same 814 event carries an extra fptype of 1; otherwise it is sent
		// without that field.
		if(fp!=null){
			param.putInt("fptype", 1);
			owner.sendEvent("814", param);
		}else{
			owner.sendEvent("814", param);
		}
	}
	
	/**
	 * The seat must be set before the prompt so that RouterFangwei accepts this player's next 823;
	 * event 813 carries no payload.
	 */
	public void discardTipEvent(EXPlayer owner)
	{
		owner.getRoom().currenDiscardSeat = owner.seat;
        owner.sendEvent("813", null);
	}
	
	/**
	 * Broadcasts the winner's full hand to every seat and records the win in playback with a false
	 * flag.
	 */
	public void winEvent(EXPlayer owner,int from_seat)
	{
		ITArray cardInHand = TArray.newInstance();
		for (int card : owner.cardInhand) {
			cardInHand.addInt(card);
		}
		ITObject param = new TObject();
		param.putTArray("card", cardInHand);
		param.putInt("seat",owner.seat);
		param.putInt("from_seat", from_seat);
		EXRoom room = owner.getRoom();
		room.broadCastToClient(0, "816", param);
		room.getPlayBack().addWinCardCommand(owner.seat, false);
		
	}
	
	/**
	 * The active seat must map to a seated player, or the playerid lookup throws. The time is in
	 * whole seconds since the epoch.
	 */
	public ITObject getRoomResultData(EXRoom owner)
	{
		ITObject mp = TObject.newInstance();
        mp.putBoolean("liuju", owner.liuju);
        mp.putInt("xipai_score", owner.xi_pai_score);
        mp.putInt("active_player", owner.playerMapBySeat.get(owner.activeSeat).playerid);
        mp.putTArray("left_card", Util.toTArray(owner.card.cardList));
        mp.putTArray("throw_card", Util.toTArray(owner.throwCardsList));
		long t = System.currentTimeMillis()/1000; 
		mp.putLong("time",t);                    //结束时间
        ITArray infoList = new TArray();
        for (Map.Entry<Integer, Player> entry : owner.playerMapById.entrySet()) {
        	EXPlayer player = (EXPlayer) entry.getValue();
        	ITObject param = new TObject();
        	param.putInt("seat", player.seat);
        	param.putInt("win_card", player.winCard);
            param.putBoolean("is_win", player.winer==1);
            param.putInt("hu_xi", player.huXi);
            param.putInt("tun", player.winScore);
            player.hp_info(param);
            // In a two-player room total_tun is the full round_score. Otherwise it is halved with
            // integer division, e.g. 7 becomes 3 and -7 becomes -3.
            if(owner.maxPlayers==2){
            	param.putInt("total_tun", player.score.round_score);
            }else{
            	param.putInt("total_tun", player.score.round_score/2);
            }
            param.putInt("round_score", player.score.round_score);
            param.putInt("total_score", player.score.total_score);
            ITArray mtList = TArray.newInstance();
            for (MingTang mingTang : player.mingtangList) {
            	ITObject obj = TObject.newInstance();
        		obj.putInt("mingtang", mingTang.mingTang);
                obj.putInt("type", mingTang.type);
                obj.putInt("score", mingTang.score);
                mtList.addTObject(obj);
			}
            param.putTArray("mingtang", mtList);
            // A winner reports handCardEx plus its grouped handCard combinations. Everyone else
            // reports the raw cardInhand.
            if(player.winer == 1){
	            ITArray handCard = Util.toTArray(player.handCardEx);
	            param.putTArray("hand_card", handCard);
	            ITArray cardList = TArray.newInstance();
	            for (OpCard opCard : player.handCard) {
	            	ITObject obj = TObject.newInstance();
	                obj.putInt("type", opCard.type);
	                obj.putInt("hu_xi", opCard.huXi);
	                obj.putInt("card1", opCard.card1);
	                obj.putInt("card2", opCard.card2);
	                obj.putInt("card3", opCard.card3);
	                cardList.addTObject(obj);
				}
	            param.putTArray("cardList", cardList);
            }else{
            	ITArray handCard = Util.toTArray(player.cardInhand);
            	param.putTArray("hand_card", handCard);
            }
            // Melds in opCardList are reported for every player, winner or not.
            ITArray opCardList = TArray.newInstance();
            for (OpCard opCard : player.opCardList) {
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
	
	/**
	 * Type 0 wraps a single round's result.
	 */
	public void roomResult(EXRoom owner)
	{
		ITObject mp = TObject.newInstance();
		mp.putInt("type", 0);
        ITObject result = getRoomResultData(owner);
        mp.putTObject("result", result);
        owner.broadCastToClient(0, "817", mp);
	}
	
	/**
	 * A dismissed room sends type 2 with totals only. Otherwise type 1 carries both the last
	 * round's result and the totals.
	 */
	public void roomTotalResult(EXRoom owner,boolean dissmiss){
		ITObject data = TObject.newInstance();
		long t = System.currentTimeMillis()/1000; 
		data.putLong("time",t);
		ITArray infoList = new TArray();
        for (Map.Entry<Integer, Player> entry : owner.playerMapById.entrySet()) {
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
        mp.putInt("type",dissmiss?2:1);
        if(!dissmiss){
        	ITObject result = getRoomResultData(owner);
        	mp.putTObject("result", result);
        }
        mp.putTObject("total_result", data);
        owner.broadCastToClient(0,"817",mp);
	}

	/**
	 * Sends the room's "piao" config value and the caller's reload flag to this player only.
	 */
	public void piaoTipEvent(EXPlayer owner, int reload) {
		ITObject response = new TObject();
		response.putInt("piao", owner.room.config.getInt("piao"));
		response.putInt("reload", reload);
		owner.sendEvent("2031", response);
	}

	public void piaoEvent(EXPlayer owner) {
		// A piao of -1 is never broadcast; any other value goes to the whole room with the
		// player's seat.
		if (owner.piao == -1) return;
		ITObject param = new TObject();
		param.putInt("seat", owner.seat);
		param.putInt("piao", owner.piao);
		owner.room.broadCastToClient(0, "2032", param);
	}
}
