/*
 * Plain record of one meld shown by or held by a player: its kind, up to three cards, its hu xi
 * points, and display fields.
 */
package extend.zp;

public class OpCard {
	// 1吃 2碰 3坎 4偎 5臭偎 6跑 7提/溜 (胡牌牌组里 1两张 2三张)
	public int type;
	public int card1;
	public int card2;
	public int card3;
	public int huXi;
	// 放在手牌里显示
	public boolean pailie;
	// 浩
	public int hao;
	public int haoCard;

	/**
	 * Leaves every field at 0 or false for callers that fill it in later.
	 */
	public OpCard() {
	}

	public OpCard(int type, int card1, int card2, int card3, int huXi) {
		this.type = type;
		this.card1 = card1;
		this.card2 = card2;
		this.card3 = card3;
		this.huXi = huXi;
	}

	public OpCard(int type, int card1, int card2, int card3, int huXi, boolean pailie, int hao, int haoCard) {
		// Chains to the five-argument constructor, then sets the display and hao fields.
		this(type, card1, card2, card3, huXi);
		this.pailie = pailie;
		this.hao = hao;
		this.haoCard = haoCard;
	}
}
