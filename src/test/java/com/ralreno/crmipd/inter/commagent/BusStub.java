package com.ralreno.crmipd.inter.commagent;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Runs stubs/CommagentBus.java in its own process on a free port of 127.0.0.1, for a test.
 */
public class BusStub {
	public final int port;
	private final Process process;

	public BusStub() throws Exception {
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/CommagentBus.java", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(new File("target/bus-" + port + ".log")).start();
		// stopped with the test JVM at the latest
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (int i = 0; i < 300; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("bus stand-in did not start on " + port);
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
