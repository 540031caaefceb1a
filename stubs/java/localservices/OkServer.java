// Stand-in for the Odnoklassniki REST API, over SocialServer's store; part of LocalServer.
package localservices;

final class OkServer {
	private OkServer() {
	}

	static void install(LocalServer server) {
	}
}
