/*
 * Runs XML_ServerAdapter with a config whose SOAP channel cannot connect, and checks that XML
 * transaction 1001 works before and after a failed SOAP call.
 */
package com.ralreno.crmipd.inter.adapter.xml;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.ralreno.crmipd.inter.StubProcess;
import com.ralreno.crmipd.inter.adapter.ServerSideCase;

public class XML_ServerAdapterTest extends ServerSideCase {

	@Test
	public void answersThroughTheRemoteAndAnswersErrorWhenTheRemoteFails() throws Exception {
		String config = StubProcess.config("conf/server/XmlAdapterServer.xml", bus.port, bus.port, remote.port);
		// the SOAP channel points at a port where nothing listens
		String xml = new String(Files.readAllBytes(Paths.get(config)), "UTF-8");
		Files.write(Paths.get(config), xml.replace(remote.port + "/soap", "1/soap").getBytes("UTF-8"));
		System.setProperty("configFile", config);
		startDaemon(() -> XML_ServerAdapter.main(null));
		bus.await("agent of 600100");

		assertXmlThroughRemote(bus.port);
		// The failed SOAP call still gets an answer: body ReturnMessage=error and code 000099.
		String[] failed = call(bus.port, "2001", "UserID=u1");
		assertEquals("ReturnMessage=error", failed[0]);
		assertEquals("000099", failed[1]);
		// Repeated to show the adapter still serves after the failure.
		assertXmlThroughRemote(bus.port);
	}
}
