package extend.zp.player.rulestate;

// 吃摸出来的牌,摸牌的人可以是自己
public class PRDrawChiState extends PRChiState {
}
