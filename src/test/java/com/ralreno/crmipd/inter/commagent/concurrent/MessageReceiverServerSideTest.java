/*
 * Starts MessageReceiver in concurrent mode with XMLServerProcessor on the paired config. It waits
 * for 600100 to register two services, then checks XML transaction 1001 and SOAP transaction 2001
 * through the remote.
 */
package com.ralreno.crmipd.inter.commagent.concurrent;

import org.junit.Test;

import com.ralreno.crmipd.inter.StubProcess;
import com.ralreno.crmipd.inter.adapter.ServerSideCase;

/** Concurrent mode with XMLServerProcessor: corePoolSize services registered, XML and SOAP answered. */
public class MessageReceiverServerSideTest extends ServerSideCase {

	@Test
	public void concurrentModeWithXMLServerProcessor() throws Exception {
		System.setProperty("configFile", StubProcess.config("conf/server/XmlAdapterServerPair.xml", bus.port, bus.port, remote.port));
		System.setProperty("processor", "com.ralreno.crmipd.inter.adapter.xml.XMLServerProcessor");
		System.setProperty("SupportConcurrent", "true");
		final MessageReceiver receiver = new MessageReceiver();
		startDaemon(() -> receiver.start());
		// The bus logs the service count as four digits.
		bus.await("agent of 600100 (0002 services)");

		assertXmlThroughRemote(bus.port);
		assertSoapThroughRemote(bus.port);
	}
}
