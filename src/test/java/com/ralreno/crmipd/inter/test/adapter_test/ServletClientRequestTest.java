/*
 * Starts a one-shot listener, has ServletClientTest.doPost send an XML string to it, and captures
 * the raw bytes it receives. The reader thread must be running before doPost is called, and it is
 * joined before the socket is closed so the capture is complete.
 */
package com.ralreno.crmipd.inter.test.adapter_test;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

import org.junit.Test;

/** ServletClientTest.doPost's hand-made request, as a listener on 127.0.0.1:7007 receives it. */
public class ServletClientRequestTest {

	@Test
	public void postIsAFormRequestOfItsDeclaredLength() throws Exception {
		final ServerSocket server = new ServerSocket(7007, 1, InetAddress.getByName("127.0.0.1"));
		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			try (Socket s = server.accept()) {
				// transferTo reads until the client closes the connection, so got holds the whole
				// request.
				s.getInputStream().transferTo(got);
			} catch (IOException e) {
			}
		});
		reader.start();
		String xml = "<a>x&amp;y 100%+1</a>";
		ServletClientTest.doPost(xml);
		reader.join(5000);
		server.close();

		String request = got.toString("UTF-8");
		// Head and body are split at a bare double newline, so the request is expected to use LF
		// line endings.
		int end = request.indexOf("\n\n");
		// end + 1 keeps the last header's trailing newline, so the Content-Length check below can
		// require a newline after the number.
		String head = request.substring(0, end + 1);
		String body = request.substring(end + 2);
		assertTrue(head, head.startsWith("POST /xmladapter/servlet/ServletReceiver HTTP/1.1\n"));
		assertTrue(head, head.contains("\nContent-Length:" + body.getBytes("UTF-8").length + "\n"));
		assertTrue(body, body.endsWith("&appid=600001"));
		// The XML holds &, % and +, so the xmldata value decodes to the exact original only if
		// each was URL-escaped.
		assertEquals(xml, URLDecoder.decode(body.substring("xmldata=".length(), body.indexOf("&appid=")), "UTF-8"));
	}
}
