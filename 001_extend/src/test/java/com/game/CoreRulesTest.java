/*
 * Checks two state-machine rules on a bare Player in a standalone Room. Leaving a pause resumes
 * the state that was current before it. With entrust on, once entrust.timeout milliseconds pass,
 * only the state the player is idling in receives a timer_auto command. Recording logs each
 * execute command and each toNextState call, so the tests can see which state was driven.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.game.data.Player;
import com.game.data.Room;
import com.game.player.state.PlayerPauseState;
import com.game.state.StateBase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The state machine rules the extensions' flows rest on: pause and resume, entrust "timer_auto".
 */
public class CoreRulesTest {
	static class Recording extends StateBase<Player> {
		final List<String> calls = new CopyOnWriteArrayList<>();

		@Override
		public void execute(Player owner, String cmd, int gid, Object param) {
			calls.add(cmd);
		}

		@Override
		public void toNextState(Player owner) {
			calls.add("next");
		}
	}

	static Player player(boolean entrust) {
		Map<String, String> map = new HashMap<>();
		map.put("options", "{}");
		map.put("maxPlayers", "4");
		Room room = new Room("rules", map);
		room.isEntrust = entrust;
		return new Player(800041, room, "{user}:800041");
	}

	@Test
	public void pauseResumesThePausedState() {
		Player p = player(false);
		Recording drawing = new Recording();
		p.stateMachine.changeState(drawing);
		p.stateMachine.changeState(new PlayerPauseState());
		// toNextState on the pause state must reach the paused state's own toNextState, which is
		// logged as "next".
		p.stateMachine.toNextState();
		assertSame(drawing, p.stateMachine.curState);
		assertEquals(Arrays.asList("next"), drawing.calls);
	}

	@Test
	public void entrustAutoPlaysOnlyTheStateThePlayerIdlesIn() throws InterruptedException {
		// A 50 ms timeout, so the 400 ms sleep leaves room for it to fire.
		System.setProperty("entrust.timeout", "50");
		Player p = player(true);
		Recording left = new Recording(), idle = new Recording();
		p.stateMachine.changeState(left);
		p.stateMachine.changeState(idle);
		Player free = player(false);
		Recording notEntrust = new Recording();
		free.stateMachine.changeState(notEntrust);
		Thread.sleep(400);
		// The replaced state gets nothing, and a player without entrust gets no timer_auto at all.
		assertEquals(Arrays.asList(), left.calls);
		assertEquals(Arrays.asList("timer_auto"), idle.calls);
		assertTrue(p.isEntrust());
		assertEquals(Arrays.asList(), notEntrust.calls);
	}
}
