// Stand-in host: starts the identity server stand-in and this host, in the foreground.
package stubhost;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.eclipse.jetty.server.Server;

public class Main {
	private static Server server;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Host listening on " + server.getURI());
		server.join();
	}

	/** Starts the identity server stand-in and the host once per JVM (tests call this too). */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		if (System.getProperty("javax.net.ssl.trustStore") == null) {
			// trust the identity server's self-signed localhost certificate
			Path trustStore = Files.createTempFile("localhost", ".p12");
			try (InputStream in = Main.class.getClassLoader().getResourceAsStream("localhost.p12")) {
				Files.copy(in, trustStore, StandardCopyOption.REPLACE_EXISTING);
			}
			System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		}
		Class.forName("stubidp.IdentityServer").getMethod("start").invoke(null);
		server = HostServer.start(Integer.parseInt(Settings.get("HOST_PORT", "8080")));
	}
}
