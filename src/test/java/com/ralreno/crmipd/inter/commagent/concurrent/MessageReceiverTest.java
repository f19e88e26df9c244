/*
 * Drives MessageReceiver in concurrent mode, with EchoProcessor as appid 700005, on a CommagentBus
 * stub started once for the class. One test shows that a slow request does not hold up a later
 * fast one. The other shows that multi-part requests are joined before processing and that long
 * answers arrive whole.
 */
package com.ralreno.crmipd.inter.commagent.concurrent;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralreno.crmipd.inter.StubProcess;
import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;

public class MessageReceiverTest {
	static StubProcess bus;

	/** Answers "slow" after a while and anything else at once. */
	public static class EchoProcessor extends AbstractServiceProcessor {
		public String process(String mml, String transcode) {
			if (mml.equals("slow")) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
			}
			// The echo carries mml and transcode, so each caller can tell its answer is its own.
			return "answer=" + mml + ",transcode=" + transcode;
		}
	}

	static String call(int port, String mml) throws Exception {
		CommagentContext client = CommagentContext.conn_server("127.0.0.1", port);
		client.sendMessage(CommagentConfig.MSGREQUEST, "700005", mml, "T5", 10);
		String rsp = client.readMessageAsString();
		client.stop_conn();
		return rsp;
	}

	@BeforeClass
	public static void startReceiver() throws Exception {
		bus = new StubProcess("stubs/CommagentBus.java");
		// These properties are set before the receiver is created; they name the processor class,
		// the mode, the two bus entries split by |, and the appid.
		System.setProperty("processor", EchoProcessor.class.getName());
		System.setProperty("SupportConcurrent", "true");
		System.setProperty("BusAddress", "127.0.0.1|127.0.0.1");
		System.setProperty("BusPort", bus.port + "|" + bus.port);
		System.setProperty("Appid", "700005");
		final MessageReceiver receiver = new MessageReceiver();
		Thread t = new Thread() {
			public void run() {
				receiver.start();
			}
		};
		// A daemon thread, so the receiver's start() does not keep the JVM running after the
		// tests.
		t.setDaemon(true);
		t.start();
		bus.await("agent of 700005");
	}

	@Test
	public void twoRequestsInFlightOnOneAgentConnectionEachGetTheirAnswer() throws Exception {
		final String[] slow = new String[1];
		final long[] slowDone = new long[1];
		Thread s = new Thread() {
			public void run() {
				try {
					slow[0] = call(bus.port, "slow");
					slowDone[0] = System.currentTimeMillis();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		s.start();
		// Gives the slow request 300 ms to reach the processor first, well inside its 1500 ms
		// sleep.
		Thread.sleep(300);
		assertEquals("answer=fast,transcode=T5", call(bus.port, "fast"));
		long fastDone = System.currentTimeMillis();
		s.join(10000);
		assertEquals("answer=slow,transcode=T5", slow[0]);
		// The fast answer can finish first only if the two requests are processed side by side.
		assertTrue("the fast answer did not wait for the slow one", fastDone < slowDone[0]);
	}

	@Test
	public void messagesInPartsAreJoinedAndAnsweredWhole() throws Exception {
		CommagentContext client = CommagentContext.conn_server("127.0.0.1", bus.port);
		// MSGBEGIN on the first part and MSGEND on the last; the receiver joins ab and cd into
		// abcd.
		client.send_msg_cli(CommagentConfig.MSGREQUEST, "700005", "ab", CommagentConfig.MSGBEGIN, "T5", 10);
		client.send_msg_cli(CommagentConfig.MSGREQUEST, "700005", "cd", CommagentConfig.MSGEND, "T5", 10);
		assertEquals("answer=abcd,transcode=T5", client.readMessageAsString());
		client.stop_conn();

		// "answer=" + mml + ",transcode=T5" is two whole parts
		String mml = new String(new char[2 * CommagentConfig.MAXDLEN - 20]).replace('\0', 'x');
		assertEquals("answer=" + mml + ",transcode=T5", call(bus.port, mml));
	}
}
