// Stand-in for the MRGS server (server time, bonuses, metrics, device tokens, log files), part of LocalServer.
package localservices;

final class MrgsServer {
	private MrgsServer() {
	}

	static void install(LocalServer server) {
	}
}
