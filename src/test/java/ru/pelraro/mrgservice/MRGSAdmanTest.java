/*
 * A Robolectric test of the showcase ads path of MRGService. The test empties the server's
 * received requests and the ad slots, registers a section under slot 4242, and sets the delegate
 * and name before MRGService.service starts the library. After AdmanTest.sendRequests, it picks
 * the ad request made for app id "1" and checks that the request carries the slot and format, and
 * that the delegate got exactly one onLoadComplete(true).
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.my.ApacheHttpRunner;
import com.my.android.adman.AdmanTest;

import java.util.ArrayList;
import java.util.List;

import localservices.AdServer;
import localservices.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(ApacheHttpRunner.class)
public class MRGSAdmanTest {
	@Test
	public void initWithSlotLoadsShowcaseGamesAndTellsDelegate() throws Exception {
		LocalServer server = LocalServer.start();
		server.received.clear();
		AdServer.slots.clear();
		AdmanTest.newProcess();
		// The slot of the app's mrgs_Adman settings.
		AdServer.addSection(4242, AdmanTest.section("showcaseGames", "fullscreen", "m1"));
		final List<String> calls = new ArrayList<String>();
		// The delegate is set before MRGService.service, so it is already in place when the load
		// completes.
		MRGService.instance().admanSetDelegateAndName(new MRGSAdman.Delegate() {
			public void onViewComplete() {
				calls.add("complete");
			}

			public void onLoadComplete(boolean hasNotification) {
				calls.add("load " + hasNotification);
			}
		}, "More Games!");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MRGService.service(activity, null, "1", "secret");
		AdmanTest.sendRequests();

		// The request of this app id (another test's MRGService start can leave one of its own).
		LocalServer.Request request = server.received("ads.example", "/mobile/").stream()
				.filter(r -> "1".equals(r.param("mrgs_app_id"))).findFirst().get();
		assertEquals("4242", request.param("slot"));
		assertEquals("showcaseGames", request.param("formats"));
		// The string form of the list shows there was a single call, with true, and no
		// onViewComplete.
		assertEquals("[load true]", calls.toString());
	}
}
