package extend.zp;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;

/**
 * The 002_zp version of paohuzi (its EXRoom, EXGameController and PRWeiState before 001_extend's) on port 17105.
 */
public class Zp002GameServerTest extends ZpGameServerCase {

	@BeforeClass
	public static void startServer() {
		assertTrue(EXRoom.class.getProtectionDomain().getCodeSource().getLocation().getPath().contains("/002_zp/"));
		start(17105, "zp_t3", 862000);
	}

	// 002's room has no piao
	@Override
	protected boolean piao() {
		return false;
	}
}
