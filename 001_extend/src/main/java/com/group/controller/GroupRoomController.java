/*
 * Maps the match_room, join_room and del_room actions, each marked with V_SESSION validation, onto
 * GroupRoomService. It passes along the request fields and, where the service takes one, the
 * caller's session, and sends back the result with code 0.
 */
package com.group.controller;

import static com.elronex.WebInterceptor.V_SESSION;

import com.group.service.GroupRoomService;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.routes.ActionKey;
import com.jalderen.web.Controller;

public class GroupRoomController extends Controller {

	/**
	 * 匹配房间 {groupId, pid, platform, is_null}
	 */
	@ActionKey(value = "match_room", validate = V_SESSION)
	public final void matchRoom() throws Exception {
		ITObject reqData = getParams();
		// The session comes from getSession and not from the request fields, so matching always
		// runs for the caller's own session.
		ITObject resData = GroupRoomService.matchRoom(reqData.getInt("groupId"), reqData.getInt("pid"), getSession(), reqData.getUtfString("platform"), reqData.getBoolean("is_null"));
		sendResponse(0, resData);
	}

	/**
	 * 加入房间 {groupId, room_id, platform}
	 */
	@ActionKey(value = "join_room", validate = V_SESSION)
	public final void joinRoom() throws Exception {
		ITObject reqData = getParams();
		ITObject resData = GroupRoomService.joinRoom(reqData.getInt("groupId"), reqData.getUtfString("room_id"), getSession(), reqData.getUtfString("platform"));
		sendResponse(0, resData);
	}

	/**
	 * 解散房间 {groupId, room_id}
	 */
	@ActionKey(value = "del_room", validate = V_SESSION)
	public final void delRoom() throws Exception {
		ITObject reqData = getParams();
		// delRoom passes only the group id and the room id to the service, with no session.
		ITObject resData = GroupRoomService.delRoom(reqData.getInt("groupId"), reqData.getUtfString("room_id"));
		sendResponse(0, resData);
	}
}
