/*
 * Wraps the billing service binder: startSetup binds and checks support, then queryInventoryAsync,
 * launchPurchaseFlow with handleActivityResult, and consumeAsync each call it, and dispose
 * unbinds. The service reference set in onServiceConnected is shared by all of them, so setup has
 * to report success before the other calls. Each query and consume runs on its own new thread and
 * hands its result to m_uiHandler. A purchase is tracked through m_requestCode and
 * m_purchaseListener between the launch and the matching activity result, so only one purchase
 * flow is followed at a time.
 */
package sts.game.iap.googleplay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service, version 3. Queries and consumes run off the UI
 * thread; every listener is called on the UI thread. Purchases are not checked against a public
 * key here: the receipt and its signature go to the engine.
 */
public class IabHelper
{
    /**
     * 0 and 3 are codes the billing service returns. The IABHELPER codes are the helper's own
     * negative values, for failures that happen on this side of the binder.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Used as the log tag.
     */
    private static final String ms_packageName = "sts.game.iap.googleplay.util";
    private static final String ms_itemType = "inapp";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context m_context;
    /**
     * Bound to the main looper so that posted listener calls run on the UI thread, whatever thread
     * posts them.
     */
    private final Handler m_uiHandler = new Handler(Looper.getMainLooper());
    private boolean m_debugLog = false;
    private IInAppBillingService m_service;
    private ServiceConnection m_serviceConnection;
    /**
     * Set by a started purchase flow and read by handleActivityResult. A new launch replaces them,
     * and handleActivityResult clears the listener after one result.
     */
    private int m_requestCode;
    private OnIabPurchaseFinishedListener m_purchaseListener;

    public IabHelper(Context context, String base64PublicKey)
    {
        m_context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable)
    {
        m_debugLog = enable;
    }

    /**
     * Binds to the billing service and checks that it supports version 3 for in-app items.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        m_serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // onServiceConnected runs on the main thread, so the binder call below is moved to
                // a background thread.
                m_service = IInAppBillingService.Stub.asInterface(binder);
                runInBackground(new Runnable()
                {
                    public void run()
                    {
                        IabResult result;
                        try
                        {
                            if (m_service == null)
                            {
                                result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service");
                            }
                            else
                            {
                                // Asks for API version 3 and in-app items; a non-zero response
                                // becomes a failed result carrying that code.
                                int response = m_service.isBillingSupported(3, m_context.getPackageName(), ms_itemType);
                                result = new IabResult(response, response == 0 ? "Setup successful" : "Billing v3 not supported");
                            }
                        }
                        catch (RemoteException e)
                        {
                            // Any binder failure during the check is reported with the
                            // remote-exception code.
                            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Setup failed");
                        }
                        final IabResult setupResult = result;
                        runOnUi(new Runnable()
                        {
                            public void run()
                            {
                                listener.onIabSetupFinished(setupResult);
                            }
                        });
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // The reference is dropped when the service goes away; the connection itself stays
                // bound until dispose.
                m_service = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When binding fails, the listener is called at once on the caller's thread, not through
        // the handler, with the billing-unavailable code.
        if (!m_context.bindService(intent, m_serviceConnection, Context.BIND_AUTO_CREATE))
        {
            m_serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device"));
        }
    }

    /**
     * Reads the owned purchases, following continuation tokens, and with querySkuDetails the
     * details of the given products and of the owned ones.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
        final QueryInventoryFinishedListener listener)
    {
        runInBackground(new Runnable()
        {
            public void run()
            {
                Inventory inventory = new Inventory();
                IabResult result;
                try
                {
                    // SKU details are only asked for after the purchases came back with response
                    // 0.
                    int response = queryPurchases(inventory);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
                    {
                        response = querySkuDetails(inventory, moreSkus);
                    }
                    result = new IabResult(response, response == 0 ? "Inventory refresh successful" : "Error refreshing inventory");
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
                }
                catch (JSONException e)
                {
                    // A purchase or details entry that does not parse fails the whole query with
                    // the bad-response code.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory");
                }
                final IabResult queryResult = result;
                // A failed query hands the listener a null inventory, even when some purchases
                // were read before the failure.
                final Inventory queryInventory = result.isSuccess() ? inventory : null;
                runOnUi(new Runnable()
                {
                    public void run()
                    {
                        listener.onQueryInventoryFinished(queryResult, queryInventory);
                    }
                });
            }
        });
    }

    /**
     * Starts the store's purchase screen for result with requestCode; handleActivityResult ends
     * the flow.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
        OnIabPurchaseFinishedListener listener, String developerPayload)
    {
        IabResult result;
        try
        {
            Bundle buyIntentBundle = m_service.getBuyIntent(3, m_context.getPackageName(), sku, ms_itemType, developerPayload);
            // The service reports its result in the bundle; any code but 0 ends the flow at once
            // with that code and no screen.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                result = new IabResult(response, "Unable to buy item");
            }
            else
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the screen starts so that handleActivityResult can match the
                // result to this flow.
                m_requestCode = requestCode;
                m_purchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        }
        catch (IntentSender.SendIntentException e)
        {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send intent");
        }
        catch (RemoteException e)
        {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // On every failure path the listener is called synchronously on the caller's thread with a
        // null purchase.
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * @return true if the result belongs to the purchase flow and was handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other request code, or a result that arrives after the flow already ended, is left
        // for the caller to handle.
        if (requestCode != m_requestCode || m_purchaseListener == null)
        {
            return false;
        }
        OnIabPurchaseFinishedListener listener = m_purchaseListener;
        // Cleared before the listener runs, so a repeated result for the same code is not reported
        // twice and the listener may start a new purchase.
        m_purchaseListener = null;

        // A missing RESPONSE_CODE extra counts as 0; missing data counts as a bad response.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // Cancellation is checked first, so a cancelled screen is reported with the user-cancelled
        // code whatever response code it carried.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled"), null);
        }
        else if (response != BILLING_RESPONSE_RESULT_OK)
        {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
        }
        else if (purchaseData == null)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in result"), null);
        }
        else
        {
            try
            {
                // The signature is passed along as given and may be null; only the purchase JSON
                // has to parse.
                Purchase purchase = new Purchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
            catch (JSONException e)
            {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"), null);
            }
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        runInBackground(new Runnable()
        {
            public void run()
            {
                IabResult result;
                try
                {
                    // The purchase token identifies what is consumed; the listener receives the
                    // same purchase object back with the result.
                    int response = m_service.consumePurchase(3, m_context.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == 0 ? "Successful consume" : "Error consuming " + purchase.getSku());
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming");
                }
                final IabResult consumeResult = result;
                runOnUi(new Runnable()
                {
                    public void run()
                    {
                        listener.onConsumeFinished(purchase, consumeResult);
                    }
                });
            }
        });
    }

    /**
     * Unbinds from the billing service. The helper is not used again.
     */
    public void dispose()
    {
        // Only a successful bind leaves a connection to unbind, so dispose can also run after a
        // failed setup or a second time.
        if (m_serviceConnection != null)
        {
            m_context.unbindService(m_serviceConnection);
            m_serviceConnection = null;
        }
        m_service = null;
        m_purchaseListener = null;
    }

    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException
    {
        String continuationToken = null;
        do
        {
            // Each page is read with the token of the previous one, starting with null. A non-zero
            // code returns at once and keeps the purchases from earlier pages in the inventory.
            Bundle owned = m_service.getPurchases(3, m_context.getPackageName(), ms_itemType, continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are read pairwise by index.
            for (int i = 0; i < data.size(); i++)
            {
                debugLog("owned: " + data.get(i));
                // The inventory keys purchases by SKU, so a second purchase of the same SKU
                // replaces the first.
                inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && continuationToken.length() > 0);
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException
    {
        ArrayList<String> skus = new ArrayList<String>();
        // The owned SKUs come first, then each extra SKU not already listed; for example, owning a
        // with extras a and b asks for a and b once each.
        for (Purchase purchase : inventory.getAllPurchases())
        {
            skus.add(purchase.getSku());
        }
        if (moreSkus != null)
        {
            for (String sku : moreSkus)
            {
                if (!skus.contains(sku))
                {
                    skus.add(sku);
                }
            }
        }
        // With nothing to ask about, the service is not called and the query counts as successful.
        if (skus.isEmpty())
        {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = m_service.getSkuDetails(3, m_context.getPackageName(), ms_itemType, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK)
        {
            return response;
        }
        // Only the details the store returns are stored, so an unknown SKU simply has no entry.
        for (String json : details.getStringArrayList("DETAILS_LIST"))
        {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private void runInBackground(Runnable work)
    {
        // A new thread per call: operations started together run concurrently and finish in no
        // fixed order.
        new Thread(work, "IabHelper").start();
    }

    private void runOnUi(Runnable work)
    {
        m_uiHandler.post(work);
    }

    private void debugLog(String message)
    {
        if (m_debugLog)
        {
            Log.d(ms_packageName, message);
        }
    }
}
