/*
 * Searches, by depth-first backtracking, for a way to split a sorted list of integer card codes
 * into groups, reading a card's rank as its value mod 100. tryWin picks one card and calls a try
 * method, which removes a group containing that card from cardList, pushes the group on stack and
 * its huXi value on stackHuxi, and may add that value to player.huXi; tryWin then recurses. When
 * the recursion fails, rollBack returns the cards, and the caller pops stackHuxi and subtracts the
 * value, so the two stacks, cardList and player.huXi stay in step. At most one two-card group may
 * be placed at a time. A split wins only when cardList empties with that one group placed and
 * player.huXi at 8 or more.
 */
package extend.zp.uitl;

import com.game.Global;

import extend.zp.EXPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * State is kept per instance: a successful tryWin leaves cardList empty and the whole split on
 * stack, so the caller can read it afterwards.
 */
public class WinCard
{

    /**
     * Groups placed so far, newest on top. Each push here is matched by one push on stackHuxi in
     * the same try method, so both stacks always have the same depth.
     */
    public Stack<List<Integer>> stack = new Stack<List<Integer>>();
    /**
     * HuXi value of each group in stack, in the same order. rollBack pops only stack, so tryWin
     * pops this stack itself and subtracts the value from player.huXi when it is positive.
     */
    public Stack<Integer> stackHuxi = new Stack<Integer>();
    /**
     * Cards not yet placed in a group, kept in ascending order so that tryWin can take get(0) as
     * the smallest. An empty list is the base case of the search.
     */
    public List<Integer> cardList = new ArrayList<Integer>();
    /**
     * Number of two-card groups currently placed. tryPair and tryPair2 only ever set it to 1, and
     * tryWin resets it to 0 when undoing their attempts; while it is above 0, both refuse another
     * pair.
     */
    public int pair_count;
    public List<Integer> kanList;
    /**
     * Set to the extra card given to a constructor, 0 or less when none was added. tryKezi
     * compares against player.drawCard, not this field.
     */
    public int drawCard;
    public int long_count;

    private void push(List<Integer> cardGroup)
    {
        stack.push(cardGroup);
    }

    /**
     * Undoes the newest group: its cards go back into cardList, which is re-sorted because tryWin
     * relies on ascending order. It leaves stackHuxi, pair_count and player.huXi alone, so callers
     * must restore those. Called on an empty stack, Stack.pop throws EmptyStackException.
     */
    private void rollBack()
    {
        List<Integer> cardGroup = stack.pop();
        Global.logger.info("jefe rollBack: " + cardGroup);
        for (Integer card : cardGroup) {
            cardList.add(card);
        }
        Global.logger.info("jefe rollBack: " + cardList);
        Collections.sort(cardList);
    }

    //尝试把植入形成克子,可以说明是明克还是暗克
    private boolean tryKezi(int card, EXPlayer player)
    {
        // Takes three copies of card as a triple when at least three are left. The kind passed to
        // Paixing.caclHuxi is 3 when room.isTianHu is set and card equals the room's drawCard, or
        // when card heads one of the player's tiGroup entries. Otherwise it is 4 when card equals
        // player.drawCard, else 2. The result is added to player.huXi and pushed on stackHuxi so
        // that tryWin can undo it.
        Global.logger.info("jefe tryKezi " + card + "play:" + player);
        if (CardUtil.cardNum(card, cardList) >= 3) {
            int huXi = 0;
            CardUtil.removeCard(cardList, card, 3);
            List<Integer> cardGroup = new ArrayList<Integer>();
            cardGroup.add(card);
            cardGroup.add(card);
            cardGroup.add(card);
            push(cardGroup);
            //天胡且是房间摸的牌
            if (player.getRoom().isTianHu && card == player.getRoom().drawCard) {
                huXi = Paixing.caclHuxi(3, card);
            } else {

                boolean flag = false;
                // The loop keeps scanning after a match; flag only records whether any tiGroup
                // entry starts with card. Because the first constructor adds four copies of each
                // such card, a triple of it can always be found here.
                for (int i = 0; i < player.tiGroup.size(); i++) {
                    int ti_card = player.tiGroup.get(i)[0];
                    if (ti_card == card) {
                        flag = true;
                    }
                }

                if (flag) {
                    huXi = Paixing.caclHuxi(3, card);
                } else {
                    if (card == player.drawCard) {
                        huXi = Paixing.caclHuxi(4, card);
                    } else {
                        huXi = Paixing.caclHuxi(2, card);
                    }
                }
            }
            player.huXi += huXi;
            stackHuxi.push(huXi);
            return true;
        }
        return false;
    }

    /**
     * Builds the run card, card+1, card+2. Cards below 200 with rank 9 or 10 are refused up front;
     * for example, 109 would need 110 and 111. card itself is not counted, since tryWin passes
     * only a card taken from cardList. The run pushes 0 and leaves player.huXi unchanged, so
     * tryWin's undo subtracts nothing.
     */
    private boolean tryShunzi1(int card, EXPlayer player)
    {
        if (card < 200 && card % 100 > 8) {
            return false;
        } else {
            if (CardUtil.cardNum(card + 1, cardList) > 0 && CardUtil.cardNum(card + 2, cardList) > 0) {
                CardUtil.removeCard(cardList, card, 1);
                CardUtil.removeCard(cardList, card + 1, 1);
                CardUtil.removeCard(cardList, card + 2, 1);
                List<Integer> cardGroup = new ArrayList<Integer>();
                cardGroup.add(card);
                cardGroup.add(card + 1);
                cardGroup.add(card + 2);
                push(cardGroup);
                int huXi = 0;
                if (card % 100 == 1) {
                }
                stackHuxi.push(huXi);
                return true;
            }
            return false;
        }
    }

    //组成为2，2，小加一或大加一的顺子3
    private boolean tryShunzi2(int card)
    {
        //小写子
        if (CardUtil.cardType(card) == 1) {
            // Builds a three-card group with the card 100 above (cardType 1) or 100 below (any
            // other type). It first tries two copies of card with one partner, then one copy with
            // two partners. Both score 0 and leave player.huXi unchanged. Example: if 105 has
            // cardType 1 and 105, 105, 205 are left, the group is [105, 105, 205].
            if (CardUtil.cardNum(card + 100, cardList) >= 1 && CardUtil.cardNum(card, cardList) >= 2) {
                CardUtil.removeCard(cardList, card, 2);
                CardUtil.removeCard(cardList, card + 100, 1);
                List<Integer> cardGroup = new ArrayList<Integer>();
                cardGroup.add(card);
                cardGroup.add(card);
                cardGroup.add(card + 100);
                push(cardGroup);
                stackHuxi.push(0);
                return true;
            } else if (CardUtil.cardNum(card + 100, cardList) >= 2) { //两个临边
                CardUtil.removeCard(cardList, card, 1);
                CardUtil.removeCard(cardList, card + 100, 2);
                List<Integer> cardGroup = new ArrayList<Integer>();
                cardGroup.add(card);
                cardGroup.add(card + 100);
                cardGroup.add(card + 100);
                push(cardGroup);
                stackHuxi.push(0);
                return true;
            }
        } else {
            if (CardUtil.cardNum(card - 100, cardList) >= 1 && CardUtil.cardNum(card, cardList) >= 2) {
                CardUtil.removeCard(cardList, card, 2);
                CardUtil.removeCard(cardList, card - 100, 1);
                List<Integer> cardGroup = new ArrayList<Integer>();
                cardGroup.add(card);
                cardGroup.add(card);
                cardGroup.add(card - 100);
                push(cardGroup);
                stackHuxi.push(0);
                return true;
            } else if (CardUtil.cardNum(card - 100, cardList) >= 2) {
                CardUtil.removeCard(cardList, card, 1);
                CardUtil.removeCard(cardList, card - 100, 2);
                List<Integer> cardGroup = new ArrayList<Integer>();
                cardGroup.add(card);
                cardGroup.add(card - 100);
                cardGroup.add(card - 100);
                push(cardGroup);
                stackHuxi.push(0);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a rank-2 card qualifies: it groups card with card+5 and card+8, so 102 takes 107 and
     * 110 (ranks 2, 7, 10). Unlike tryShunzi1, this group scores Paixing.caclHuxi(1, card), which
     * is added to player.huXi.
     */
    private boolean tryShunzi3(int card, EXPlayer player)
    {
        if (card % 100 == 2) {

            if (CardUtil.cardNum(card + 5, cardList) > 0 && CardUtil.cardNum(card + 8, cardList) > 0) {
                CardUtil.removeCard(cardList, card, 1);
                CardUtil.removeCard(cardList, card + 5, 1);
                CardUtil.removeCard(cardList, card + 8, 1);
                List<Integer> cardGroup = new ArrayList<Integer>();
                cardGroup.add(card);
                cardGroup.add(card + 5);
                cardGroup.add(card + 8);
                push(cardGroup);
                //断路2
                int huXi = Paixing.caclHuxi(1, card);
                player.huXi += huXi;
                stackHuxi.push(huXi);
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * handNum counts card in the player's cardInhand plus the first and third slots of every
     * chowGroup entry. chiNum starts at 1 and counts middle-slot matches. The result is true only
     * when handNum is 1 and chiNum is 3: for example, one copy in hand and card as the middle of
     * exactly two chow groups, with no end-slot matches.
     */
    private boolean isSanHao(int card, EXPlayer player)
    {
        int handNum = CardUtil.cardNum(card, player.cardInhand);
        for (int i = 0; i < player.chowGroup.size(); i++) {
            if (card == player.chowGroup.get(i)[0]) {
                handNum++;
            }
            if (card == player.chowGroup.get(i)[2]) {
                handNum++;
            }
        }
        int chiNum = 1;
        for (int i = 0; i < player.chowGroup.size(); i++) {
            if (card == player.chowGroup.get(i)[1]) {
                chiNum++;
            }
        }

        if (handNum == 1 && chiNum == 3) {
            return true;
        }
        return false;

    }

    //总共只能有一对
    private boolean tryPair(int card, EXPlayer player)
    {

        // Places the single two-card group and refuses once pair_count is set. Two or more copies
        // of card always give a plain pair worth 1 huXi, so the partner checks below run only for
        // a lone copy. Those go in a fixed order: card+1, card+2, card-1, card-2, each scoring 0
        // and bounded by rank so the partner stays within ranks 1 to 10. The rank-2, rank-7 and
        // rank-10 pairings further down score 1 but are reached only when none of those four
        // neighbours is left.
        if (pair_count > 0) {
            return false;
        } else {
            if (CardUtil.cardNum(card, cardList) >= 2) { // 2个以上
                CardUtil.removeCard(cardList, card, 2);
                List<Integer> cardGroup = new ArrayList<Integer>();
                cardGroup.add(card);
                cardGroup.add(card);
                push(cardGroup);
                pair_count = 1;
                //荡2
                player.huXi++;
                stackHuxi.push(1);
                return true;
            } else if (CardUtil.cardNum(card, cardList) >= 1) {
                if ((card % 100 <= 9) && (CardUtil.cardNum(card + 1, cardList) >= 1)) { // 荡1
                    CardUtil.removeCard(cardList, card, 1);
                    CardUtil.removeCard(cardList, card + 1, 1);
                    List<Integer> cardGroup = new ArrayList<Integer>();
                    cardGroup.add(card);
                    cardGroup.add(card + 1);
                    push(cardGroup);
                    pair_count = 1;
                    stackHuxi.push(0);
                    return true;
                } else if ((card % 100 <= 8) && (CardUtil.cardNum(card + 2, cardList) >= 1)) { // 张3
                    CardUtil.removeCard(cardList, card, 1);
                    CardUtil.removeCard(cardList, card + 2, 1);
                    List<Integer> cardGroup = new ArrayList<Integer>();
                    cardGroup.add(card);
                    cardGroup.add(card + 2);
                    push(cardGroup);
                    pair_count = 1;
                    stackHuxi.push(0);
                    return true;
                } else if ((card % 100 >= 2) && (CardUtil.cardNum(card - 1, cardList) >= 1)) { // 平5 不能改变card值
                    CardUtil.removeCard(cardList, card, 1);
                    CardUtil.removeCard(cardList, card - 1, 1);
                    List<Integer> cardGroup = new ArrayList<Integer>();
                    cardGroup.add(card);
                    cardGroup.add(card - 1);
                    push(cardGroup);
                    pair_count = 1;
                    stackHuxi.push(0);
                    return true;
                } else if ((card % 100 >= 3) && (CardUtil.cardNum(card - 2, cardList) >= 1)) { // 垫8
                    CardUtil.removeCard(cardList, card, 1);
                    CardUtil.removeCard(cardList, card - 2, 1);
                    List<Integer> cardGroup = new ArrayList<Integer>();
                    cardGroup.add(card);
                    cardGroup.add(card - 2);
                    push(cardGroup);
                    pair_count = 1;
                    stackHuxi.push(0);
                    return true;
                }

                // Example: 102 with no 101, 103 or 104 left but with 107 present pairs as [102,
                // 107] and adds 1 to player.huXi; 110 is tried only when 107 is absent.
                if ((card % 100 == 2)) {
                    if ((CardUtil.cardNum(card + 5, cardList) >= 1)) { // 断2 不能改变card值
                        CardUtil.removeCard(cardList, card, 1);
                        CardUtil.removeCard(cardList, card + 5, 1);
                        List<Integer> cardGroup = new ArrayList<Integer>();
                        cardGroup.add(card);
                        cardGroup.add(card + 5);
                        push(cardGroup);
                        pair_count = 1;
                        //断2
                        player.huXi++;
                        stackHuxi.push(1);
                        return true;
                    } else if (CardUtil.cardNum(card + 8, cardList) >= 1) { // 张5
                        CardUtil.removeCard(cardList, card, 1);
                        CardUtil.removeCard(cardList, card + 8, 1);
                        List<Integer> cardGroup = new ArrayList<Integer>();
                        cardGroup.add(card);
                        cardGroup.add(card + 8);
                        push(cardGroup);
                        pair_count = 1;
                        //张五
                        player.huXi++;
                        stackHuxi.push(1);
                        return true;
                    }
                }

                //7
                if ((card % 100 == 7)) {
                    // Rank 7 tries rank 2 (card-5) before rank 10 (card+3); both score 1.
                    if ((CardUtil.cardNum(card - 5, cardList) >= 1)) { // 平5 不能改变card值
                        CardUtil.removeCard(cardList, card, 1);
                        CardUtil.removeCard(cardList, card - 5, 1);
                        List<Integer> cardGroup = new ArrayList<Integer>();
                        cardGroup.add(card);
                        cardGroup.add(card - 5);
                        push(cardGroup);
                        pair_count = 1;
                        //平5
                        player.huXi++;
                        stackHuxi.push(1);
                        return true;
                    } else if (CardUtil.cardNum(card + 3, cardList) >= 1) { // 张Q
                        CardUtil.removeCard(cardList, card, 1);
                        CardUtil.removeCard(cardList, card + 3, 1);
                        List<Integer> cardGroup = new ArrayList<Integer>();
                        cardGroup.add(card);
                        cardGroup.add(card + 3);
                        push(cardGroup);
                        pair_count = 1;
                        //张Q
                        player.huXi++;
                        stackHuxi.push(1);
                        return true;
                    }
                }

                // Rank 10 tries rank 2 (card-8) before rank 7 (card-3); both score 1.
                if ((card % 100 == 10)) {
                    if ((CardUtil.cardNum(card - 8, cardList) >= 1)) { // 垫8
                        CardUtil.removeCard(cardList, card, 1);
                        CardUtil.removeCard(cardList, card - 8, 1);
                        List<Integer> cardGroup = new ArrayList<Integer>();
                        cardGroup.add(card);
                        cardGroup.add(card - 8);
                        push(cardGroup);
                        pair_count = 1;
                        //垫8
                        player.huXi++;
                        stackHuxi.push(1);
                        return true;
                    } else if (CardUtil.cardNum(card - 3, cardList) >= 1) { // 垫J
                        CardUtil.removeCard(cardList, card, 1);
                        CardUtil.removeCard(cardList, card - 3, 1);
                        List<Integer> cardGroup = new ArrayList<Integer>();
                        cardGroup.add(card);
                        cardGroup.add(card - 3);
                        push(cardGroup);
                        pair_count = 1;
                        //垫J
                        player.huXi++;
                        stackHuxi.push(1);
                        return true;
                    }
                }

            }
        }
        return false;
    }

    //天胡时该牌是否为房间摸的牌
    private boolean tryTingHu(int card, EXPlayer player)
    {
        // True only when room.isTianHu is set and card equals the room's drawCard. The logged
        // player.isTingHu does not affect the result.
        Global.logger.info(player.playerid + "jefe isTinghu " + player.isTingHu + "card+" + player.getRoom().drawCard);
        if (player.getRoom().isTianHu && card == player.getRoom().drawCard) {
            return true;
        }

        return false;
    }

    //只有这种才是张垫平断
    private boolean tryPair2(int card, EXPlayer player)
    {

        // Offers the same rank-2, rank-7 and rank-10 pairings as the end of tryPair, each worth 1
        // huXi, without the plain pair or neighbour branches. This lets tryWin still take such a
        // pairing after tryPair chose a neighbour and that split failed. Example: with 102, 103
        // and 107 left, tryPair forms [102, 103]; if that fails, this forms [102, 107].
        if (pair_count > 0) {
            return false;
        } else {
            if (CardUtil.cardNum(card, cardList) >= 1) { // 1个以上

                if ((card % 100 == 2)) {
                    if ((CardUtil.cardNum(card + 5, cardList) >= 1)) { // 断2 不能改变card值
                        CardUtil.removeCard(cardList, card, 1);
                        CardUtil.removeCard(cardList, card + 5, 1);
                        List<Integer> cardGroup = new ArrayList<Integer>();
                        cardGroup.add(card);
                        cardGroup.add(card + 5);
                        push(cardGroup);
                        pair_count = 1;
                        //断2
                        player.huXi++;
                        stackHuxi.push(1);
                        return true;
                    } else if (CardUtil.cardNum(card + 8, cardList) >= 1) { // 张5
                        CardUtil.removeCard(cardList, card, 1);
                        CardUtil.removeCard(cardList, card + 8, 1);
                        List<Integer> cardGroup = new ArrayList<Integer>();
                        cardGroup.add(card);
                        cardGroup.add(card + 8);
                        push(cardGroup);
                        pair_count = 1;
                        //张五
                        player.huXi++;
                        stackHuxi.push(1);
                        return true;
                    }
                }
                //7
                if ((card % 100 == 7)) {
                    if ((CardUtil.cardNum(card - 5, cardList) >= 1)) { // 平5 不能改变card值
                        CardUtil.removeCard(cardList, card, 1);
                        CardUtil.removeCard(cardList, card - 5, 1);
                        List<Integer> cardGroup = new ArrayList<Integer>();
                        cardGroup.add(card);
                        cardGroup.add(card - 5);
                        push(cardGroup);
                        pair_count = 1;
                        //平5
                        player.huXi++;
                        stackHuxi.push(1);
                        return true;
                    } else if (CardUtil.cardNum(card + 3, cardList) >= 1) { // 张Q
                        CardUtil.removeCard(cardList, card, 1);
                        CardUtil.removeCard(cardList, card + 3, 1);
                        List<Integer> cardGroup = new ArrayList<Integer>();
                        cardGroup.add(card);
                        cardGroup.add(card + 3);
                        push(cardGroup);
                        pair_count = 1;
                        //张Q
                        player.huXi++;
                        stackHuxi.push(1);
                        return true;
                    }
                }

                if ((card % 100 == 10)) {
                    if ((CardUtil.cardNum(card - 8, cardList) >= 1)) { // 垫8
                        CardUtil.removeCard(cardList, card, 1);
                        CardUtil.removeCard(cardList, card - 8, 1);
                        List<Integer> cardGroup = new ArrayList<Integer>();
                        cardGroup.add(card);
                        cardGroup.add(card - 8);
                        push(cardGroup);
                        pair_count = 1;
                        //垫8
                        player.huXi++;
                        stackHuxi.push(1);
                        return true;
                    } else if (CardUtil.cardNum(card - 3, cardList) >= 1) { // 垫J
                        CardUtil.removeCard(cardList, card, 1);
                        CardUtil.removeCard(cardList, card - 3, 1);
                        List<Integer> cardGroup = new ArrayList<Integer>();
                        cardGroup.add(card);
                        cardGroup.add(card - 3);
                        push(cardGroup);
                        pair_count = 1;
                        //垫J
                        player.huXi++;
                        stackHuxi.push(1);
                        return true;
                    }
                }

            }
        }
        return false;
    }


    /**
     * Returns true as soon as one full split is found, leaving stack, stackHuxi, pair_count and
     * player.huXi as that split set them. Every attempt removes a group containing activeCard, so
     * when none leads to a win there is no split; false is then returned after each attempt has
     * been undone.
     */
    public boolean tryWin(EXPlayer player)
    {

        Global.logger.info("tryWin this.cardList.size: " + this.cardList.size() + "player:" + player);
        // Base case. The threshold reads player.huXi, which includes whatever it held before the
        // search plus the value of every placed group.
        if (this.cardList.size() == 0) {
            if (player.huXi < 8) {
                return false;
            }

            if (this.pair_count == 1) { //一个对子即可胡
                return true;
            } else if (this.pair_count == 2) {
                // Only a split of exactly two groups qualifies; the ranks of the first two cards
                // of each group are collected and sorted before the comparison.
                if (stack.size() != 2) { //不是ab  ac 不能胡
                    return false;
                }

                List<Integer> list = new ArrayList<Integer>();
                for (int i = 0; i < stack.size(); i++) {
                    int card1 = stack.get(i).get(0);
                    int card2 = stack.get(i).get(1);
                    list.add(card1 % 100);
                    list.add(card2 % 100);
                }
                if (list.size() != 4) {
                    return false;
                }
                Collections.sort(list);
                if (list.get(0) == list.get(1) + 1 && list.get(1) == list.get(2) + 1 && list.get(2) == list.get(3) + 1) {
                    return true;
                } else {
                    return false;
                }
            }
            // Reached for any pair_count other than 1 or 2, including 0 when no two-card group was
            // placed.
            return false;
        }

        // Prefers 201 or 202 when present; scanning the sorted list means 201 is taken before 202.
        // Otherwise the smallest card is used. Trying only groups that contain this one card keeps
        // the search from reaching the same split again in another order.
        int activeCard = 0;

        //优先尝试201和202
        for (Integer card : this.cardList) {
            if (card == 201 || card == 202) {
                activeCard = card;
                break;
            }
        }

        if (activeCard == 0) {
            activeCard = this.cardList.get(0);
        }
        Global.logger.info("tryWin activeCard: " + activeCard + "player:" + player);
        // A rank-1 card tries, in order, a run upward, a triple, tryPair and tryPair2. After each
        // placement the recursion either wins or is undone. The undo runs rollBack before popping
        // stackHuxi, so the group's cards and value leave together.
        if (activeCard % 100 == 1) { //尝试找到一个有可能的组合
            if (tryShunzi1(activeCard, player)) {
                if (tryWin(player)) {
                    return true;
                }

                rollBack();
                // Subtracts only a positive value, matching the attempts that added to
                // player.huXi; a run pushes 0 and added nothing.
                int huXi = stackHuxi.pop();
                if (huXi > 0) {
                    player.huXi -= huXi;
                }
            }
            if (tryKezi(activeCard, player)) {
                if (tryWin(player)) {
                    return true;
                }

                rollBack();
                int huXi = stackHuxi.pop();
                if (huXi > 0) {
                    player.huXi -= huXi;
                }
            }
            if (tryPair(activeCard, player)) {
                if (tryWin(player)) {
                    return true;
                }
                // Must be cleared before the next attempt, because rollBack leaves it set;
                // otherwise tryPair2 and deeper calls would refuse every pair.
                this.pair_count = 0;
                rollBack();
                int huXi = stackHuxi.pop();
                if (huXi > 0) {
                    player.huXi -= huXi;
                }
            }
            //试一试张下判断
            if (tryPair2(activeCard, player)) {
                if (tryWin(player)) {
                    return true;
                }
                this.pair_count = 0;
                rollBack();
                int huXi = stackHuxi.pop();
                if (huXi > 0) {
                    player.huXi -= huXi;
                }
            }

        } else if (activeCard % 100 == 2) {
            //先尝试断路
            if (tryShunzi3(activeCard, player)) {
                // The rank-2 order is the 2-7-10 group first, then a triple, tryPair, tryPair2 and
                // last the plain run, so the group that adds huXi is tried before the run that
                // adds none.
                if (tryWin(player)) {
                    return true;
                }
                rollBack();
                int huXi = stackHuxi.pop();
                if (huXi > 0) {
                    player.huXi -= huXi;
                }
            }
            //尝试克子
            if (tryKezi(activeCard, player)) {
                if (tryWin(player)) {
                    return true;
                }
                rollBack();
                int huXi = stackHuxi.pop();
                if (huXi > 0) {
                    player.huXi -= huXi;
                }
            }
            //尝试平走
            if (tryPair(activeCard, player)) {
                if (tryWin(player)) {
                    return true;
                }
                this.pair_count = 0;
                rollBack();
                int huXi = stackHuxi.pop();
                if (huXi > 0) {
                    player.huXi -= huXi;
                }
            }
            //试一试张下判断
            if (tryPair2(activeCard, player)) {
                if (tryWin(player)) {
                    return true;
                }
                this.pair_count = 0;
                rollBack();
                int huXi = stackHuxi.pop();
                if (huXi > 0) {
                    player.huXi -= huXi;
                }
            }
            //尝试非断路
            if (tryShunzi1(activeCard, player)) {
                if (tryWin(player)) {
                    return true;
                }

                rollBack();
                int huXi = stackHuxi.pop();
                if (huXi > 0) {
                    player.huXi -= huXi;
                }
            }


        } else {
            //先尝试克子
            if (tryKezi(activeCard, player)) {
                // Other ranks try a triple, tryPair, tryPair2, then a run; cards below 200 with
                // rank 9 or 10 fail the run test at once.
                if (tryWin(player)) {
                    return true;
                }
                rollBack();
                int huXi = stackHuxi.pop();
                if (huXi > 0) {
                    player.huXi -= huXi;
                }
            }
            //尝试平走
            if (tryPair(activeCard, player)) {
                if (tryWin(player)) {
                    return true;
                }
                this.pair_count = 0;
                rollBack();
                int huXi = stackHuxi.pop();
                if (huXi > 0) {
                    player.huXi -= huXi;
                }
            }
            //试一试张下判断
            if (tryPair2(activeCard, player)) {
                if (tryWin(player)) {
                    return true;
                }
                this.pair_count = 0;
                rollBack();
                int huXi = stackHuxi.pop();
                if (huXi > 0) {
                    player.huXi -= huXi;
                }
            }

            if (tryShunzi1(activeCard, player)) {
                if (tryWin(player)) {
                    return true;
                }
                rollBack();
                int huXi = stackHuxi.pop();
                if (huXi > 0) {
                    player.huXi -= huXi;
                }
            }
        }

        // Every option for activeCard failed, and each placement made at this level has already
        // been undone.
        return false;
    }

    /**
     * Starts cardList from cardInhand, adds four copies of the first card of every tiGroup entry
     * (which tryKezi then scores with kind 3), and adds addCard when it is positive. The sort is
     * required because tryWin takes get(0) as the smallest card. Example: hand [105, 103], one
     * tiGroup headed by 110 and addCard 0 give [103, 105, 110, 110, 110, 110].
     */
    public WinCard(EXPlayer player, List<Integer> cardInhand, int addCard)
    {
        this.cardList.addAll(cardInhand);
        for (int i = 0; i < player.tiGroup.size(); i++) {
            int card = player.tiGroup.get(i)[0];
            cardList.add(card);
            cardList.add(card);
            cardList.add(card);
            cardList.add(card);
        }
        if (addCard > 0) {
            this.cardList.add(addCard);
        }

        this.drawCard = addCard;
        Collections.sort(this.cardList);
    }

    /**
     * Works like the other constructor but adds no tiGroup cards. The player passed to tryWin
     * still supplies the huXi total, drawCard and tiGroup checks used in scoring.
     */
    public WinCard(List<Integer> cardInhand, int addCard)
    {
        this.cardList.addAll(cardInhand);
        if (addCard > 0) {
            this.cardList.add(addCard);
        }
        this.drawCard = addCard;
        Collections.sort(this.cardList);
    }

}
