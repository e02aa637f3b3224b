// Stand-in host: starts the identity server stand-in and this host, in the foreground.
package stubhost;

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
		Class.forName("stubidp.IdentityServer").getMethod("start").invoke(null);
		server = HostServer.start(Integer.parseInt(Settings.get("HOST_PORT", "8080")));
	}
}
