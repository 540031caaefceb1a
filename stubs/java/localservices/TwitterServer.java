// Stand-in for Twitter's REST and OAuth endpoints at api.twitter.com, over SocialServer's store; part of LocalServer.
package localservices;

final class TwitterServer {
	private TwitterServer() {
	}

	static void install(LocalServer server) {
	}
}
