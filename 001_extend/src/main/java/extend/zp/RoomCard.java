/*
 * Keeps one room's deck as two queues. init() fills cardList with four copies of each value
 * 101–110 and 201–210 (80 cards) and shuffles it, while reInitCards moves chosen cards into
 * subCardList. pop() draws from the front of cardList, falls back to subCardList, and returns 0
 * when both are empty. deal() and dealBanker() take 19 and 20 cards through pop(). getAllResult()
 * and getCount() report both lists together, subCardList first.
 */
package extend.zp;

import com.jalderen.core.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RoomCard {
	Logger logger = Logger.getLogger(getClass());
	public ArrayList<Integer> cardList;
	EXRoom room;
	public ArrayList<Integer> subCardList;
	public RoomCard(EXRoom table) {
		cardList = new ArrayList<Integer>();
		room = table;
		subCardList = new ArrayList<Integer>();
	}
	public List<Integer> getAllResult(){
		List<Integer> all = new ArrayList<Integer>();
		if(subCardList.size() > 0)
		all.addAll(subCardList);
		all.addAll(cardList);
		return all;
	}
	/**
	 * Clearing both lists first means a reused RoomCard never carries cards over between deals.
	 */
	public void init(){
		cardList.clear();
		subCardList.clear();
		initCard();
		shuffle();
	}
	private void initCard(){
		
		for(int i=1;i<=10;++i)
		{
			for(int j=0;j<4;++j)
			{
				cardList.add(100+i);//对筒
				cardList.add(200+i);//筒
			}
		}
	
	}
	
	//测试用，删除
	private void initCard2()
	{
		
		List<Integer> all = Arrays.asList(101,102,103,104,
				106,106,106,107,
				107,108,108,108,
				109,109,201,202,204,205,206);
		List<Integer> sub = Arrays.asList(109,109,204,203,
				103,104,109,205,
				105,206,106,107,
				207,208,108,209,
				209,110);
		List<Integer> bank = Arrays.asList(
				101,201,204,105,
				107,207,207,203,
				204,109,205,205,
				208,209,207,109,
				203,208,102,210,
				106,104,107,202,
				105,206,206,109,
				202,209,210,104,
				206,107,101,108,
				210,203,101,209,
				106,209);
		cardList.addAll(all);
		cardList.addAll(sub);
		cardList.addAll(bank);
	}
	
	//测试用，删除
		private void initCard_tianhu()
		{
			List<Integer> all = Arrays.asList(101,102,103,104,
					106,106,106,107,
					107,108,108,108,
					109,109,201,202,204,205,206);
			List<Integer> sub = Arrays.asList(201,201,202,202,206,207,207,210,210,101,102,103,104,105,106,107,108,109,110);
			List<Integer> bank = Arrays.asList(
					107,108,204,203,104,105,106,107,107,108,108,108,108,109,109,109,109,110,110,110,110,
					203,204,205,206,206,207,207,207,207,208,208,208,208,209,209,209,209,210,210,210,210);
			
			cardList.addAll(all);
			cardList.addAll(sub);
			cardList.addAll(bank);
		}
	
	
	
	
	private void shuffle(){
		Collections.shuffle(cardList);
		
	
	}
	public int pop(){
		if(cardList.size() == 0){
			if(subCardList.size() > 0 ){
				return subCardList.remove(0);
			}else {
				return 0;
			}
		}else {
			return cardList.remove(0);
		}
	}
	/**
	 * Opposite priority to pop(): subCardList first, then cardList. It has no zero fallback, so
	 * with both empty, remove(0) throws IndexOutOfBoundsException.
	 */
	public int popsub(){
		if(subCardList.size() == 0){
			return cardList.remove(0);
		}else {
			return subCardList.remove(0);
		}
	}
	public int getCount(){
		return cardList.size() + subCardList.size();
	}
	
	/**
	 * Once the deck runs out pop() yields 0, so the list always has 19 entries but may contain
	 * zeros.
	 */
	public ArrayList<Integer> deal(){
		ArrayList<Integer> dealCards = new ArrayList<Integer>();
		for(int i=0;i<19;++i){
			dealCards.add(pop());
		}

		return dealCards;
		
		
	}
	public ArrayList<Integer> dealBanker(){
		ArrayList<Integer> dealCards = new ArrayList<Integer>();
		for(int i=0;i<20;++i){
			dealCards.add(pop());
		}

		return dealCards;
		
		
	}
	
	/**
	 * For each requested card, removes its last occurrence in cardList (searching from the end)
	 * and appends it to subCardList, so pop() reaches it only after cardList is exhausted. A value
	 * absent from cardList is skipped.
	 */
	public void reInitCards(List<Integer> cards) {
		for(Integer card : cards){
			for(int i=cardList.size()-1; i>=0 ;i--){
				if(cardList.get(i).intValue() == card.intValue()){
					int removedCard = cardList.remove(i);
					//大贴小
					if(removedCard > 0){
						subCardList.add(card);
					}
					break;
				}
			}
		}
	}
}
