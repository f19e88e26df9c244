/*
 * Holds one part of a commagent message as a HEADLEN-byte header array and a body array. Typed
 * setters write fixed-width fields at the CommagentConfig offsets, and getters read them back.
 * Numeric fields are right-aligned and filled with '0'; text fields are left-aligned and filled
 * with spaces. getAsByteArray joins header and body for the wire, and the byte-array constructor
 * splits a received part. setMsgbody keeps the header's length field in step with the body, and
 * getHeader gives a copy with an empty body for answering.
 */
package com.ralreno.crmipd.inter.commagent;

import com.ralreno.crmipd.inter.exception.SetFieldException;

/**
 * One part of a commagent message: the fixed header laid out in CommagentConfig and its body.
 */
public class CommagentMessage {
	/**
	 * Always exactly HEADLEN bytes; every field setter writes into this array.
	 */
	private byte[] header = new byte[CommagentConfig.HEADLEN];
	private byte[] msgbody = new byte[0];

	public CommagentMessage() {
		// Each header byte starts as '0', so fields never set later, such as connid, read as
		// zeros.
		init((byte) '0');
	}

	/**
	 * The first HEADLEN bytes are the header, the rest (if any) the body.
	 */
	public CommagentMessage(byte[] data) {
		// Throws if data is shorter than HEADLEN. A header-only part keeps the empty body.
		System.arraycopy(data, 0, header, 0, CommagentConfig.HEADLEN);
		if (data.length > CommagentConfig.HEADLEN) {
			msgbody = new byte[data.length - CommagentConfig.HEADLEN];
			System.arraycopy(data, CommagentConfig.HEADLEN, msgbody, 0, msgbody.length);
		}
	}

	public CommagentMessage(String data) {
		this(data.getBytes());
	}

	public void init(byte c) {
		for (int i = 0; i < header.length; i++) {
			header[i] = c;
		}
	}

	private void setField(int pos, int len, String value, boolean numeric) throws SetFieldException {
		// Length is checked in chars but written in bytes by fill. Null or over-long values are
		// rejected before any byte of the header changes.
		if (value == null || value.length() > len) {
			throw new SetFieldException("value [" + value + "] does not fit " + len + " bytes at " + pos);
		}
		// The numeric flag sits in the loop condition, so text fields skip the digit check
		// entirely.
		for (int i = 0; numeric && i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i))) {
				throw new SetFieldException("value [" + value + "] is not numeric");
			}
		}
		fill(pos, len, value, numeric);
	}

	private void fill(int pos, int len, String value, boolean numeric) {
		byte[] v = value.getBytes();
		for (int i = 0; i < len; i++) {
			header[pos + i] = numeric ? (byte) '0' : (byte) ' ';
		}
		// Numeric example: transnum 7 in the 10-wide field becomes "0000000007". Text example:
		// transcode "9" becomes "9" followed by 13 spaces.
		System.arraycopy(v, 0, header, numeric ? pos + len - v.length : pos, v.length);
	}

	private String getField(int pos, int len) {
		return new String(header, pos, len);
	}

	public void setMsgflag(String msgflag) throws SetFieldException {
		setField(CommagentConfig.MSGFLAG_POS, CommagentConfig.MSGFLAG_LEN, msgflag, false);
	}

	public void setVersion(String version) throws SetFieldException {
		setField(CommagentConfig.VERSION_POS, CommagentConfig.VERSION_LEN, version, false);
	}

	public void setFinished(byte finished) {
		header[CommagentConfig.FINISHED_POS] = finished;
	}

	public byte getFinished() {
		return header[CommagentConfig.FINISHED_POS];
	}

	public void setMsgtype(byte msgtype) {
		header[CommagentConfig.MSGTYPE_POS] = msgtype;
	}

	public void setAppid(String appid) throws SetFieldException {
		setField(CommagentConfig.APPID_POS, CommagentConfig.APPID_LEN, appid, true);
	}

	public void setTransnum(int transnum) throws SetFieldException {
		setField(CommagentConfig.TRANSNUM_POS, CommagentConfig.TRANSNUM_LEN, String.valueOf(transnum), true);
	}

	public void setCodetime(int codetime) throws SetFieldException {
		setField(CommagentConfig.CODETIME_POS, CommagentConfig.CODETIME_LEN, String.valueOf(codetime), true);
	}

	public String getCodetime() {
		return getField(CommagentConfig.CODETIME_POS, CommagentConfig.CODETIME_LEN);
	}

	public void setTranscode(String transcode) throws SetFieldException {
		setField(CommagentConfig.TRANSCODE_POS, CommagentConfig.TRANSCODE_LEN, transcode, false);
	}

	public String getTranscode() {
		return getField(CommagentConfig.TRANSCODE_POS, CommagentConfig.TRANSCODE_LEN).trim();
	}

	public int getMsglength() {
		// trim allows space padding. A field with non-digits throws NumberFormatException.
		return Integer.parseInt(getField(CommagentConfig.MSGLENGTH_POS, CommagentConfig.MSGLENGTH_LEN).trim());
	}

	/**
	 * Sets the body of this part and its length in the header.
	 */
	public void setMsgbody(byte[] msgbody) throws SetFieldException {
		// The length field is set, and can fail, before the body is replaced, so on an exception
		// the part keeps its old body and length.
		setField(CommagentConfig.MSGLENGTH_POS, CommagentConfig.MSGLENGTH_LEN, String.valueOf(msgbody.length), true);
		this.msgbody = msgbody;
	}

	public void setMsgbody(String msgbody) throws SetFieldException {
		setMsgbody(msgbody.getBytes());
	}

	public byte[] getMsgbodyAsByteArray() {
		// Returns the stored array itself, so changes to it change this part.
		return msgbody;
	}

	public String getMsgbodyAsString() {
		return new String(msgbody);
	}

	public byte[] getAsByteArray() {
		byte[] result = new byte[header.length + msgbody.length];
		System.arraycopy(header, 0, result, 0, header.length);
		System.arraycopy(msgbody, 0, result, header.length, msgbody.length);
		return result;
	}

	public String getAsString() {
		return new String(getAsByteArray());
	}

	/**
	 * The same header with body length 0 and no body, to answer with.
	 */
	public CommagentMessage getHeader() {
		// The constructor copies header into a new array, so resetting the length here leaves this
		// part untouched.
		CommagentMessage head = new CommagentMessage(header);
		head.fill(CommagentConfig.MSGLENGTH_POS, CommagentConfig.MSGLENGTH_LEN, "0", true);
		return head;
	}
}
