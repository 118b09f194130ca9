/*
 * Record of one starting-hand win: the win list, its birds, and the score and bird score. toMP
 * writes these under win_list, niao, score and niao_score.
 */
package extend.mj;

import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;
import com.jalderen.core.entity.TObject;

import java.util.ArrayList;
import java.util.List;

// 起手胡记录
public class QSLog {
	/**
	 * Serialised as win_list exactly as it stands. It is not copied.
	 */
	public ITArray winMap;
	public List<CardNiao> niaoList = new ArrayList<CardNiao>();
	public int score = 0;
	public int niao_score = 0;

	/**
	 * Each CardNiao is converted through its own toMP, in list order.
	 */
	public ITObject toMP() {
		ITObject obj = TObject.newInstance();
		obj.putTArray("win_list", winMap);
		ITArray niao = TArray.newInstance();
		for (CardNiao cn : niaoList) {
			niao.addTObject(cn.toMP());
		}
		obj.putTArray("niao", niao);
		obj.putInt("score", score);
		obj.putInt("niao_score", niao_score);
		return obj;
	}
}
