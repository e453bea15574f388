/*
 * Drives the game's ad code through the renderer and the activity controller, and checks the calls
 * recorded in static lists on the AdColony, Millennial Media and NativeX classes. The lists are
 * static, so each test starts by clearing them.
 */
package sts.game;

import com.jirbo.adcolony.AdColony;
import com.millennialmedia.android.MMAdView;
import com.nativex.advertiser.AdvertiserManager;
import com.nativex.monetization.MonetizationManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import device.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AdsTest extends GameTestCase {
    @Before
    public void clearRecords() {
        AdColony.ms_calls.clear();
        MMAdView.ms_trackedGoalIds.clear();
        AdvertiserManager.ms_calls.clear();
        MonetizationManager.ms_calls.clear();
    }

    @Test
    public void adColonyLoadMakesVideoAvailableAndShowStartsThenCompletes() {
        launch();
        assertFalse(m_renderer.adColonyIsVideoAvailable());
        // Loading configures AdColony with the user as custom id; the video only becomes available
        // after the queued work runs.
        m_renderer.adColonyLoad("user1", "store:google");
        idle();
        assertTrue(m_renderer.adColonyIsVideoAvailable());
        assertTrue(AdColony.ms_calls.containsAll(Arrays.asList("setCustomID user1", "configure app0000000001 [vz0000000001]")));

        // Showing reports start and completion to the engine as separate events, with the main
        // looper idled between them.
        m_renderer.adColonyShowVideo();
        await("onAdColonyVideoStarted");
        idle();
        await("onAdColonyVideoCompleted");

        AdColony.ms_calls.clear();
        // Pausing and resuming the activity is forwarded to AdColony in that order.
        m_controller.pause().resume();
        assertEquals("[pause, resume]", AdColony.ms_calls.toString());
    }

    @Test
    public void adColonyWithoutConfiguredZoneIsUnavailable() {
        // An empty zone id must make loading leave the video unavailable and turn a show request
        // into an unavailable event.
        GameActivity.ms_adColonyZoneId = "";
        launch();
        m_renderer.adColonyLoad("user1", "");
        idle();
        assertFalse(m_renderer.adColonyIsVideoAvailable());
        m_renderer.adColonyShowVideo();
        await("onAdColonyVideoUnavailable");
    }

    @Test
    public void millennialConversionTrackedUnlessGoalIsZero() {
        launch();
        assertEquals("[goal0001]", MMAdView.ms_trackedGoalIds.toString());
        m_controller.destroy();
        // With the goal id set to "0", the second launch tracks nothing, so the list keeps only
        // the first launch's goal.
        GameActivity.ms_mmediaGoalId = "0";
        launch();
        assertEquals("[goal0001]", MMAdView.ms_trackedGoalIds.toString());
    }

    @Test
    public void nativeXStartsAdvertiserAndSessionShowsOffers() {
        launch();
        assertEquals("[initialize, appWasRun 1001]", AdvertiserManager.ms_calls.toString());
        m_renderer.nativeXLoad("user1");
        m_renderer.nativeXShowOffers();
        m_renderer.nativeXShowFeaturedOffer();
        idle();
        assertEquals("[createSession 1001 user1 Game sts.game, showOfferWall 1001 user1 Game sts.game, "
            + "showFeaturedOfferDialog 1001 user1 Game sts.game]", MonetizationManager.ms_calls.toString());
    }
}
