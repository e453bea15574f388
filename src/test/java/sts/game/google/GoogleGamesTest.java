/*
 * Tests Google Play Games sign-in, sign-out, and the achievements and leaderboards screens. Each
 * test calls the Renderer or the activity as the engine would, then reads what the Engine shadow
 * recorded in ms_calls. await runs the main looper until a matching call appears, so ms_calls is
 * cleared before each awaited step; otherwise an earlier call of the same name would satisfy the
 * wait. The private client and its helper are read by reflection, and screens started for a result
 * are taken from the activity's shadow after idle.
 */
package sts.game.google;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.GamesClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import device.Engine;
import sts.game.GameActivity;
import sts.game.GameTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoogleGamesTest extends GameTestCase {
    private static final String ACCOUNT = "player@example.org";

    /** Logs in as the engine does and gives the token that the engine got. */
    private String login() {
        // Cleared first so that await finds this login's credentials and not an earlier call's.
        Engine.ms_calls.clear();
        m_renderer.googleGamesAuthLogin(ACCOUNT);
        String credentials = await("onGoogleAuthSetPlayerCredentials");
        assertTrue(credentials, credentials.startsWith("onGoogleAuthSetPlayerCredentials(" + ACCOUNT + ", ya29."));
        assertTrue(credentials, credentials.endsWith(", player)"));
        return credentials.split(", ")[1];
    }

    private GoogleGamesClient client() {
        return ReflectionHelpers.getField(m_activity, "m_googleGamesClient");
    }

    private ShadowActivity.IntentForResult screen() {
        idle();
        return shadowOf(m_activity).getNextStartedActivityForResult();
    }

    @Test
    public void loginGivesCredentialsAndAgainOnSecondCall() {
        launch();
        String token = login();
        // A second login, with no logout between, gives back the same token.
        assertEquals(token, login());
    }

    @Test
    public void failedSignInAndUnresolvedErrorGiveSignInFailed() {
        launch();
        // An empty account name makes the sign-in fail.
        m_renderer.googleGamesAuthLogin("");
        await("onGoogleAuthSignInFailed");

        Engine.ms_calls.clear();
        // A cancelled error resolution, with null data, also ends in a sign-in failure.
        m_activity.onActivityResult(GameActivity.ACTIVITY_CODE_GOOGLE_AUTH_ERROR_RESOLUTION, Activity.RESULT_CANCELED, null);
        await("onGoogleAuthSignInFailed");
    }

    @Test
    public void resolvedErrorSignsInAgain() {
        launch();
        login();
        Engine.ms_calls.clear();
        // An error resolution that returns RESULT_OK signs in again without another login call.
        m_activity.onActivityResult(GameActivity.ACTIVITY_CODE_GOOGLE_AUTH_ERROR_RESOLUTION, Activity.RESULT_OK, null);
        await("onGoogleAuthSetPlayerCredentials");
    }

    @Test
    public void logoutSignsOutAndDropsClient() {
        launch();
        login();
        // The GamesClient is fetched before logout, because logout sets the activity's client
        // field to null and the client could no longer be reached.
        GamesClient games = ((GoogleGamesClientHelper)ReflectionHelpers.getField(client(), "m_gameHelper")).getGamesClient();
        m_renderer.googleGamesAuthLogout();
        idle();
        assertNull(client());
        assertFalse(games.isConnected());
    }

    @Test
    public void signInAnsweredAfterLogoutReportsNothing() throws Exception {
        launch();
        // On the UI thread, as the Renderer posts them: the sign-in has not started yet.
        m_activity.googleGamesAuthLogin("");
        // No idle runs between the two calls, so logout drops the client before the failed sign-in
        // can report to the engine.
        m_activity.googleGamesAuthLogout();
        assertNull(client());
        assertNoCall("onGoogleAuthSignInFailed");
    }

    @Test
    public void invalidatedTokenIsReplacedOnNextLogin() {
        launch();
        String token = login();
        // Invalidating the token and logging in again gives a different token.
        m_renderer.invalidateGoogleGamesAuthToken(token);
        idle();
        assertNotEquals(token, login());
    }

    @Test
    public void grantedAchievementsShowOnAchievementsScreen() {
        launch();
        login();
        // The granted id appears in the screen's achievements extra, and the screen is started
        // with ACTIVITY_CODE_IGNORE.
        m_renderer.grantGoogleGamesAchievement("first_win");
        m_renderer.showGoogleGamesAchievements();
        ShadowActivity.IntentForResult screen = screen();
        assertEquals(GamesClient.ACTION_VIEW_ACHIEVEMENTS, screen.intent.getAction());
        assertEquals(GameActivity.ACTIVITY_CODE_IGNORE, screen.requestCode);
        assertEquals("[first_win]", screen.intent.getStringArrayListExtra("achievements").toString());
    }

    @Test
    public void submittedScoresShowOnLeaderboardsScreen() {
        launch();
        login();
        // These call the client directly, not through the Renderer; the score comes back as a long
        // under its leaderboard id in the scores bundle.
        client().setLeaderboardScore("high_score", 42);
        client().showLeaderboards();
        Intent leaderboards = screen().intent;
        assertEquals(GamesClient.ACTION_VIEW_LEADERBOARDS, leaderboards.getAction());
        assertEquals(42, leaderboards.getBundleExtra("scores").getLong("high_score"));
    }

    @Test
    public void activityStopDisconnectsAndStartSignsInAgain() {
        launch();
        login();
        // Stop disconnects the client but keeps it, since client() is still read afterwards; pause
        // comes first, as in the lifecycle.
        m_controller.pause().stop();
        assertFalse(client().isConnected());

        Engine.ms_calls.clear();
        // Start alone reconnects and delivers credentials again.
        m_controller.start();
        await("onGoogleAuthSetPlayerCredentials");
        assertTrue(client().isConnected());
    }
}
