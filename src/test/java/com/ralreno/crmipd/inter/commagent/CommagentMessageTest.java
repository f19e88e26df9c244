/*
 * Checks CommagentMessage's fixed header layout. A message built with setters survives
 * getAsByteArray and the byte constructor, the header-only literal used by MessageReceiver parses,
 * and setters refuse values that are too long or not numeric.
 */
package com.ralreno.crmipd.inter.commagent;

import static org.junit.Assert.*;

import org.junit.Test;

import com.ralreno.crmipd.inter.exception.SetFieldException;

public class CommagentMessageTest {

	@Test
	public void writtenToBytesAndReadBack() throws Exception {
		CommagentMessage m = new CommagentMessage();
		m.setMsgflag(CommagentConfig.MSGFLAG);
		m.setVersion(CommagentConfig.VER01);
		m.setFinished(CommagentConfig.ISTRUE);
		m.setMsgtype(CommagentConfig.MSGREQUEST);
		m.setAppid("600000");
		m.setTransnum(3);
		m.setCodetime(99);
		m.setTranscode("T100");
		m.setMsgbody("a=1,b=2");
		byte[] bytes = m.getAsByteArray();
		// The bytes are the fixed header followed by the 7 body bytes of a=1,b=2.
		assertEquals(CommagentConfig.HEADLEN + 7, bytes.length);
		assertTrue(new String(bytes).startsWith("`DC`0112"));

		CommagentMessage r = new CommagentMessage(bytes);
		assertEquals(7, r.getMsglength());
		assertEquals("a=1,b=2", r.getMsgbodyAsString());
		// Codetime is held as six zero-padded digits: 99 reads back as 000099.
		assertEquals("000099", r.getCodetime());
		assertEquals("T100", r.getTranscode());
		assertEquals(CommagentConfig.ISTRUE, r.getFinished());

		// getHeader keeps the header fields without the body, so its length is 0 and its bytes are
		// exactly HEADLEN long.
		CommagentMessage head = r.getHeader();
		assertEquals(0, head.getMsglength());
		assertEquals(0, head.getMsgbodyAsByteArray().length);
		assertEquals("T100", head.getTranscode());
		assertEquals(CommagentConfig.HEADLEN, head.getAsByteArray().length);
	}

	@Test
	public void heartbeatLiteralOfMessageReceiverParses() throws Exception {
		String msg = "`DC`01100000000000000000000000000000000000000000000000000000000000              ";
		assertEquals(CommagentConfig.HEADLEN, msg.length());
		CommagentMessage m = new CommagentMessage(msg);
		m.setAppid("600000");
		assertEquals(0, m.getMsglength());
		assertEquals(CommagentConfig.ISTRUE, m.getFinished());
		// The blank transcode field reads back as the empty string.
		assertEquals("", m.getTranscode());
		assertEquals("000000", m.getCodetime());
		assertEquals(CommagentConfig.HEADLEN, m.getAsByteArray().length);
	}

	@Test
	public void valueTooLongOrNotNumericIsRefused() {
		CommagentMessage m = new CommagentMessage();
		try {
			// 13 digits exceed the appid field.
			m.setAppid("1234567890123");
			fail("appid longer than its field");
		} catch (SetFieldException e) {
		}
		try {
			m.setAppid("60000a");
			fail("appid not numeric");
		} catch (SetFieldException e) {
		}
		try {
			// 15 characters exceed the transcode field.
			m.setTranscode("123456789012345");
			fail("transcode longer than its field");
		} catch (SetFieldException e) {
		}
	}
}
