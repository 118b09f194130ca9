/*
 * Per-player mahjong state that sits on top of the base Player. It holds the hand, discards,
 * melds, the last drawn card, win data, the tip manager and round flags that the rules and states
 * read and write. newScore supplies an EXScore, getReloadInfo adds this round's table view for a
 * reconnect, and clear resets the round state between rounds.
 */
package extend.mj;

import com.game.Util;
import com.game.data.Player;
import com.game.data.Room;
import com.game.data.Score;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;

import extend.mj.tip.Tip;
import extend.mj.tip.TipManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EXPlayer extends Player {
	// 手牌
	public List<Integer> cardInhand;
	// 出过的牌
	public List<Integer> outcardList;
	// 吃碰杠
	public List<OpCard> opCardList;
	/**
	 * The most recently drawn card, or 0 before any draw. The discard state auto-discards it when
	 * autoOutCard or haidi applies, and RuleZTWin treats it as the new card.
	 */
	public int drawCard = 0;
	// 庄家起手14张 第一轮不摸牌
	public boolean skipDraw = false;
	public int winCard = 0;
	/**
	 * Set elsewhere and reset to null by clear.
	 */
	public Map<Integer, WinCardType> winMap;
	public TipManager tipMgr;
	// 选中的提示
	public Tip actionTip;
	public int piaoNiao = 0;
	public boolean tianting = false;
	// 漏胡
	public boolean louhu = false;
	// 开杠后自动出牌
	public boolean autoOutCard = false;
	// 连胡次数
	public int win_count = 0;
	public boolean fengding = false;
	public List<QSLog> qsList;
	// 六六顺记录牌
	public Set<Integer> llsCardRecord;
	/**
	 * Counts discards this round; it is incremented in EXPlayerDiscardState.discard. RuleZTWin
	 * uses 0 here to spot the banker's first turn.
	 */
	public int outCardCount = 0;
	public SettleLog settleLog;

	public EXPlayer(int playerid, Room table, String session_id) {
		super(playerid, table, session_id);
		cardInhand = new ArrayList<Integer>();
		outcardList = new ArrayList<Integer>();
		opCardList = new ArrayList<OpCard>();
		qsList = new ArrayList<QSLog>();
		llsCardRecord = new HashSet<Integer>();
		settleLog = new SettleLog();
		tipMgr = new TipManager(this);
	}

	/**
	 * Makes the base Player hold an EXScore for this player.
	 */
	protected Score newScore() {
		return new EXScore(this);
	}

	public EXRoom getRoom() {
		return (EXRoom) room;
	}

	/**
	 * For the opcard array, each meld is reduced to its type and card. Other players only learn
	 * the size of the hand, through card_count.
	 */
	public ITObject getReloadInfo(boolean self) {
		ITObject data = super.getReloadInfo();
		data.putTArray("outcard_list", Util.toTArray(outcardList));
		ITArray opcard = TArray.newInstance();
		for (OpCard oc : opCardList) {
			ITObject obj = TObject.newInstance();
			obj.putInt("type", oc.type);
			obj.putInt("card", oc.card);
			opcard.addTObject(obj);
		}
		data.putTArray("opcard", opcard);
		data.putInt("card_count", cardInhand.size());
		data.putInt("piao_niao", piaoNiao);
		data.putBoolean("tianting", tianting);
		return data;
	}

	/**
	 * Resets the per-round fields. win_count and settleLog are not touched here, so they carry
	 * over between rounds. The collections are emptied in place instead of being replaced.
	 */
	@Override
	public void clear() {
		super.clear();
		cardInhand.clear();
		outcardList.clear();
		opCardList.clear();
		qsList.clear();
		llsCardRecord.clear();
		tipMgr.clean();
		actionTip = null;
		winMap = null;
		drawCard = 0;
		winCard = 0;
		skipDraw = false;
		piaoNiao = 0;
		tianting = false;
		louhu = false;
		autoOutCard = false;
		fengding = false;
		outCardCount = 0;
	}
}
