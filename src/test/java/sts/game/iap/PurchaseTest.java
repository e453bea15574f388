/*
 * Tests in-app billing against the store in m_store, which gets three priced products before each
 * test. A purchase goes through the Renderer, and the activity starts the store's purchase screen
 * through an IntentSender. The test pays on that screen as a user would and hands the paid intent
 * to onActivityResult; the engine then gets onInAppPurchaseSuccess with the receipt and signature.
 * The tests also show that billing operations queue behind setup and behind each other. The static
 * helper in GoogleplayPurchaseService outlives the activity until its queue is empty.
 */
package sts.game.iap;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStore;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import device.Engine;
import sts.game.GameActivity;
import sts.game.GameTestCase;
import sts.game.iap.googleplay.GoogleplayPurchaseService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends GameTestCase {
    @Before
    public void fillCatalogue() {
        m_store.addSku("coins", "$0.99");
        m_store.addSku("gems", "$1.99");
        m_store.addSku("pack", "$4.99");
    }

    private void retrievePrices(String... ids) {
        // The LinkedHashSet keeps the given order and drops duplicates; gems, unknown, coins comes
        // back as [gems=$1.99, coins=$0.99], in that order and without the unknown id.
        m_renderer.iapRetrieveProductPrices(new LinkedHashSet<String>(Arrays.asList(ids)));
    }

    /** Starts a purchase, checks that the store's purchase screen was started for result, and returns that screen. */
    private Intent initiate(String transactionId, String productId) throws Exception {
        m_renderer.iapInitiatePurchase(transactionId, productId);
        // The screen is started asynchronously, so the test polls until the shadow holds an
        // IntentSender request.
        waitUntil(() -> shadowOf(m_activity).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest screen = shadowOf(m_activity).getLastIntentSenderRequest();
        assertEquals(GameActivity.ACTIVITY_CODE_IAP_GOOGLEPLAY, screen.requestCode);
        // Clearing the recorded request makes the next initiate wait for its own screen rather
        // than return this one at once.
        ReflectionHelpers.setField(shadowOf(m_activity), "lastIntentSenderRequest", null);
        // The purchase screen's intent is recovered from the PendingIntent behind the
        // RoboIntentSender.
        return shadowOf(((RoboIntentSender) screen.intentSender).getPendingIntent()).getSavedIntent();
    }

    /** Pays on the purchase screen as the user does: for the product and payload that it shows. */
    private Intent pay(Intent screen) {
        // The developer payload carries the transaction id: purchases paid directly with payload
        // t1 come back to the engine as transaction t1.
        return m_store.pay(screen.getStringExtra("packageName"), screen.getStringExtra("sku"), screen.getStringExtra("developerPayload"));
    }

    /**
     * Builds the exact call the engine should get, taking the receipt and signature from the paid
     * intent's INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE extras.
     */
    private static String success(String transactionId, String productId, Intent paid) {
        return "onInAppPurchaseSuccess(" + transactionId + ", " + productId + ", "
            + paid.getStringExtra("INAPP_PURCHASE_DATA") + ", " + paid.getStringExtra("INAPP_DATA_SIGNATURE") + ")";
    }

    @Test
    public void supportedOnceSetupSucceedsAgainstTheStore() throws Exception {
        launch();
        // ms_ready is the service's private static flag, polled until setup against the store has
        // finished.
        waitUntil(() -> ReflectionHelpers.getStaticField(GoogleplayPurchaseService.class, "ms_ready"));
        assertTrue(m_renderer.iapIsSupported());
    }

    @Test
    public void unsupportedWhenNoBillingServiceBinds() {
        // Marking the billing bind action unbindable makes bindService fail, so setup never
        // reaches the store.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).declareActionUnbindable(PlayStore.BIND_ACTION);
        launch();
        idle();
        assertFalse(m_renderer.iapIsSupported());
    }

    @Test
    public void pricesOfListedProductsThenEveryOwnedPurchase() {
        // Paid before launch, so the store already owns these three when setup runs and reports
        // them after the prices.
        Intent coins = m_store.pay("sts.game", "coins", "t1");
        Intent gems = m_store.pay("sts.game", "gems", "t2");
        Intent pack = m_store.pay("sts.game", "pack", "t3");
        launch();
        // Queued before setup has finished: it waits for it.
        retrievePrices("gems", "unknown", "coins");
        assertEquals("onInAppPurchaseSkusReceived([gems=$1.99, coins=$0.99])", await("onInAppPurchaseSkusReceived"));
        // The store lists two purchases a page: the third comes after a continuation token.
        for (String expected : new String[] {success("t1", "coins", coins), success("t2", "gems", gems), success("t3", "pack", pack)}) {
            // Checked by containment, not position, so the order of the three owned purchases does
            // not matter.
            assertTrue(Engine.ms_calls.toString(), Engine.ms_calls.contains(expected));
        }
    }

    @Test
    public void paidPurchasesSucceedAndCompletingConsumesOnlyItsOwn() throws Exception {
        launch();
        Intent coins = pay(initiate("t1", "coins"));
        m_activity.onActivityResult(GameActivity.ACTIVITY_CODE_IAP_GOOGLEPLAY, Activity.RESULT_OK, coins);
        assertEquals(success("t1", "coins", coins), await("onInAppPurchaseSuccess"));
        // The second purchase screen shows the second product and transaction, not the first.
        Engine.ms_calls.clear();
        Intent gems = pay(initiate("t2", "gems"));
        m_activity.onActivityResult(GameActivity.ACTIVITY_CODE_IAP_GOOGLEPLAY, Activity.RESULT_OK, gems);
        assertEquals(success("t2", "gems", gems), await("onInAppPurchaseSuccess"));

        // Completion takes the transaction id, not the product id.
        m_renderer.iapCompletePurchase("t1");
        // Cleared just before the price request, so the whole-list comparison below holds only
        // what that request produced.
        Engine.ms_calls.clear();
        retrievePrices("coins");
        await("onInAppPurchaseSkusReceived");
        // Prices and the purchases still owned arrive together: only the second is left.
        assertEquals("[onInAppPurchaseSkusReceived([coins=$0.99]), " + success("t2", "gems", gems) + "]", Engine.ms_calls.toString());
    }

    @Test
    public void cancelledPurchaseFailsWithoutTextAndStoreErrorWithIt() throws Exception {
        launch();
        initiate("t1", "coins");
        // Operations run one at a time: the prices wait for the purchase to end.
        retrievePrices("gems");
        assertNoCall("onInAppPurchaseSkusReceived");
        m_activity.onActivityResult(GameActivity.ACTIVITY_CODE_IAP_GOOGLEPLAY, Activity.RESULT_CANCELED, null);
        // A cancelled screen reports the product id with no error text, which is recorded as null.
        assertEquals("onInAppPurchaseFailure(coins, null)", await("onInAppPurchaseFailure"));
        await("onInAppPurchaseSkusReceived");

        Engine.ms_calls.clear();
        m_renderer.iapInitiatePurchase("t2", "unknown");
        // An unlisted product fails without a screen, and the store's response code appears in the
        // error text.
        assertEquals("onInAppPurchaseFailure(unknown, Unable to buy item (response: 4))", await("onInAppPurchaseFailure"));
    }

    @Test
    public void destroyDisposesHelperOnlyOnceQueueIsEmpty() throws Exception {
        launch();
        initiate("t1", "coins");
        // Destroyed while the purchase screen is still open, so an operation remains queued and
        // the static helper survives.
        m_controller.pause().stop().destroy();
        assertNotNull(ReflectionHelpers.getStaticField(GoogleplayPurchaseService.class, "ms_helper"));

        // Paid directly with payload t1, because the screen's intent was not kept.
        Intent paid = m_store.pay("sts.game", "coins", "t1");
        m_activity.onActivityResult(GameActivity.ACTIVITY_CODE_IAP_GOOGLEPLAY, Activity.RESULT_OK, paid);
        // Once this result ends the last queued operation, the helper is disposed and the static
        // field becomes null.
        waitUntil(() -> ReflectionHelpers.getStaticField(GoogleplayPurchaseService.class, "ms_helper") == null);
    }
}
