/*
 * Starts MessageReceiver in serial mode with WSServerProcessor on the paired config. The config
 * gives the class's bus as primary and a second CommagentBus stub as backup.
 */
package com.ralreno.crmipd.inter.commagent.concurrent;

import org.junit.Test;

import com.ralreno.crmipd.inter.StubProcess;
import com.ralreno.crmipd.inter.adapter.ServerSideCase;

/** Serial mode with WSServerProcessor: one service; when the primary bus stops it registers on the backup. */
public class MessageReceiverFailoverTest extends ServerSideCase {

	@Test
	public void serialModeSwitchesToTheBackupBus() throws Exception {
		StubProcess backup = new StubProcess("stubs/CommagentBus.java");
		System.setProperty("configFile", StubProcess.config("conf/server/XmlAdapterServerPair.xml", bus.port, backup.port, remote.port));
		System.setProperty("processor", "com.ralreno.crmipd.inter.adapter.webservice.WSServerProcessor");
		System.setProperty("SupportConcurrent", "false");
		final MessageReceiver receiver = new MessageReceiver();
		startDaemon(() -> receiver.start());
		// In serial mode a single service registers; the bus logs the count as four digits.
		bus.await("agent of 600100 (0001 services)");
		assertSoapThroughRemote(bus.port);

		// Stopping the primary must make the receiver register on the backup, which then answers
		// the same SOAP call.
		bus.stop();
		backup.await("agent of 600100 (0001 services)");
		assertSoapThroughRemote(backup.port);
	}
}
