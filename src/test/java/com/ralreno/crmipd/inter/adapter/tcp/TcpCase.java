/*
 * Shared start-up for the TCP tests. start() launches a CommagentBus stub, a TestServer on a free
 * port, and TcpInvoker serving appid 800002, with keepConnection and isSynchronous chosen by the
 * caller. call() then sends one single-part request through the bus and returns the reply body.
 * Each call to start() replaces the static bus.
 */
package com.ralreno.crmipd.inter.adapter.tcp;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.ralreno.crmipd.inter.StubProcess;
import com.ralreno.crmipd.inter.adapter.ServerSideCase;
import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;

/**
 * TestServer as the remote TCP host, the bus stand-in, and TcpInvoker serving 800002 in the mode
 * the system properties choose.
 */
public abstract class TcpCase {
	/** cli600001's request. */
	static final String MML = "BeginFlag=`SC`,MsgLength=0078,version=1234,Terminal=aaaaaaaa,Service=bbbbbbbb,SessionID=cccccccc,SessionCtrl=dddddd,SessionReserve=eeee,TransactionID=ffffffff,TransactionCtrl=gggggg,TransactionReserve=hhhh,Verify=iiiiiiii,mml=12341234567891";
	/** TestServer's reply as MML. */
	static final String REPLY = "BeginFlag=`SC`,MsgLength=0074,version=1234,Terminal=aaaaaaaa,Service=bbbbbbbb,SessionID=cccccccc,SessionCtrl=dddddd,SessionReserve=eeee,TransactionID=ffffffff,TransactionCtrl=gggggg,TransactionReserve=hhhh,Verify=iiiiiiii,mml=1234567891";
	/**
	 * Set by start(); call() and the subclasses reach the bus through its port.
	 */
	static StubProcess bus;

	static void start(String keepConnection, String isSynchronous) throws Exception {
		bus = new StubProcess("stubs/CommagentBus.java");
		// Binding port 0 and closing at once picks a port that is free for now; TestServer and the
		// rewritten config both use it.
		ServerSocket free = new ServerSocket(0);
		final int tcpPort = free.getLocalPort();
		free.close();
		String config = new String(Files.readAllBytes(Paths.get("conf/tcp/TcpConfig.xml")), "UTF-8");
		// Copy of conf/tcp/TcpConfig.xml with every 9000 replaced by the chosen port, so that
		// TcpInvoker's config names this TestServer.
		Files.write(Paths.get("target/TcpConfig-" + tcpPort + ".xml"), config.replace("9000", String.valueOf(tcpPort)).getBytes("UTF-8"));
		ServerSideCase.startDaemon(() -> new TestServer(tcpPort).run());
		// TestServer accepts one connection only, so it is not probed: wait for it to listen
		String listening = String.format("(?s).*:%04X [0-9A-F]+:0000 0A.*", tcpPort);
		// Polls at most 100 times, 50 ms apart, about five seconds, then goes on without failing.
		for (int i = 0; i < 100 && !(new String(Files.readAllBytes(Paths.get("/proc/net/tcp")))
				+ new String(Files.readAllBytes(Paths.get("/proc/net/tcp6")))).matches(listening); i++) {
			Thread.sleep(50);
		}

		// TcpInvoker.main takes its settings from these properties; BusAddress and BusPort each
		// list two entries split by |, both the same stub here.
		System.setProperty("configFile", "target/TcpConfig-" + tcpPort + ".xml");
		System.setProperty("processor", "com.ralreno.crmipd.inter.adapter.tcp.TcpSrvProcessor");
		System.setProperty("BusAddress", "127.0.0.1|127.0.0.1");
		System.setProperty("BusPort", bus.port + "|" + bus.port);
		System.setProperty("Appid", "800002");
		System.setProperty("keepConnection", keepConnection);
		System.setProperty("isSynchronous", isSynchronous);
		System.setProperty("portA", String.valueOf(bus.port));
		ServerSideCase.startDaemon(() -> TcpInvoker.main(null));
		// Waits for the bus to log the agent of 800002, so that no call is sent before the agent
		// exists.
		bus.await("agent of 800002");
	}

	static String call(String transcode, String mml) throws Exception {
		CommagentContext client = CommagentContext.conn_server("127.0.0.1", bus.port);
		// MSGBEGIN | MSGEND marks the request as a single part.
		client.send_msg_cli(CommagentConfig.MSGREQUEST, "800002", mml, CommagentConfig.MSGBEGIN | CommagentConfig.MSGEND, transcode, 10);
		String reply = client.recv_msg_cli().getMsgbodyAsString();
		client.stop_conn();
		return reply;
	}
}
