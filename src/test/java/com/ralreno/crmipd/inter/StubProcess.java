package com.ralreno.crmipd.inter;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs a stand-in of stubs/ in its own process on a free port of 127.0.0.1, for a test.
 */
public class StubProcess {
	public final int port;
	private final Process process;
	private final File log;

	public StubProcess(String source) throws Exception {
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		log = new File("target/" + new File(source).getName() + "-" + port + ".log");
		// This is the test's own JVM. It is given a .java source file to run directly.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, source, String.valueOf(port)).redirectErrorStream(true)
				.redirectOutput(log).start();
		// stopped with the test JVM at the latest
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// Waits up to 300 × 100 ms, which is 30 s, for the port to accept a connection.
		for (int i = 0; i < 300; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException(source + " did not start on " + port);
	}

	/** Waits until the stand-in has logged text (an agent's registration, say). */
	public void await(String text) throws Exception {
		for (int i = 0; i < 300; i++) {
			// The whole log is reread on each try, up to 30 s in all.
			if (new String(Files.readAllBytes(log.toPath())).contains(text)) {
				return;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("no [" + text + "] in " + log);
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	/**
	 * A copy under target/ of an adapter config of conf/, its bus ports and remote system port
	 * replaced by the given ones.
	 */
	public static String config(String path, int busPort, int backupPort, int remotePort) throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
		// Every occurrence of these texts anywhere in the file is replaced, not only ports.
		xml = xml.replace("8110", String.valueOf(busPort)).replace("8118", String.valueOf(backupPort))
				.replace("127.0.0.1:8080", "127.0.0.1:" + remotePort);
		// Putting the bus port in the name keeps copies made for different buses apart.
		String copy = "target/" + busPort + "-" + Paths.get(path).getFileName();
		Files.write(Paths.get(copy), xml.getBytes("UTF-8"));
		return copy;
	}
}
