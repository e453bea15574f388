/*
 * Tests the offer-wall flow. The renderer's request to show offers starts TrialpayWebViewActivity
 * for a result. Robolectric only records that start, so the tests build the activity themselves
 * from the same intent data. They read its private web view by reflection and drive it through the
 * WebViewClient, the Done button and the back key. open must run before done, because done clicks
 * the button on the activity that open last stored in m_offers.
 */
package sts.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrialpayTest extends GameTestCase {
    private static final String WALL = "https://offers.example/wall";

    private TrialpayWebViewActivity m_offers;

    /**
     * Builds and sets up a fresh activity for url, replacing m_offers, and returns the shadow of
     * the web view read from the private field m_offerWallWebView; renaming that field breaks
     * every test here.
     */
    private ShadowWebView open(String url) {
        m_offers = Robolectric.buildActivity(TrialpayWebViewActivity.class, new Intent().setData(Uri.parse(url))).setup().get();
        return shadowOf((WebView)ReflectionHelpers.getField(m_offers, "m_offerWallWebView"));
    }

    private void done() {
        m_offers.findViewById(R.id.trialpay_done_button).performClick();
    }

    @Test
    public void showOffersStartsOfferWallForResultAndDoneOnBasePageFinishes() {
        launch();
        m_renderer.trialpayShowOffers(WALL + "?tp_base_page=1");
        idle();
        ShadowActivity.IntentForResult started = shadowOf(m_activity).getNextStartedActivityForResult();
        assertEquals(GameActivity.ACTIVITY_CODE_TRIALPAY, started.requestCode);
        assertEquals(TrialpayWebViewActivity.class.getName(), started.intent.getComponent().getClassName());

        // The recorded intent is never run, so its data string is passed to open to create the
        // activity as the launch would.
        ShadowWebView view = open(started.intent.getDataString());
        assertEquals(WALL + "?tp_base_page=1", view.getLastLoadedUrl());
        // Done on a url carrying tp_base_page=1 finishes the activity with RESULT_OK, the result
        // that answers the ACTIVITY_CODE_TRIALPAY request.
        done();
        assertTrue(m_offers.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(m_offers).getResultCode());
    }

    @Test
    public void linksLoadInViewOrOpenOutsideAndDoneReturnsToBasePage() {
        ShadowWebView view = open(WALL);
        WebView webView = (WebView)ReflectionHelpers.getField(m_offers, "m_offerWallWebView");
        // Returning true with the link as the last loaded url shows that the client handled the
        // link itself by loading it in the same view.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(webView, WALL + "/offer/1"));
        assertEquals(WALL + "/offer/1", view.getLastLoadedUrl());
        view.getWebViewClient().shouldOverrideUrlLoading(webView, "tpbowmarket://details?id=sts.game");
        Intent market = shadowOf(m_offers).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=sts.game", market.getDataString());
        // A link that no app handles leaves the page as it is.
        shadowOf(m_offers.getApplication()).checkActivities(true);
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(webView, "tpbowunknown://offer"));
        assertNull(shadowOf(m_offers).getNextStartedActivity());

        // Away from the base page, Done keeps the activity open: it reloads WALL, the url it was
        // opened with, and clears the history.
        done();
        assertFalse(m_offers.isFinishing());
        assertEquals(WALL, view.getLastLoadedUrl());
        assertTrue(view.wasClearHistoryCalled());

        // With history available, the back key goes back once in the web view.
        view.setCanGoBack(true);
        m_offers.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, view.getGoBackInvocations());
    }

    @Test
    public void nonWebUrlLoadsNothingAndDoneOnBlankViewFinishes() {
        // A javascript url is never loaded, so the view has no last loaded url and Done finishes
        // at once.
        ShadowWebView view = open("javascript:alert(1)");
        assertNull(view.getLastLoadedUrl());
        done();
        assertTrue(m_offers.isFinishing());

        // Before the first page has loaded, the view is blank too.
        view = open(WALL);
        // originalUrl is the shadow's private field behind getOriginalUrl; nulling it after open
        // makes the view report no page.
        ReflectionHelpers.setField(view, "originalUrl", null);
        done();
        assertTrue(m_offers.isFinishing());
    }
}
