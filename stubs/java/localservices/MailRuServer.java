// Stand-in for Mail.Ru's REST API and token refresh, over SocialServer's store; part of LocalServer.
package localservices;

final class MailRuServer {
	private MailRuServer() {
	}

	static void install(LocalServer server) {
	}
}
