/*
 * In asynchronous mode over a kept connection, the caller gets a fixed answer of 24 X characters,
 * while TestServer's reply goes to an agent of appid 800003.
 */
package com.ralreno.crmipd.inter.adapter.tcp;

import static org.junit.Assert.*;

import org.junit.Test;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;

public class TcpLongAsynchronousTest extends TcpCase {

	@Test
	public void theReplyGoesToTheFeedbackAppid() throws Exception {
		start("true", "false");
		// Registered before the call, so the bus has an agent for 800003 when the reply is sent
		// on.
		CommagentContext feedback = CommagentContext.conn_agent("127.0.0.1", bus.port, "800003", 1);
		assertEquals("XXXXXXXXXXXXXXXXXXXXXXXX", call("1", MML));
		assertTrue(feedback.recv_msg_srv() > 0);
		assertEquals(REPLY, feedback.getDatabuf().getMsgbodyAsString());
		// Answers the delivered reply with ok as a single part.
		feedback.send_msg_srv("ok", 0, CommagentConfig.MSGBEGIN | CommagentConfig.MSGEND);
	}
}
