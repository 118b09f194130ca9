/*
 * Maps each rule group number to the rules checked at that moment. condition asks every rule in a
 * group to add tips for one player. If any tip results, it moves the player into the matching tip
 * state and registers that player's TipManager in room.tipMap. conditionOther runs the same check
 * for every seated player except one seat, and counts tongpao as it goes. A single rule instance
 * is shared across several groups.
 */
package extend.mj;

import com.game.Global;
import com.game.data.Player;

import extend.mj.player.rule.RuleChow;
import extend.mj.player.rule.RuleKong;
import extend.mj.player.rule.RuleOtherWin;
import extend.mj.player.rule.RulePong;
import extend.mj.player.rule.RuleQSWin;
import extend.mj.player.rule.RuleSelfWin;
import extend.mj.player.rule.RuleZTWin;
import extend.mj.player.state.EXPlayerDisCardTipState;
import extend.mj.player.state.EXPlayerDrawTipState;
import extend.mj.player.state.EXPlayerQSWinTipState;
import extend.mj.tip.IRuleBase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 规则组 1摸牌后 2别人出牌 3开杠翻牌 4起手胡 5抢杠
public class PlayerRuleManager {
	/**
	 * Keys 1 to 5 only. Any other group makes ruleMap.get return null, so the loop in condition
	 * throws.
	 */
	public Map<Integer, List<IRuleBase>> ruleMap = new HashMap<Integer, List<IRuleBase>>();

	public PlayerRuleManager() {
		IRuleBase selfWin = new RuleSelfWin();
		IRuleBase otherWin = new RuleOtherWin();
		IRuleBase kong = new RuleKong();
		IRuleBase pong = new RulePong();
		IRuleBase chow = new RuleChow();
		ruleMap.put(1, Arrays.asList(selfWin, kong, new RuleZTWin()));
		ruleMap.put(2, Arrays.asList(otherWin, kong, pong, chow));
		ruleMap.put(3, Arrays.asList(selfWin, otherWin, kong, pong, chow));
		ruleMap.put(4, Arrays.asList(new RuleQSWin()));
		ruleMap.put(5, Arrays.asList(otherWin));
	}

	// 有提示时进入提示状态
	public boolean condition(int group, EXPlayer player) {
		// Tips from any earlier check are dropped first, so only this group's tips are counted by
		// the size test below.
		player.tipMgr.clean();
		for (IRuleBase rule : ruleMap.get(group)) {
			rule.condition(player);
		}
		if (player.tipMgr.tipMap.size() == 0) {
			return false;
		}
		EXRoom room = player.getRoom();
		// Group 4 also increments room.qsWinCount. Group 1 goes to the draw tip state, and groups
		// 2, 3 and 5 all go to the discard tip state.
		if (group == 4) {
			room.qsWinCount++;
			player.stateMachine.changeState(Global.getState(EXPlayerQSWinTipState.class));
		} else if (group == 1) {
			player.stateMachine.changeState(Global.getState(EXPlayerDrawTipState.class));
		} else {
			player.stateMachine.changeState(Global.getState(EXPlayerDisCardTipState.class));
		}
		// Registered under the player id. EXPlayerTipState.exit removes the entry again.
		room.tipMap.put(player.playerid, player.tipMgr);
		return true;
	}

	// 其他玩家的提示 同时记同炮数量
	public boolean conditionOther(int group, EXRoom room, int exceptSeat) {
		// tongpao is reset on every call, so it only reflects this check. Each player whose
		// heaviest tip weighs 16 adds one. Because of the short-circuit, the excluded seat is
		// never passed to condition, so its tips and state stay as they are.
		room.tongpao = 0;
		boolean result = false;
		for (Player p : room.playerMapBySeat.values()) {
			EXPlayer player = (EXPlayer) p;
			if (player.seat == exceptSeat || !condition(group, player)) {
				continue;
			}
			result = true;
			if (player.tipMgr.getWeightest() == 16) {
				room.tongpao++;
			}
		}
		return result;
	}
}
