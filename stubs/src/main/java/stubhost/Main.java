// Stand-in host: starts the identity server stand-in and this host, in the foreground.
package stubhost;

import org.eclipse.jetty.server.Server;

public class Main {
	public static void main(String[] args) throws Exception {
		Class.forName("stubidp.IdentityServer").getMethod("start").invoke(null);
		Server server = HostServer.start(Integer.parseInt(Settings.get("HOST_PORT", "8080")));
		System.out.println("Host listening on " + server.getURI());
		server.join();
	}
}
