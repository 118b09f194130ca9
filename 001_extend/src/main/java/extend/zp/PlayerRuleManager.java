/*
 * Rule table: each trigger type maps to an ordered list of IRuleBase checks, and a room may carry
 * its own table in roomRuleMap. conditionEx gathers the rules for a trigger and runs them on one
 * player; if the player's tipMgr ends up holding tips, it is registered in the room's tipMap, the
 * player moves to a tip state and the tip event is sent. condition does the same and then advances
 * the player's state machine when no one in the room holds a tip.
 */
package extend.zp;

import com.game.Global;
import com.game.data.Room;

import extend.zp.player.rule.RuleChi;
import extend.zp.player.rule.RuleDrawChi;
import extend.zp.player.rule.RuleDrawPong;
import extend.zp.player.rule.RuleKan;
import extend.zp.player.rule.RuleLiu;
import extend.zp.player.rule.RulePao;
import extend.zp.player.rule.RulePong;
import extend.zp.player.rule.RuleTi;
import extend.zp.player.rule.RuleWei;
import extend.zp.player.rule.RuleWeiHu;
import extend.zp.player.rule.RuleWeiLiu;
import extend.zp.player.rule.RuleWin;
import extend.zp.player.state.EXPlayerDisCardTipState;
import extend.zp.player.state.EXPlayerDrawTipState;
import extend.zp.tip.IRuleBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class PlayerRuleManager {
	public static final int DEAL_TI = 1;// 起手提
	public static final int DEAL_KAN = 2;// 起手坎
	public static final int DRAW_SELF = 3;// 摸牌 自己
	public static final int DRAW = 4;// 摸牌 所有人
	public static final int DISCARD = 5;// 出牌 其他人
	public static final int DRAW_EX = 6;// 摸牌 跑溜碰
	public static final int AFTER_ACTION = 9;// 吃碰偎后加龙
	public static final int WEI_LIU = 12;
	public static final int TI_LIU = 13;
	public static final int TIAN_HU = 14;// 天胡 地胡

	/**
	 * Shared default table; the same RuleWin, RuleWeiLiu and RulePao instances appear under
	 * several types.
	 */
	public Map<Integer, List<IRuleBase>> ruleMap;
	// 每个房间按自己的配置(kawai)改过的规则, 没有的用 ruleMap
	public Map<Room, Map<Integer, List<IRuleBase>>> roomRuleMap = Collections.synchronizedMap(new WeakHashMap<Room, Map<Integer, List<IRuleBase>>>());

	public PlayerRuleManager() {
		ruleMap = new HashMap<Integer, List<IRuleBase>>();
		RuleWin win = new RuleWin();
		RuleWeiLiu weiLiu = new RuleWeiLiu();
		RulePao pao = new RulePao();
		ruleMap.put(DEAL_TI, list(new RuleTi()));
		ruleMap.put(DEAL_KAN, list(new RuleKan()));
		ruleMap.put(DRAW_SELF, list(new RuleWei()));
		ruleMap.put(DRAW, list(win, new RuleDrawChi(), new RuleWeiHu(), weiLiu));
		ruleMap.put(DISCARD, list(win, pao, new RulePong(), new RuleChi()));
		ruleMap.put(DRAW_EX, list(pao, new RuleLiu(), new RuleDrawPong()));
		ruleMap.put(AFTER_ACTION, list(weiLiu));
		ruleMap.put(WEI_LIU, list(weiLiu));
		ruleMap.put(TI_LIU, list(weiLiu));
		ruleMap.put(TIAN_HU, list(win));
	}

	private static List<IRuleBase> list(IRuleBase... rules) {
		// Returns a resizable ArrayList rather than the fixed-size Arrays.asList view.
		return new ArrayList<IRuleBase>(Arrays.asList(rules));
	}

	// 检查并提示,没有人要操作就进入下一步
	public boolean condition(int type, EXPlayer player) {
		boolean tip = conditionEx(type, player);
		// The check is on the room-wide tipMap, so a tip held by any player blocks the advance,
		// not only this player's.
		if (player.getRoom().tipMap.isEmpty()) {
			player.stateMachine.toNextState();
		}
		return tip;
	}

	// 只检查并提示
	public boolean conditionEx(int type, EXPlayer player) {
		// A room without an override uses the shared table.
		Map<Integer, List<IRuleBase>> ruleMap = roomRuleMap.getOrDefault(player.room, this.ruleMap);
		List<IRuleBase> list = new ArrayList<IRuleBase>();
		// 摸牌: 摸牌的人先查自己的,再查所有人的和跑溜碰
		if (type == DRAW && player.seat == player.room.activeSeat && ruleMap.containsKey(DRAW_SELF))
			list.addAll(ruleMap.get(DRAW_SELF));
		if (ruleMap.containsKey(type))
			list.addAll(ruleMap.get(type));
		// DRAW needs a DRAW_EX entry in the table. For the drawer the order is Wei, then Win,
		// DrawChi, WeiHu, WeiLiu, then Pao, Liu, DrawPong.
		if (type == DRAW)
			list.addAll(ruleMap.get(DRAW_EX));
		// condition runs for every rule; only for DEAL_TI and DEAL_KAN does a true result also
		// apply the action at once.
		for (IRuleBase rule : list) {
			// 起手提坎不用选
			if (rule.condition(player) && (type == DEAL_TI || type == DEAL_KAN)) {
				rule.action(player);
			}
		}
		// Without tips nothing is registered and the player's state is left as it is.
		if (player.tipMgr.tipMap.isEmpty())
			return false;
		player.getRoom().tipMap.put(player.seat, player.tipMgr);
		// A player already in EXPlayerDrawTipState stays there; otherwise DISCARD leads to the
		// discard tip state and every other type to the draw tip state.
		if (!(player.stateMachine.curState instanceof EXPlayerDrawTipState)) {
			if (type == DISCARD)
				player.stateMachine.changeState(Global.getState(EXPlayerDisCardTipState.class));
			else
				player.stateMachine.changeState(Global.getState(EXPlayerDrawTipState.class));
		}
		EXMainServer.gameCtr.tipEvent(player);
		return true;
	}
}
