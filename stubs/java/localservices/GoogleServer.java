// Stand-in for Google's REST API at www.googleapis.com (people list), over SocialServer's store; part of LocalServer.
package localservices;

final class GoogleServer {
	private GoogleServer() {
	}

	static void install(LocalServer server) {
	}
}
