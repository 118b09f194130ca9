/*
 * Describes one winning hand pattern (fan type) as a type id, a fan count and a score. It can be
 * serialized to a TObject, optionally with the cards that form the pattern. The rule classes
 * create these and store them in maps keyed by type.
 */
package extend.mj;

import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;

// 番型
public class WinCardType {

	public static final int QIXIAODUI = 1;
	public static final int JIANGJIANGHU = 2;
	public static final int QINGYISE = 3;
	public static final int PENGPENGHU = 4;
	public static final int GANGSHANGHUA = 5;
	public static final int GANGSHANGPAO = 6;
	public static final int QUANQIUREN = 7;
	public static final int HAIDI = 8;
	public static final int HAIDIPAO = 9;
	public static final int QIANG_GANG_HU = 10;
	public static final int XIAOHU = 11;
	public static final int TYPE_TIANHU = 12;
	public static final int TYPE_TIANTINGHU = 13;
	public static final int TYPE_MENQING = 14;

	public static final int TYPE_LIULIUSHUN = 21;
	public static final int TYPE_DASIXI = 22;
	public static final int TYPE_QUEYISE = 23;
	public static final int TYPE_BANBANHU = 24;
	public static final int TYPE_JIEJIEGAO = 25;
	public static final int TYPE_SANTONG = 26;
	public static final int TYPE_YIZHIHUA = 27;
	
	/**
	 * Point values for the patterns, kept alongside the type ids above.
	 */
	public static final int WIN_TYPE_SCORE = 7;
	public static final int WIN_PING_TYPE_SCORE = 3;
	public static final int PENG_PENG_HU_SCORE = 5;
	public static final int JIANG_JIANG_HU_SCORE = 8;
	public static final int JIANG_JIANG_HU_PENG_PENG_HU_SCORE = 2;
	public static final int QI_XIAO_DUI_HU_SCORE = 8;
	public static final int QING_YI_SE_HU_SCORE = 8;
	public static final int QING_YI_SE_HU_PENG_PENG_HU_SCORE = 5;
	public static final int QUAN_QIU_REN_HU_SCORE = 10;

	// 番型
	public int type;
	// 多少番
	public int value;
	// 多少分
	public int score;
	
	public WinCardType(int type, int value, int score) {
		this.type = type;
		this.value = value;
		this.score = score;
	}

	public ITObject toTObject() {
		return toTObject(false);
	}

	/**
	 * Writes only type and value, never score. opcard is added only when the caller asks for it
	 * and the field has been set.
	 */
	public ITObject toTObject(boolean is_opcard) {
		ITObject obj = TObject.newInstance();
		obj.putInt("type", this.type);
		obj.putInt("value", this.value);

		if (is_opcard) {
			if (this.opcard != null) {
				obj.putTArray("opcard", this.opcard);
			}
		}
		return obj;
	}

	@Override
	public String toString() {
		return "type:" + type + " value:" + value;
	}

	// 胡牌的牌型组成
	public ITArray opcard;
}
