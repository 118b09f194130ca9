/*
 * Stores the hand as counts in 27 slots, three suits of nine, and uses backtracking to test
 * whether one more card completes the hand. With a drawn card, only that card is tried. With none,
 * every slot holding fewer than four copies is tried as the waiting card. Every trial restores the
 * counts, so repeated calls on the same object give the same answer.
 */
package extend.mj.uitl;

import java.util.List;

// 胡牌检查: 手牌加摸到的牌 组成n个顺子或刻子加一对将
public class WinCard {
	// 将对必须是2 5 8
	public boolean jiang = true;
	private int[] cards = new int[27];
	private int count = 0;
	private int drawCard;

	public WinCard(List<Integer> cardInhand, int drawCard) {
		for (int card : cardInhand) {
			cards[index(card)]++;
			count++;
		}
		this.drawCard = drawCard;
	}

	private static int index(int card) {
		// Hundreds give the suit (1 to 3) and the remainder gives the rank (1 to 9); for example,
		// card 205 maps to (2-1)*9+5-1 = 13.
		return (card / 100 - 1) * 9 + card % 100 - 1;
	}

	public boolean tryWin() {
		if (drawCard != 0) {
			return tryWin(index(drawCard));
		}
		// 听牌 有一张牌能胡就行
		for (int i = 0; i < 27; i++) {
			if (cards[i] < 4 && tryWin(i)) {
				return true;
			}
		}
		return false;
	}

	private boolean tryWin(int add) {
		// With the added card, the total must be 3n+2; for example, 13 in hand plus 1 is 14, and
		// 14 % 3 == 2, while 12 plus 1 fails at once.
		if ((count + 1) % 3 != 2) {
			return false;
		}
		cards[add]++;
		boolean win = false;
		for (int i = 0; i < 27 && !win; i++) {
			// When jiang is on, only slots with i % 9 equal to 1, 4 or 7, which are ranks 2, 5 and
			// 8, may supply the pair.
			if (cards[i] < 2 || (jiang && i % 9 != 1 && i % 9 != 4 && i % 9 != 7)) {
				continue;
			}
			cards[i] -= 2;
			win = melds(0);
			cards[i] += 2;
		}
		cards[add]--;
		return win;
	}

	// 剩下的牌都能组成顺子或刻子
	private boolean melds(int i) {
		while (i < 27 && cards[i] == 0) {
			i++;
		}
		if (i == 27) {
			return true;
		}
		// The lowest non-empty slot must start either a triplet or a sequence, so trying both at
		// that slot covers every possible split.
		if (cards[i] >= 3) {
			cards[i] -= 3;
			boolean ok = melds(i);
			cards[i] += 3;
			if (ok) {
				return true;
			}
		}
		// i % 9 <= 6 keeps a sequence inside one suit: rank 7 is the last start (7, 8, 9), which
		// also keeps i+2 below 27.
		if (i % 9 <= 6 && cards[i + 1] > 0 && cards[i + 2] > 0) {
			cards[i]--;
			cards[i + 1]--;
			cards[i + 2]--;
			boolean ok = melds(i);
			cards[i]++;
			cards[i + 1]++;
			cards[i + 2]++;
			return ok;
		}
		return false;
	}
}
