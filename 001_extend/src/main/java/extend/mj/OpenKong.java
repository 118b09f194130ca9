/*
 * Records an open kong: the seat that made it, the cards turned over into drawList, and whether
 * the turn emptied the wall. getTObject turns this into the payload used by the OpenKong replay
 * command. tipActionSeat starts at -1.
 */
package extend.mj;

import com.game.Util;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;

import java.util.ArrayList;
import java.util.List;

// 开杠 翻出的牌
public class OpenKong {
	public List<Integer> drawList;
	// 翻牌后牌墙空了
	public boolean haidi = false;
	public int kongSeat;
	// 同等操作的座位
	public int tipActionSeat = -1;

	public OpenKong(int kongSeat) {
		this.kongSeat = kongSeat;
		drawList = new ArrayList<Integer>();
	}

	public ITObject getTObject() {
		ITObject obj = TObject.newInstance();
		obj.putInt("kong_seat", kongSeat);
		obj.putTArray("draw_list", Util.toTArray(drawList));
		obj.putBoolean("haidi", haidi);
		return obj;
	}
}
