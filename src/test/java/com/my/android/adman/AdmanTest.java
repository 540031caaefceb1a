/*
 * Exercises the ad library end to end under Robolectric against a local ad server. Each test
 * registers sections for a slot on AdServer, loads them through Adman or AdmanAdapter, drains the
 * queued HTTP requests with sendRequests, then checks what the server received and which callbacks
 * fired. setUp clears the recorded requests and registered slots, and newProcess clears the
 * library's statics, so exact counts hold whatever order the tests run in. Loading and stats are
 * asynchronous, so every step that queues a request is followed by sendRequests before its
 * assertions.
 */
package com.my.android.adman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.ApacheHttpRunner;
import com.my.android.adman.dialogs.AdDialog;
import com.my.android.adman.models.sections.ShowcaseSection;
import com.my.android.adman.net.AbstractRequest;
import com.my.android.adman.net.RequestsPool;
import com.my.android.adman.net.Sender;
import com.my.android.adman.resources.ShowcaseResources;
import com.my.android.adman.services.AdmanService;
import com.my.android.adman.views.FSView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import localservices.AdServer;
import localservices.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(ApacheHttpRunner.class)
public class AdmanTest {
	/**
	 * Image bytes that section() serves for each banner's portrait address, so the image download
	 * during a load succeeds.
	 */
	public static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

	private LocalServer server;
	private Application app;
	/**
	 * Callbacks in arrival order as short strings; toString gives the "[a, b]" form tests compare,
	 * e.g. a one-banner load then close gives "[load 1 showcaseGames, complete]".
	 */
	private final List<String> events = new ArrayList<String>();
	private final AdmanListener listener = new AdmanListener() {
		public void onLoadComplete(int bannersCount, String[] formats) {
			events.add("load " + bannersCount + " " + String.join(",", formats));
		}

		public void onLoadError() {
			events.add("loadError");
		}

		public void onError() {
			events.add("error");
		}

		public void onComplete() {
			events.add("complete");
		}
	};

	@Before
	public void setUp() throws Exception {
		server = LocalServer.start();
		// Cleared because leftover requests and slots from an earlier test would break exact
		// checks such as one /stat/show request.
		server.received.clear();
		AdServer.slots.clear();
		app = RuntimeEnvironment.getApplication();
		newProcess();
	}

	/** A section of the ad data with one banner: its image on the ad server, show and click stats. */
	public static JSONObject section(String name, String type, String bannerId) throws Exception {
		// The key is host plus path of the portrait URL below; removing it from files is how a
		// test makes the image download fail.
		LocalServer.start().files.put("ads.example/img/" + bannerId + ".png", PNG);
		JSONObject banner = new JSONObject().put("id", bannerId).put("title", "Game " + bannerId)
				.put("url", "https://store.example/" + bannerId)
				.put("portrait", new JSONObject().put("url", "https://ads.example/img/" + bannerId + ".png"))
				.put("stats", new JSONArray().put(new JSONObject().put("type", "show").put("url", "https://ads.example/stat/show?id=" + bannerId))
						.put(new JSONObject().put("type", "click").put("url", "https://ads.example/stat/click?id=" + bannerId)));
		// The type picks how start() shows the section: "fullscreen" opens an FSView dialog,
		// "showcase" a WebView list.
		return new JSONObject().put("name", name).put("type", type).put("hasNotification", true).put("banners", new JSONArray().put(banner));
	}

	/** Runs AdmanService as Android would (started, then told the network is up) until every queued request is answered. */
	public static void sendRequests() throws Exception {
		// Started with flags 0 and start id 1, as the system would deliver a first start command.
		AdmanService service = Robolectric.buildService(AdmanService.class).create().startCommand(0, 1).get();
		// The connectivity broadcast is what makes the service begin sending its queue in these
		// tests.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		long end = System.currentTimeMillis() + 20000;
		// Stops after three polls in a row, 20 ms apart, with an empty pool and an idle service,
		// or after 20 s; a stat queued by a callback just after one empty poll resets quiet to 0
		// and still gets sent.
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			// Runs tasks that responses posted to the main thread, such as listener callbacks,
			// which may queue further requests.
			shadowOf(Looper.getMainLooper()).idle();
			quiet = Sender.getPool().hasRequests() || service.isInSendingProcess() ? 0 : quiet + 1;
		}
	}

	/** The statics of a fresh app process: no queued requests, no HTTP client, the tracker not set up. */
	public static void newProcess() throws Exception {
		Field client = AbstractRequest.class.getDeclaredField("client");
		client.setAccessible(true);
		// Static field, so the target object is null; the next request has to build a new client.
		client.set(null, null);
		Field queue = RequestsPool.class.getDeclaredField("queue");
		queue.setAccessible(true);
		((List<?>) queue.get(Sender.getPool())).clear();
		// Booleans go back to false because a primitive field cannot take null; the others become
		// null.
		for (String name : new String[] { "initialized", "firstStart", "eventRequest", "referrer" }) {
			Field field = AdmanTracker.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, field.getType() == boolean.class ? (Object) false : null);
		}
	}

	/**
	 * Builds a real activity with Adman as its content view, asks only for the showcaseGames
	 * format and returns once the load requests are answered.
	 */
	private Adman loadedAdman(int slot) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Adman adman = new Adman(activity);
		activity.setContentView(adman);
		AdmanParams params = new AdmanParams(slot);
		params.addFormat("showcaseGames");
		adman.init(params);
		adman.setListener(listener);
		adman.load();
		sendRequests();
		return adman;
	}

	@Test
	public void startShowsFullscreenBannerInDialogAndCloseCompletes() throws Exception {
		AdServer.addSection(7, section("showcaseGames", "fullscreen", "b1"));
		Adman adman = loadedAdman(7);
		// The load request to /mobile/ carries the formats named in AdmanParams as its formats
		// parameter.
		assertEquals("showcaseGames", server.received("ads.example", "/mobile/").get(0).param("formats"));
		assertEquals("[load 1 showcaseGames]", events.toString());

		adman.start("showcaseGames");
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AdDialog && dialog.isShowing());
		// The FSView is the first child of the dialog's content frame.
		FSView view = (FSView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// Showing the banner queues its show stat; this delivers it.
		sendRequests();
		assertEquals(1, server.received("ads.example", "/stat/show").size());

		view.getCloseButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Closing the dialog reports complete to the listener and nothing else.
		assertEquals("[load 1 showcaseGames, complete]", events.toString());
	}

	@Test
	public void showcaseBannersShowInWebViewAndTapSendsClickAndOpensLink() throws Exception {
		AdServer.addSection(9, section("showcaseGames", "showcase", "w1"));
		// Set before loading; it becomes the header text of the showcase dialog.
		ShowcaseResources.setTitle("More Games!");
		Adman adman = loadedAdman(9);
		adman.start("showcaseGames");
		// The showcase layout holds a header with the title at index 0 and the banners' WebView at
		// index 1.
		LinearLayout view = (LinearLayout) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("More Games!", ((TextView) ((ViewGroup) view.getChildAt(0)).getChildAt(0)).getText().toString());
		WebView webView = (WebView) view.getChildAt(1);
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Game w1"));

		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "adman://banner/0"));
		sendRequests();
		assertEquals(1, server.received("ads.example", "/stat/click").size());
		assertEquals("https://store.example/w1", shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals("[load 1 showcaseGames, complete]", events.toString());
	}

	@Test
	public void loadWithoutImagesIsLoadErrorAndStartWithoutAdIsError() throws Exception {
		AdServer.addSection(5, section("showcaseGames", "fullscreen", "gone"));
		// With the image gone the load fails, so the listener gets loadError, and start then has
		// no ad and reports error.
		server.files.remove("ads.example/img/gone.png");
		Adman adman = loadedAdman(5);
		adman.start("showcaseGames");
		assertEquals("[loadError, error]", events.toString());

		// A banner without any image address: starting it opens nothing.
		JSONObject blank = section("showcaseGames", "fullscreen", "blank");
		// Without a portrait there is no image to fetch, so the load succeeds with one banner but
		// start shows no dialog.
		blank.getJSONArray("banners").getJSONObject(0).remove("portrait");
		AdServer.addSection(6, blank);
		events.clear();
		loadedAdman(6).start("showcaseGames");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[load 1 showcaseGames, error]", events.toString());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void trackerSendsInstallOncePerAppIdAndReferrerReceiverSendsReferrer() throws Exception {
		// The same app id is set up in two simulated processes; only one install event reaches
		// /tracker/, so the first-install record survives newProcess.
		AdmanTracker.init(app, "app1");
		sendRequests();
		newProcess();
		AdmanTracker.init(app, "app1");
		sendRequests();
		List<LocalServer.Request> events = server.received("ads.example", "/tracker/");
		assertEquals(1, events.size());
		assertEquals("install", events.get(0).param("event"));

		// The referrer broadcast, addressed to this package, makes the tracker send a second event
		// carrying the referrer text.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", "utm_source=test"));
		sendRequests();
		LocalServer.Request referrer = server.received("ads.example", "/tracker/").get(1);
		assertEquals("install_referrer", referrer.param("event"));
		assertEquals("utm_source=test", referrer.param("referrer"));
	}

	@Test
	public void adapterUpdatesSectionsAndSendsBannerStats() throws Exception {
		AdServer.addSection(8, section("showcaseGames", "showcase", "s1"));
		// Two sections on one slot, one of each type, both requested below.
		AdServer.addSection(8, section("fs", "fullscreen", "f1"));
		AdmanParams params = new AdmanParams(8);
		params.addFormats(new String[] { "showcaseGames", "fs" });
		AdmanAdapter adapter = new AdmanAdapter();
		adapter.init(app, params);
		AdmanAdapter.UpdateListener updateListener = new AdmanAdapter.UpdateListener() {
			public void onError(String error) {
				events.add("error " + error);
			}

			public void onUpdate() {
				events.add("update");
			}
		};
		adapter.setUpdateListener(updateListener);
		adapter.update();
		sendRequests();
		assertEquals("[update]", events.toString());
		ShowcaseSection showcase = adapter.getShowcaseSection("showcaseGames");
		assertEquals("s1", showcase.getBanners().get(0).getId());
		assertNotNull(adapter.getFullscreenSection("fs"));
		// Lookups are by type: "fs" is fullscreen, so the showcase getter gives null for it.
		assertNull(adapter.getShowcaseSection("fs"));

		// The ad server's cookie outlives the process and goes with the next stat.
		server.handle(AdServer.HOST, "/stat/show", request -> {
			// Answers every show stat with 204 and a uid cookie made from the banner id, e.g.
			// "uid=s1".
			LocalServer.Response response = LocalServer.Response.status(204);
			response.headers.put("Set-Cookie", "uid=" + request.param("id") + "; Path=/");
			return response;
		});
		adapter.adShowsHandler("s1");
		sendRequests();
		// The HTTP client static is cleared between the show and the click, yet the click still
		// carries uid=s1.
		newProcess();
		adapter.handleClick(showcase.getBanners().get(0));
		sendRequests();
		assertEquals("id=s1", server.received("ads.example", "/stat/show").get(0).query);
		assertEquals("id=s1", server.received("ads.example", "/stat/click").get(0).query);
		assertEquals("uid=s1", server.received("ads.example", "/stat/click").get(0).header("Cookie"));
		assertEquals("https://store.example/s1", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
