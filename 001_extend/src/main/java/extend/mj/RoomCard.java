/*
 * Builds, shuffles and hands out the room's tiles from two queues, cardList and subCardList. init
 * clears both and fills cardList with four copies of each code. reInitCards moves chosen tiles
 * from cardList into subCardList. pop draws from cardList first, and popsub draws from subCardList
 * first. deal(player, num) deals a hand, and depending on the room's while_list and white_value
 * and the player's is_white, black_white_status and black_white_rate, it either takes the next
 * tile or draws several tiles looking for one that does or does not fit the hand, then puts the
 * skipped tiles back.
 */
package extend.mj;

import com.game.Global;
import com.game.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// 房间所用的牌
public class RoomCard {

	EXRoom room;
	public List<Integer> cardList;
	public ArrayList<Integer> subCardList;

	public RoomCard(EXRoom room) {
		this.room = room;
		cardList = new ArrayList<Integer>();
		subCardList = new ArrayList<Integer>();
	}

	public void init() {
		cardList.clear();
		subCardList.clear();
		initCard();
		shuffle();
	}

	private void initCard2() {
		List<Integer> pre = Arrays.asList(109, 109, 109, 207, 207, 207, 105,
				106, 107, 202, 202, 203, 204);

		List<Integer> left = Arrays.asList(209, 209, 209, 206, 206, 203, 203,
				208, 208, 208, 202, 202, 202);

		List<Integer> remain = Arrays.asList(208, 201, 202, 103, 107, 107, 205,
				208, 209, 207, 109, 203, 208, 104, 210, 106, 104, 107, 202,
				105, 206, 206, 109, 202, 209, 210, 104, 206, 107, 101, 108,
				210, 203, 101, 102, 106, 209);

		cardList.addAll(pre);
		cardList.addAll(left);
		cardList.addAll(remain);
	}

	/**
	 * Fills four copies of codes 201..209 and 301..309, plus 101..109 unless the room config sets
	 * queyimen. For example, this gives 9*4*3 = 108 tiles, or 72 with queyimen.
	 */
	private void initCard() {
		boolean queyimen = this.room.config.getBoolean("queyimen");
		for (int i = 1; i <= 9; i++) {
			for (int j = 0; j < 4; j++) {
				cardList.add(200 + i);
				cardList.add(300 + i);
				if (!queyimen) {
					cardList.add(100 + i);
				}
			}
		}
	}

	private void shuffle() {
		Collections.shuffle(cardList);
	}

	/**
	 * When cardList is empty it falls back to subCardList. When both are empty it returns 0 and
	 * sets bankerSeat to the active seat, so callers must be prepared for a 0 tile.
	 */
	public int pop() {

		int card = 0;
		if (cardList.size() == 0) {
			if (subCardList.size() > 0) {
				card = subCardList.remove(0);
			} else {
				this.room.bankerSeat = this.room.activeSeat;
			}
		} else {
			card = cardList.remove(0);
		}

		return card;
	}

	/**
	 * Same as pop with the queue order reversed: subCardList first, then cardList. The same 0 and
	 * bankerSeat rule applies when both queues are empty.
	 */
	public int popsub() {

		Global.logger.info("pop sub cardlist size=>" + cardList.size()
				+ ":sub size==>" + subCardList.size());
		int card = 0;
		if (subCardList.size() == 0) {
			if (cardList.size() == 0) {
				this.room.bankerSeat = this.room.activeSeat;
			} else {
				card = cardList.remove(0);
			}
		} else {
			card = subCardList.remove(0);
		}

		return card;
	}

	/**
	 * Each entry in cards moves one matching copy, searching from the end of cardList, into
	 * subCardList. Duplicate entries move that many copies. A card with no copy left is skipped.
	 * Only positive values are added to subCardList.
	 */
	public void reInitCards(List<Integer> cards) {

		for (Integer card : cards) {
			for (int i = cardList.size() - 1; i >= 0; i--) {

				if (cardList.get(i).intValue() == card.intValue()) {
					int hasvalue = cardList.remove(i);
					if (hasvalue > 0) {
						subCardList.add(card);
					}
					break;
				}
			}
		}
	}

	public int getCount() {
		return (cardList.size() + subCardList.size());
	}

	/**
	 * A drawn tile fits if the dealt cards already hold two or more copies of it, or, for codes
	 * below 400, if it completes a run of three by rank (code % 100) with two held tiles. For
	 * example, 205 fits with 206 and 207, with 203 and 204, or with 204 and 206.
	 */
	private boolean IsGoodCard(List<Integer> dealCards, int drawCard) {
		if (Util.cardNum(drawCard, dealCards) >= 2) {
			return true;
		}

		if (drawCard < 400) {

			// 左听
			if (drawCard % 100 <= 7
					&& Util.cardNum(drawCard + 1, dealCards) >= 1
					&& Util.cardNum(drawCard + 2, dealCards) >= 1) {
				return true;
			}
			// 右听
			else if (drawCard % 100 >= 3
					&& Util.cardNum(drawCard - 1, dealCards) >= 1
					&& Util.cardNum(drawCard - 2, dealCards) >= 1) {
				return true;
			}
			// 坎心听
			else if (drawCard % 100 >= 2 && drawCard % 100 <= 8
					&& Util.cardNum(drawCard - 1, dealCards) >= 1
					&& Util.cardNum(drawCard + 1, dealCards) >= 1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * randtemp is in [0, 100) because Math.random() is below 1 and % 100 leaves it unchanged. It
	 * is compared with white_value, and a second draw of the same kind is compared with
	 * black_white_rate.
	 */
	public List<Integer> deal(EXPlayer player, int num) {
		List<Integer> dealCards = new ArrayList<Integer>();
		shuffle();
		for (int i = 0; i < num; i++) {
			// Four paths choose each tile. In the first, while_list, is_white and randtemp over
			// white_value all hold. In the second, black_white_status is 2 and the rate roll
			// passes. In the third, status is 1 and the roll passes. In the fourth, while_list
			// holds, the player is not white and randtemp is over white_value. The first two keep
			// drawing until a tile fits, and the last two keep drawing while tiles fit. Any other
			// case takes a plain pop.
			double randtemp = (Math.random() % (100)) * 100;
			
			if (this.room.while_list && player.is_white
					&& randtemp > this.room.white_value) {
				Global.logger.info("dealcards playerid:" + player.playerid
						+ " xingyuhao:" + player.is_white + " white_value:"
						+ this.room.white_value);
				if (true) {
					ArrayList<Integer> tempCardList = new ArrayList<Integer>();
					int count = 0;
					int drawCard = 0;
					// The loop stops on a tile that fits, when cardList is empty, or once count
					// passes the remaining size. Skipped tiles go back on the end of cardList, so
					// the order of the deck changes.
					do {
						drawCard = this.room.card.pop();
						if (dealCards.size() > 0) {
							if (IsGoodCard(dealCards, drawCard)
									|| this.room.card.cardList.size() == 0
									|| count++ > this.room.card.cardList.size()) {
								break;
							} else {
								tempCardList.add(drawCard);
							}
						} else {
							// The first tile of a hand has nothing to fit against, so it is taken
							// as drawn.
							break;
						}
					} while (true);
					dealCards.add(drawCard);
					room.card.cardList.addAll(tempCardList);
				}
				
			} else if (player.black_white_status == 2) {
				double rand = (Math.random() % (100)) * 100;
				if (rand <= player.black_white_rate) {
					Global.logger.info("dealcards playerid:" + player.playerid
							+ " white player:" + player.black_white_rate);
					if (true) {
						ArrayList<Integer> tempCardList = new ArrayList<Integer>();
						int count = 0;
						int drawCard = 0;
						do {
							drawCard = this.room.card.pop();
							boolean good = false;
							if (dealCards.size() > 0) {
								if (IsGoodCard(dealCards, drawCard)) {
									good = true;
								}
							}
							if (good
									|| this.room.card.cardList.size() <= 0
									|| count++ > this.room.card.cardList.size()) {
								break;
							} else {
								tempCardList.add(drawCard);
							}
						} while (true);
						dealCards.add(drawCard);
						room.card.cardList.addAll(tempCardList);
					}
				} else {
					dealCards.add(this.room.card.pop());
				}
			} else if (player.black_white_status == 1) {
				double rand = (Math.random() % (100)) * 100;
				if (rand <= player.black_white_rate) {
					Global.logger.info("dealcards playerid:" + player.playerid
							+ " black player:" + player.black_white_rate);
					if (true) {
						ArrayList<Integer> tempCardList = new ArrayList<Integer>();
						int count = 0;
						int drawCard = 0;
						do {
							drawCard = this.room.card.pop();
							boolean bad = false;
							if (dealCards.size() > 0) {
								if (IsGoodCard(dealCards, drawCard)) {
									bad = true;
								}
							}
							// This is the reverse of the loop above: a tile that fits is set aside
							// and drawing goes on, and the first tile that does not fit is kept.
							if (bad
									&& this.room.card.cardList.size() > 0
									&& count++ <= this.room.card.cardList.size()) {
								tempCardList.add(drawCard);
							} else {
								break;
							}
						} while (true);
						dealCards.add(drawCard);
						room.card.cardList.addAll(tempCardList);
					}
				} else {
					dealCards.add(this.room.card.pop());
				}
			} else {
				if (!this.room.while_list || player.is_white
						|| !(randtemp > this.room.white_value)) {
					dealCards.add(this.room.card.pop());
				} else if (true) {
					ArrayList<Integer> tempCardList = new ArrayList<Integer>();
					int count = 0;
					int drawCard = 0;
					do {
						drawCard = this.room.card.pop();
						boolean good = false;
						if (dealCards.size() > 0) {
							if (IsGoodCard(dealCards, drawCard)) {
								good = true;
							}
						}
						if (good && this.room.card.cardList.size() > 0
								&& count++ <= this.room.card.cardList.size()) {
							tempCardList.add(drawCard);
						} else {
							break;
						}
					} while (true);
					dealCards.add(drawCard);
					room.card.cardList.addAll(tempCardList);
				}
			}
		}
		return dealCards;
	}

	/**
	 * Plain deal with no shuffle or selection; each call to pop may yield 0 once both queues are
	 * empty.
	 */
	public List<Integer> deal(int num) {
		List<Integer> dealCards = new ArrayList<Integer>();
		for (int i = 0; i < num; i++) {
			dealCards.add(pop());
		}
		return dealCards;
	}
}
