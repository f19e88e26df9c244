package com.ralreno.crmipd.inter.commagent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import com.ralreno.crmipd.inter.exception.SetFieldException;
import com.ralreno.crmipd.inter.util.Log;

/**
 * A connection to the commagent bus. A client (conn_server) sends requests to an appid and reads
 * the answer; an agent (conn_agent) registers under an appid, reads requests and answers each with
 * the header of the last part it read.
 */
public class CommagentContext {
	private Socket socket;
	private DataInputStream inputStream;
	private OutputStream outputStream;
	// the last part read
	private CommagentMessage databuf = new CommagentMessage();
	/**
	 * The part number of the message being sent. It lives across send calls, so a message sent
	 * over several calls keeps numbering its parts.
	 */
	private int u_t_counter;

	private CommagentContext(String ip, int port) throws IOException {
		socket = new Socket(ip, port);
		inputStream = new DataInputStream(socket.getInputStream());
		outputStream = socket.getOutputStream();
	}

	/**
	 * Connects as a client; null when the bus cannot be reached.
	 */
	public static CommagentContext conn_server(String ip, int port) {
		try {
			return new CommagentContext(ip, port);
		} catch (IOException e) {
			Log.error("connect to commagent " + ip + ":" + port + " failed: " + e);
			// Callers must check for null.
			return null;
		}
	}

	/**
	 * Connects and registers count services under appid; null when the bus refuses or fails.
	 */
	public static CommagentContext conn_agent(String ip, int port, String appid, int count) {
		CommagentContext context = conn_server(ip, port);
		if (context == null) {
			return null;
		}
		try {
			CommagentMessage register = newHeader(CommagentConfig.SRVREGISTER, appid, "");
			register.setFinished(CommagentConfig.ISTRUE);
			// The body is the count in four digits, so 3 gives "0003".
			register.setMsgbody(String.format("%04d", count));
			context.outputStream.write(register.getAsByteArray());
			context.outputStream.flush();
			// A codetime of 0 means accepted. A non-numeric codetime throws and is caught below,
			// so the connection still gets closed.
			if (Integer.parseInt(context.readOnePart().getCodetime()) == 0) {
				return context;
			}
			Log.error("commagent refused registration of " + appid + ": " + context.databuf.getMsgbodyAsString());
		} catch (Exception e) {
			Log.error("register " + appid + " failed: " + e);
		}
		// Reached on refusal and on failure, so the socket is never left open when null is
		// returned.
		context.stop_conn();
		return null;
	}

	private static CommagentMessage newHeader(byte type, String appid, String transcode) throws SetFieldException {
		CommagentMessage head = new CommagentMessage();
		head.setMsgflag(CommagentConfig.MSGFLAG);
		head.setVersion(CommagentConfig.VER01);
		head.setMsgtype(type);
		head.setAppid(appid);
		head.setTranscode(transcode);
		return head;
	}

	/**
	 * Reads one part, passing over the bus's heartbeat answers.
	 */
	private CommagentMessage readOnePart() throws IOException {
		CommagentMessage message;
		do {
			byte[] head = new byte[CommagentConfig.HEADLEN];
			inputStream.readFully(head);
			int len = new CommagentMessage(head).getMsglength();
			// The length is checked before allocating, so a bad header cannot make this allocate
			// more than HEADLEN plus MAXDLEN bytes.
			if (len < 0 || len > CommagentConfig.MAXDLEN) {
				throw new IOException("invalid message body length: " + len);
			}
			byte[] data = new byte[CommagentConfig.HEADLEN + len];
			System.arraycopy(head, 0, data, 0, head.length);
			inputStream.readFully(data, head.length, len);
			message = new CommagentMessage(data);
		} while ("000009".equals(message.getCodetime()));
		databuf = message;
		return message;
	}

	/**
	 * Writes body under head in parts of at most MAXDLEN; the last part is finished when flag holds
	 * MSGEND. Returns the bytes written.
	 */
	private int send(CommagentMessage head, byte[] body, int flag) throws IOException, SetFieldException {
		int written = 0;
		int index = 0;
		// The loop runs at least once, so an empty body still goes out as one part of length 0. A
		// 20000 byte body goes out as parts of 8192, 8192 and 3616.
		do {
			byte[] part = new byte[Math.min(CommagentConfig.MAXDLEN, body.length - index)];
			System.arraycopy(body, index, part, 0, part.length);
			index += part.length;
			// Only the first part of a call made with MSGBEGIN restarts at 0. Every other part,
			// including the first of a call without it, continues the count.
			if (written == 0 && (flag & CommagentConfig.MSGBEGIN) == CommagentConfig.MSGBEGIN) {
				u_t_counter = 0;
			} else {
				u_t_counter++;
			}
			// Without MSGEND every part goes out NOTTRUE, leaving the message open for a later
			// call.
			boolean last = index == body.length && (flag & CommagentConfig.MSGEND) == CommagentConfig.MSGEND;
			head.setFinished(last ? CommagentConfig.ISTRUE : CommagentConfig.NOTTRUE);
			head.setTransnum(u_t_counter);
			head.setMsgbody(part);
			byte[] data = head.getAsByteArray();
			outputStream.write(data);
			written += data.length;
		} while (index < body.length);
		outputStream.flush();
		return written;
	}

	/**
	 * Sends (a part of) a request to appid; timeout, in seconds, bounds the reads that follow.
	 * Negative on failure.
	 */
	public int send_msg_cli(byte type, String appid, byte[] msg, int flag, String transcode, int timeout) {
		try {
			// A timeout of 0 makes reads wait without limit. The setting stays on the socket for
			// later calls too.
			socket.setSoTimeout(timeout * 1000);
			return send(newHeader(type, appid, transcode), msg, flag);
		} catch (Exception e) {
			Log.error("send to " + appid + " failed: " + e);
			return -1;
		}
	}

	public int send_msg_cli(byte type, String appid, String msg, int flag, String transcode, int timeout) {
		return send_msg_cli(type, appid, msg.getBytes(), flag, transcode, timeout);
	}

	/**
	 * Sends a whole request, in as many parts as it needs.
	 */
	public int sendMessage(byte type, String appid, byte[] msg, String transcode, int timeout) {
		return send_msg_cli(type, appid, msg, CommagentConfig.MSGBEGIN | CommagentConfig.MSGEND, transcode, timeout);
	}

	public int sendMessage(byte type, String appid, String msg, String transcode, int timeout) {
		return sendMessage(type, appid, msg.getBytes(), transcode, timeout);
	}

	public CommagentMessage recv_msg_cli() throws IOException {
		return readOnePart();
	}

	/**
	 * Reads parts up to the finished one and joins their bodies.
	 */
	public byte[] readMessageAsByteArray() throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		do {
			result.write(readOnePart().getMsgbodyAsByteArray());
		} while (databuf.getFinished() != CommagentConfig.ISTRUE);
		return result.toByteArray();
	}

	public String readMessageAsString() throws IOException {
		return new String(readMessageAsByteArray());
	}

	/**
	 * Reads one part of a request; the bytes read, negative on failure.
	 */
	public int recv_msg_srv() {
		try {
			// The result is the bytes of the whole part, header plus body.
			return CommagentConfig.HEADLEN + readOnePart().getMsglength();
		} catch (IOException e) {
			Log.error("receive failed: " + e);
			return -1;
		}
	}

	/**
	 * Answers (a part) with the header of the last part read. Negative on failure.
	 */
	public int send_msg_srv(byte[] msg, int code, int flag) {
		try {
			// getHeader works on a copy, so databuf is left unchanged. The answer keeps appid,
			// transnum and connid, which the bus uses to route it back.
			CommagentMessage head = databuf.getHeader();
			head.setMsgtype(CommagentConfig.MSGRESPONSE);
			// Only codes of zero to six digits fit. A negative code fails because '-' is not a
			// digit.
			head.setCodetime(code);
			return send(head, msg, flag);
		} catch (Exception e) {
			Log.error("answer failed: " + e);
			return -1;
		}
	}

	public int send_msg_srv(String msg, int code, int flag) {
		return send_msg_srv(msg.getBytes(), code, flag);
	}

	public CommagentMessage getDatabuf() {
		return databuf;
	}

	public void stop_conn() {
		try {
			socket.close();
		} catch (IOException e) {
			Log.error("close failed: " + e);
		}
	}
}
