/*
 * Publishes add_room and del_room notices as JSON {gid, roomid, cmd} on UpdatePlayRoomJob's
 * channel through group1_db11. A group id of 0 marks a personal room, and such rooms publish
 * nothing.
 */
package com.group.service;

import com.group.job.UpdatePlayRoomJob;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.plugin.redis.Redis;

public class GroupPublisherService {
	private static final String CMD_ADD_ROOM = "add_room";
	private static final String CMD_DEL_ROOM = "del_room";

	public static void addRoomEvt(int groupId, String roomid) {
		publish(groupId, roomid, CMD_ADD_ROOM);
	}

	public static void delRoomEvt(int groupId, String roomid) {
		publish(groupId, roomid, CMD_DEL_ROOM);
	}

	private static void publish(int groupId, String roomid, String cmd) {
		if (groupId == 0)
			return;
		ITObject data = TObject.newInstance();
		data.putInt("gid", groupId);
		data.putUtfString("roomid", roomid);
		data.putUtfString("cmd", cmd);
		Redis.use("group1_db11").publish(UpdatePlayRoomJob.CHANNEL_NAME, data.toJson());
	}
}
