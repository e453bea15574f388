/*
 * Tests the Nanigans event tracker by reading the urls it logs under the package name's tag before
 * sending. With the default package, loading enables tracking. The first load sends an install
 * event and a visit event, and each later load sends one visit. Every url carries the user id, a
 * stored 32-hex-digit nanigans id, an app id and the attribution id that AttributionIdProvider
 * serves.
 */
package sts.game.nanigans;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.katana.provider.AttributionIdProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import sts.game.GameActivity;
import sts.game.GameTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NanigansTest extends GameTestCase {
    private static final String BASE = "https://api.nanigans.com/mobile.php?";

    /** The tracking urls sent so far, as the tracker logs them. */
    private static List<String> sent() {
        // Keeps the log lines that start with the sending prefix, in log order, with the prefix
        // cut off to leave the url.
        List<String> urls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GameActivity.ms_packageName)) {
            if (item.msg.startsWith("Sending nanigans tracking event: ")) {
                urls.add(item.msg.substring("Sending nanigans tracking event: ".length()));
            }
        }
        return urls;
    }

    @Test
    public void noTrackerWithoutFacebookAppId() {
        launch();
        // ms_packageName is static and shared, so it is changed only around this one load and
        // restored in finally.
        GameActivity.ms_packageName = "none";
        try {
            m_activity.nanigansLoad("acct");
        } finally {
            GameActivity.ms_packageName = "sts.game";
        }
        assertNull(m_renderer.getNanigansEventTracker());
    }

    @Test
    public void loadSendsInstallOnceAndVisitEachLoadWithAttribution() throws Exception {
        launch();
        m_renderer.nanigansLoad("acct");
        idle();
        assertTrue(m_renderer.getNanigansEventTracker().getTrackingEnabled());
        SharedPreferences prefs = m_activity.getSharedPreferences("nanTrackingPrefs", Context.MODE_PRIVATE);
        String nanigansId = prefs.getString("nanigansId", "");
        // The stored id is 32 lowercase hex digits and is reused in every url.
        assertTrue(nanigansId, nanigansId.matches("[0-9a-f]{32}"));
        String common = "&user_id=acct&nan_hash=" + nanigansId + "&fb_app_id=100000000000001&fb_attr_id="
            + AttributionIdProvider.ms_attributionId;
        // Sending is asynchronous, so the log is polled until both urls are there, install first
        // and visit second.
        waitUntil(() -> sent().size() == 2);
        assertEquals("[" + BASE + "type=install&name=main" + common + ", " + BASE + "type=visit&name=dau" + common + "]",
            sent().toString());

        // The shared preferences survive destroy and relaunch, so the second load sends only a
        // visit, the third url overall, with the same nanigans id.
        m_controller.destroy();
        launch();
        m_renderer.nanigansLoad("acct");
        waitUntil(() -> sent().size() == 3);
        assertEquals(BASE + "type=visit&name=dau" + common, sent().get(2));
    }

    @Test
    public void engineEventsDropEmptyParametersAndGetOneUniqueValue() throws Exception {
        launch();
        m_activity.nanigansLoad("acct");
        NanigansEventTracker tracker = m_renderer.getNanigansEventTracker();
        NanigansEvent event = tracker.createEvent("purchase", "main");
        event.addParameter(new NanigansEventParameter("sku", "gold & gems"));
        event.addParameter(new NanigansEventParameter("empty", ""));
        event.addParameter(new NanigansEventParameter("unique", "ignored"));
        event.addParameter(new NanigansEventParameter("unique", "ignored"));
        // Of these parameters, the empty one is dropped, the sku value is form-encoded (gold &
        // gems becomes gold+%26+gems), and the two unique entries become one, with their given
        // value replaced by 32 hex digits.
        tracker.trackEvent(event);

        waitUntil(() -> sent().size() == 3);
        String url = sent().get(2);
        assertTrue(url, url.startsWith(BASE + "type=purchase&name=main&user_id=acct&nan_hash="));
        assertTrue(url, url.matches(".*&fb_app_id=100000000000001&sku=gold\\+%26\\+gems&unique=[0-9a-f]{32}"));
    }
}
