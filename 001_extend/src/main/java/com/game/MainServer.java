package com.game;

import com.game.data.Player;
import com.game.data.Room;
import com.game.state.StateBase;

import java.util.Map;

public abstract class MainServer {
	protected abstract GameController newController();

	public abstract Room newRoom(String roomid, Map<String, String> redis_room_map);

	public abstract Player newPlayer(int playerid, Room room, String session_id);

	public abstract StateBase getDealState();

	public void onStart() {
	}
}
