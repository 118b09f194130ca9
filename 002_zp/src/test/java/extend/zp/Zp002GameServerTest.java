/*
 * Runs the shared server case against the 002_zp build of paohuzi, with piao and kawai reported as
 * absent, and adds one test in which the first client's opening tip is a win that it claims.
 */
package extend.zp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.game.GameServerTest.Client;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The 002_zp version of paohuzi (its EXRoom, EXGameController and PRWeiState before 001_extend's) on port 17105.
 */
public class Zp002GameServerTest extends ZpGameServerCase {

	@BeforeClass
	public static void startServer() {
		// Stops the class at once if EXRoom was loaded from any module other than 002_zp.
		assertTrue(EXRoom.class.getProtectionDomain().getCodeSource().getLocation().getPath().contains("/002_zp/"));
		start(17105, "zp_t3", 862000);
	}

	// 002's room has no piao
	@Override
	protected boolean piao() {
		return false;
	}

	// nor kawai
	@Override
	protected boolean kawai() {
		return false;
	}

	@Test
	public void everyBankerIsToldHisWinWhateverHisId() throws Exception {
		List<Client> c = joinRoom(1, OPTIONS + "}", 100692, uid + 52, uid + 53);
		// The deck is set before the ready calls below.
		setBankerWinsDeck(roomid);
		try {
			for (Client x : c) assertEquals(0, x.call("ready", "{}").getIntValue("result"));
			// Type 8 is the tip type ZpRulesTest uses for a win.
			JSONObject win = c.get(0).event("814", 5000).getJSONObject("param").getJSONArray("tip_list").getJSONObject(0);
			assertEquals(8, win.getIntValue("type"));
			// Claiming that tip by its id through 612 must then reach the second client as an 817
			// event with type 1.
			c.get(0).call("612", "{\"id\":" + win.getIntValue("id") + "}");
			assertEquals(1, c.get(1).event("817", 5000).getJSONObject("param").getIntValue("type"));
		} finally {
			// Closing here means the connections are closed even when an assertion above fails.
			for (Client x : c) x.close();
		}
	}
}
