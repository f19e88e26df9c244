/*
 * Exercises CommagentContext against a CommagentBus stub started once for the class and stopped
 * after it. An agent registers an appid with conn_agent, a client reaches it through conn_server,
 * and the bus routes requests and answers between them. Each test uses its own appid, so no two
 * tests register the same one.
 */
package com.ralreno.crmipd.inter.commagent;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralreno.crmipd.inter.StubProcess;

public class CommagentContextTest {
	static StubProcess bus;

	@BeforeClass
	public static void startBus() throws Exception {
		bus = new StubProcess("stubs/CommagentBus.java");
	}

	@AfterClass
	public static void stopBus() throws Exception {
		bus.stop();
	}

	@Test
	public void oneExchangeOfOnePart() throws Exception {
		// The agent's answer is sent from a thread, because the client's request is sent only
		// after that thread starts.
		final CommagentContext agent = CommagentContext.conn_agent("127.0.0.1", bus.port, "700001", 1);
		assertNotNull(agent);
		Thread t = new Thread() {
			public void run() {
				agent.recv_msg_srv();
				CommagentMessage req = agent.getDatabuf();
				// Echoes body and transcode, so the client can check that both crossed the bus
				// unchanged.
				agent.send_msg_srv("echo:" + req.getMsgbodyAsString() + ":" + req.getTranscode(), 0,
						CommagentConfig.MSGBEGIN | CommagentConfig.MSGEND);
			}
		};
		t.start();
		CommagentContext client = CommagentContext.conn_server("127.0.0.1", bus.port);
		// The returned count is larger than HEADLEN, so it counts the header bytes as well as the
		// 3-byte body.
		assertTrue(client.send_msg_cli(CommagentConfig.MSGREQUEST, "700001", "a=1", CommagentConfig.MSGBEGIN
				| CommagentConfig.MSGEND, "T1", 10) > CommagentConfig.HEADLEN);
		CommagentMessage rsp = client.recv_msg_cli();
		assertEquals("echo:a=1:T1", rsp.getMsgbodyAsString());
		assertEquals(CommagentConfig.ISTRUE, rsp.getFinished());
		// 000000 is the code a normal answer carries here.
		assertEquals("000000", rsp.getCodetime());
		client.stop_conn();
		agent.stop_conn();
	}

	@Test
	public void messageLongerThanMaxdlenBothWays() throws Exception {
		final CommagentContext agent = CommagentContext.conn_agent("127.0.0.1", bus.port, "700002", 1);
		Thread t = new Thread() {
			public void run() {
				try {
					String req = agent.readMessageAsString();
					agent.send_msg_srv(req + req, 0, CommagentConfig.MSGBEGIN | CommagentConfig.MSGEND);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		// 3 * MAXDLEN + 5 bytes go over the largest part size, so sendMessage and the agent's
		// reading have to split them and join them again. The answer is twice that length.
		byte[] big = new byte[3 * CommagentConfig.MAXDLEN + 5];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) ('a' + i % 26);
		}
		CommagentContext client = CommagentContext.conn_server("127.0.0.1", bus.port);
		client.sendMessage(CommagentConfig.MSGREQUEST, "700002", big, "T2", 10);
		byte[] rsp = client.readMessageAsByteArray();
		String s = new String(big);
		assertEquals(s + s, new String(rsp));
		client.stop_conn();
		agent.stop_conn();
	}

	@Test
	public void requestToAppidWithoutAgentGetsErrorAnswer() throws Exception {
		CommagentContext client = CommagentContext.conn_server("127.0.0.1", bus.port);
		client.sendMessage(CommagentConfig.MSGREQUEST, "799999", "a=1", "T3", 10);
		CommagentMessage rsp = client.recv_msg_cli();
		// With no agent for 799999, the bus answers itself, with a code other than 000000 and the
		// appid in the body.
		assertFalse("000000".equals(rsp.getCodetime()));
		assertTrue(rsp.getMsgbodyAsString().contains("799999"));
		client.stop_conn();
	}

	@Test
	public void registrationRefusedWhenBusAbsent() throws Exception {
		// Nothing listens on port 1, so registration fails and conn_agent returns null.
		assertNull(CommagentContext.conn_agent("127.0.0.1", 1, "700003", 1));
	}
}
