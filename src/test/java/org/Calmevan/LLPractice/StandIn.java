/*
 * Makes sure the local API server the tests call is running, starting it as a child JVM at most
 * once per test JVM. start returns early if it already launched a process or if something already
 * accepts connections on local port 443. Otherwise it runs the server source with the keystore
 * properties, logs to target/stub-server.log, destroys the process at JVM shutdown and polls up to
 * 300 times, 100 ms apart.
 */
package org.Calmevan.LLPractice;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts stubs/api/ApiServer.java as its own process, once per test JVM, when nothing answers on
 * 127.0.0.1:443 yet; it ends with the JVM.
 */
final class StandIn {
	private static Process server;

	/**
	 * Synchronized, so concurrent callers cannot start two servers.
	 */
	static synchronized void start() throws Exception {
		if (server != null || answers())
			return;
		File base = new File(System.getProperty("stub.basedir"));
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dstub.keystore=" + System.getProperty("stub.keystore"),
				"-Dstub.storepass=" + System.getProperty("stub.storepass"),
				"stubs/api/ApiServer.java", "--until-stdin-closes")
				.directory(base).redirectErrorStream(true)
				.redirectOutput(new File(base, "target/stub-server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int i = 0; i < 300 && !answers(); i++)
			Thread.sleep(100);
		if (!answers())
			throw new IllegalStateException("the API stand-in did not start: see target/stub-server.log");
	}

	private static boolean answers() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
