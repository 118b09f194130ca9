package extend.zp;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;

/**
 * The zp2 version of paohuzi (its EXRoom and EXGameController before 001_extend's) on port 17104.
 */
public class Zp2GameServerTest extends ZpGameServerCase {

	@BeforeClass
	public static void startServer() {
		// Fails fast unless EXRoom is loaded from zp2's own build rather than 001_extend's.
		assertTrue(EXRoom.class.getProtectionDomain().getCodeSource().getLocation().getPath().contains("/zp2/"));
		start(17104, "zp_t2", 861000);
	}
}
