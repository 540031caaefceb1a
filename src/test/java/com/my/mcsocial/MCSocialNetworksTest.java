/*
 * Tests MCSTwitter, MCSOdnoklassniki and MCSMailRu through the MCSocial callbacks against
 * LocalServer. Each test seeds the server's static maps and reads back what the services stored.
 * Each network is configured by feeding a single XML element to its ExternalSDK.readSettings. Web
 * logins are driven by hand: the test finds the dialog's WebView, asks the local server where the
 * sign-in page redirects, and hands that URL to the WebView client. callback returns a dynamic
 * proxy that records the last argument and counts invocations in shared fields. await and
 * onlyError poll those fields while idling the main looper, so only one call can be awaited at a
 * time.
 */
package com.my.mcsocial;

import com.my.ApacheHttpRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import localservices.LocalServer;
import localservices.MailRuServer;
import localservices.OkServer;
import localservices.SocialServer;
import localservices.TwitterServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** Twitter, Odnoklassniki and Mail.Ru through MCSocial, against the local services server. */
@RunWith(ApacheHttpRunner.class)
public class MCSocialNetworksTest {
    /**
     * The server is kept so a test can count the requests it received, as in the token refresh
     * check.
     */
    private LocalServer server;
    /**
     * This is volatile so the polling thread sees a value written by a callback on any thread.
     */
    private volatile Object result;
    /**
     * Counts every callback invocation since the last call to callback.
     */
    private final AtomicInteger calls = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        MCSocial.init(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MCSLifecycle.onCreate(activity);
    }

    @Test
    public void twitterLoginUserFriendsPostAndDirectMessageInvite() throws Exception {
        // Keys are a network prefix plus an id. The remaining arguments alternate field name and
        // value.
        user("tw:100", "name", "Ann Lee", "nick", "ann");
        user("tw:200", "name", "Bob", "nick", "bob");
        user("tw:300", "name", "Cid", "nick", "cid");
        SocialServer.friends.put("tw:100", new HashSet<String>(Arrays.asList("200")));
        // The friends map lists whom each key follows: 100 follows 200 and 300 follows 100. That
        // makes 300 the only follower of 100.
        SocialServer.friends.put("tw:300", new HashSet<String>(Arrays.asList("100")));
        // signIn chooses the user id the local sign-in page accepts.
        TwitterServer.signIn = "100";
        // The callback URL is the address the login watches for in the WebView. The successful
        // redirect below starts with it.
        settings(new MCSTwitter.ExternalSDK(), "<Twitter ConsumerKey='ck' ConsumerSecret='cs' CallbackURL='mcsocial://twitter'/>");
        MCSTwitter twitter = MCSTwitter.instance();

        // The user closes the dialog while the access token is fetched: the login ends as cancelled, once.
        twitter.login(callback(MCSocial.LoginCallback.class));
        WebView web = webView("https://api.twitter.com/oauth/authorize?oauth_token=");
        // The authorize page's redirect is fetched without being followed, and its target goes to
        // the WebView client as if the page had navigated there.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect(shadowOf(web).getLastLoadedUrl()));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(onlyError() instanceof MCSUserCancelException);
        assertFalse(twitter.isLoggedIn());

        twitter.login(callback(MCSocial.LoginCallback.class));
        web = webView("https://api.twitter.com/oauth/authorize?oauth_token=");
        String callbackUrl = redirect(shadowOf(web).getLastLoadedUrl());
        // The URL is passed as the assertion message, so a failure shows it.
        assertTrue(callbackUrl, callbackUrl.startsWith("mcsocial://twitter?oauth_token="));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callbackUrl);
        assertSame(twitter, await());
        assertTrue(twitter.isLoggedIn());

        twitter.getCurrentUser(callback(MCSocial.UserCallback.class));
        MCSUser me = (MCSUser) await();
        // The stored full name comes back split into first and last name, and the nick comes back
        // as given.
        assertEquals(Arrays.asList("100", "ann", "Ann", "Lee"), Arrays.asList(me.userId(), me.nick(), me.firstName(), me.lastName()));

        // Followers (300) first, then the users followed (200).
        twitter.getFriendsIds(callback(MCSocial.UserIdsCallback.class));
        assertEquals(Arrays.asList("300", "200"), await());

        MCSPost post = new MCSPost();
        post.message = "Level 10!";
        twitter.postOnWall(post, callback(MCSocial.PostOnWallCallback.class));
        // The same MCSPost is reported, now carrying the id the server stored it under.
        assertSame(post, await());
        // stored finds the server's record by network prefix and post id.
        assertEquals("Level 10!", stored(SocialServer.posts, "tw", post.postId()).get("message"));

        // A direct message reaches only a follower: 300 gets it, 200 is skipped.
        MCSInvite invite = new MCSInvite();
        invite.message = "Join me";
        invite.setUserIdsToInvite(Arrays.asList("300", "200"));
        twitter.inviteFriendsDialog(invite, callback(MCSocial.InviteFriendsCallback.class));
        assertSame(invite, await());
        assertEquals(Arrays.asList("300"), invite.invitedUserIds());
    }

    @Test
    public void odnoklassnikiLoginUsersFriendsAndInvite() throws Exception {
        user("ok:1", "name", "Ann Lee", "first_name", "Ann", "gender", "female", "birthday", "1990-05-17",
                "country", "Russia", "city", "Moscow", "photo", "https://pics.example/1.jpg");
        user("ok:2", "name", "Bob");
        user("ok:3", "name", "Cid");
        SocialServer.friends.put("ok:1", new HashSet<String>(Arrays.asList("2")));
        OkServer.signIn = "1";
        settings(new MCSOdnoklassniki.ExternalSDK(), "<Odnoklassniki AppId='5' AppPublicKey='pub' AppSecretKey='sec'/>");
        MCSOdnoklassniki ok = MCSOdnoklassniki.instance();

        ok.login(callback(MCSocial.LoginCallback.class));
        assertSame(ok, await());
        // The access token the client holds maps on the server to user 1.
        assertEquals("1", OkServer.tokens.get(ok.getAuthInfo().accessToken()));

        ok.getCurrentUser(callback(MCSocial.UserCallback.class));
        MCSUser me = (MCSUser) await();
        // Location joins country and city with a comma and a space. An avatar asked at 100 by 100
        // comes back with size=128x128 appended.
        assertEquals(Arrays.asList("1", "Ann Lee", "female", "Russia, Moscow", "https://pics.example/1.jpg?size=128x128"),
                Arrays.asList(me.userId(), me.fullName(), me.gender(), me.location(), me.getAvatarUrl(100, 100)));
        // The stored birthday is read back as day 17, month 5, year 1990.
        assertEquals(Arrays.asList(17, 5, 1990), Arrays.asList(me.birthDate().day(), me.birthDate().month(), me.birthDate().year()));

        ok.getFriendsIds(callback(MCSocial.UserIdsCallback.class));
        assertEquals(Arrays.asList("2"), await());

        ok.getUsers(Arrays.asList("2", "3"), callback(MCSocial.UserListCallback.class));
        // getUsers also returns non-friends: user 3 is second in the list.
        List<?> users = (List<?>) await();
        assertEquals("Cid", ((MCSUser) users.get(1)).fullName());

        // Only friends can be invited: 3 comes back among the errors.
        MCSInvite invite = new MCSInvite();
        invite.message = "Join me";
        invite.setUserIdsToInvite(Arrays.asList("2", "3"));
        ok.inviteFriendsDialog(invite, callback(MCSocial.InviteFriendsCallback.class));
        assertSame(invite, await());
        assertEquals(Arrays.asList("2"), invite.invitedUserIds());

        // Both tokens have expired: the refresh fails, and the call says so once.
        OkServer.tokens.clear();
        OkServer.refreshTokens.clear();
        ok.getFriendsIds(callback(MCSocial.UserIdsCallback.class));
        assertTrue(onlyError() instanceof MCSNotLoggedInException);
    }

    @Test
    public void mailRuLoginUserFriendsAndPostWithTokenRefresh() throws Exception {
        user("mr:7", "first_name", "Ann", "last_name", "Lee", "nick", "ann", "birthday", "1990-05-17", "country", "Russia");
        user("mr:8", "first_name", "Bob");
        SocialServer.friends.put("mr:7", new HashSet<String>(Arrays.asList("8")));
        // The app id and private key registered here match the settings given below.
        MailRuServer.apps.put("700", "private");
        MailRuServer.signIn = "7";
        settings(new MCSMailRu.ExternalSDK(), "<MailRu AppId='700' PrivateKey='private'/>");
        MCSMailRu mailRu = MCSMailRu.instance();

        mailRu.login(callback(MCSocial.LoginCallback.class));
        // The test waits until the dialog has loaded the authorize page for client 700.
        WebView web = webView("https://connect.pelraro.ru/oauth/authorize?client_id=700");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect(shadowOf(web).getLastLoadedUrl()));
        assertSame(mailRu, await());

        mailRu.getCurrentUser(callback(MCSocial.UserCallback.class));
        MCSUser me = (MCSUser) await();
        assertEquals(Arrays.asList("7", "ann", "Ann Lee", "Russia"), Arrays.asList(me.userId(), me.nick(), me.fullName(), me.location()));
        assertEquals(Arrays.asList(17, 5, 1990), Arrays.asList(me.birthDate().day(), me.birthDate().month(), me.birthDate().year()));

        mailRu.getFriendsIds(callback(MCSocial.UserIdsCallback.class));
        assertEquals(Arrays.asList("8"), await());

        // The access token expires: the API answers error 102, the queue refreshes the token and the post goes through.
        MailRuServer.tokens.clear();
        MCSPost post = new MCSPost();
        post.message = "Level 10!";
        post.link = "https://game.example/";
        mailRu.postOnWall(post, callback(MCSocial.PostOnWallCallback.class));
        assertSame(post, await());
        // Exactly one request reached the token endpoint, so the refresh ran once before the post
        // was retried.
        assertEquals(1, server.received("appsmail.ru", "/oauth/token").size());
        Map<String, String> stored = stored(SocialServer.posts, "mr", post.postId());
        // The post's link is stored under link1_href.
        assertEquals(Arrays.asList("Level 10!", "https://game.example/"), Arrays.asList(stored.get("message"), stored.get("link1_href")));

        // Both tokens have expired: the refresh fails, and the call says so once.
        MailRuServer.tokens.clear();
        MailRuServer.refreshTokens.clear();
        mailRu.getFriendsIds(callback(MCSocial.UserIdsCallback.class));
        assertTrue(onlyError() instanceof MCSNotLoggedInException);
    }

    private static void user(String key, String... fields) {
        Map<String, String> user = new HashMap<String, String>();
        // Fields come in name, value pairs. An odd count makes the last name read past the end of
        // the array.
        for (int i = 0; i < fields.length; i += 2) {
            user.put(fields[i], fields[i + 1]);
        }
        // A user already stored under the same key is replaced.
        SocialServer.users.put(key, user);
    }

    private static void settings(MCSConfig.ExternalSDK sdk, String xml) throws Exception {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(new StringReader(xml));
        // nextTag places the parser on the root element before readSettings is given it.
        xpp.nextTag();
        sdk.readSettings(xpp);
    }

    /** A callback of the given type that keeps what it is told (the result, or the exception). */
    private <T> T callback(Class<T> type) {
        // Resetting here ties result and calls to the newest callback. An older proxy that fires
        // later writes into the same fields.
        result = null;
        calls.set(0);
        // Every interface method lands here. The last argument is kept: the result for each
        // onSuccess used here, and the exception for onError.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            calls.incrementAndGet();
            result = args[args.length - 1];
            return null;
        }));
    }

    private Object await() throws Exception {
        // until returns quietly on timeout, so the assertNotNull below is what fails then.
        until(() -> result != null);
        // An exception passed to onError is rethrown as an AssertionError, so the test failure
        // shows its cause.
        if (result instanceof Throwable) {
            throw new AssertionError((Throwable) result);
        }
        assertNotNull(result);
        return result;
    }

    /** The exception of a failed call, once the main thread has run all it was sent: the callback hears it alone. */
    private Object onlyError() throws Exception {
        until(() -> result != null);
        // Twenty more idles 10 ms apart give a second, late callback time to arrive before calls
        // is checked against 1.
        for (int i = 0; i < 20; i++, Thread.sleep(10))
            ShadowLooper.idleMainLooper();
        assertEquals(1, calls.get());
        return result;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of an idle and a 25 ms sleep, about 10 s. The caller decides what a
        // timeout means.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    /** The login dialog's WebView, once it has loaded the page that starts with prefix. */
    private static WebView webView(String prefix) throws Exception {
        // The latest dialog's decor view is searched for the first WebView.
        WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // String.valueOf turns a null URL into the text null, so startsWith works before any page
        // has loaded.
        until(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(prefix));
        assertTrue(shadowOf(web).getLastLoadedUrl(), String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(prefix));
        return web;
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The search is depth-first over children in order, and the first WebView found wins. A
        // view that is not a ViewGroup ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = find(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    /** Where the sign-in page sends the browser once the user accepts. */
    private static String redirect(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Because redirects are not followed, the 3xx response's Location header is returned. It
        // is null when the response has none.
        connection.setInstanceFollowRedirects(false);
        return connection.getHeaderField("Location");
    }

    private static Map<String, String> stored(List<Map<String, String>> list, String network, String id) {
        // get throws NoSuchElementException when no stored item matches both the network and the
        // id.
        return list.stream().filter(item -> network.equals(item.get("network")) && id.equals(item.get("id"))).findFirst().get();
    }
}
