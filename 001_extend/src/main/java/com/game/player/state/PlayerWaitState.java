package com.game.player.state;

import com.game.data.Player;
import com.game.state.StateBase;

/**
 * 等待状态
 */
public class PlayerWaitState extends StateBase<Player> {

}
