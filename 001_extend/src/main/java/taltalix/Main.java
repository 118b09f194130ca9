/*
 * Starts the server returned by TPServer.me(), and also holds static helpers that count repeated
 * card values in integer card lists. Two of the helpers first join the hand list and the peng
 * list, then work on the combined cards. Each helper builds its own count map per call, so the
 * helpers share no state and can be called in any order.
 */
package taltalix;

import com.jalderen.permanent.TPServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Main {

    public static void main(String[] args) {
    	TPServer.me().start();
    }
    
    /**
     * A value seen four times still counts as one triplet and never as a pair. For example,
     * 1,1,1,2,2,2,3,3,3,4,4,5,5 gives triplet 3 and pairCount 2, so the method returns true.
     */
    public static boolean hasThreeKeziAndTwoPairs(List<Integer> handCards, List<Integer> pengCard) {
        List<Integer> allCards = new ArrayList<>();

        // A null list here makes addAll throw a NullPointerException.
        allCards.addAll(handCards);
        allCards.addAll(pengCard);
    	Map<Integer, Integer> cardCountMap = new HashMap<>();
    	int pairCount = 0;
    	int  triplet = 0;

    	for (Integer card : allCards) {
    	    cardCountMap.put(card, cardCountMap.getOrDefault(card, 0) + 1);
    	}

    	// Values seen only once add to neither counter.
    	for (int count : cardCountMap.values()) {
    	    if (count >= 3) {
    	        triplet++;
    	    } else if (count == 2) {
    	        pairCount++;
    	    }
    	}

    	boolean result;
    	// 三个刻子和两个对子
    	if (triplet >= 3 && pairCount >= 2) {
		    result = true;
    	} else {
		    result = false;
    	}
        return result;
	}
    
    

    
    
    /**
     * Returns "kezi", which holds one three-copy list for each value seen three or more times, and
     * "remaining", which holds distinct values. For example, 7,7,7,7,8 gives kezi [[7,7,7]] and
     * remaining 7 and 8, in HashSet order.
     */
    private static Map<String, List<?>> separateKeziAndRemaining(List<Integer> handCards) {
    	List<List<Integer>> keziList = new ArrayList<>();
        Set<Integer> remainingCardsSet = new HashSet<>(); // 使用Set以保存剩余的牌并避免重复

        // 检查handCards是否为空或空指针
        if (handCards == null || handCards.isEmpty()) {
            Map<String, List<?>> result = new HashMap<>();
            result.put("kezi", keziList);
            result.put("remaining", new ArrayList<>());
            return result;
        }

        // 统计每个牌面数值的个数
        Map<Integer, Integer> countMap = new HashMap<>();
        for (Integer card : handCards) {
            countMap.put(card, countMap.getOrDefault(card, 0) + 1);
        }

        // 分离刻子牌和剩余的牌
        for (Map.Entry<Integer, Integer> entry : countMap.entrySet()) {
            int card = entry.getKey();
            int count = entry.getValue();

            if (count >= 3) {
                // 创建一个新的刻子牌组
                List<Integer> kezi = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    kezi.add(card);
                }
                keziList.add(kezi);

                // 如果还有剩余的牌，将它们添加到剩余牌列表中
                if (count > 3) {
                    // The extra copies become one entry, so their number is lost; a value seen six
                    // times gives only one kezi.
                    remainingCardsSet.add(card); // 只保存剩余的牌，避免重复
                }
            } else {
                // 所有剩余的牌都添加到剩余牌列表中
                remainingCardsSet.add(card);
            }
        }

        // 将Set中的剩余牌转换为List
        List<Integer> remainingCards = new ArrayList<>(remainingCardsSet);

        Map<String, List<?>> result = new HashMap<>();
        result.put("kezi", keziList);
        result.put("remaining", remainingCards);
        return result;
    }
    
    /**
     * Counts the values that appear three or more times within each suit group. For example,
     * 105,105,105,205,205,205 splits into suits 1 and 2, each holding value 5 three times, so the
     * result is 2.
     */
    private static int countPengGroups(List<Integer> handCards, List<Integer> pengCard) {
        List<Integer> allCards = new ArrayList<>();
        
        allCards.addAll(handCards);
        allCards.addAll(pengCard);
        // Prints the merged list to standard output on every call.
        System.out.println("碰碰胡 handCards2 ++++++++++++++++"+allCards);
        // 按花色分组
        Map<Integer, List<Integer>> suitGroupMap = new HashMap<>();
        for (Integer card : allCards) {
            // Uses integer division, so 213 gives suit 2 and, further down, value 13.
            int suit = card / 100; // 获取花色
            suitGroupMap.computeIfAbsent(suit, k -> new ArrayList<>()).add(card);
        }
        
        int keziCount = 0; // 计数碰组刻子
        
        // 检查每个花色中的牌
        for (Map.Entry<Integer, List<Integer>> entry : suitGroupMap.entrySet()) {
            int suit = entry.getKey();
            List<Integer> suitCards = entry.getValue();
            
            // 按非花色位分组
            Map<Integer, Integer> valueCountMap = new HashMap<>();
            for (Integer card : suitCards) {
                int value = card % 100; // 获取非花色位的值
                valueCountMap.put(value, valueCountMap.getOrDefault(value, 0) + 1);
            }
            
            // 检查碰组刻子
            for (Map.Entry<Integer, Integer> valueEntry : valueCountMap.entrySet()) {
                if (valueEntry.getValue() >= 3) {
                    keziCount++;
                    
                }
            }
        }
        
        
        
        // 返回碰组刻子数
        return keziCount;
    }
 

   
    
  
}
