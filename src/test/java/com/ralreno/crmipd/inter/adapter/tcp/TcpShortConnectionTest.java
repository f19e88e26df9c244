/*
 * Checks TcpInvoker's short-connection mode, and that TestServer stops once its one connection is
 * reset.
 */
package com.ralreno.crmipd.inter.adapter.tcp;

import static org.junit.Assert.*;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class TcpShortConnectionTest extends TcpCase {

	@Test
	public void requestAnsweredOnAConnectionOfItsOwn() throws Exception {
		start("false", "true");
		assertEquals(REPLY, call("1", MML));
	}

	@Test
	public void aResetConnectionEndsTheTestServer() throws Exception {
		ServerSocket free = new ServerSocket(0);
		final int port = free.getLocalPort();
		free.close();
		// The TestServer constructor is joined only after the client connects, so it runs on its
		// own thread; the array carries the instance out of the lambda.
		final TestServer[] server = new TestServer[1];
		Thread accept = new Thread(() -> server[0] = new TestServer(port));
		accept.start();
		Socket client = null;
		// Retries a refused connect every 50 ms and rethrows on the 101st failure.
		for (int i = 0; client == null; i++) {
			try {
				client = new Socket("127.0.0.1", port);
			} catch (ConnectException e) {
				if (i == 100) throw e;
				Thread.sleep(50);
			}
		}
		accept.join();
		Thread feedback = new Thread(server[0].new Feedback());
		feedback.start();
		// Linger with a zero timeout makes close send a reset instead of a normal close.
		client.setSoLinger(true, 0);
		client.close();
		feedback.join(5000);
		assertFalse(feedback.isAlive());
		try {
			new Socket("127.0.0.1", port).close();
			fail("TestServer still listens after its one connection");
		} catch (ConnectException e) {
		}
	}
}
