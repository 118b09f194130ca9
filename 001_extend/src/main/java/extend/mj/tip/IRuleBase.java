/*
 * A rule offers tips through condition and carries out a chosen tip through action.
 */
package extend.mj.tip;

import extend.mj.EXPlayer;

public interface IRuleBase {

	boolean condition(EXPlayer player);

	void action(EXPlayer player, Tip tip);
}
