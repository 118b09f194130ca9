package extend.zp.player.state;

// 别人出牌后的提示,等玩家选择
public class EXPlayerDisCardTipState extends EXPlayerDrawTipState {
}
