/*
 * Runs CopyOfMessageReceiver with XMLServerProcessor on the paired config. Once 600100 registers
 * on the class's bus, XML transaction 1001 must be answered through the remote.
 */
package com.ralreno.crmipd.inter.commagent.concurrent;

import org.junit.Test;

import com.ralreno.crmipd.inter.StubProcess;
import com.ralreno.crmipd.inter.adapter.ServerSideCase;

/** CopyOfMessageReceiver hands its requests to MessageProcessor, which answers on the bus connection. */
public class CopyOfMessageReceiverTest extends ServerSideCase {

	@Test
	public void requestsAreAnsweredOnItsConnection() throws Exception {
		System.setProperty("configFile", StubProcess.config("conf/server/XmlAdapterServerPair.xml", bus.port, bus.port, remote.port));
		System.setProperty("processor", "com.ralreno.crmipd.inter.adapter.xml.XMLServerProcessor");
		final CopyOfMessageReceiver receiver = new CopyOfMessageReceiver();
		startDaemon(() -> receiver.start());
		bus.await("agent of 600100");

		assertXmlThroughRemote(bus.port);
	}
}
