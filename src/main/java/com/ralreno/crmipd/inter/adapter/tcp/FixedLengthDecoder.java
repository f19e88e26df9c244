/*
 * Builds one fixed-width request from the string entries of a map and writes it in a single write,
 * locked on the stream, so callers that share the stream don't interleave their bytes.
 * FixedLengthEncoder reads replies with the same FIELDS, WIDTHS and HEADER, so the three must
 * change together.
 */
package com.ralreno.crmipd.inter.adapter.tcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

/**
 * Writes one request of the fixed-width protocol TestServer speaks: BeginFlag (4), MsgLength (4,
 * the bytes after it), the 64 header bytes of FIELDS, then mml. Values are space padded.
 */
public class FixedLengthDecoder implements ProtocolDecoder {
	static final String[] FIELDS = { "version", "Terminal", "Service", "SessionID", "SessionCtrl",
			"SessionReserve", "TransactionID", "TransactionCtrl", "TransactionReserve", "Verify" };
	/**
	 * WIDTHS[i] is the byte width of FIELDS[i]. They sum to 4+8+8+8+6+4+8+6+4+8 = 64, which HEADER
	 * must equal.
	 */
	static final int[] WIDTHS = { 4, 8, 8, 8, 6, 4, 8, 6, 4, 8 };
	static final int HEADER = 64;

	public void decode(OutputStream ous, Map data) throws Exception {
		byte[] mml = value(data, "mml").getBytes();
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(pad(value(data, "BeginFlag"), 4));
		// MsgLength counts the header plus mml, so a 10-byte mml gives "0074". Once mml passes
		// 9935 bytes the number has five digits and pad throws.
		request.write(pad(String.format("%04d", HEADER + mml.length), 4));
		for (int i = 0; i < FIELDS.length; i++) {
			request.write(pad(value(data, FIELDS[i]), WIDTHS[i]));
		}
		request.write(mml);
		synchronized (ous) {
			ous.write(request.toByteArray());
			ous.flush();
		}
	}

	private static String value(Map data, String key) {
		String value = (String) data.get(key);
		// A missing key gives an empty string, which pad turns into a field of spaces.
		return value == null ? "" : value;
	}

	private static byte[] pad(String value, int width) throws IOException {
		byte[] v = value.getBytes();
		// The width is checked in default-charset bytes, not characters. A value that is too long
		// throws rather than being cut.
		if (v.length > width) {
			throw new IOException("[" + value + "] is longer than " + width + " bytes");
		}
		byte[] field = new byte[width];
		Arrays.fill(field, (byte) ' ');
		System.arraycopy(v, 0, field, 0, v.length);
		return field;
	}
}
