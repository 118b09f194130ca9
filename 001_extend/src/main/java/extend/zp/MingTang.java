/*
 * Value holder for one scoring bonus: its id, how it applies, and its amount.
 */
package extend.zp;

public class MingTang {
	public int mingTang;
	// 1番 2加分 3倍数
	public int type;
	public int score;

	public MingTang(int mingTang, int type, int score) {
		this.mingTang = mingTang;
		this.type = type;
		this.score = score;
	}
}
