/*
 * Starts WebService_ServerAdapter on the XmlAdapterServer config and checks SOAP transaction 2001
 * end to end. The remote must have received a POST to /soap with the operation's SOAPAction.
 */
package com.ralreno.crmipd.inter.adapter.webservice;

import org.junit.Test;

import com.ralreno.crmipd.inter.StubProcess;
import com.ralreno.crmipd.inter.adapter.ServerSideCase;

public class WebService_ServerAdapterTest extends ServerSideCase {

	@Test
	public void soapWithItsSoapActionThroughTheRemote() throws Exception {
		System.setProperty("configFile", StubProcess.config("conf/server/XmlAdapterServer.xml", bus.port, bus.port, remote.port));
		startDaemon(() -> WebService_ServerAdapter.main(null));
		bus.await("agent of 600100");

		assertSoapThroughRemote(bus.port);
		remote.await("POST /soap SOAPAction=urn:crmipd:echo:qryUserInfo");
	}
}
