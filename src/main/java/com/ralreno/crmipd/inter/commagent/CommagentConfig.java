package com.ralreno.crmipd.inter.commagent;

/**
 * Constants of the commagent bus protocol. A message is a HEADLEN byte ASCII header followed by
 * a body of at most MAXDLEN bytes; longer bodies go in several parts.
 *
 * Header layout (offset, width):
 *   msgflag   0, 4   "`DC`"
 *   version   4, 2   "01"
 *   finished  6, 1   ISTRUE on the last part of a message
 *   msgtype   7, 1   '0' heartbeat, SRVREGISTER, MSGREQUEST, MSGRESPONSE
 *   msglength 8, 10  body length of this part
 *   appid     18, 12 target service
 *   transnum  30, 10 part number inside one message
 *   codetime  40, 6  result code of a response; "000009" answers a heartbeat
 *   connid    46, 20 set by the bus on a request: the client connection the answer goes back to
 *   transcode 66, 14 text, space padded
 * Numbers are right-aligned and zero-padded.
 */
public class CommagentConfig {

	/**
	 * This is the sum of the widths in the layout: transcode at 66 plus 14 gives 80.
	 */
	public static final int HEADLEN = 80;
	/**
	 * Send splits longer bodies into parts, and readOnePart rejects a part announcing more.
	 */
	public static final int MAXDLEN = 8192;

	public static final String MSGFLAG = "`DC`";
	public static final String VER01 = "01";

	public static final byte ISTRUE = '1';
	public static final byte NOTTRUE = '0';

	public static final byte SRVREGISTER = '1';
	public static final byte MSGREQUEST = '2';
	public static final byte MSGRESPONSE = '3';

	/**
	 * These are bit flags for send, to be combined with OR. MSGBEGIN restarts the part number at
	 * 0, and MSGEND marks the part ending the body as finished.
	 */
	public static final int MSGBEGIN = 1;
	public static final int MSGCONTINUE = 2;
	public static final int MSGEND = 4;

	public static final int MSGFLAG_POS = 0, MSGFLAG_LEN = 4;
	public static final int VERSION_POS = 4, VERSION_LEN = 2;
	public static final int FINISHED_POS = 6;
	public static final int MSGTYPE_POS = 7;
	public static final int MSGLENGTH_POS = 8, MSGLENGTH_LEN = 10;
	public static final int APPID_POS = 18, APPID_LEN = 12;
	public static final int TRANSNUM_POS = 30, TRANSNUM_LEN = 10;
	public static final int CODETIME_POS = 40, CODETIME_LEN = 6;
	public static final int CONNID_POS = 46, CONNID_LEN = 20;
	public static final int TRANSCODE_POS = 66, TRANSCODE_LEN = 14;
}
