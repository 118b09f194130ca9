/*
 * Shared constants for the game module. They cover fixed score values, the string keys read from a
 * room's config object, the values that the niao type setting can take, settlement keys, and the
 * string codes that name messages between client and server. EXGameController uses the codes as
 * routing keys for incoming requests and as event names for outgoing pushes. It reads the config
 * keys through room.config.
 */
package extend.mj;

public class Config {
	/**
	 * 封顶分数
	 */
	public static final int FENGDING_SCORE = 28;
	/**
	 * 喜牌分数
	 */
	public static final int XIPAI_SCORE = 10;

	/**
	 * Each ROOM_CONFIG_ value is a key into the room's config object and not a setting value
	 * itself. EXGameController, for example, calls room.config.getInt(ROOM_CONFIG_NIAO_TYPE) and
	 * compares the result with the NIAO_TYPE_ constants below.
	 */
	public static final String ROOM_CONFIG_ZIMO = "zimo";
	public static final String ROOM_CONFIG_ZHUANGXIAN = "zhuangxian";
	public static final String ROOM_CONFIG_NIAO = "niao";// 扎鸟个数
	public static final String ROOM_CONFIG_NIAO_TYPE = "niao_type";
	public static final String ROOM_CONFIG_PIAO_NIAO = "piao_niao";// 飘鸟
	public static final String ROOM_CONFIG_PIAO_NIAO_AUTO = "auto_piao";// 自动飘鸟
	public static final String ROOM_CONFIG_PIAO_NIAO_OPT = "piao_niao_opt";// 飘鸟可选点

	public static final String ROOM_CONFIG_ZT_LIULIUSHUN = "zhongtuliuliushun";// 中途六六顺
	public static final String ROOM_CONFIG_ZT_DASIXI = "zhongtusixi";// 中途大四喜

	public static final String ROOM_CONFIG_QS_JIEJIEGAO = "jiejiegao";// 节节高
	public static final String ROOM_CONFIG_QS_SANTONG = "santong";// 三同
	public static final String ROOM_CONFIG_QS_YIZHIHUA = "yizhihua";// 一枝花

	public static final String ROOM_CONFIG_QUEYIMEN = "queyimen";
	public static final String ROOM_CONFIG_FENGDING = "fengding";

	public static final String ROOM_CONFIG_FENGDING_SCORE = "fengding_score";
	public static final String ROOM_CONFIG_XIPAI = "xi_pai";
	public static final String ROOM_CONFIG_XIPAI_SCORE = "xi_pai_score";

	public static final String ROOM_CONFIG_DIFEN_SCORE = "difen_score";
	public static final String ROOM_CONFIG_NIAOFEN_SCORE = "niaofen_score";

	public static final String ROOM_CONFIG_NIAOFEN_OPT = "niaofen_opt";// 扎鸟分数选择
	public static final String ROOM_CONFIG_KAI_GONG = "kai_gong";// 杠开闭开控制
	public static final String ROOM_CONFIG_KAN_CHI = "kan_chi";// 牌池看吃碰
	public static final String ROOM_CONFIG_HAIDI_JIAFEN = "haidi_jiafen";// 海底加分
	public static final String ROOM_CONFIG_GANGBAO_JIAFEN = "gangbao_jiafen";// 杠爆加分

	/**
	 * These are the possible values stored under ROOM_CONFIG_NIAO_TYPE. Only NIAO_TYPE_CS2NIAO is
	 * tested in the controller. When it is set, an early-hand win also triggers a niao draw, and
	 * the drawn niao go into that win's log.
	 */
	public static final int NIAO_TYPE_ADD = 0;
	public static final int NIAO_TYPE_DOUBLE = 1;
	public static final int NIAO_TYPE_CS2NIAO = 2;

	public static final String ROOM_CONFIG_QS_JTYN = "two_pair";
	// 没得将
	public static final String ROOM_CONFIG_NO_JIANG = "no_jiang";
	// 放炮点胡
	public static final String ROOM_CONFIG_NATIVE_HU = "native_hu";
	// 四排胡
	public static final String ROOM_CONFIG_FOUR_WIN = "four_win";

	// 小站结算
	public static final String SETTLE_XIAO_DIAN_PAO = "xiao_dian_pao";
	/**
	 * Keys for the small-settlement counts, grouped with the matching big-settlement keys below.
	 */
	public static final String SETTLE_XIAO_JIE_PAO = "xiao_jie_pao";
	public static final String SETTLE_XIAO_ZIMO = "xiao_zimo";

	// 大站结算
	public static final String SETTLE_DA_DIAN_PAO = "da_dian_pao";
	public static final String SETTLE_DA_JIE_PAO = "da_jie_pao";
	public static final String SETTLE_DA_ZIMO = "da_zimo";

	public static final String GAME_EVT_PLAYER_DEAL = "811";
	public static final String GAME_DIS_CARD = "611";
	public static final String GAME_EVT_DISCARD = "812";
	public static final String GAME_EVT_DISCARD_TIP = "813";
	public static final String GAME_EVT_FZTIPS = "814";
	public static final String GAME_ACTION = "612";
	public static final String GAME_EVT_ACTION = "815";
	public static final String GAME_EVT_HU = "816";
	/**
	 * Both the per-round result and the final result go out under GAME_EVT_RESULT1. Clients tell
	 * them apart by the "type" field.
	 */
	public static final String GAME_EVT_RESULT1 = "817";
	public static final String GAME_EVT_RESULT2 = "818";
	public static final String GAME_EVT_DRAW = "819";
	public static final String GAME_EVT_CHANGE_ACTIVE_PLAYER = "820";
	public static final String GAME_EVT_NIAO = "821";
	public static final String GAME_EVT_QSTIP = "822";
	public static final String GAME_EVT_QSWIN = "823";
	public static final String GAME_EVT_OPENKONG = "824";
	public static final String GAME_EVT_HAIDITIP = "825";
	public static final String GAME_EVT_PIAONIAO_TIP = "833";
	public static final String GAME_EVT_PIAONIAO = "834";

	public static final String GAME_EVT_TING_TIP = "835";
	public static final String GAME_EVT_TING = "836";
}
