/*
 * Exercises the game's Facebook session against a graph held in the static Graph.ms_objects map
 * and a token cache in shared preferences, checking the calls the engine logs in Engine.ms_calls.
 * fillGraph seeds one user, one app request and two friends before each test. The login helper
 * drives the session's login screen through the activity's result path. Tests then check the order
 * of the login, request and friend reports, token storage and removal, the logout given by a
 * cancelled or failing step, dropped late credentials, request dialogs, request deletion and
 * install tracking.
 */
package sts.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.Graph;
import com.facebook.Session;
import com.facebook.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import device.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FacebookTest extends GameTestCase {
    /**
     * Key of the token entry in the token cache; tests seed it, read it after login, check its
     * removal and expect it published by install tracking.
     */
    private static final String APP_ID = "100000000000001";

    /**
     * The same preferences the session caches its token in, read here to check what login stores
     * and logout removes.
     */
    private final SharedPreferences m_tokens = RuntimeEnvironment.getApplication()
        .getSharedPreferences("com.facebook.TokenCache", Context.MODE_PRIVATE);

    @Before
    public void fillGraph() throws Exception {
        // The map is static and outlives a test, so it is cleared first; a test also calls
        // fillGraph again to restore it after editing "me".
        Graph.ms_objects.clear();
        Graph.ms_objects.put("me", new JSONObject("{'id': 'u1', 'name': 'Me'}"));
        Graph.ms_objects.put("me/apprequests", new JSONObject(
            "{'data': [{'id': 'r1', 'from': {'id': 'f1'}, 'data': 'gift'}]}"));
        // f1 is marked installed and f2 is not, so the engine must get true for f1 and false for
        // f2.
        Graph.ms_objects.put("me/friends", new JSONObject("{'data': ["
            + "{'id': 'f1', 'name': 'Zoë', 'installed': true, 'picture': {'data': {'url': 'http://pic/f1'}}},"
            + "{'id': 'f2', 'name': 'Bob', 'picture': {'data': {'url': 'http://pic/f2'}}}]}"));
    }

    /** Logs in through the login screen, answered with resultCode, and gives what the engine got. */
    private FacebookSession login(int resultCode) {
        FacebookSession session = m_renderer.getFacebookSession();
        Engine.ms_calls.clear();
        session.login();
        // Login must start the login action for a result with the Facebook auth request code;
        // receiveResult then feeds resultCode back through the activity.
        ShadowActivity.IntentForResult screen = shadowOf(m_activity).getNextStartedActivityForResult();
        assertEquals(Session.LOGIN_ACTION, screen.intent.getAction());
        assertEquals(GameActivity.ACTIVITY_CODE_FACEBOOK_AUTH, screen.requestCode);
        shadowOf(m_activity).receiveResult(screen.intent, resultCode, null);
        return session;
    }

    @Test
    public void launchWithCachedTokenReopensAndReportsUserRequestsAndFriends() {
        // With a cached token, launch reopens the session without the login screen.
        m_tokens.edit().putString(APP_ID, "cached-token").commit();
        launch();
        await("onFacebookFriend(f2");
        // The login report is searched for because launch logs other calls before it; the next
        // three calls must follow it in graph order.
        int login = Engine.ms_calls.indexOf("onFacebookLogin(u1, cached-token)");
        assertTrue(Engine.ms_calls.toString(), login >= 0);
        assertEquals("[onFacebookLogin(u1, cached-token), onFacebookRequest(r1, f1, gift), "
            + "onFacebookFriend(f1, Zoë, true, http://pic/f1), onFacebookFriend(f2, Bob, false, http://pic/f2)]",
            Engine.ms_calls.subList(login, login + 4).toString());
    }

    @Test
    public void loginResultThroughActivityOpensSessionAndLogoutClearsIt() {
        launch();
        FacebookSession session = login(Activity.RESULT_OK);
        String call = await("onFacebookLogin(u1, ");
        // The token sits between the first ", " and the closing parenthesis of
        // "onFacebookLogin(u1, TOKEN)", and it must equal the cached one.
        assertEquals(call.substring(call.indexOf(", ") + 2, call.length() - 1), m_tokens.getString(APP_ID, null));
        await("onFacebookFriend(f2");

        Engine.ms_calls.clear();
        session.logout();
        await("onFacebookLogout");
        assertFalse(m_tokens.contains(APP_ID));
    }

    @Test
    public void cancelledLoginOrFailingGraphStepGivesLogout() throws Exception {
        launch();
        login(Activity.RESULT_CANCELED);
        await("onFacebookLogout");

        // A user without an id.
        Graph.ms_objects.put("me", new JSONObject("{'name': 'Me'}"));
        // Without an id the user step fails, so a logout follows and no token is kept.
        login(Activity.RESULT_OK);
        await("onFacebookLogout");
        assertFalse(m_tokens.contains(APP_ID));

        // Restoring the graph and removing the friends makes the last step fail: a logout, and no
        // login report at all.
        fillGraph();
        Graph.ms_objects.remove("me/friends");
        login(Activity.RESULT_OK);
        await("onFacebookLogout");
        assertNoCall("onFacebookLogin");
    }

    @Test
    public void credentialsAnsweredAfterLogoutOrInitAreDropped() throws Exception {
        launch();
        // Each time, the credentials request is still pending.
        FacebookSession session = login(Activity.RESULT_OK);
        // Logout before the credentials arrive must drop them, so no login follows.
        session.logout();
        await("onFacebookLogout");
        assertNoCall("onFacebookLogin");

        login(Activity.RESULT_OK);
        // init while the credentials are pending drops that answer, yet the session still reports
        // exactly one login and no logout.
        session.init();
        await("onFacebookFriend(f2");
        assertNoCall("onFacebookLogout");
        assertEquals(1, Engine.ms_calls.stream().filter(call -> call.startsWith("onFacebookLogin")).count());
    }

    @Test
    public void requestDialogReportsRecipientsAndCancelGivesNothing() throws Exception {
        launch();
        FacebookSession session = login(Activity.RESULT_OK);
        await("onFacebookFriend(f2");
        // Recipients are reported back as given, after the data, and the graph gets the request
        // under f2/apprequests.
        session.request("Title", "Join me", "f1,f2", "", "gift");
        assertEquals("onFacebookRequestSent(gift, f1,f2)", await("onFacebookRequestSent"));
        assertEquals("gift", Graph.ms_objects.get("f2/apprequests").getJSONArray("data").getJSONObject(0).getString("data"));

        Engine.ms_calls.clear();
        // No direct recipients and only a suggested f3: no sent report is expected.
        session.request("Title", "Join me", "", "f3", "gift");
        assertNoCall("onFacebookRequestSent");
    }

    @Test
    public void consumeRequestDeletesItForTheUser() throws Exception {
        // Consuming r1 as user u1 must delete the graph object "r1_u1".
        Graph.ms_objects.put("r1_u1", new JSONObject("{'id': 'r1_u1'}"));
        launch();
        FacebookSession session = login(Activity.RESULT_OK);
        await("onFacebookFriend(f2");
        session.consumeRequest("r1");
        idle();
        assertFalse(Graph.ms_objects.containsKey("r1_u1"));
    }

    @Test
    public void trackInstallPublishesForTheAppId() {
        // Static list that outlives tests, so it is emptied first.
        Settings.ms_publishedInstalls.clear();
        launch();
        m_renderer.trackFacebookInstall();
        idle();
        assertEquals("[" + APP_ID + "]", Settings.ms_publishedInstalls.toString());
    }
}
