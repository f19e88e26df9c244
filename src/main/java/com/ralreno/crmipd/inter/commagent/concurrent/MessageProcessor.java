/*
 * Handles one reassembled request on its own thread. It decodes the body, hands it with the
 * header's transcode to a Processor, and writes the reply back over the receiver's shared output
 * stream. A reply longer than the body limit is cut into a begin, continue and end run of
 * packages. Each package is built by rewriting the request header object and serializing it.
 */
package com.ralreno.crmipd.inter.commagent.concurrent;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentMessage;
import com.ralreno.crmipd.inter.exception.SetFieldException;
import com.ralreno.crmipd.inter.util.Log;

import java.io.IOException;

public class MessageProcessor extends Thread {
	private byte[] data;
	/**
	 * Request header taken from slot 1 of the array built by
	 * MessageReceiver.readMessageAsByteArray; it is reused as the header of every response
	 * package.
	 */
	private CommagentMessage packageBuffer;
	private Processor processor;
	/**
	 * Transaction number written into each response package; a begin package resets it and a
	 * continue package advances it.
	 */
	private int u_t_counter;
	private int u_t_existtime;

	/**
	 * Expects slot 0 to hold the request body bytes and slot 1 its header; a new Processor
	 * instance is created for every request.
	 */
	public MessageProcessor(Object[] packageInfo) {
		this.processor = ProcessorFactory.getProcessorInstance();
		this.data = ((byte[])packageInfo[0]);
		this.packageBuffer = ((CommagentMessage)packageInfo[1]);
	}

	public void run()
	{
		try
		{
			String transcode = this.packageBuffer.getTranscode();
			String busencoding = System.getProperty("Busencoding");
			// The Busencoding system property, when set, is the charset for decoding the request
			// and encoding the reply; otherwise the platform default is used for both.
			String mml = busencoding == null ? new String(data) : new String(data, busencoding);
			String response = processor.process(mml, transcode);
			byte[] rspBytes = busencoding == null ? response.getBytes() : response.getBytes(busencoding);

			sendResponseMessage(rspBytes, 0, 100);
			this.data = null;
			this.packageBuffer = null;
		}catch (Exception e) {
			Log.error(e);
			try {
				// On any failure the exception text itself is sent as the reply, again with
				// response code 0.
				sendResponseMessage(String.valueOf(e).getBytes(), 0, 10);
			} catch (Exception e1) {
				Log.error(e1);
			}
		}
	}

	public synchronized void sendResponseMessage(byte[] message,
			int responseCode, int timeout) throws IOException, SetFieldException {
		// Worked example with a limit of 100: 250 bytes go out as 100 (begin), 100 (continue) and
		// 50 (end). Exactly 200 bytes go out as 100 (begin) and 100 (end). Exactly 100 bytes fit
		// in one package that carries begin and end together.
		int maxMsgBodyLen = CommagentConfig.MAXDLEN;
		int len = message.length;
		if (len > maxMsgBodyLen) {
			byte[] temp = new byte[maxMsgBodyLen];
			int i = 0;
			int flag = CommagentConfig.MSGBEGIN;
			while (i < len)
				if (len - i > maxMsgBodyLen) {
					System.arraycopy(message, i, temp, 0, maxMsgBodyLen);
					i += maxMsgBodyLen;
					sendOneResponsePackage(temp, responseCode, flag);
					flag = CommagentConfig.MSGCONTINUE;
				} else {
					temp = new byte[len - i];
					System.arraycopy(message, i, temp, 0, len - i);
					sendOneResponsePackage(temp, responseCode,
							CommagentConfig.MSGEND);
					break;
				}
		} else {
			sendOneResponsePackage(message, responseCode,
					(CommagentConfig.MSGBEGIN | CommagentConfig.MSGEND));
		}
	}

	private synchronized void sendOneResponsePackage(byte[] message,
			int responseCode, int packageFlag) throws IOException,
			SetFieldException {
		// Flags are tested by mask, so a single package flagged begin|end both resets the counter
		// and is marked finished.
		if ((CommagentConfig.MSGBEGIN & packageFlag) == CommagentConfig.MSGBEGIN) {
			u_t_counter = 0;
		}

		if ((CommagentConfig.MSGCONTINUE & packageFlag) == CommagentConfig.MSGCONTINUE) {
			u_t_counter += 1;
		}

		if ((CommagentConfig.MSGEND & packageFlag) == CommagentConfig.MSGEND) {
			this.packageBuffer.setFinished(CommagentConfig.ISTRUE);
			u_t_existtime = 0;
		} else {
			this.packageBuffer.setFinished(CommagentConfig.NOTTRUE);
		}

		// Only the fields set here are rewritten; every other header field keeps the value it had
		// in the request.
		this.packageBuffer.setMsgtype(CommagentConfig.MSGRESPONSE);
		byte[] temp = (byte[]) null;
		try {
			this.packageBuffer.setMsgflag(CommagentConfig.MSGFLAG);
			this.packageBuffer.setVersion(CommagentConfig.VER01);
			this.packageBuffer.setTransnum(u_t_counter);
			this.packageBuffer.setCodetime(responseCode);
			this.packageBuffer.setMsgbody(message);
			temp = this.packageBuffer.getAsByteArray();
			// MessageReceiver.outputStream is read at each write, so after a bus switch replies go
			// to the new connection. The lock is held per package, so the heartbeat or another
			// processor can write between the packages of one reply but never inside one.
			synchronized (MessageReceiver.outputStream) {
				MessageReceiver.outputStream.write(temp);
			}
		} catch (SetFieldException e) {
			Log.error(e);

			throw e;
		} catch (IOException e) {
			Log.error(e);

			throw e;
		}
	}
}
