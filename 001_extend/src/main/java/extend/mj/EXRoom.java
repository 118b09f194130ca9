/*
 * Holds the state of one claim-and-discard card round and settles it. Players' claims arrive
 * through addAction, which keeps only the heaviest pending actions. checkAction and
 * isWeightestAction then run those actions once no outstanding tip could outrank them, or advance
 * play when everyone passed. Scores flow through addScore: win and bird amounts are collected per
 * payer in each winner's EXScore entries and applied in endGame, while other score types move at
 * once. Bird cards are drawn from the wall, or from dice for qs wins, and mapped to seats relative
 * to the banker or winner; clear resets the per-round fields between rounds.
 */
package extend.mj;

import com.game.Global;
import com.game.Util;
import com.game.data.Player;
import com.game.data.Room;
import com.game.player.state.PlayerWaitState;
import com.jalderen.core.entity.ITObject;

import extend.mj.player.state.EXPlayerDisCardTipState;
import extend.mj.room.state.EXRoomSetpState;
import extend.mj.tip.Action;
import extend.mj.tip.TipManager;
import extend.mj.uitl.CardUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EXRoom extends Room {
	/**
	 * Pending tip managers; while any is present, isWeightestAction compares its heaviest option
	 * against the queued action and may hold that action back.
	 */
	public Map<Integer, TipManager> tipMap;
	/**
	 * Actions queued for the current claim window; addAction keeps every entry at one equal
	 * weight, the heaviest seen so far.
	 */
	public List<Action> actionList;
	/**
	 * Win actions that winCallback runs together when more than one player wins on the same
	 * discard; emptied when everyone passes and after they run.
	 */
	public List<Action> actionWinList;
	/**
	 * Wall of the round; bird draws pop from it and getReloadInfo reports how many cards it still
	 * holds.
	 */
	public RoomCard card; 
	
	
	public int activeCard;
	
	//当前出牌位置
	public int currenDiscardSeat;
	//最后一次出牌位置
	public int lastDiscardSeat;
	//胡牌数量
	public int winCount = 0;
	//流局
	public boolean liuju = false;
	//同炮数量
	public int tongpao = 0;
	
	/**
	 * When set, __zhuaNiao_Win puts haidiCard back into the wall before drawing birds, so the
	 * empty-wall early return is skipped.
	 */
	public boolean activeHaidi = false;
	public int haidiCard;

	//摸牌后可以做动作的碰，杠，暗杠，回杠
	public OpenKong activeKong = null;
	//抓鸟牌
	public List<CardNiao> niao;
	//管理者
	public int adminSeat = 0;
	public int qsWinCount = 0;

	public int haidiCount = 0;
	public int piaoNiaoCount = 0;
	public int tianTingCount = 0;
	
	/**
	 * Re-entry guard: set while winCallback resolves a multi-winner discard, so nested winCallback
	 * calls return at once.
	 */
	private boolean closeWinCallBack = false;
	/**
	 * Cap on a single payer-to-winner settlement in endGame; 0 means no cap.
	 */
	public int fengdingScore = 0;
	//底分
	public int difen_score =0;
	//鸟分
	public int niao_score =0;
	/**
	 * Fills in a default for each absent config option, so later getInt and getBoolean calls find
	 * a value, and copies a few options into fields.
	 */
	public EXRoom(String roomid, Map<String, String> redis_room_map) {
		super(roomid, redis_room_map);
		if(!config.containsKey("haidi_jiafen")){
			config.putBoolean("haidi_jiafen", false);
		}
		if(!config.containsKey("no_jiang")){
			config.putBoolean("no_jiang", true);
		}
		if(!config.containsKey("gangbao_jiafen")){
			config.putBoolean("gangbao_jiafen", false);
		}
		//自摸
		if(!config.containsKey("zimo")){
			config.putBoolean("zimo", false);
		} 
		//庄闲
		if(!config.containsKey("zhuangxian")){
			config.putBoolean("zhuangxian", false);
		} 
		//中途六六顺
		if(!config.containsKey("zhongtuliuliushun")){
			config.putBoolean("zhongtuliuliushun", false);
		} 
		//中途四喜
		if(!config.containsKey("zhongtusixi")){
			config.putBoolean("zhongtusixi", false);
		} 
		//节节高
		if(!config.containsKey("jiejiegao")){
			config.putBoolean("jiejiegao", false);
		} 
		//三通
		if(!config.containsKey("santong")){
			config.putBoolean("santong", false);
		} 
		//一枝花
		if(!config.containsKey("yizhihua")){
			config.putBoolean("yizhihua", false);
		} 
		//缺一门
		if(!config.containsKey("queyimen")){
			config.putBoolean("queyimen", false);
		} 
		//抓鸟数量
		if(!config.containsKey("niao")){
			config.putInt("niao", 0);
		}
		//抓鸟算分的类型
		if(!config.containsKey("niao_type")){
			config.putInt("niao_type", 0);
		}
		
		//看吃
		if(!config.containsKey("kan_chi")){
			config.putBoolean("kan_chi", false);
		} 
		//封顶
		if(!config.containsKey("fengding")){
			config.putBoolean("fengding", false);
		} 
		
		//封顶分数
		if(!config.containsKey("fengding_score")){
			config.putInt("fengding_score", 0);
		} else {
			int fengding_score = config.getInt("fengding_score");
			if(fengding_score== 0){
				fengdingScore = 0;
			}else if(fengding_score== 1){
				fengdingScore = 35;
			}else if(fengding_score== 2){
				fengdingScore = 40;
			}else if(fengding_score== 3){
				fengdingScore = 45;
			}
		}
		
		//飘鸟
		if(!config.containsKey("piao_niao")){
			config.putInt("piao_niao", 0);
		}
		if(!config.containsKey("auto_piao")){
			config.putBoolean("auto_piao", false);
		} 
		//自动飘
		if(!config.containsKey("auto_piao")){
			config.putBoolean("auto_piao", false);
		} 
		//飘鸟选项
		if(!config.containsKey("piao_niao_opt")){
			config.putInt("piao_niao_opt", 0);
		}
		//洗牌分
		if(!config.containsKey("xi_pai_score")){
			config.putInt("xi_pai_score", 1);
			xi_pai_score = 1;
		}else {
			xi_pai_score = config.getInt("xi_pai_score");
		}
		//洗牌
		if(!config.containsKey("xi_pai")){
			config.putBoolean("xi_pai", false);
		} 
		//底分方式 
		if(!config.containsKey("difen_score")){
			config.putInt("difen_score", 0);
			difen_score=0;
		} else {
			difen_score =  config.getInt("difen_score");
		}
		//鸟分方式 
		if(!config.containsKey("niaofen_score")){
			config.putInt("niaofen_score", 0);
			niao_score=0;
		} else {
			niao_score =  config.getInt("niaofen_score");
		}
		//鸟分方式调整
		if(!config.containsKey("niaofen_opt")){
			config.putInt("niaofen_opt", 0);
		}

		//开宫
		if(!config.containsKey("kai_gong")){
			config.putInt("kai_gong", 0);
		}
		card = new RoomCard(this); 
		
		tipMap = new HashMap<Integer, TipManager>();
		actionList = new ArrayList<Action>();
		actionWinList = new ArrayList<Action>();
		niao = new ArrayList<CardNiao>();
		isEntrust = true;
		adminSeat = 0;
	}
	

	/**
	 * Queues the action and evaluates the claim window immediately.
	 */
	public void addAction(Action action) {
		addAction(action, true);
	}

	/**
	 * Only actions of the heaviest weight seen survive: a heavier action replaces the list, a
	 * lighter one is dropped, and an equal one is appended, except during an open kong.
	 */
	public void addAction(Action action, boolean check) {
		if (actionList.size() == 0) {
			actionList.add(action);
		} else if (action.tip.weight > actionList.get(0).tip.weight) {
			actionList.clear();
			actionList.add(action);
		} else if (action.tip.weight == actionList.get(0).tip.weight) {

			boolean add = true;
			// During an open kong, among equal actions under weight 16, only the seat with the
			// smaller Util.getPos offset from kongSeat is kept. Example: the queued offset is 2
			// and a new action has offset 1, so the list is replaced; a new offset of 3 is
			// ignored.
			if (activeKong != null && action.tip.weight < 16) {
				// On the first tie, the seat of the first queued action becomes the reference.
				if (activeKong.tipActionSeat == -1) {
					activeKong.tipActionSeat = actionList.get(0).player.seat;
				}
				if (activeKong.tipActionSeat != -1) {
					int pos = Util.getPos(activeKong.kongSeat,
							action.player.seat,maxPlayers);
					int pos1 = Util.getPos(activeKong.kongSeat,
							activeKong.tipActionSeat, maxPlayers);

					if (pos < pos1) {
						actionList.clear();
						activeKong.tipActionSeat = action.player.seat;
					} else {
						add = false;
					}
				}
			}
			if (add) {
				actionList.add(action);
			}
		}

		// Callers passing false must call checkAction themselves to resolve the window.
		if (check) {
			checkAction();
		}

	}

	/**
	 * Does nothing while a pending tip could still outrank the queue. Otherwise it advances play
	 * when nobody claimed, or runs every queued action.
	 */
	public void checkAction() {
		boolean isWeightest = isWeightestAction();

		if (!isWeightest) {
			return;
		}

		if (isAllPass()) {
			actionWinList.clear();

			EXPlayer activePlayer = (EXPlayer) playerMapBySeat.get(activeSeat);
			// A pass after an open kong ends the kong: the kong player waits and the room moves to
			// its step state instead of the player's normal next state.
			if (activePlayer.getRoom().activeKong != null) {
				activePlayer.getRoom().activeKong = null;
				activePlayer.stateMachine.changeState(Global.getState(PlayerWaitState.class));
				stateMachine.changeState(Global.getState(EXRoomSetpState.class));
			} else {
				activePlayer.stateMachine.toNextState();
			}
		} else {
			// Every queued action runs, all at the same weight, and the queue is then emptied for
			// the next window.
			for (Action action : actionList) {
				action.run(); 
			}
			actionList.clear();
		}
	}




	public boolean isAllPass() {
		return actionList.size() == 0 && tipMap.size() == 0;
	}

	/**
	 * Returns true when nothing is pending and false when tips remain but nothing is queued. A tip
	 * whose heaviest option ties or exceeds the queued weight blocks it. On the true path with a
	 * queued action, every player still in the discard-tip state is also moved to the waiting
	 * state.
	 */
	public boolean isWeightestAction() {
		if (isAllPass()) {
			return true;
		}

		if (actionList.size() == 0) {
			return false;
		}

		Action curaction = actionList.get(0);

		for (Map.Entry<Integer, TipManager> entry : tipMap.entrySet()) {
			TipManager tip = entry.getValue();
			if (curaction.tip.weight <= tip.getWeightest()) {
				return false;
			}
		}

		for (Map.Entry<Integer, Player> entry : playerMapById.entrySet()) {
			EXPlayer player = (EXPlayer) entry.getValue();
			if (player.stateMachine.curState instanceof EXPlayerDisCardTipState) {
				player.stateMachine.changeState(Global.getState(PlayerWaitState.class));
			}
		}
		return true;
	}
	

	/**
	 * Adds this player's own hand, the cards left in the wall, both discard seats and any open
	 * kong, so a reloading client can rebuild the table.
	 */
	@Override
	public ITObject getReloadInfo(Player player) {
		ITObject data = super.getReloadInfo(player);
		EXPlayer p = (EXPlayer) player;
		data.putTArray("hand_card", Util.toTArray(p.cardInhand));
		data.putInt("left_card", card.getCount());
		data.putInt("curren_outcard_seat", currenDiscardSeat);
		data.putInt("last_outcard_seat", lastDiscardSeat);
		if (activeKong != null) {
			data.putTObject("okinfo", activeKong.getTObject());
		}
		return data;
	}


	/**
	 * False only when the zhuangxian option is on and neither player is the banker; with the
	 * option off, every pair qualifies.
	 */
	public boolean checkZhuangxian(EXPlayer destPlayer,EXPlayer fromPlayer,int type){
		boolean zhuangxian = config.getBoolean("zhuangxian");
		if(zhuangxian){
			if(destPlayer.seat== bankerSeat || fromPlayer.seat== bankerSeat){
				return true;
			}
		}
		
		if(!zhuangxian){
			return true;
		}
		return false;
	}
	
	/**
	 * WIN amounts only accumulate in the winner's per-payer HUScore, and the caller records NIAO
	 * amounts in niao_score; endGame applies both. Every other type moves between the two players
	 * at once: in round_log by type, and in round and total scores.
	 */
	public void addScore(EXPlayer destPlayer,EXPlayer fromPlayer,int score,int type){
		if(type==EXScore.WIN){
			EXScore exscore = (EXScore) destPlayer.score;
			EXScore.HUScore hu_score =exscore.getHuScore(fromPlayer);
			if(hu_score==null){
				hu_score =new EXScore.HUScore();
				hu_score.player = fromPlayer;
				exscore.hu_score.add(hu_score);
			}
			hu_score.score +=score;
		}  
		
		if(type!=EXScore.WIN&&type!=EXScore.NIAO){
			destPlayer.score.round_log.put(type, destPlayer.score.round_log.get(type)+score);
			fromPlayer.score.round_log.put(type, fromPlayer.score.round_log.get(type)-score);
			destPlayer.score.round_score+=score;
			destPlayer.score.total_score+=score;
			fromPlayer.score.round_score-=score;
			fromPlayer.score.total_score-=score;
		} 
	}
	
	/**
	 * Each other player pays score plus 1 whenever checkZhuangxian holds, which with zhuangxian
	 * off is every player. Example: score 2, zhuangxian on, winner not banker: the banker pays 3
	 * and the others pay 2. Per-payer totals by id stay in qs_score_map for the bird and banban
	 * follow-ups.
	 */
	public void addQSScore(EXPlayer destPlayer,int score,int id,QSLog qs_log){
		for (Map.Entry<Integer, Player> entry : playerMapById.entrySet()) {
			if(entry.getKey().equals(destPlayer.playerid)){
				continue;
			}
			int qsScore = score;
			EXPlayer fromPlayer = (EXPlayer)entry.getValue();
			
			if(checkZhuangxian(destPlayer, fromPlayer, 2)){
				qsScore = qsScore + 1;
			}
			
			EXScore exscore = (EXScore) destPlayer.score;
			EXScore.HUScore hu_score =exscore.getHuScore(fromPlayer);
			
			if(hu_score==null){
				hu_score =new EXScore.HUScore();
				hu_score.player = fromPlayer;
				exscore.hu_score.add(hu_score);
			}
			int sum = 0;
			if(hu_score.qs_score_map.containsKey(id)){
				sum = hu_score.qs_score_map.get(id);
			}
			sum +=qsScore;
			hu_score.qs_score_map.put(id, sum);
			qs_log.score+=qsScore;
			addScore(destPlayer, fromPlayer, qsScore, EXScore.QS);
		}
	}
	
	
	public void addAllScore(EXPlayer destPlayer,int socre,int type){
		for (Map.Entry<Integer, Player> entry : playerMapById.entrySet()) {
			if(entry.getKey().equals(destPlayer.playerid)){
				continue;
			}
			EXPlayer fromPlayer = (EXPlayer)entry.getValue();
			
			addScore(destPlayer, fromPlayer, socre, type);
			
		}
	}
	/**
	 * Expects a win entry from fromPlayer to exist. With NIAO_TYPE_DOUBLE, each bird is worth the
	 * win score times two to the number of earlier birds: a win of 4 gives birds of 4, 8 and 16.
	 * With NIAO_TYPE_CS2NIAO, each bird equals the win score; otherwise the passed score is used.
	 */
	public void addNiaoScore(EXPlayer destPlayer,EXPlayer fromPlayer,int score){
		int niao_type = config.getInt("niao_type");
		EXScore.HUScore hs = ((EXScore) destPlayer.score).getHuScore(fromPlayer);

		if (niao_type == Config.NIAO_TYPE_DOUBLE) {

			score = hs.score * (int) Math.round(Math.pow(2, hs.niao_double_num));

			hs.niao_double_num++;

		} else if (niao_type == Config.NIAO_TYPE_CS2NIAO) {

			score = hs.score;
		}
		hs.niao_score +=score;
		addScore(destPlayer, fromPlayer, score, EXScore.NIAO);
	}

	public void addAllNiaoScore(EXPlayer destPlayer,int score){
		for (Map.Entry<Integer, Player> entry : playerMapById.entrySet()) {
			
			if(entry.getKey().equals(destPlayer.playerid)){
				continue;
			}
			
			EXPlayer fromPlayer = (EXPlayer)entry.getValue();
			addNiaoScore(destPlayer, fromPlayer, score);
		}
	}
	/**
	 * The payer gives the sum of both players' piaoNiao values, e.g. 1 and 2 make 3; skipped when
	 * the piao_niao option is 0.
	 */
	public void addPiaoNiaoScore(EXPlayer destPlayer,EXPlayer fromPlayer){
		int piao_niao = config.getInt("piao_niao");
		if(piao_niao==0){
			return;
		}
		
		addScore(destPlayer, fromPlayer, destPlayer.piaoNiao+fromPlayer.piaoNiao, EXScore.PIAO_NIAO);
	}
	
	public void addAllPiaoNiaoScore(EXPlayer destPlayer){
		int piao_niao = config.getInt("piao_niao");
		if(piao_niao==0){
			return;
		}
		
		for (Map.Entry<Integer, Player> entry : playerMapById.entrySet()) {
			if(entry.getKey().equals(destPlayer.playerid)){
				continue;
			}
			EXPlayer fromPlayer = (EXPlayer)entry.getValue();
			addPiaoNiaoScore(destPlayer, fromPlayer);
		}
	}
	
	/**
	 * Birds for one discard won by several players, counted from the banker under zhuangxian, else
	 * from the discarder at activeSeat. A bird on the discarder charges him once per winner. A
	 * bird on a winner charges the discarder for that winner only. Any other bird has its score
	 * zeroed.
	 */
	public void niao_tongPao() {
		int niao_num = config.getInt("niao");
		if (niao_num == 0) {
			return;
		}

		EXPlayer dianPaoPlayer = (EXPlayer) playerMapBySeat.get(activeSeat);
		EXPlayer banker = (EXPlayer) playerMapBySeat.get(bankerSeat);

		boolean zhuangxian = config.getBoolean("zhuangxian");

		__zhuaNiao_Win(zhuangxian ? banker : dianPaoPlayer);

		if (niao.size() == 0) {
			return;
		}
		
		List<EXPlayer> winPlayerList = new ArrayList<EXPlayer>();
		for (Map.Entry<Integer, Player> entry : playerMapById.entrySet()) { 
			EXPlayer player = (EXPlayer) entry.getValue();
			// Non-winners have win_count reset to 0.
			if(player.winer==1){
				winPlayerList.add(player);
			}else {
				player.win_count=0;
			}
		}
		
		for (CardNiao cn : niao) {
			boolean not_niao = true;
			if (dianPaoPlayer.playerid == cn.playerId) {
				for (EXPlayer tem_winer : winPlayerList) {
					addNiaoScore(tem_winer, dianPaoPlayer, cn.score);
				}
				not_niao = false;
			} else {
				for(EXPlayer tem_winer:winPlayerList){
					if (tem_winer.playerid == cn.playerId) {
						addNiaoScore(tem_winer, dianPaoPlayer, cn.score);
						not_niao = false;
						break;
					}
				}
			}
			if (not_niao) {
				cn.score = 0;
			}
			
		}
		EXMainServer.gameCtr.sendNiaoEvt(dianPaoPlayer, dianPaoPlayer.seat);
	}

	/**
	 * Single winner on a discard: a bird on the winner or on the discarder charges the discarder
	 * once; any other bird is zeroed.
	 */
	public void niao_dianPao(EXPlayer winer) {
		int niao_num = config.getInt("niao");
		if (niao_num == 0) {
			return;
		}

		EXPlayer dianPaoPlayer = (EXPlayer) playerMapBySeat.get(activeSeat);
		EXPlayer banker = (EXPlayer) playerMapBySeat.get(bankerSeat);

		boolean zhuangxian = config.getBoolean("zhuangxian");

		__zhuaNiao_Win(zhuangxian ? banker : winer);

		if (niao.size() == 0) {
			return;
		}
		 
		for (CardNiao cn : niao) {
			if(cn.playerId != winer.playerid && dianPaoPlayer.playerid != cn.playerId) {
				cn.score=0;
			} else {
				addNiaoScore(winer, dianPaoPlayer, cn.score);
			}
		}
		EXMainServer.gameCtr.sendNiaoEvt(winer, winer.seat);
	}

	/**
	 * Self-drawn win: a bird on the owner charges every other player, a bird on another player
	 * charges that player, and any other bird is zeroed.
	 */
	public void niao_selfWin(EXPlayer owner) {
		int niao_num = config.getInt("niao");
		if (niao_num == 0) {
			return;
		}

		EXPlayer banker = (EXPlayer) playerMapBySeat.get(bankerSeat);

		boolean zhuangxian = config.getBoolean("zhuangxian");
		__zhuaNiao_Win(zhuangxian ? banker : owner);

		if (niao.size() == 0) {
			return;
		}
		
		EXPlayer player;
		for (CardNiao cn : niao) {
			boolean not_niao = true;
			if (cn.playerId != owner.playerid) {

				for (Map.Entry<Integer, Player> entry : owner.room.playerMapById
						.entrySet()) {
					player = (EXPlayer) entry.getValue();
					if (player.playerid == cn.playerId) {
						addNiaoScore(owner, player, cn.score);
						not_niao = false;
						break;
					}

				}
			} else {
				addAllNiaoScore(owner, cn.score);
				not_niao = false;
			}

			if (not_niao) {
				cn.score = 0;
			}

		}
		EXMainServer.gameCtr.sendNiaoEvt(owner, owner.seat);
	}

	// 抢扫抓鸟有单独的处理
	public void niao_qsWin(EXPlayer owner, int id, QSLog qs_log) {
		EXPlayer banker = (EXPlayer) playerMapBySeat.get(bankerSeat);

		boolean zhuangxian = config.getBoolean("zhuangxian");
		qs_log.niaoList.clear();
		for (int k = 0; k < 2; k++) {

			// 用骰子点数作为鸟牌
			int card = CardUtil.randomDiceNum();

			__zhuaNiao(zhuangxian ? banker : owner, qs_log.niaoList, card);
		}

		EXPlayer player;
		for (CardNiao cn : qs_log.niaoList) {
			boolean not_niao = true;
			if (cn.playerId != owner.playerid) {
				for (Map.Entry<Integer, Player> entry : owner.room.playerMapById
						.entrySet()) {
					player = (EXPlayer) entry.getValue();
					if (player.playerid == cn.playerId) {
						__addQsWinNiao(owner, player, id, qs_log);
						not_niao = false;
						break;
					}
				}
			} else {
				for (Map.Entry<Integer, Player> entry : playerMapById.entrySet()) {
					if (entry.getKey().equals(owner.playerid)) {
						continue;
					}
					EXPlayer fromPlayer = (EXPlayer) entry.getValue();
					__addQsWinNiao(owner, fromPlayer, id, qs_log);
				}
				not_niao = false;
			}
			if (not_niao) {
				cn.score = 0;
			}
		}
	}
	/**
	 * Every other player pays the amount recorded for id once more, with no birds drawn.
	 */
	public void banban_qsWin(EXPlayer owner, int id, QSLog qs_log) {
		for (Map.Entry<Integer, Player> entry : playerMapById.entrySet()) {
			if (entry.getKey().equals(owner.playerid)) {
				continue;
			}
			EXPlayer fromPlayer = (EXPlayer) entry.getValue();
			__addQsWinNiao(owner, fromPlayer, id, qs_log);
		}
	}
	/**
	 * Reads the per-payer total that addQSScore stored under id, so that call must come first for
	 * this pair. The amount is logged as bird score but transferred as QS.
	 */
	private void __addQsWinNiao(EXPlayer destPlayer, EXPlayer fromPlayer, int id, QSLog qs_log) {
		EXScore.HUScore hs = ((EXScore) destPlayer.score).getHuScore(fromPlayer);
		int qs_score = hs.qs_score_map.get(id);
		qs_log.niao_score += qs_score;
		addScore(destPlayer, fromPlayer, qs_score, EXScore.QS);
	}

	/**
	 * Maps card % 100 to a seat offset from owner given by Util.getPos. With four players, offset
	 * 0 takes 1, 5, 9; offset 1 takes 2, 6; offset 2 takes 3, 7; offset 3 takes 4, 8. With three
	 * players, 4 and 8 go to offset 2, and 3 and 7 hit nobody. With two players, offset 1 takes 3
	 * and 7, and 2, 4, 6, 8 hit nobody. Example: 107 gives 7, offset 2 at four players.
	 */
	private final void __zhuaNiao(EXPlayer owner, List<CardNiao> list, int card) {
		CardNiao cn = new CardNiao();
		cn.card = card;
		list.add(cn);

		int point = card % 100;
		for (Map.Entry<Integer, Player> entry : playerMapById.entrySet()) {
			int pos = Util.getPos(owner.seat, entry.getValue().seat, maxPlayers);
			boolean result = false;
			Player player = entry.getValue();
			switch (pos) {
			case 0:
				result = point == 1 || point == 5 || point == 9;
				break;
			case 1:
				if (maxPlayers == 2) {
					result = point == 3 || point == 7;
				} else {
					result = point == 2 || point == 6;
				}

				break;
			case 2:
				if (maxPlayers == 3) {
					result = point == 4 || point == 8;
				} else {
					result = point == 3 || point == 7;
				}

				break;
			case 3:
				result = point == 4 || point == 8;
				break;
			}

			if (result) {
				cn.playerId = player.playerid;
				cn.score = niao_score;
			}
		}
	}

	/**
	 * Rebuilds niao from the wall, drawing up to the niao option count and stopping early if the
	 * wall runs out.
	 */
	private final void __zhuaNiao_Win(EXPlayer owner) {
		niao.clear();
		if (activeHaidi) {
			card.cardList.add(haidiCard);
		} else {
			if (card.cardList.size() == 0) {
				return;
			}
		}

		int niao_num = config.getInt("niao");
		int index = 0;
		while (index < niao_num) {
			if (card.cardList.size() == 0) {
				break;
			}
			int card = this.card.pop();
			__zhuaNiao(owner, niao, card);
			index++;
		}
	}

	/**
	 * After a multi-winner discard the banker passes to the discarder at activeSeat, otherwise to
	 * the winner; this happens before endGame settles scores.
	 */
	private void winAction(EXPlayer owner, boolean tongpao) {
		for (Map.Entry<Integer, Player> entry : playerMapById.entrySet()) {
			EXPlayer p = (EXPlayer) entry.getValue();
			if(p.winer!=1){
				p.win_count=0;
			}
		}
		
		if (tongpao) {
			niao_tongPao();
			bankerSeat = activeSeat;
		} else {
			niao_dianPao(owner);
			bankerSeat = owner.seat;
		}

		endGame();
	}

	/**
	 * With more than one winner on the discard, it runs every tip manager's win and the queued win
	 * actions, then settles once. The flag makes winCallback calls made during that work return
	 * without settling. Iterating a copy keeps the loop valid if winAction changes tipMap.
	 */
	public void winCallback(EXPlayer owner) {
		if (closeWinCallBack) {
			return;
		}

		if (tongpao > 1) {
			closeWinCallBack = true;
			List<TipManager> tlist =new ArrayList<TipManager>(tipMap.values());
			for (TipManager tipmgr : tlist) {
				tipmgr.winAction();
			}
			for (Action action : actionWinList) {
				action.run(); 
			}

			actionWinList.clear();
			winAction(owner, true);
			closeWinCallBack = false;
		} else {
			winAction(owner, false);
		}
	}

	protected void roomResult() {
		EXMainServer.gameCtr.roomResult(this);
	}

	@Override
	public void endGame() {
		// Applies each winner's per-payer win and bird totals; both double when four_win is on and
		// win_count is at least 4. round_log records the uncapped parts, while the moved score is
		// capped. Example: hu 20, birds 24, fengdingScore 40: the sum of 44 becomes 40 and the
		// winner is flagged fengding.
		boolean fengding = config.getBoolean("fengding");
		boolean four_win = config.getBoolean("four_win");
		for (Map.Entry<Integer, Player> entry : playerMapById.entrySet()) {
			EXPlayer player = (EXPlayer) entry.getValue();
			if (player.winer == 1) {
				List<EXScore.HUScore> list = ((EXScore) player.score).hu_score;

				for (EXScore.HUScore hu_score : list) {
					int hu_num = hu_score.score;
					int niao_num = hu_score.niao_score;
					if (four_win && player.win_count >= 4) {
						hu_num *= 2;
						niao_num *= 2;
					}

					int sum_score = hu_num + niao_num;

					EXPlayer destPlayer = player;

					EXPlayer fromPlayer = hu_score.player;

					destPlayer.score.round_log.put(EXScore.WIN,
							destPlayer.score.round_log.get(EXScore.WIN) + hu_num);
					fromPlayer.score.round_log.put(EXScore.WIN,
							fromPlayer.score.round_log.get(EXScore.WIN) - hu_num);

					destPlayer.score.round_log.put(
							EXScore.NIAO,
							destPlayer.score.round_log.get(EXScore.NIAO)
									+ niao_num);
					fromPlayer.score.round_log
							.put(EXScore.NIAO,
									fromPlayer.score.round_log.get(EXScore.NIAO)
											- niao_num);

					if (fengding && fengdingScore>0) {
						if (sum_score > fengdingScore) {
							sum_score = fengdingScore;
							player.fengding = true;
						}
					}

					destPlayer.score.round_score += sum_score;
					destPlayer.score.total_score += sum_score;
					fromPlayer.score.round_score -= sum_score;
					fromPlayer.score.total_score -= sum_score;
				}
			}
		}
		super.endGame();
	}

	@Override
	public void saveMilitaryTotal(boolean dissmiss) {
		super.saveMilitaryTotal(dissmiss);
		EXMainServer.gameCtr.roomTotalResult(this, dissmiss);
	}
	

	@Override
	public void clear() {
		// After the base reset, clears the per-round fields of this room before the next deal.
		super.clear();
		liuju = false;
		haidiCard = 0;
		closeWinCallBack = false;
		tongpao = 0;
		currenDiscardSeat = 0;
		lastDiscardSeat = 0;
		activeSeat = 0;
		piaoNiaoCount = 0;
		winCount = 0;
		haidiCount = 0;
		qsWinCount = 0;
		activeKong = null;
		activeHaidi = false;
		niao.clear();
		actionWinList.clear();
	}
}
