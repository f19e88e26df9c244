/*
 * Runs the client adapter servlets in an embedded Jetty server on a free local port and tests them
 * with HTTP posts. Setup starts the bus and the remote system as separate processes. It then runs
 * XML_ServerAdapter and srv600000 on daemon threads as agents of 600100 and 600200, waiting for
 * each registration in the bus log before Jetty starts. Each test checks the reply text of one
 * servlet or agent. One test counts closed connections in the bus log.
 */
package com.ralreno.crmipd.inter.adapter;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralreno.crmipd.inter.StubProcess;
import com.ralreno.crmipd.inter.adapter.webservice.BasicCliadapter;
import com.ralreno.crmipd.inter.adapter.webservice.WSClientAdapterForTuxedo;
import com.ralreno.crmipd.inter.adapter.webservice.WebService_ClientAdapter;
import com.ralreno.crmipd.inter.adapter.xml.XML_ClientAdapter;
import com.ralreno.crmipd.inter.adapter.xml.XML_ServerAdapter;
import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;
import com.ralreno.crmipd.inter.test.adapter_test.ServletServer;
import com.ralreno.crmipd.inter.test.adapter_test.TestClient;
import com.ralreno.crmipd.inter.test.commagent_test.srv600000;

/**
 * The client adapter servlets in Jetty, with the bus, XML_ServerAdapter (600100) calling the remote
 * system stand-in, and srv600000 as the agent of 600200 for the Tuxedo adapter.
 */
public class ClientAdaptersTest {
	/**
	 * A request whose UserName and Balance the web service adapter test expects to find echoed
	 * under the macl prefix.
	 */
	static final String SOAP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<SOAP-ENV:Body><m:QryUserInfo xmlns:m=\"urn:crmipd:echo\"><m:UserID>u1</m:UserID><m:UserName>n1</m:UserName>"
			+ "<m:Balance>10</m:Balance></m:QryUserInfo></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	static String base;
	static StubProcess bus;

	static void add(ServletContextHandler context, Class<? extends HttpServlet> servlet, String path, String config) {
		ServletHolder holder = new ServletHolder(servlet);
		if (config != null) {
			holder.setInitParameter("configFile", config);
		}
		// Init order 0 makes Jetty initialise each servlet when the server starts rather than at
		// its first request.
		holder.setInitOrder(0);
		context.addServlet(holder, path);
	}

	@BeforeClass
	public static void start() throws Exception {
		bus = new StubProcess("stubs/CommagentBus.java");
		StubProcess remote = new StubProcess("stubs/RemoteSystem.java");
		// Set before XML_ServerAdapter.main runs. Both bus ports map to the one bus process, and
		// the remote port replaces the fixed one in the copied config.
		System.setProperty("configFile", StubProcess.config("conf/server/XmlAdapterServer.xml", bus.port, bus.port, remote.port));
		ServerSideCase.startDaemon(() -> XML_ServerAdapter.main(null));
		// main runs on its own thread, so registration is awaited in the bus log rather than
		// assumed.
		bus.await("agent of 600100");
		// These properties are read by srv600000.main, so they must be set before its thread
		// starts.
		System.setProperty("ip", "127.0.0.1");
		System.setProperty("Port", String.valueOf(bus.port));
		System.setProperty("Appid", "600200");
		System.setProperty("config", "tuxedo600200");
		ServerSideCase.startDaemon(() -> {
			try {
				srv600000.main(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		bus.await("agent of 600200");

		// Port 0 binds a free port. The base URL below uses the port actually bound.
		Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler(server, "/adapter");
		String config = StubProcess.config("conf/client/XmlAdapterClient.xml", bus.port, bus.port, remote.port);
		add(context, XML_ClientAdapter.class, "/services/xmladapter", config);
		add(context, BasicCliadapter.class, "/services/basicadapter", config);
		add(context, WebService_ClientAdapter.class, "/services/wsadapter", config);
		add(context, WSClientAdapterForTuxedo.class, "/services/tuxedoadapter", StubProcess.config("conf/client/XmlAdapterClientTuxedo.xml", bus.port, bus.port, remote.port));
		add(context, ServletServer.class, "/servletserver", null);
		server.start();
		base = "http://127.0.0.1:" + server.getURI().getPort() + "/adapter";
		// before TestClient is loaded: its url is read once
		System.setProperty("url", base + "/services/xmladapter");
	}

	static String post(String path, String body, boolean chunked) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml");
		if (chunked) {
			// 64-byte chunks send the body without a Content-Length, so the adapter must also read
			// chunked bodies.
			c.setChunkedStreamingMode(64);
		}
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// For a status of 400 or more, getInputStream throws, and the test fails with that
		// exception.
		InputStream in = c.getInputStream();
		byte[] reply = in.readAllBytes();
		in.close();
		return new String(reply, "UTF-8");
	}

	@Test
	public void testClientThroughXML_ClientAdapter() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// TestClient.main prints its reply instead of returning it, so stdout is captured. It is
		// restored in finally so a failure doesn't leave later output going into the buffer.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			TestClient.main(null);
		} finally {
			System.setOut(stdout);
		}
		String reply = printed.toString("UTF-8");
		assertTrue(reply, reply.contains("<HomeDomain>BOSS</HomeDomain>"));
		assertTrue(reply, reply.contains("<RouteValue>13900000000</RouteValue>"));
		// The inner XML is expected as escaped text inside the reply, hence the entity form.
		assertTrue(reply, reply.contains("&lt;IDItemRange&gt;13900000000&lt;/IDItemRange&gt;"));
	}

	@Test
	public void basicCliadapter() throws Exception {
		String reply = post("/services/basicadapter", TestClient.xml, false);
		assertTrue(reply, reply.contains("<ProcID>24246011</ProcID>"));
	}

	@Test
	public void webServiceClientAdapterPlainAndChunked() throws Exception {
		for (boolean chunked : new boolean[] { false, true }) {
			String reply = post("/services/wsadapter", SOAP, chunked);
			assertTrue(reply, reply.contains("<macl:UserName>n1</macl:UserName><macl:Balance>10</macl:Balance>"));
		}
	}

	@Test
	public void tuxedoAdapterSendsToTheSumOfAppidAndTranscode() throws Exception {
		// srv600000 answers a transcode its bundle lacks with an error, and goes on serving
		CommagentContext client = CommagentContext.conn_server("127.0.0.1", bus.port);
		// Sends transcode 9 to 600200 directly through the bus with a 10-second read timeout. The
		// expected answer is the error body with code 99, which the header shows zero-padded as
		// "000099".
		client.sendMessage(CommagentConfig.MSGREQUEST, "600200", "a=1", "9", 10);
		assertEquals("ReturnMessage=error", client.readMessageAsString());
		assertEquals("000099", client.getDatabuf().getCodetime());
		client.stop_conn();
		// Posting after the error reply checks that the agent is still serving.
		String reply = post("/services/tuxedoadapter", SOAP, false);
		assertTrue(reply, reply.contains("<macl:UserName>tuxedo</macl:UserName><macl:Balance>99</macl:Balance>"));
	}

	@Test
	public void unknownDocumentOrEmptyBodyIsNotRegistered() throws Exception {
		String error = "<error>request message is not register</error>";
		assertTrue(post("/services/xmladapter", "<Foo/>", false).endsWith(error));
		assertTrue(post("/services/wsadapter", "<Foo/>", false).endsWith(error));
		// An empty body must get the same error reply as an unknown document.
		assertTrue(post("/services/wsadapter", "", false).endsWith(error));
	}

	static long busConnectionsClosed() throws Exception {
		// The log name follows StubProcess's pattern of source file name, dash, port. Each line
		// containing " closed: " counts as one closed connection.
		return Files.readAllLines(Paths.get("target/CommagentBus.java-" + bus.port + ".log")).stream()
				.filter(line -> line.contains(" closed: ")).count();
	}

	@Test
	public void aRequestThatFailsAfterConnectingStopsItsBusConnection() throws Exception {
		long before = busConnectionsClosed();
		// Each of the three posts is expected to fail with the not-registered reply and to close
		// one bus connection, so the count must rise by at least three. The property is cleared in
		// finally so other tests run with the default.
		System.setProperty("Busencoding", "no-such-charset");
		try {
			assertTrue(post("/services/xmladapter", TestClient.xml, false).endsWith("request message is not register</error>"));
			assertTrue(post("/services/basicadapter", TestClient.xml, false).endsWith("request message is not register</error>"));
			assertTrue(post("/services/wsadapter", SOAP, false).endsWith("request message is not register</error>"));
		} finally {
			System.clearProperty("Busencoding");
		}
		// Polls for up to 5 seconds, because the bus process writes its log on its own schedule.
		for (int i = 0; i < 50 && busConnectionsClosed() < before + 3; i++) {
			Thread.sleep(100);
		}
		assertTrue(busConnectionsClosed() >= before + 3);
	}

	@Test
	public void servletServerAnswersAPost() throws Exception {
		// The body "a=1" is posted as is, and the reply must end with "response".
		assertTrue(post("/servletserver", "a=1", false).endsWith("response"));
	}
}
