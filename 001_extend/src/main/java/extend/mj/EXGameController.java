/*
 * Turns game steps into client messages and replay records for a card game with a banker seat and
 * a wall of cards to draw from. Two routed handlers take a player's chosen action or discard and
 * pass the request to that player's state machine. The other methods are called from game logic.
 * Most of them write their payload into a TObject, send it to one player or broadcast it to the
 * room, and usually add the same step to the room's EXPlayBack replay data. State is shared
 * through EXRoom (activeSeat, activeCard, lastDiscardSeat, currenDiscardSeat, niao) and through
 * EXPlayer (cardInhand, drawCard, qsList, score). The result builders read from these fields, and
 * getRoomResultData can change win_count.
 */
package extend.mj;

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
import com.jalderen.permanent.data.Session;

import extend.mj.tip.Tip;
import extend.mj.tip.TipManager;
import extend.mj.uitl.CardUtil;

import java.util.Map;

public class EXGameController extends GameController{
	/**
	 * The request carries the id of the tip the player chose. The debug block only logs: id 0 is
	 * logged as a pass, and any other id is looked up in the player's tip map. The lookup never
	 * filters the request.
	 */
	@ActionKey(Config.GAME_ACTION)
	public void RouterAction(Session sender,ITObject params,int gid,Player owner){//玩家选择
		if(Global.loggerDebug){
			int id = params.getInt("id");
			if(id == 0){
				Global.logger.info(owner + " pass!");
			}else{
				TipManager tipMgr = ((EXPlayer) owner).tipMgr;
				if(tipMgr.tipMap.containsKey(id)){
					Tip tip = tipMgr.tipMap.get(id);
					Global.logger.info(owner + " select_action type:" + tip.group_type + " card:" + tip .card);
				}				
			}
		}
		// The params are forwarded to the "action" state whether or not the id matched a tip.
		owner.stateMachine.execute("action", 0, params);
	}
	@ActionKey(Config.GAME_DIS_CARD)
	public void RouterDisCard(Session sender,ITObject params,int gid,Player owner){//玩家出牌
		owner.stateMachine.execute("discard", 0, params);
	}
	
	/**
	 * The room's active seat is updated first, and then every client is told which seat is active.
	 * getCard and openKongEvent read this field, so it has to be set before they run.
	 */
	public void changeActiveSeat(EXRoom owner, int activeSeat){
		owner.activeSeat = activeSeat;
		ITObject param = new TObject();
		param.putInt("seat", activeSeat);
		owner.broadCastToClient(0, Config.GAME_EVT_CHANGE_ACTIVE_PLAYER, param);
	}
	
	/**
	 * Expects player.drawCard to already hold the drawn card and room.activeSeat to be this
	 * player's seat. The drawer gets the real card by sendEvent. The room broadcast passes the
	 * drawer's playerid, unlike the 0 passed by the other broadcasts in this class.
	 */
	public void getCard(EXPlayer player, int leftCount){
		//发给其他玩家
		ITObject otherParam = new TObject();
		// Card 0 is sent in place of the value, so other players learn only the seat and the count
		// left.
		otherParam.putInt("card", 0);
		otherParam.putInt("seat", player.room.activeSeat);
		otherParam.putInt("left_count", leftCount);
		//发给当前玩家
		ITObject param = new TObject();
		param.putInt("card", player.drawCard);
		param.putInt("seat", player.room.activeSeat);
		param.putInt("left_count", leftCount);
		player.sendEvent(Config.GAME_EVT_DRAW, param);
		// The hand grows only after the private event is sent. The payload was built from
		// drawCard, so this order does not change what was sent.
		player.cardInhand.add(player.drawCard);
		
		if(Global.loggerDebug)
			Global.logger.info(player + " drawcard["+player.drawCard+"]");
		
		player.room.broadCastToClient(player.playerid, Config.GAME_EVT_DRAW, otherParam);
		
		//回放
		((EXPlayBack)player.getRoom().playBackData).addGetCardCommand(player.room.activeSeat, player.drawCard, leftCount);
	}
	
	/**
	 * A discard is broadcast and recorded, and then the room state is updated. After this, the
	 * room holds the discard as activeCard and the discarder as lastDiscardSeat, which are the
	 * card and seat other players can react to.
	 */
	public void outCard(EXPlayer player, int discard){
		
		ITObject response = new TObject();
		response.putInt("seat", player.seat);
		response.putInt("card", discard);
		player.room.broadCastToClient(0, Config.GAME_EVT_DISCARD, response);
		
		EXRoom room = player.getRoom();
		((EXPlayBack)room.playBackData).addOutCardCommand(player.seat, discard);
		
		room.activeCard = discard;
		room.lastDiscardSeat = player.seat;
		
		// Clears the seat that discardTipEvent stored when it prompted this player.
		room.currenDiscardSeat = 0;
		
		player.outcardList.add(discard);
		
		// Takes the discarded card out of the hand, with a count argument of 1.
		Util.removeCard(player.cardInhand, discard, 1);
		
		if(Global.loggerDebug)
			Global.logger.info(player + " outcard["+discard+"]");
	}
	
	/**
	 * Broadcasts an action that a player took on a card, from from_seat. "opcard" is left out of
	 * the payload when opcardArray is null, but the replay command still receives the null.
	 */
	public void actionCard(EXPlayer player, int card, int type, int from_seat, ITArray opcardArray, boolean opengang){
		ITObject paramBroadCast = new TObject();
		paramBroadCast.putInt("playerid", player.playerid);
		paramBroadCast.putInt("card", card);
		paramBroadCast.putInt("type", type);
		paramBroadCast.putInt("from_seat", from_seat);
		if(opcardArray != null)
			paramBroadCast.putTArray("opcard", opcardArray);
		paramBroadCast.putBoolean("opengang", opengang);
		
		EXRoom room = player.getRoom();
		if(Global.loggerDebug)
			Global.logger.info(String.format("%s from_seat:%d card:%d type:%d opengang:%b",player, from_seat, card, type, opengang));
		room.broadCastToClient(0, Config.GAME_EVT_ACTION, paramBroadCast);
		
		((EXPlayBack)room.playBackData).addActionCommand(player.seat, type, card, from_seat, opcardArray, opengang);
	}
	
	/**
	 * Dealing runs in two passes. The first deals every hand: 14 cards to the banker seat and 13
	 * to each other seat. The second sends each player its hand, so every message reports the wall
	 * count left after all hands are dealt.
	 */
	public void dealCard(EXRoom owner){
		for(Map.Entry<Integer, Player> entry : owner.playerMapById.entrySet()){
			EXPlayer player = (EXPlayer) entry.getValue();
			player.cardInhand = owner.card.deal(player, owner.bankerSeat==player.seat?14:13);
			
			// The banker's last dealt card is treated as its drawn card, and skipDraw is set on
			// the banker.
			if(owner.bankerSeat==player.seat){
				player.drawCard = player.cardInhand.get(player.cardInhand.size()-1);
				player.skipDraw = true;
			}
			
			if(Global.loggerDebug)
				Global.logger.info(player + " cardlist:" + player.cardInhand);
		}
		
		for(Map.Entry<Integer, Player> entry : owner.playerMapById.entrySet()){
			EXPlayer player = (EXPlayer) entry.getValue();
			ITObject param = new TObject();
			ITArray handCard = Util.toTArray(player.cardInhand);
			param.putTArray("card_list", handCard);
			param.putInt("bank_seat", player.room.bankerSeat);
			param.putInt("left_count", owner.card.getCount());
			param.putInt("round", owner.round);
			
			player.sendEvent(Config.GAME_EVT_PLAYER_DEAL, param);
			// After receiving its hand, each player is moved to PlayerWaitState.
			player.stateMachine.changeState(Global.getState(PlayerWaitState.class));
		}
	}
	
	/**
	 * The tip map is logged on every call, not only when loggerDebug is on.
	 */
	public void tipEvent(EXPlayer owner){
		ITObject param = owner.tipMgr.toMP();
		
		Global.logger.info(param.toJson());
		
		owner.sendEvent(Config.GAME_EVT_FZTIPS, param);
	}
	/**
	 * Records the prompted seat in currenDiscardSeat. outCard resets that field to 0 once the
	 * discard happens.
	 */
	public void discardTipEvent(EXPlayer owner){
		owner.getRoom().currenDiscardSeat = owner.seat;
		
		ITObject param = new TObject();
		param.putBoolean("auto", owner.autoOutCard);
		
		owner.sendEvent(Config.GAME_EVT_DISCARD_TIP, param);
	}
	/**
	 * Broadcasts a win: the winner's full hand, the seat that supplied the card, and the winning
	 * card. "win_list" is added only when the win map converts to a non-null array.
	 */
	public void winEvent(EXPlayer owner, int from_seat){
		ITArray cardInHand = TArray.newInstance();
		for(int card : owner.cardInhand){
			cardInHand.addInt(card);
		}
		
		ITObject param = new TObject();
		param.putTArray("card", cardInHand);
		param.putInt("seat", owner.seat);
		param.putInt("from_seat", from_seat);
		param.putInt("win_card", owner.winCard);
		ITArray array = CardUtil.toMPData_WinMap(owner.winMap);
		if(array != null){
			param.putTArray("win_list", array);
		}
		
		EXRoom room = owner.getRoom();
		room.broadCastToClient(0, Config.GAME_EVT_HU, param);
		
		((EXPlayBack)room.playBackData).addWinCardCommand(owner.seat, false);
	}
	/**
	 * The room's niao list is sent in list order, with start_seat taken from the argument. The
	 * replay command, however, stores owner.seat.
	 */
	public void sendNiaoEvt(EXPlayer owner, int seat){
		EXRoom room = owner.getRoom();
		ITObject param = new TObject();
		ITArray array = new TArray();
		for(int i=0; i<room.niao.size(); i+=1){
			array.addTObject(room.niao.get(i).toMP());
		}
		param.putTArray("niao", array);
		param.putInt("start_seat", seat);
		room.broadCastToClient(0, Config.GAME_EVT_NIAO, param);
		
		((EXPlayBack)room.playBackData).addNiaoCommand(owner.seat, param);
	}
	
	/**
	 * Only the first entry in the tip map's iteration order supplies "types". If the map is empty,
	 * types stays null and is put into the payload as null.
	 */
	public void qsTipEvent(EXPlayer owner){
		ITObject param = owner.tipMgr.toMP();
		ITArray types = null;
		// 只取第一个提示的胡牌类型
		for(Map.Entry<Integer, Tip> entry : owner.tipMgr.tipMap.entrySet()){
			types = CardUtil.toMPData_WinMap(entry.getValue().winMap);
			break;
		}
		param.putTArray("types", types);
		
		owner.sendEvent(Config.GAME_EVT_QSTIP, param);
	}
	
	/**
	 * A prompt with no payload. The same pattern is used by tingTipEvent and haidiTipEvent.
	 */
	public void piaoNiaoTipEvent(EXPlayer owner){
		owner.sendEvent(Config.GAME_EVT_PIAONIAO_TIP, null);
	}
	public void piaoNiaoEvent(EXPlayer owner){
		ITObject param = new TObject();
		param.putInt("seat", owner.seat);
		param.putInt("num", owner.piaoNiao);
		owner.room.broadCastToClient(0, Config.GAME_EVT_PIAONIAO, param);
	}
	
	public void tingTipEvent(EXPlayer owner){
		owner.sendEvent(Config.GAME_EVT_TING_TIP, null);
	}
	public void tingEvent(EXPlayer owner){
		// The seat is broadcast only for a player with tianting set. Otherwise nothing is sent.
		if(!owner.tianting) return;
		
		ITObject param = new TObject();
		param.putInt("seat", owner.seat);
		owner.room.broadCastToClient(0,  Config.GAME_EVT_TING, param);
	}
	
	/**
	 * Settles an early-hand win chosen from a tip. Each win type in the tip's winMap adds its
	 * score to the room value times. Cards from a liuliushun type are remembered in llsCardRecord.
	 * When the niao type is NIAO_TYPE_CS2NIAO, the niao drawn for this win go into the payload.
	 */
	public void qsWinEvent(EXPlayer owner, Tip tip){
		ITObject param = new TObject();
		
		ITArray data = CardUtil.toMPData_WinMap(tip.winMap, true);
		param.putTArray("data", data);
		param.putInt("type", tip.group_type);
		param.putInt("seat", owner.seat);
		
		if(Global.loggerDebug)
			Global.logger.info(owner + (tip.type == 7?" QS":" TZ") + "Win type " + tip.winMap);
		
		EXRoom room = owner.getRoom();
		// The win id is counted from 1 per player. A player with two earlier logs gets id 3. The
		// log is appended before scoring so that addQSScore and niao_qsWin can fill it in.
		int id = owner.qsList.size() + 1;
		QSLog qs_log = new QSLog();
		qs_log.winMap = data;
		owner.qsList.add(qs_log);
		for(Map.Entry<Integer, WinCardType> entry : tip.winMap.entrySet()){
			WinCardType wct = entry.getValue();
			// Scoring is repeated value times. For example, value 2 with score 6 calls addQSScore
			// twice, adding 6 each time.
			for(int i=0; i<wct.value; i++){
				room.addQSScore(owner, wct.score, id, qs_log);
			}
			
			// 六六顺记录牌
			if(wct.type == WinCardType.TYPE_LIULIUSHUN){
				for(int i=0; i<wct.opcard.size(); i++){
					owner.llsCardRecord.add(wct.opcard.getInt(i));
				}
			}
		}
		
		int niao_type = room.config.getInt(Config.ROOM_CONFIG_NIAO_TYPE);
		if(niao_type == Config.NIAO_TYPE_CS2NIAO){
			room.niao_qsWin(owner, id, qs_log);
			
			ITArray niao = new TArray();
			// niao_qsWin is called first and fills qs_log.niaoList, which is read here.
			for(int i=0; i<qs_log.niaoList.size(); i++){
				niao.addTObject(qs_log.niaoList.get(i).toMP());
			}
			param.putTArray("niao", niao);
		}
		
		room.broadCastToClient(0, Config.GAME_EVT_QSWIN, param);
		
		((EXPlayBack)room.playBackData).addQSWinCardCommand(owner.seat, tip.group_type, data);
	}
	/**
	 * Returns true for exactly 13 win types and false for every other type, including unknown
	 * values.
	 */
	public boolean isDaHu(int type){
		switch(type){
		case WinCardType.QIXIAODUI:
		case WinCardType.JIANGJIANGHU:
		case WinCardType.QINGYISE:
		case WinCardType.PENGPENGHU:
		case WinCardType.GANGSHANGHUA:
		case WinCardType.GANGSHANGPAO:
		case WinCardType.QUANQIUREN:
		case WinCardType.HAIDI:
		case WinCardType.HAIDIPAO:
		case WinCardType.QIANG_GANG_HU:
		case WinCardType.TYPE_TIANHU:
		case WinCardType.TYPE_TIANTINGHU:
		case WinCardType.TYPE_MENQING:
			return true;
		}
		return false;
	}
	
	/**
	 * Sums the value of every entry whose type passes isDaHu. Each pass of the inner loop adds 1,
	 * so an entry with value 0 or less adds nothing. For example, PENGPENGHU with value 1,
	 * QINGYISE with value 2 and a non-matching type with value 5 give 3.
	 */
	public int getDaHuNum(Map<Integer, WinCardType> map){
		int count = 0;
		for(Map.Entry<Integer, WinCardType> entry : map.entrySet()){
			WinCardType wct = entry.getValue();
			if(isDaHu(wct.type)){
				for(int i=0; i<wct.value; i++){
					count += 1;
				}
			}
		}
		return count;
	}
	
	/**
	 * Scores like qsWinEvent, with the same id numbering, repeated scoring and liuliushun
	 * recording. Under NIAO_TYPE_CS2NIAO, however, it calls banban_qsWin, and the payload never
	 * gets a "niao" field.
	 */
	public void banbanWinEvent(EXPlayer owner, Tip tip){
		ITObject param = new TObject();
		
		ITArray data = CardUtil.toMPData_WinMap(tip.winMap, true);
		param.putTArray("data", data);
		param.putInt("type", tip.group_type);
		param.putInt("seat", owner.seat);
		
		if(Global.loggerDebug)
			Global.logger.info(owner + (tip.type == 7?" QS":" TZ") + "Win type " + tip.winMap);
		
		EXRoom room = owner.getRoom();
		int id = owner.qsList.size() + 1;
		QSLog qs_log = new QSLog();
		qs_log.winMap = data;
		owner.qsList.add(qs_log);
		for(Map.Entry<Integer, WinCardType> entry : tip.winMap.entrySet()){
			WinCardType wct = entry.getValue();
			for(int i=0; i<wct.value; i++){
				room.addQSScore(owner, wct.score, id, qs_log);
			}
			
			// 六六顺记录牌
			if(wct.type == WinCardType.TYPE_LIULIUSHUN){
				for(int i=0; i<wct.opcard.size(); i++){
					owner.llsCardRecord.add(wct.opcard.getInt(i));
				}
			}
		}
		
		int niao_type = room.config.getInt(Config.ROOM_CONFIG_NIAO_TYPE);
		if(niao_type == Config.NIAO_TYPE_CS2NIAO){
			room.banban_qsWin(owner, id, qs_log);
		}
		
		room.broadCastToClient(0, Config.GAME_EVT_QSWIN, param);
		
		((EXPlayBack)room.playBackData).addQSWinCardCommand(owner.seat, tip.group_type, data);
	}
	
	/**
	 * Broadcasts the open-kong draw for the active seat along with the wall count left, and
	 * records the step for replay.
	 */
	public void openKongEvent(EXPlayer player, int leftCount, OpenKong ok){
		ITObject param = new TObject();
		param.putTObject("info", ok.getTObject());
		param.putInt("seat", player.room.activeSeat);
		param.putInt("left_count", leftCount);
		
		if(Global.loggerDebug)
			Global.logger.info(player + " openkong " + ok.drawList);
		
		player.room.broadCastToClient(0, Config.GAME_EVT_OPENKONG, param);
		
		//回放
		((EXPlayBack)player.getRoom().playBackData).addOpenKongCommand(player.room.activeSeat, leftCount, ok);
	}
	
	public void haidiTipEvent(EXPlayer owner){
		owner.sendEvent(Config.GAME_EVT_HAIDITIP, null);
	}
	
	/**
	 * Builds one round's result. Every player's round_log entries (WIN, NIAO, QS, PIAO_NIAO)
	 * become separate score fields, next to the round and total scores, the hand and any win list.
	 */
	private ITObject getRoomResultData(EXRoom owner){
		ITObject mp = TObject.newInstance();
		
		mp.putBoolean("liuju", owner.liuju);
		mp.putInt("xipai_score", owner.xi_pai_score);
		
		// After a drawn round (liuju), every player's win_count is reset to 0 before serializing,
		// so the result reports 0. The reset stays on the players afterwards.
		if(owner.liuju){
			for(Map.Entry<Integer, Player> entry  : owner.playerMapById.entrySet()){
				EXPlayer p = (EXPlayer) entry.getValue();
				p.win_count = 0;
			}
		}
		
		// activeSeat must map to a seated player, or this lookup yields null before .playerid is
		// read.
		mp.putInt("active_player", owner.playerMapBySeat.get(owner.activeSeat).playerid);
		// The time is sent in whole epoch seconds.
		long t = System.currentTimeMillis() / 1000L;  
		mp.putLong("time", t);
		
		ITArray niao = new TArray();
		for(int i=0; i<owner.niao.size(); i+=1){
			niao.addTObject(owner.niao.get(i).toMP());
		}
		mp.putTArray("niao", niao);
		
		ITArray infoList = new TArray();
		for(Map.Entry<Integer, Player> entry : owner.playerMapById.entrySet()){
			EXPlayer player = (EXPlayer)entry.getValue();
			ITObject param = new TObject();
			param.putInt("seat", player.seat);
			param.putInt("win_card", player.winCard);
			param.putBoolean("is_win", player.winer == 1);
			param.putInt("win_count", player.win_count);
			param.putInt("hu_score", player.score.round_log.get(EXScore.WIN));
			param.putInt("niao_score", player.score.round_log.get(EXScore.NIAO));
			param.putInt("qs_score", player.score.round_log.get(EXScore.QS));
			ITArray qs_info_list = TArray.newInstance();
			for(QSLog log : player.qsList){
				qs_info_list.addTObject(log.toMP());
			}
			param.putTArray("qs_info_list", qs_info_list);
			param.putInt("piao_niao_score", player.score.round_log.get(EXScore.PIAO_NIAO));
			param.putBoolean("fengding", player.fengding);
			param.putInt("round_score", player.score.round_score);
			param.putInt("total_score", player.score.total_score);
			
			ITArray handCard = Util.toTArray(player.cardInhand);
			param.putTArray("hand_card", handCard);
			ITArray array = CardUtil.toMPData_WinMap(player.winMap);
			if(array != null)
				param.putTArray("win_list", array);
			
			player.hp_info(param);
			
			infoList.addTObject(param);
		}
		mp.putTArray("info_list", infoList);
		return mp;
	}
	
	/**
	 * Type 0 marks a per-round result. The same object is also appended to the replay data.
	 */
	public void roomResult(EXRoom owner){
		ITObject mp = TObject.newInstance();
		mp.putInt("type", 0);
		
		ITObject result = getRoomResultData(owner);
		owner.playBackData.addResult(result);
		mp.putTObject("result", result);
		
		owner.broadCastToClient(0, Config.GAME_EVT_RESULT1, mp);
	}
	
	/**
	 * Final settlement. Type 1 is a normal end and includes the last round's result, which is also
	 * added to replay. Type 2 is a dismissal and leaves that result out. Both types carry each
	 * player's settle log and total score.
	 */
	public void roomTotalResult(EXRoom owner, boolean dissmiss)
	{
		ITObject data = TObject.newInstance();
		long t = System.currentTimeMillis() / 1000L;  
		data.putLong("time", t);
		
		ITObject mp = TObject.newInstance();
		mp.putInt("type", dissmiss ? 2 : 1);
		
		if(!dissmiss){
			ITObject result = getRoomResultData(owner);
			owner.playBackData.addResult(result);
			mp.putTObject("result", result);
		}
		
		ITArray infoList = new TArray();
		for(Map.Entry<Integer, Player> entry : owner.playerMapById.entrySet()){
			EXPlayer player = (EXPlayer) entry.getValue();
			ITObject param = new TObject();
			param.putInt("seat", player.seat);
			param.putTObject("settle_log", player.settleLog.toTObject());
			param.putInt("total_score", player.score.total_score);
			player.hp_info(param);
			
			infoList.addTObject(param);
		}
		data.putTArray("info_list", infoList);	
		
		mp.putTObject("total_result", data);

		owner.broadCastToClient(0, Config.GAME_EVT_RESULT1, mp);
	}
}
