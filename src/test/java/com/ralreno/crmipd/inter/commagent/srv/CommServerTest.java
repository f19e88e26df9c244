/*
 * Starts CommServer with WSServerProcessor4UTF_8 on the paired config. Once 600100 registers, SOAP
 * transaction 2001 and XML transaction 1001 must both pass through the remote.
 */
package com.ralreno.crmipd.inter.commagent.srv;

import org.junit.Test;

import com.ralreno.crmipd.inter.StubProcess;
import com.ralreno.crmipd.inter.adapter.ServerSideCase;

public class CommServerTest extends ServerSideCase {

	@Test
	public void answersWithWSServerProcessor4UTF_8() throws Exception {
		System.setProperty("configFile", StubProcess.config("conf/server/XmlAdapterServerPair.xml", bus.port, bus.port, remote.port));
		System.setProperty("processor", "com.ralreno.crmipd.inter.adapter.webservice.WSServerProcessor4UTF_8");
		final CommServer server = new CommServer();
		startDaemon(() -> server.start());
		bus.await("agent of 600100");

		assertSoapThroughRemote(bus.port);
		assertXmlThroughRemote(bus.port);
	}
}
