package com.ralreno.crmipd.inter.adapter;

import static org.junit.Assert.*;

import org.junit.BeforeClass;

import com.ralreno.crmipd.inter.StubProcess;
import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;

/**
 * The bus and the remote system stand-ins for a server-side program, and a client of appid 600100
 * (conf/server: transcode 1001 is XML over HTTP, 2001 is SOAP).
 */
public abstract class ServerSideCase {
	/**
	 * Shared by every test of a subclass and started once per class; nothing here stops them.
	 */
	protected static StubProcess bus;
	protected static StubProcess remote;

	@BeforeClass
	public static void startStandIns() throws Exception {
		bus = new StubProcess("stubs/CommagentBus.java");
		remote = new StubProcess("stubs/RemoteSystem.java");
	}

	/**
	 * A daemon thread, so a program whose main never returns does not keep the JVM alive after the
	 * tests.
	 */
	public static void startDaemon(Runnable program) {
		Thread t = new Thread(program);
		t.setDaemon(true);
		t.start();
	}

	/** Sends one request to 600100; the MML answer and its code. */
	protected static String[] call(int port, String transcode, String mml) throws Exception {
		CommagentContext client = CommagentContext.conn_server("127.0.0.1", port);
		client.sendMessage(CommagentConfig.MSGREQUEST, "600100", mml, transcode, 10);
		String answer = client.readMessageAsString();
		// Read after the answer arrives, so it is the answer's code.
		String code = client.getDatabuf().getCodetime();
		client.stop_conn();
		return new String[] { answer, code };
	}

	/**
	 * Only both ends are checked; what the remote puts between them is not fixed.
	 */
	protected static void assertXmlThroughRemote(int port) throws Exception {
		String answer = call(port, "1001", "OrigDomain=BOSS,HomeDomain=CRM,SvcCont=QryPayReq")[0];
		assertTrue(answer, answer.startsWith("OrigDomain=BOSS,HomeDomain=CRM,"));
		assertTrue(answer, answer.endsWith(",SvcCont=QryPayReq"));
	}

	/**
	 * The SOAP round trip must give back the MML unchanged.
	 */
	protected static void assertSoapThroughRemote(int port) throws Exception {
		assertEquals("UserID=u1,UserName=n1,Balance=10",
				call(port, "2001", "UserID=u1,UserName=n1,Balance=10")[0]);
	}
}
