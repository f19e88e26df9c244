/*
 * Stand-in for the remote systems that the server-side adapters call over HTTP (XML or SOAP).
 * JDK only: java stubs/RemoteSystem.java 8080 (listens on 127.0.0.1 on each port given).
 * - a POST is answered with the posted document sent back (SOAP envelope included), so the
 *   adapters' reply conversion runs on real data; other methods get "METHOD path" back;
 * - /test/ok asks for HTTP Basic credentials test:ok (401 with a challenge until they come) and
 *   then answers like any other path.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;

public class RemoteSystem {
	public static void main(String[] args) throws IOException {
		for (String port : args) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 50);
			server.createContext("/", RemoteSystem::answer);
			server.start();
			System.out.println("remote system stand-in listening on 127.0.0.1:" + port);
		}
	}

	static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] request = exchange.getRequestBody().readAllBytes();
		String soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
		System.out.println(exchange.getRequestMethod() + " " + path + (soapAction == null ? "" : " SOAPAction=" + soapAction)
				+ " (" + request.length + " bytes)");
		int status = 200;
		byte[] reply = "POST".equals(exchange.getRequestMethod()) ? request
				: (exchange.getRequestMethod() + " " + path).getBytes();
		String expected = "Basic " + Base64.getEncoder().encodeToString("test:ok".getBytes());
		if (path.startsWith("/test/ok") && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
			reply = "authorization required".getBytes();
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}
}
