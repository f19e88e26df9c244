/*
 * Starts CommServer_v14 with XMLServerProcessor on the paired config. Once 600100 registers, XML
 * transaction 1001 and SOAP transaction 2001 must both pass through the remote.
 */
package com.ralreno.crmipd.inter.commagent.srv.v14;

import org.junit.Test;

import com.ralreno.crmipd.inter.StubProcess;
import com.ralreno.crmipd.inter.adapter.ServerSideCase;

public class CommServer_v14Test extends ServerSideCase {

	@Test
	public void answersWithXMLServerProcessor() throws Exception {
		System.setProperty("configFile", StubProcess.config("conf/server/XmlAdapterServerPair.xml", bus.port, bus.port, remote.port));
		System.setProperty("processor", "com.ralreno.crmipd.inter.adapter.xml.XMLServerProcessor");
		final CommServer_v14 server = new CommServer_v14();
		startDaemon(() -> server.start());
		bus.await("agent of 600100");

		assertXmlThroughRemote(bus.port);
		assertSoapThroughRemote(bus.port);
	}
}
