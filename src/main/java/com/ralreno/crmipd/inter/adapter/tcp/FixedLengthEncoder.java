package com.ralreno.crmipd.inter.adapter.tcp;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads one reply of the fixed-width protocol (see FixedLengthDecoder) and returns it as MML,
 * "BeginFlag=...,MsgLength=...,version=...,...,mml=...", each value trimmed and escaped with
 * TcpUtil.escape as TestServer does.
 */
public class FixedLengthEncoder implements ProtocolEncoder {

	public String encode(InputStream rs) throws Exception {
		DataInputStream in = new DataInputStream(rs);
		// Fields must be read in the writer's order, since each read consumes exactly its width
		// from the stream.
		StringBuffer mml = new StringBuffer("BeginFlag=").append(field(in, 4));
		String msgLength = field(in, 4);
		mml.append(",MsgLength=").append(msgLength);
		for (int i = 0; i < FixedLengthDecoder.FIELDS.length; i++) {
			mml.append(",").append(FixedLengthDecoder.FIELDS[i]).append("=").append(field(in, FixedLengthDecoder.WIDTHS[i]));
		}
		// The body length is MsgLength minus 64. A non-numeric MsgLength throws
		// NumberFormatException, and a short stream makes readFully throw EOFException.
		mml.append(",mml=").append(field(in, Integer.parseInt(msgLength) - FixedLengthDecoder.HEADER));
		return mml.toString();
	}

	private static String field(DataInputStream in, int len) throws Exception {
		byte[] value = new byte[len];
		in.readFully(value);
		// Trimming drops the padding but also any leading or trailing spaces of the value itself.
		return TcpUtil.escape(new String(value).trim());
	}
}
