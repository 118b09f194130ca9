// Stand-in for the maker's persistent game server (com.jalderen): settings, the game extension, the timer pool,
// and TCP: one connection is one Session, one JSON line per message each way.
package com.jalderen.permanent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import com.jalderen.core.Settings;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.util.Logger;
import com.jalderen.permanent.data.Session;

public class TPServer {
	private static final Logger logger = Logger.getLogger(TPServer.class);
	private static final TPServer instance = new TPServer();
	private final ScheduledExecutorService timerPool = Executors.newScheduledThreadPool(4, r -> {
		Thread t = new Thread(r, "tp-timer");
		t.setDaemon(true);
		return t;
	});
	private TPExtension extension;
	private ServerSocket serverSocket;

	public static TPServer me() {
		return instance;
	}

	public ScheduledExecutorService getTimerPool() {
		return timerPool;
	}

	public synchronized void start() {
		if (extension != null) return;
		String ext = Settings.get("permanent.extension", "extend.mj.EXMainServer");
		int port = Settings.getInt("permanent.port", 7101);
		try {
			extension = (TPExtension) Class.forName(ext).getDeclaredConstructor().newInstance();
			extension.startup();
			serverSocket = new ServerSocket(port);
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException(e);
		}
		Thread accept = new Thread(this::acceptLoop, "tp-accept");
		accept.start();
		logger.info("extension " + ext + " started, port " + port);
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Thread t = new Thread(() -> serve(socket), "tp-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) logger.error(e);
			}
		}
	}

	private void serve(Socket socket) {
		Session session;
		try {
			session = new Session(socket);
		} catch (IOException e) {
			logger.error(e);
			return;
		}
		extension.onConnect(session);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isBlank()) continue;
				String cmd = null;
				int gid = 0;
				try {
					ITObject msg = TObject.newFromJsonData(line);
					cmd = msg.getUtfString("cmd");
					gid = msg.containsKey("gid") ? msg.getInt("gid") : 0;
					ITObject param = msg.getTObject("param");
					extension.onRequest(session, cmd, gid, param == null ? TObject.newInstance() : param);
				} catch (RuntimeException e) {
					logger.error(e);
					session.sendResponse(cmd, gid, 500, null);
				}
			}
		} catch (IOException e) {
			// connection lost
		} finally {
			session.close();
			extension.onDisconnect(session);
		}
	}
}
