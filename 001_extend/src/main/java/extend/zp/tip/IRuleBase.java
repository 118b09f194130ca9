/*
 * Contract for zp operation rules: condition tests a player and registers a tip, and action
 * carries it out.
 */
package extend.zp.tip;

import extend.zp.EXPlayer;

public interface IRuleBase {
	// 检查是否可以操作,可以时加入提示
	boolean condition(EXPlayer player);

	// 执行操作
	void action(EXPlayer player);
}
