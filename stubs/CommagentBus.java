/*
 * Stand-in for the commagent bus, the outside message bus this project's agents and clients talk
 * to. JDK only: java stubs/CommagentBus.java 8110 8118 (listens on 127.0.0.1 on each port given).
 * It follows the header layout fixed in com.ralreno.crmipd.inter.commagent.CommagentConfig:
 * - registration (msgtype '1'): the connection becomes an agent of its appid, answered with code 0;
 *   several agents of one appid take its requests in turn;
 * - heartbeat (msgtype '0'): answered with codetime 000009;
 * - request parts (msgtype '2'): kept per client connection until the finished part, then written
 *   together to one agent of the appid, each marked with the client's connid; with no agent the
 *   client gets an answer with code 1 and a short text;
 * - answer parts (msgtype '3'): written to the client named by their connid.
 * A closed connection is forgotten. No persistence, no backup, no security.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CommagentBus {
	static final int HEADLEN = 80, MAXDLEN = 8192;
	static final int FINISHED_POS = 6, MSGTYPE_POS = 7;
	static final int MSGLENGTH_POS = 8, MSGLENGTH_LEN = 10;
	static final int APPID_POS = 18, APPID_LEN = 12;
	static final int CODETIME_POS = 40, CODETIME_LEN = 6;
	static final int CONNID_POS = 46, CONNID_LEN = 20;
	static final byte ISTRUE = '1', SRVREGISTER = '1', MSGREQUEST = '2', MSGRESPONSE = '3';

	static final Map<Long, Conn> conns = new ConcurrentHashMap<>();
	static final Map<Long, List<Conn>> agents = new ConcurrentHashMap<>();
	static final AtomicLong ids = new AtomicLong();
	static final AtomicInteger turn = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		for (String port : args) {
			ServerSocket server = new ServerSocket(Integer.parseInt(port), 50, InetAddress.getLoopbackAddress());
			new Thread(() -> accept(server)).start();
			System.out.println("commagent bus stand-in listening on 127.0.0.1:" + port);
		}
	}

	static void accept(ServerSocket server) {
		while (true) {
			try {
				Conn c = new Conn(server.accept());
				conns.put(c.id, c);
				new Thread(c).start();
			} catch (IOException e) {
				System.out.println("accept failed: " + e);
			}
		}
	}

	static long num(byte[] head, int pos, int len) {
		return Long.parseLong(new String(head, pos, len).trim());
	}

	static void put(byte[] head, int pos, int len, long value) {
		String v = String.format("%0" + len + "d", value);
		System.arraycopy(v.getBytes(), 0, head, pos, len);
	}

	/** An answer made from a received header: the code and the body given. */
	static byte[] reply(byte[] part, long code, String body) {
		byte[] b = body.getBytes();
		byte[] r = Arrays.copyOf(part, HEADLEN + b.length);
		put(r, CODETIME_POS, CODETIME_LEN, code);
		put(r, MSGLENGTH_POS, MSGLENGTH_LEN, b.length);
		System.arraycopy(b, 0, r, HEADLEN, b.length);
		return r;
	}

	static class Conn implements Runnable {
		final long id = ids.incrementAndGet();
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;
		Long appid;
		final List<byte[]> pending = new ArrayList<>();

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		synchronized void write(List<byte[]> parts) throws IOException {
			for (byte[] p : parts) {
				out.write(p);
			}
			out.flush();
		}

		void write(byte[] part) throws IOException {
			write(List.of(part));
		}

		public void run() {
			try {
				while (true) {
					byte[] head = new byte[HEADLEN];
					in.readFully(head);
					long len = num(head, MSGLENGTH_POS, MSGLENGTH_LEN);
					if (len < 0 || len > MAXDLEN) {
						throw new IOException("invalid body length " + len);
					}
					byte[] part = Arrays.copyOf(head, HEADLEN + (int) len);
					in.readFully(part, HEADLEN, (int) len);
					switch (part[MSGTYPE_POS]) {
					case SRVREGISTER:
						register(part);
						break;
					case MSGREQUEST:
						request(part);
						break;
					case MSGRESPONSE:
						answer(part);
						break;
					default:
						write(reply(head, 9, ""));
					}
				}
			} catch (IOException | RuntimeException e) {
				System.out.println("conn " + id + " closed: " + e);
			} finally {
				conns.remove(id);
				if (appid != null) {
					agents.get(appid).remove(this);
				}
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		void register(byte[] part) throws IOException {
			if (appid == null) {
				appid = num(part, APPID_POS, APPID_LEN);
				agents.computeIfAbsent(appid, k -> new CopyOnWriteArrayList<>()).add(this);
			}
			System.out.println("conn " + id + " registered as agent of " + appid + " (" + new String(part, HEADLEN, part.length - HEADLEN) + " services)");
			write(reply(part, 0, ""));
		}

		void request(byte[] part) throws IOException {
			put(part, CONNID_POS, CONNID_LEN, id);
			pending.add(part);
			if (part[FINISHED_POS] != ISTRUE) {
				return;
			}
			long target = num(part, APPID_POS, APPID_LEN);
			List<byte[]> parts = new ArrayList<>(pending);
			pending.clear();
			Conn[] list = agents.getOrDefault(target, List.of()).toArray(new Conn[0]);
			if (list.length > 0) {
				Conn agent = list[Math.floorMod(turn.getAndIncrement(), list.length)];
				System.out.println("conn " + id + ": request of " + parts.size() + " part(s) to agent conn " + agent.id + " (" + target + ")");
				try {
					agent.write(parts);
					return;
				} catch (IOException e) {
					System.out.println("agent conn " + agent.id + " failed: " + e);
				}
			}
			System.out.println("conn " + id + ": no agent for " + target);
			byte[] r = reply(part, 1, "no agent serves appid " + target);
			r[MSGTYPE_POS] = MSGRESPONSE;
			write(r);
		}

		void answer(byte[] part) throws IOException {
			Conn client = conns.get(num(part, CONNID_POS, CONNID_LEN));
			if (client == null) {
				System.out.println("conn " + id + ": answer for a closed client dropped");
				return;
			}
			try {
				client.write(part);
			} catch (IOException e) {
				System.out.println("client conn " + client.id + " failed: " + e);
			}
		}
	}
}
