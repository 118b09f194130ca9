/*
 * Action names shared by clients and controllers: each constant is the string an @ActionKey binds
 * to a handler method. Changing a value changes the name the client must send.
 */
package com.elronex;

public class Protocol {
	//------------------------------------------------帐号模块-------------------------------------------------
	public static final String REGIST_LOGIN = "regist_login";// 快速注册登录
	public static final String CHECK_UUID = "check_uuid";// 验证uuid
	public static final String CREATE_XING_YUN_HAO = "create_xing_yun_hao";// 生成幸运号
    /**
     * These four login constants share one trailing comment but are distinct action names, so each
     * can bind its own handler.
     */
    public static final String QUICK_LOGIN = "quick_login";// 登录
    public static final String PHONE_PASSWORD_LOGIN = "phone_pw_login";// 登录
    public static final String PHONE_LOGIN = "phone_login";// 登录
    public static final String ID_PASSWORD_LOGIN = "id_login";// 登录
    public static final String BINDING_PHONE = "binding_phone";// 绑定手机
    public static final String GET_VERIFICATION_CODE = "get_verification_code";//获取验证码
    public static final String UPDATE_PLAYER_INFO = "update_player_info";
    public static final String UPDATE_USER_INFO = "update_user_info";// 更新用户信息
    public static final String GET_USER_INFO = "get_user_info";// 获取用户信息
    public static final String CHECK_GOD = "check_god";
    public static final String GET_NOTICE = "get_notice";// 获取公告
    public static final String SHARE_GAME = "share_game";// 分享游戏
    public static final String GET_SHARE_LIST = "get_share_list";// 获取分享列表
    /**
     * The group ranking values mix underscores and camel case; the whole string, case included,
     * must match what the client sends, whatever the constant is called.
     */
    public static final String GET_RANK_LIST_BY_GROUP = "get_rankListByGroup";
    public static final String GET_ROUND_LIST_BY_GROUP = "get_roundListByGroup";
    public static final String SET_RANK_LIST_RIGHT_BY_GROUP = "set_randListRightByGroup";
    /**
     * GET_NOTICE, GET_MILITARY, GET_MILITARY_BY_ROOMID, GET_PLAYBACK, CREATE_ROOM and JOIN_ROOM
     * are bound by IndexService, MilitaryService and RoomService, each with the session check.
     */
    public static final String GET_MILITARY = "get_military";// 获取战绩
    public static final String GET_MILITARY_BY_ROOMID = "get_militaryByRoomId";// 按房间号获取战绩
    public static final String GET_PLAYBACK = "get_playBack";// 获取回放
   //------------------------------------------------房间模块--------------------------------------------------------
    public static final String CREATE_ROOM = "create_room";// 创建房间
    public static final String JOIN_ROOM = "join_room";// 加入房间
}
