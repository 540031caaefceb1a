// Stand-in for the ad server (showcase and fullscreen sections, trackers and stats), part of LocalServer.
package localservices;

final class AdServer {
	private AdServer() {
	}

	static void install(LocalServer server) {
	}
}
