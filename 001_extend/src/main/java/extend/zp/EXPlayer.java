/*
 * Holds one player's round state: cards in hand, discards, melded groups by kind, and the sets
 * that decide which cards the player may later claim or discard. The constructor builds every
 * container and swaps in an EXPlayerStateMachine while keeping the current state; clear() empties
 * the same containers between rounds. chi() pools the hand with kan and ti group cards and filters
 * the offered card through the pass-sets and seat rules. It then asks ChowCard for candidate
 * combos, pushes each allowed one into tipMgr as a Tip, and records through __notChi1 which cards
 * that claim blocks. getReloadInfo() and getShowHuXi() serialise visible state for a reconnecting
 * client.
 */
package extend.zp;

import com.game.Global;
import com.game.Util;
import com.game.data.Player;
import com.game.data.Room;
import com.game.data.Score;
import com.game.state.StateBase;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;

import extend.zp.player.state.EXPlayerStateMachine;
import extend.zp.tip.IRuleBase;
import extend.zp.tip.Tip;
import extend.zp.tip.TipManager;
import extend.zp.uitl.CardUtil;
import extend.zp.uitl.ChowCard;
import extend.zp.uitl.Paixing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class EXPlayer extends Player {
	public List<Integer> cardInhand;// 手上的牌
	public List<Integer> outcardList;// 出掉的牌
	public List<Integer> outcardExList;// 出掉的乱牌
	public ITArray opCard;// 命令牌 牌型

	public int biCard;// 当前比的
	public List<int[]> tiGroup;// 提组合
	public List<int[]> liuGroup;// 溜组合
	public List<int[]> paoGroup;// 跑组合
	public List<int[]> kanGroup;// 坎组合
	public List<int[]> pongGroup;// 碰组合
	public List<int[]> weiGroup;// 偎组合
	public List<int[]> chowGroup;// 吃组合
	public List<OpCard> opCardList;
	public Stack<OpCard> handCard;// 牌组牌
	public List<Integer> handCardEx;// 牌组乱牌
	/**
	 * Cards the player let pass; chi() refuses such a card outright unless chouChiTypeMap also has
	 * it as a key.
	 */
	public HashSet<Integer> chouChiSet;// 可以吃
	/**
	 * Cards for which ChowCard found no combo; chi() refuses them when the room's throwCardsSet
	 * also holds them.
	 */
	public HashSet<Integer> chouChiExSet;// 不可以吃
	public HashMap<Integer, Integer> chouChiTypeMap;// 可以吃
	public HashSet<Integer> chouPongSet;// 可以碰
	public HashSet<Integer> notPutSet;// 不可切牌
	/**
	 * Filled by __notChi1 with each claimed card plus the other cards that would have completed
	 * the same run.
	 */
	public HashSet<Integer> notChiSet;// 不可以吃
	/**
	 * Every card claimed through chi(); when chouChiTypeMap holds the offered card, combos for a
	 * card already listed here are skipped.
	 */
	public HashSet<Integer> guoChiSet;// 过吃
	public HashMap<Integer, Integer> notChiTypeMap;// 不可以吃

	public int drawCard = 0;// 起手摸牌
	public int winCard = 0;// 胡的牌
	public int winScore = 0;// 本局赢的分
	public int winFan = 0;// 本局赢的番
	public List<MingTang> mingtangList;// 名堂
	public int kongCount = 0;
	public int tiCount = 0;
	public int huXi = 0;
	public int total_huxi = 0;// 总胡息
	public boolean isTingHu = true;// 是否听胡了
	public boolean isLaoYe = false;// 是否是老爷
	public boolean isMingTang = true;// 是否是明堂
	public TipManager tipMgr;// 提示
	public Tip actionTip;// 行为提示
	public int piao = -1;// 标
	public boolean isDiHu = true;
	public boolean isGuoliu = false;// 是否过溜
	public boolean isDeadPut = false;

	public EXPlayer(int playerid, Room table, String session_id) {
		super(playerid, table, session_id);
		cardInhand = new ArrayList<Integer>();
		outcardList = new ArrayList<Integer>();
		outcardExList = new ArrayList<Integer>();

		tiGroup = new ArrayList<int[]>();
		liuGroup = new ArrayList<int[]>();
		paoGroup = new ArrayList<int[]>();
		kanGroup = new ArrayList<int[]>();
		pongGroup = new ArrayList<int[]>();
		weiGroup = new ArrayList<int[]>();
		chowGroup = new ArrayList<int[]>();
		opCardList = new ArrayList<OpCard>();
		mingtangList = new ArrayList<MingTang>();
		opCard = new TArray();

		chouChiSet = new HashSet<Integer>();
		chouChiTypeMap = new HashMap<Integer, Integer>();
		chouChiExSet = new HashSet<Integer>();
		chouPongSet = new HashSet<Integer>();
		notPutSet = new HashSet<Integer>();
		notChiSet = new HashSet<Integer>();
		guoChiSet = new HashSet<Integer>();
		notChiTypeMap = new HashMap<Integer, Integer>();
		handCard = new Stack<OpCard>();
		handCardEx = new ArrayList<Integer>();
		tipMgr = new TipManager(this);

		isDiHu = true;
		isGuoliu = false;
		isDeadPut = false;

		// 不是体力房间 输分不封顶
		if (table.hpData == null) {
			hp.cur_hp = Integer.MAX_VALUE;
		}

		// Player's constructor has already built a state machine; its current state is saved and
		// put into the new EXPlayerStateMachine so the replacement starts where the original was.
		StateBase state = stateMachine.curState;
		stateMachine = new EXPlayerStateMachine(this);
		stateMachine.curState = state;
	}

	/**
	 * Factory override that binds an EXScore to this player.
	 */
	protected Score newScore() {
		return new EXScore(this);
	}

	/**
	 * Copies the ints one by one into the existing opCard array, so later changes to the argument
	 * do not reach this player.
	 */
	public void initOpCard(ITArray opcard) {
		opCard.clear();
		for (int i = 0; i < opcard.size(); i++) {
			opCard.addInt(opcard.getInt(i));
		}
	}

	/**
	 * Melds of type 7 or type 3 with pailie set are not sent; their sizes (4 and 3) are added to
	 * card_count instead. For example, 10 cards in hand plus two such type 3 melds report 16.
	 */
	public ITObject getReloadInfo(boolean self) {
		ITObject playerData = super.getReloadInfo();
		ITArray disCard = Util.toTArray(outcardList);

		playerData.putTArray("outcard_list", disCard);
		playerData.putInt("score", score.total_score);
		playerData.putInt("hu_xi", getShowHuXi(self));
		playerData.putInt("piao", piao);

		int size = 0;
		ITArray opcards = TArray.newInstance();
		for (OpCard opcard : opCardList) {
			if (opcard.type == 7 && opcard.pailie) {
				size += 4;
				continue;
			}
			if (opcard.type == 3 && opcard.pailie) {
				size += 3;
				continue;
			}
			ITObject opcardParam = new TObject();
			opcardParam.putInt("type", opcard.type);
			opcardParam.putInt("card1", opcard.card1);
			opcardParam.putInt("card2", opcard.card2);
			opcardParam.putInt("card3", opcard.card3);
			opcards.addTObject(opcardParam);
		}

		// 前端增加手牌数显示
		playerData.putInt("card_count", cardInhand.size() + size);
		playerData.putTArray("opcard", opcards);

		return playerData;
	}

	/**
	 * Sums huXi over opCardList, leaving out every type 3 meld and type 7 melds with pailie set,
	 * the same melds getReloadInfo hides.
	 */
	public int getShowHuXi(boolean self) {

		int huXi = 0;
		for (OpCard opCard : opCardList) {
			if (opCard.type != 3 && !(opCard.type == 7 && opCard.pailie)) {
				huXi += opCard.huXi;
			}
		}

		return huXi;
	}

	/**
	 * Starts from 1, adds every meld's huXi, then subtracts Paixing.caclHuxi(7, 0) once per
	 * tiGroup entry; melds worth 6 and 3 with one ti group give 1 + 9 - caclHuxi(7, 0).
	 */
	public void resetHuXi() {
		huXi = 1;
		for (OpCard opCard : opCardList) {
			huXi += opCard.huXi;
		}
		if (tiGroup.size() > 0) {
			huXi -= Paixing.caclHuxi(7, 0) * tiGroup.size();
		}
	}

	@Override
	public void clear() {
		isDiHu = true;
		cardInhand.clear();
		winer = 0;

		outcardList.clear();
		outcardExList.clear();
		drawCard = 0;
		winScore = 0;
		winFan = 0;
		kongCount = 0;
		tiCount = 0;
		huXi = 0;
		isTingHu = true;
		isLaoYe = false;
		isMingTang = true;
		// 清除提溜跑坎碰偎吃组合
		tiGroup.clear();
		liuGroup.clear();
		paoGroup.clear();
		kanGroup.clear();
		pongGroup.clear();
		weiGroup.clear();
		chowGroup.clear();
		opCardList.clear();
		chouChiSet.clear();
		chouChiExSet.clear();
		chouChiTypeMap.clear();
		notChiTypeMap.clear();
		chouPongSet.clear();
		notPutSet.clear();
		mingtangList.clear();
		guoChiSet.clear();
		score.resetRound();
		piao = -1;
		isDeadPut = false;
		winCard = 0;
		notChiSet.clear();
		isGuoliu = false;
		handCard.clear();
		handCardEx.clear();
		opCard.clear();
		actionTip = null;
		tipMgr.clean();
	}

	public EXRoom getRoom() {
		return (EXRoom) room;
	}

	/**
	 * Returns the first card, in the iteration order of CardUtil.getCardNumMap, held once or twice
	 * and absent from notPutSet; returns 0 when none qualifies, e.g. a hand of only triples.
	 */
	public Integer autoDiscard() {
		Map<Integer, Integer> cardNum = CardUtil.getCardNumMap(cardInhand);
		for (Map.Entry<Integer, Integer> card : cardNum.entrySet()) {
			if ((card.getValue() == 1 || card.getValue() == 2) && !notPutSet.contains(card.getKey()))
				return card.getKey();
		}
		return 0;
	}

	// 判断死切
	public void handleDeadPut() {
		ArrayList<Integer> tempList = new ArrayList<Integer>();
		tempList.addAll(cardInhand);

		// 棍牌
		for (int i = 0; i < kanGroup.size(); i++) {
			// Each kan adds its first card three times and each ti four times, rebuilding the full
			// card count from the group arrays.
			tempList.add(kanGroup.get(i)[0]);
			tempList.add(kanGroup.get(i)[0]);
			tempList.add(kanGroup.get(i)[0]);
		}
		// 提牌
		for (int i = 0; i < tiGroup.size(); i++) {
			tempList.add(tiGroup.get(i)[0]);
			tempList.add(tiGroup.get(i)[0]);
			tempList.add(tiGroup.get(i)[0]);
			tempList.add(tiGroup.get(i)[0]);
		}
		for (int i = 0; i < tempList.size(); i++) {
			int card = tempList.get(i);
			if (!notPutSet.contains(card)) {
				return;
			}
		}
		isDeadPut = true;
	}

	// 吃牌
	public boolean chi(int eventCard, IRuleBase rule) {
		// 取出当前活动玩家
		EXPlayer activePlayer = (EXPlayer) room.playerMapBySeat.get(room.activeSeat);
		// The pool handed to ChowCard is the hand plus cards locked in kan and ti groups, so a
		// combo may draw on them.
		ArrayList<Integer> tempList = new ArrayList<Integer>();
		tempList.addAll(cardInhand);

		// 棍牌
		for (int i = 0; i < kanGroup.size(); i++) {
			tempList.add(kanGroup.get(i)[0]);
			tempList.add(kanGroup.get(i)[0]);
			tempList.add(kanGroup.get(i)[0]);
		}
		// 提牌
		for (int i = 0; i < tiGroup.size(); i++) {
			tempList.add(tiGroup.get(i)[0]);
			tempList.add(tiGroup.get(i)[0]);
			tempList.add(tiGroup.get(i)[0]);
			tempList.add(tiGroup.get(i)[0]);
		}

		// 手牌不够
		if (tempList.size() <= 2)
			return false;

		// 过牌返回
		if (eventCard == 0)
			return false;

		// 托管
		if (this.isEntrust()) {
			this.chouChiSet.add(eventCard);
			return false;
		}
		
		Global.logger.info("user: "+playerid+" chi==========>" + "  chouChiSet = "+chouChiSet+"  eventCard ="+eventCard);
		
		// A passed card falls through to the per-combo checks below only when chouChiTypeMap also
		// holds it.
		if (chouChiSet.contains(eventCard)) {
			if (!chouChiTypeMap.containsKey(eventCard)) {
				Global.logger.info("user: "+playerid+"  chouChiSet = "+chouChiSet+"  ==> false for eventCard:"+eventCard);
				return false;
			}
			// 可能还能凑 2 7 10 吃
			Global.logger.info("user: "+playerid+" maybe can chi for 2 7 10  for eventCard:"+eventCard);
		}
		
		// Copy of guoChiSet, consulted per combo below.
		HashSet<Integer> getChi = new HashSet<Integer>(); 
		getChi.addAll(guoChiSet);// 过吃
		Global.logger.info("rexo getChi : "+playerid+" chi==========>" + " "+ "= "+getChi+"  eventCard =" + eventCard);
		
		// 已经过吃范围内
		if (chouChiExSet.contains(eventCard) && getRoom().throwCardsSet.contains(eventCard)) {
			return false;
		}

		// 乱牌吃
		if (CardUtil.cardNum(eventCard, outcardExList) != 0)
			return false;

		// 不是自己的摸牌吃
		if (activePlayer.nextSeat != seat && activePlayer.seat != seat) {
			return false;
		}
		
		
		// tryChow fills list with candidate objects, each holding an opcard pair and a bi_list.
		ChowCard chow = new ChowCard(tempList, eventCard);
		ITArray list = TArray.newInstance();
		boolean isChi = chow.tryChow(list);

		if (isChi) {
			boolean hasChi = false;
			// Tip weight is 2 when the claimer is the active player and 1 for the next seat.
			int weight = (activePlayer.seat != seat) ? 1 : 2;
			for (int i = 0; i < list.size(); i++) {
				ITObject obj = list.getTObject(i);
				ITArray opCard = obj.getTArray("opcard");
				
				
				int chowcard1 = opCard.getInt(0);
				int chowcard2 = opCard.getInt(1);
				// The extra filtering runs only when chouChiTypeMap holds eventCard; otherwise
				// each combo becomes a Tip directly.
				if(chouChiTypeMap.containsKey(eventCard)){
					if(getChi.contains(eventCard)){// 已经过吃
						Global.logger.info("rexo step5"+eventCard);
						continue;
					}else if(isThreeCard2_7_10(chowcard1, chowcard2, eventCard)){ // 2 7 10 吃
						Global.logger.info("user: "+playerid+" can chi for 2 7 10  for eventCard:"+eventCard);
					}else {
						Global.logger.info("user dd: "+playerid+" can't chi for 2 7 10  for eventCard:"+eventCard);
						
						
						
						
						Global.logger.info("rexo step1"+eventCard);
						// With eventCard-3 keyed, a combo passes if eventCard is below both cards
						// or sits exactly between them. For eventCard 105, the pair 106, 107
						// passes as lowest, 104, 106 passes as middle, and 103, 104 is skipped.
						if(chouChiTypeMap.containsKey(eventCard-3)){
							Global.logger.info("rexo step2"+eventCard);
							if(eventCard< chowcard1 && eventCard< chowcard2){
								Global.logger.info("user max: "+playerid+ "chowcard1:"+chowcard1+" chowcard2: "+chowcard2+" eventCard :"+eventCard);
							}else if (chowcard2> chowcard1) {
								if(eventCard- chowcard1==1 && chowcard2-eventCard==1){//两头长
									Global.logger.info("user ka1long: "+playerid+ "chowcard1:"+chowcard1+" chowcard2: "+chowcard2+" eventCard :"+eventCard);
									
									
								}else {
									continue;
								}
							}else {
								if(chowcard1- eventCard==1 && eventCard-chowcard2 ==1){//两头长
									Global.logger.info("user ka3long: "+playerid+ "chowcard1:"+chowcard1+" chowcard2: "+chowcard2+" eventCard :"+eventCard);
										
								}else {
									continue;
								}
							}
						}else if (chouChiTypeMap.containsKey(eventCard+3)) {
							Global.logger.info("rexo step3"+eventCard);
							if(eventCard> chowcard1 && eventCard> chowcard2){// 最大号吃
								Global.logger.info("user min: "+playerid+ "chowcard1:"+chowcard1+" chowcard2: "+chowcard2+" eventCard :"+eventCard);
							}else if (chowcard2> chowcard1) {
								if(eventCard- chowcard1==1 && chowcard2-eventCard==1){//两头长
									Global.logger.info("user ka1long: "+playerid+ "chowcard1:"+chowcard1+" chowcard2: "+chowcard2+" eventCard :"+eventCard);
									
									
								}else {
									continue;
								}
							}else {
								if(chowcard1- eventCard==1 && eventCard-chowcard2 ==1){//两头长
									Global.logger.info("user ka3long: "+playerid+ "chowcard1:"+chowcard1+" chowcard2: "+chowcard2+" eventCard :"+eventCard);
										
								}else {
									continue;
								}
							}
						}else {
							// With neither neighbour keyed, only a combo with eventCard exactly
							// between the two cards survives.
							Global.logger.info("rexo step4"+eventCard);
							if (chowcard2> chowcard1) {
								if(eventCard- chowcard1==1 && chowcard2-eventCard==1){//两头长
									Global.logger.info("user kalong: "+playerid+ "chowcard1:"+chowcard1+" chowcard2: "+chowcard2+" eventCard :"+eventCard);
								}else {
									continue;
								}
							}else {
								if(chowcard1- eventCard==1 && eventCard-chowcard2 ==1){//两头长
									Global.logger.info("user ka2long: "+playerid+ "chowcard1:"+chowcard1+" chowcard2: "+chowcard2+" eventCard :"+eventCard);//最中间吃
									Tip tip = new Tip(eventCard, opCard, weight, rule, 1);
									tip.bi_list = obj.getTArray("bi_list");
									tipMgr.addTip(tip);
								}else {
									continue;
								}
							}
						}
						
						
						
						
						
						
						
						
						
					}

				}
				
				
				
				
				hasChi = true;

				Tip tip = new Tip(eventCard, opCard, weight, rule, 1);
				tip.bi_list = obj.getTArray("bi_list");
				tipMgr.addTip(tip);
				// Records eventCard in guoChiSet and notChiSet, plus the cards that would complete
				// the same run.
				__notChi1(this, chowcard1, chowcard2, eventCard);
				Global.logger.info("---> user: "+playerid+" opCard = "+opCard+" notChiSet = "+notChiSet);
				Global.logger.info("---> user: "+playerid+" chouChiSet = "+chouChiSet);
			}
			return hasChi;
		} else {
			// No combo at all: the card is remembered in chouChiExSet for the throwCardsSet check
			// above.
			chouChiExSet.add(eventCard);
		}

		return isChi;
	}

	/**
	 * Compares ranks only (value % 100), so suits may mix. Returns true when the three ranks are
	 * 2, 7 and 10 in any order, e.g. 102, 207, 110.
	 */
	private static boolean isThreeCard2_7_10(int card1, int card2, int card3){
		int mod1 = card1 % 100;
		int mod2 = card2 % 100;
		int mod3 = card3 % 100;
		HashSet<Integer> set = new HashSet<Integer>();
		set.add(mod1);
		set.add(mod2);
		set.add(mod3);
		if(((mod1+mod2+mod3) == 19) && (set.contains(2)) && (set.contains(7)) && (set.contains(10)) ){
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * Same neighbour logic as __notChi1, but it fills notChiSet only, touching neither guoChiSet
	 * nor notChiTypeMap.
	 */
	private static final void __notChi(EXPlayer player, int chowcard1, int chowcard2, int card) {
		player.notChiSet.add(card);
		Global.logger.info("---> notchi rexo: chowcard1:"+chowcard1+" chowcard2: "+chowcard2+"card:"+card);
		if(chowcard1- chowcard2==1){
			if (chowcard2 % 100 == 1) {
				player.notChiSet.add(chowcard2  + 2);
			} else if (chowcard2 % 100 == 9) {
				player.notChiSet.add(chowcard2  - 1);
			} else {
				player.notChiSet.add(chowcard2  - 1);
				player.notChiSet.add(chowcard2  + 2);
			}
		}else if (chowcard1- chowcard2==2) {
			player.notChiSet.add(chowcard2  + 1);
		}else if (chowcard2- chowcard1==1) {
			if (chowcard1 % 100 == 1) {
				player.notChiSet.add(chowcard1  + 2);
			} else if (chowcard1 % 100 == 9) {
				player.notChiSet.add(chowcard1  - 1);
			} else {
				player.notChiSet.add(chowcard1  - 1);
				player.notChiSet.add(chowcard1  + 2);
			}
		}else if (chowcard2- chowcard1==2) {
			player.notChiSet.add(chowcard1  + 1);
		}
		
	}
	/**
	 * Adds the claimed card to notChiSet and guoChiSet. From the gap between the two combo cards
	 * it then adds the cards that would complete the same run, also keying them in notChiTypeMap
	 * with 0. Pair 104, 105 adds 103 and 106; 101, 102 adds only 103; 109, 110 adds only 108; 104,
	 * 106 adds 105. Pairs of any other shape add nothing beyond the card.
	 */
	private static final void __notChi1(EXPlayer player, int chowcard1, int chowcard2, int card) {
		player.notChiSet.add(card);
		player.guoChiSet.add(card);//过吃
		Global.logger.info("---> notchi rexo: chowcard1:"+chowcard1+" chowcard2: "+chowcard2+"card:"+card);
		if(chowcard1- chowcard2==1){
			if (chowcard2 % 100 == 1) {
				player.notChiSet.add(chowcard2  + 2);
				player.notChiTypeMap.put(chowcard2  + 2, 0);
			} else if (chowcard2 % 100 == 9) {
				player.notChiSet.add(chowcard2  - 1);
				player.notChiTypeMap.put(chowcard2  - 1, 0);
			} else {
				player.notChiSet.add(chowcard2  - 1);
				player.notChiSet.add(chowcard2  + 2);
				player.notChiTypeMap.put(chowcard2  - 1, 0);
				player.notChiTypeMap.put(chowcard2  + 2, 0);
			}
		}else if (chowcard1- chowcard2==2) {
			player.notChiSet.add(chowcard2  + 1);
			player.notChiTypeMap.put(chowcard2  + 1, 0);
		}else if (chowcard2- chowcard1==1) {
			if (chowcard1 % 100 == 1) {
				player.notChiSet.add(chowcard1  + 2);
				player.notChiTypeMap.put(chowcard1  + 2, 0);
			} else if (chowcard1 % 100 == 9) {
				player.notChiSet.add(chowcard1  - 1);
				player.notChiTypeMap.put(chowcard1  - 1, 0);
			} else {
				player.notChiSet.add(chowcard1  - 1);
				player.notChiSet.add(chowcard1  + 2);
				player.notChiTypeMap.put(chowcard1  - 1, 0);
				player.notChiTypeMap.put(chowcard1  + 2, 0);
			}
		}else if (chowcard2- chowcard1==2) {
			player.notChiSet.add(chowcard1  + 1);
			player.notChiTypeMap.put(chowcard1  + 1, 0);
		}
		
	}
}
