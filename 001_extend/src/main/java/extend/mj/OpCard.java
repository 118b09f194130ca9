package extend.mj;

// 吃碰杠的牌组 type 1吃 2碰 3明杠 4暗杠 5补杠
public class OpCard {
	public int type;
	public int card;

	public OpCard(int type, int card) {
		this.type = type;
		this.card = card;
	}
}
