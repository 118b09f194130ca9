/*
 * Decides whether a player's hand wins and, on a win, rebuilds the player's shown groups. checkWin
 * accepts a hand when WinCard's decomposition succeeds with at least 8 huXi. A separate pair count
 * can also accept it: the count covers the hand, ti and kan groups and the active player's drawn
 * card. Each group in the WinCard stack becomes an OpCard, tagged with a hao type when it holds
 * the drawn card. caclHuxi is a separate lookup from group type to huXi points.
 */
package extend.zp.uitl;

import com.game.Global;
import com.jalderen.core.util.Logger;

import extend.zp.EXPlayer;
import extend.zp.OpCard;

import java.util.ArrayList;
import java.util.Map;

public class Paixing
{
	Logger		logger	= Logger.getLogger(this.getClass());

	public static boolean checkWin(EXPlayer player, int drawCard, boolean isSelfCard)
	{
		// Reset before tryWin so the 8-point check below reads only this attempt's total.
		player.resetHuXi();
		
		
		boolean isWin = false;

		WinCard win = new WinCard(player, player.cardInhand, drawCard);
		
		// May be null when no player sits at activeSeat; it is used only to add that player's
		// pending drawCard to the pair count.
		EXPlayer activePlayer = (EXPlayer) player.room.playerMapBySeat.get(player.room.activeSeat);
		
		
		if (win.tryWin(player))
		{
			if (player.huXi >= 8)
				isWin = true;
		}
		
		int duziNum=0;
		int siduiNum=0;

		ArrayList<Integer>duiList=new ArrayList<Integer>();
		// Copies the hand so ti and kan groups can be expanded back to 4 and 3 cards without
		// changing cardInhand.
		duiList.addAll(player.cardInhand);
		
		for(int i=0;i<player.tiGroup.size();i++){
			int card= player.tiGroup.get(i)[0];
			duiList.add(card);
			duiList.add(card);
			duiList.add(card);
			duiList.add(card);
		}
		
		for(int i=0;i<player.kanGroup.size();i++){
			int card= player.kanGroup.get(i)[0];
			duiList.add(card);
			duiList.add(card);
			duiList.add(card);
		}
		
		if(activePlayer!=null&&activePlayer.drawCard>0)
			duiList.add(activePlayer.drawCard);
		
		
		// A card seen 2 or 3 times counts as one pair and 4 times as a four; any other count adds
		// nothing.
		Map<Integer,Integer> cardNumMap=CardUtil.getCardNumMap(duiList);
		for(Map.Entry<Integer, Integer> card : cardNumMap.entrySet())
		{
			if(card.getValue()==2||card.getValue()==3)
				duziNum++;
			else if(card.getValue()==4)
				siduiNum++;
		}
		// 四张同牌按对子折算
		if(duziNum==0&&siduiNum==1){
			duziNum=1;
		}else if(duziNum==1&&siduiNum>0){
			duziNum=2;
		}else if(duziNum>1&&siduiNum>0){
			duziNum=duziNum+siduiNum*2;
		}
		// Example: 8 pairs and 1 four give 8 + 1*2 = 10, while 0 pairs and 2 fours match no branch
		// and stay 0. With more than 19 cards, a count of 0, 1, 9 or 10 sets isWin even when
		// tryWin failed.
		if (duiList.size() > 19){
			if(duziNum == 1)
				isWin = true;  //一对
			if (duziNum == 9)
				isWin = true;
			if (duziNum == 0)
				isWin = true;//对子0
			if(duziNum == 10)
				isWin = true;
		}
		Global.logger.info("jefe iswin: " + isWin + "  card = "+drawCard+" huxi:" + player.huXi + " playid:" + player);
		if (isWin)
		{
			// Both lists are rebuilt from win.stack, one OpCard per group in stack order.
			player.handCard.clear();
			player.handCardEx.clear();
			int haoCard=0;
			int haoType=0;
		
			for (int x = 0; x < win.stack.size(); x++)
			{
				OpCard opcard = new OpCard();
				opcard.card1 = win.stack.get(x).get(0);
				opcard.card2 = win.stack.get(x).get(1);
				opcard.type = 1;
				// Reset per group, so each OpCard carries only its own marking; 0 means the drawn
				// card does not mark this group.
				haoCard=0;
				haoType=0;
				
				if (win.stack.get(x).size() > 2)
				{
					opcard.card3 = win.stack.get(x).get(2);
					opcard.type = 2;
					
					// A three-card group whose repeated first card is the drawn card gets type 4
					// when a chow has that card in the middle or the hand holds more than two
					// copies.
					if(opcard.card1==opcard.card2){
						if(opcard.card1==drawCard){
							for (int j = 0; j < player.chowGroup.size(); j++)
							{
								if(player.chowGroup.get(j)[1]==drawCard){
									haoCard=drawCard;
									haoType=4;
									break;
								}
							}
							// Example: three copies in hand leave handNum 1, which marks the
							// group.
							int handNum=CardUtil.cardNum(drawCard, player.cardInhand) - 2;
							if (handNum > 0)
							{
								haoCard=drawCard;
								haoType=4;
							}
							
						}
					}else{
						
					
					if(opcard.card1==drawCard||opcard.card2==drawCard||opcard.card3==drawCard){
					
						// Kan, pong, wei and then a count are tried in that order, and the first
						// match decides. Kan and wei give type 3 for a self-drawn card and 4
						// otherwise; pong always gives 4.
						if(haoCard==0)
						{
							for (int j = 0; j < player.kanGroup.size(); j++)
							{
								if (drawCard == player.kanGroup.get(j)[0]){
									if (!isSelfCard)
									{
										haoCard=drawCard;
										haoType=4;
										break;
									}
									else
									{
										haoCard=drawCard;
										haoType=3;
										break;
									}
								}
							}
						}
						if(haoCard==0)
						{
							for (int j = 0; j < player.pongGroup.size(); j++)
							{
								if (drawCard == player.pongGroup.get(j)[0])
								{
									haoCard=drawCard;
									haoType=4;
									break;
								}
							}
						}
						
						if(haoCard==0)
						{
							for (int j = 0; j < player.weiGroup.size(); j++)
							{
								if (drawCard == player.weiGroup.get(j)[0])
								{
									if (isSelfCard)
									{

										haoCard=drawCard;
										haoType=3;
										break;
									}
									else
									{
										haoCard=drawCard;
										haoType=4;
										break;
									}
								}
							}
						}
						
						if(haoCard==0)
						{
							// handNum is the copies in hand plus chows holding the card at either
							// end; chiNum is 1 plus chows holding it in the middle. Example: one
							// copy in hand and two middle chows give 1 and 3, so type 1; 2 and 2
							// give type 4.
							int handNum=CardUtil.cardNum(drawCard, player.cardInhand);
							for (int j = 0; j < player.chowGroup.size(); j++)
							{
								if (drawCard == player.chowGroup.get(j)[0])
									handNum = handNum + 1;
								if (drawCard == player.chowGroup.get(j)[2])
									handNum = handNum + 1;
							}

							int chiNum = 1;
							for (int j = 0; j < player.chowGroup.size(); j++)
							{
								if (drawCard == player.chowGroup.get(j)[1])
									chiNum = chiNum + 1;
							}

							if (handNum == 0 && chiNum == 4)
							{
								haoCard=drawCard;
								haoType=1;
							}
							else if (handNum == 1 && chiNum == 3)
							{
								haoCard=drawCard;
								haoType=1;
							}
							else if (handNum == 2 && chiNum == 2)
							{
								haoCard=drawCard;
								haoType=4;
							}
						}
					}
					}
				}else{
					// Two-card groups run the same kan, pong, wei and count chain as three-card
					// groups.
					if(opcard.card1==drawCard||opcard.card2==drawCard){
						if(haoCard==0)
						{
							for (int j = 0; j < player.kanGroup.size(); j++)
							{
								if (drawCard == player.kanGroup.get(j)[0]){
									if (!isSelfCard)
									{
										haoCard=drawCard;
										haoType=4;
										break;
									}
									else
									{
										haoCard=drawCard;
										haoType=3;
										break;
									}
								}
							}
						}
						if(haoCard==0)
						{
							for (int j = 0; j < player.pongGroup.size(); j++)
							{
								if (drawCard == player.pongGroup.get(j)[0])
								{
									haoCard=drawCard;
									haoType=4;
									break;
								}
							}
						}
						
						if(haoCard==0)
						{
							for (int j = 0; j < player.weiGroup.size(); j++)
							{
								if (drawCard == player.weiGroup.get(j)[0])
								{
									if (isSelfCard)
									{

										haoCard=drawCard;
										haoType=3;
										break;
									}
									else
									{
										haoCard=drawCard;
										haoType=4;
										break;
									}
								}
							}
						}
						
						if(haoCard==0)
						{
							int handNum=CardUtil.cardNum(drawCard, player.cardInhand);
							for (int j = 0; j < player.chowGroup.size(); j++)
							{
								if (drawCard == player.chowGroup.get(j)[0])
									handNum = handNum + 1;
								if (drawCard == player.chowGroup.get(j)[2])
									handNum = handNum + 1;
							}

							int chiNum = 1;
							for (int j = 0; j < player.chowGroup.size(); j++)
							{
								if (drawCard == player.chowGroup.get(j)[1])
									chiNum = chiNum + 1;
							}

							if (handNum == 0 && chiNum == 4)
							{
								haoCard=drawCard;
								haoType=1;
							}
							else if (handNum == 1 && chiNum == 3)
							{
								haoCard=drawCard;
								haoType=1;
							}
							else if (handNum == 2 && chiNum == 2)
							{
								haoCard=drawCard;
								haoType=4;
							}
						}
					}
				}
					
				// stackHuxi is read at the same index as stack, so the two lists must stay
				// aligned.
				opcard.huXi = win.stackHuxi.get(x);
				opcard.hao=haoType;
				opcard.haoCard= haoCard;
			
				
				player.handCard.push(opcard);
			}
			if (!win.cardList.isEmpty())
				player.handCardEx.addAll(win.cardList);
		}
		return isWin;
	}

	/**
	 * Maps a group type to huXi: 1 or 2 give 1, 3 gives 3, 4 or 5 give 4, 7 gives 5, and 6 or any
	 * other type gives 0. The card does not change the result.
	 */
	public static int caclHuxi(int type, int card)
	{
		CardUtil.cardType(card);
		int huXi = 0;
		switch (type)
		{
			case 1:
				huXi = 1;
				break;
			case 2:
				huXi = 1;
				break;
			case 3:
				huXi = 3;
				break;
			case 4:
			case 5:
				huXi = 4;
				break;
			case 6:
				huXi = 0;
				break;
			case 7:
				huXi = 5;
				break;
		}
		return huXi;
	}
}
