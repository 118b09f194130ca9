package extend.zp;

import org.junit.BeforeClass;

/**
 * The 001_extend version of paohuzi on port 17103.
 */
public class ZpGameServerTest extends ZpGameServerCase {

	/**
	 * Runs once before any test in this class, on port 17103.
	 */
	@BeforeClass
	public static void startServer() {
		start(17103, "zp_t1", 860000);
	}
}
