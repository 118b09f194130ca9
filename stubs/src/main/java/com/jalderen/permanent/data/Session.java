// Stand-in for the maker's persistent game server (com.jalderen): one client connection; the server writes one JSON
// line per message: events {"cmd":..,"param":{..}}, answers {"cmd":..,"gid":..,"result":..,"param":{..}}.
package com.jalderen.permanent.data;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.jalderen.core.entity.ITObject;

public class Session {
	private static final AtomicInteger ids = new AtomicInteger();
	private final int id = ids.incrementAndGet();
	private final Socket socket;
	private final Writer out;

	public Session(Socket socket) throws IOException {
		this.socket = socket;
		this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
	}

	/** an event */
	public void send(String cmd, ITObject param) {
		write("{\"cmd\":" + JSON.toJSONString(cmd) + (param == null ? "" : ",\"param\":" + param.toJson()) + "}");
	}

	/** the answer to a request */
	public void sendResponse(String cmd, int gid, int result, ITObject param) {
		write("{\"cmd\":" + JSON.toJSONString(cmd) + ",\"gid\":" + gid + ",\"result\":" + result
				+ (param == null ? "" : ",\"param\":" + param.toJson()) + "}");
	}

	private synchronized void write(String line) {
		if (socket.isClosed()) return;
		try {
			out.write(line + "\n");
			out.flush();
		} catch (IOException e) {
			close();
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	@Override
	public String toString() {
		return "session[" + id + "]";
	}
}
