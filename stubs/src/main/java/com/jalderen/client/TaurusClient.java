// Stand-in for the maker's game-client library: a client of the game server's protocol over TCP,
// one JSON line per message. Request {"cmd","gid","param"} (plus "session" once setSession was called); the
// server's line with "result" and the same cmd answers the oldest request of that cmd, its callback then runs
// in NetManager.processEvents(). A host that can't be reached is logged and the client stays unconnected.
package com.jalderen.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;

import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TObject;
import com.jalderen.core.util.Logger;

public class TaurusClient {
	private static final Logger logger = Logger.getLogger(TaurusClient.class);

	public enum ConnectionProtocol {
		Tcp
	}

	public interface ICallback {
		void action(ITObject response);
	}

	private final String host;
	private final String name;
	private String session;
	private Socket socket;
	private int gid;
	private final LinkedList<Object[]> pending = new LinkedList<>();

	/** host is "ip:port"; name names the client in the log */
	public TaurusClient(String host, String name, ConnectionProtocol protocol) {
		this.host = host;
		this.name = name;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public void connect() {
		try {
			int i = host.lastIndexOf(':');
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host.substring(0, i), Integer.parseInt(host.substring(i + 1))), 3000);
			socket = s;
			Thread t = new Thread(() -> read(s), "taurus-" + name);
			t.setDaemon(true);
			t.start();
		} catch (Exception e) {
			logger.error(name + " connect " + host + " failed: " + e);
		}
	}

	public boolean isConnected() {
		return socket != null && !socket.isClosed();
	}

	public void send(String cmd, ITObject params, ICallback callback) {
		if (!isConnected()) {
			logger.error(name + " send " + cmd + " to " + host + " failed: not connected");
			return;
		}
		ITObject msg = TObject.newInstance();
		msg.putString("cmd", cmd);
		synchronized (pending) {
			msg.putInt("gid", ++gid);
			pending.add(new Object[] { cmd, callback });
		}
		if (session != null) msg.putString("session", session);
		msg.putTObject("param", params);
		try {
			OutputStream out = socket.getOutputStream();
			out.write((msg.toJson() + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (Exception e) {
			logger.error(name + " send " + cmd + " to " + host + " failed: " + e);
		}
	}

	public void killConnection() {
		try {
			if (socket != null) socket.close();
		} catch (Exception e) {
		}
	}

	private void read(Socket s) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				ITObject msg = TObject.newFromJsonData(line);
				if (!msg.containsKey("result")) continue;
				synchronized (pending) {
					for (Iterator<Object[]> it = pending.iterator(); it.hasNext();) {
						Object[] p = it.next();
						if (p[0].equals(msg.getString("cmd"))) {
							it.remove();
							if (p[1] != null) NetManager.events.add(() -> ((ICallback) p[1]).action(msg));
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			if (!s.isClosed()) logger.error(name + " connection to " + host + " lost: " + e);
		}
	}
}
