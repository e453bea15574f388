package sts.game.iap.googleplay;

import android.content.Intent;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import sts.game.GameActivity;
import sts.game.iap.Product;
import sts.game.iap.ProductList;
import sts.game.iap.googleplay.util.IabHelper;
import sts.game.iap.googleplay.util.IabResult;
import sts.game.iap.googleplay.util.Inventory;
import sts.game.iap.googleplay.util.Purchase;
import sts.game.iap.googleplay.util.SkuDetails;

/**
 * Functions for managing access to the Android in-app purchase billing API.
 */
public class GoogleplayPurchaseService
{
    /**
     * Initializes and/or resumes the service, if it had previously been suspended.
     * @param activity The application activity that launches purchase flows.
     * @param requestCode The request code used to identify purchase flow result callbacks.
     */
    public static synchronized void setup(GameActivity activity, int requestCode)
    {
        debugLog("setup (initialized: " + (ms_helper == null ? 0 : 1) + ")");

        ms_activity = activity;
        ms_requestCode = requestCode;
        // Clearing the flag cancels a pending deferred shutdown. Operations still queued can then
        // run again and the helper is not disposed once the queue empties.
        ms_suspended = false;

        if (ms_helper == null)
        {
            ms_helper = new IabHelper(ms_activity, null);
            ms_helper.enableDebugLogging(ms_debugLog);
            // isAvailable reports true while startSetup is still pending. onSetupComplete replaces
            // this with the real result.
            ms_available = true;  // assume so until we know for sure
            // Keeps shutdown from disposing the helper before the asynchronous setup has called
            // back.
            ms_initializing = true;

            ms_helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                public void onIabSetupFinished(IabResult result)
                {
                    onSetupComplete(result.isSuccess());
                }
            });
        }
    }

    /**
     * Shuts down the purchase service.
     */
    public static synchronized void shutdown()
    {
        // The helper is disposed at once only when nothing is queued and setup has finished.
        // Otherwise it stays alive, and performNextOperationInternal calls shutdown again once the
        // queue is empty.
        if (ms_operationQueue.size() == 0 && !ms_initializing)
        {
            debugLog("shutdown (queue empty)");
            ms_helper.dispose();
            ms_helper = null;
            ms_ready = false;
        }
        else
        {
            debugLog("shutdown (queue not empty)");
        }

        // Flag the service to be suspended once the operation queue has been emptied.
        ms_suspended = true;
    }

    /**
     * @return true if the purchase service is available.
     */
    public static synchronized boolean isAvailable()
    {
        return ms_available;
    }

    /**
     * Adds a request to retrieve product prices to the operation queue.
     * @param productIds The list of product identifiers to retrieve prices for.
     */
    public static synchronized void retrieveProductPrices(Set<String> productIds)
    {
        addOperation(new RetrieveProductPricesOperation(productIds));
    }

    /**
     * Adds a request to initiate an in-app purchase to the operation queue.
     * @param transactionId The developer-generated identifier for this transaction.
     * @param productId The identifier of the product to purchase.
     */
    public static synchronized void initiatePurchase(String transactionId, String productId)
    {
        addOperation(new InitiatePurchaseOperation(transactionId, productId));
    }

    /**
     * Adds a request to complete the purchase with the specified identifier to the operation queue.
     * Completing a purchase results in it being consumed.
     * @param transactionId The developer-generated identifier for this transaction.
     */
    public static synchronized void completePurchase(String transactionId)
    {
        addOperation(new CompletePurchaseOperation(transactionId));
    }

    public static synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (ms_helper != null)
        {
            ms_helper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Writes specified message to the log.
     * @param message The message to write to the log.
     */
    private static void debugLog(String message)
    {
        if (ms_debugLog)
        {
            Log.d(ms_packageName, message);
        }
    }

    /**
     * Adds an operation to the queue and performs it if it's the first operation in the queue.
     */
    private synchronized static void addOperation(Operation operation)
    {
        ms_operationQueue.add(operation);

        // Only the operation that makes the queue non-empty starts the chain. Later ones wait for
        // completeOperation to advance the queue. While not ready, operations only accumulate, and
        // onSetupComplete starts the first one.
        if (ms_ready && ms_operationQueue.size() == 1)
        {
            performNextOperation();
        }
    }

    /**
     * Removes an operation from the queue and performs the next operation.
     * @param resultActions List of actions to queue on the render thread to report the operation's
     * results into native code.
     */
    private synchronized static void completeOperation(final List<Runnable> resultActions)
    {
        debugLog("completeOperation");

        // While not ready, the result actions are dropped and the finished operation stays at the
        // head of the queue.
        if (ms_ready)
        {
            if (resultActions != null)
            {
                // All results of one operation go to the render thread as a single event and run
                // in list order.
                ms_activity.getRenderView().queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (Runnable r : resultActions)
                        {
                            r.run();
                        }
                    }
                });
            }

            // The finished head must be removed before performNextOperation, because the next run
            // always takes element 0.
            ms_operationQueue.remove(0);
            performNextOperation();
        }
    }

    /**
     * Performs the next operation in the queue, if any.
     */
    private synchronized static void performNextOperation()
    {
        // This only posts the work, so queue and helper state are checked again when it actually
        // runs on the UI thread.
        ms_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                performNextOperationInternal();
            }
        });
    }

    /**
     * Internal function for performing the next operation in the queue on the UI thread.
     */
    private synchronized static void performNextOperationInternal()
    {
        // The helper may have been disposed between posting and running.
        if (ms_helper != null)
        {
            // While suspended, no new operation starts and the remaining ones stay queued. A queue
            // that empties while suspended completes the deferred shutdown.
            if (ms_operationQueue.size() > 0 && !ms_suspended)
            {
                Operation operation = ms_operationQueue.get(0);
                debugLog("performOperation");

                operation.run();
            }
            else if (ms_operationQueue.size() == 0 && ms_suspended)
            {
                shutdown();
            }
        }
    }

    /**
     * Called once service initialization is complete.
     * @param success true if initialization succeeded.
     */
    private synchronized static void onSetupComplete(boolean success)
    {
        debugLog(success ? "setup success" : "setup failure");

        // On failure ms_ready stays false, so queued operations are not run and completeOperation
        // does not advance the queue.
        ms_initializing = false;
        ms_available = success;
        ms_ready = success;

        if (success && ms_operationQueue.size() > 0)
        {
            performNextOperation();
        }
    }

    /**
     * Base class representing an in-app purchase operation.
     */
    private abstract static class Operation
    {
        private boolean m_done = false;

        /**
         * Runs on the UI thread while this operation is at the head of the queue. It must
         * eventually call onOperationComplete, or no later operation starts.
         */
        public abstract void run();

        /**
         * Called by the operation when complete.
         * @param resultActions List of actions to queue on the render thread to report the operation's
         * results into native code.
         */
        protected void onOperationComplete(List<Runnable> resultActions)
        {
            // Guard against calling completion multiple times.
            if (!m_done)
            {
                m_done = true;
                completeOperation(resultActions);
            }
        }
    }

    /**
     * Retrieve Google Play in-app purchase product prices operation.
     */
    private static class RetrieveProductPricesOperation extends Operation
    {
        private Set<String> m_productIds;

        public RetrieveProductPricesOperation(Set<String> productIds)
        {
            m_productIds = productIds;
        }

        public void run()
        {
            debugLog("RetrieveProductPrices: queryInventoryAsync begin");
            // queryInventoryAsync takes a List. The original set is iterated again below to pick
            // prices.
            List<String> productIds = new ArrayList<String>(m_productIds);
            ms_helper.queryInventoryAsync(true, productIds, new IabHelper.QueryInventoryFinishedListener()
            {
                public void onQueryInventoryFinished(IabResult result, Inventory inv)
                {
                    debugLog("RetrieveProductPrices: queryInventoryAsync complete");

                    final List<Runnable> resultActions = new ArrayList<Runnable>();
                    final List<Product> prices = new ArrayList<Product>();

                    // A null inventory still produces a report, with an empty price list.
                    if (inv != null)
                    {
                        // Record the price for each product id requested.
                        for (String productId : m_productIds)
                        {
                            SkuDetails skuDetails = inv.getSkuDetails(productId);
                            if (skuDetails != null)
                            {
                                String price = skuDetails.getPrice();
                                prices.add(new Product(productId, price));
                                debugLog("  pid:" + productId + " price:" + price);
                            }
                        }
                    }

                    // Set up the result action for reporting product prices to native code.
                    resultActions.add(new Runnable()
                    {
                        // Prices are queued before any purchase report, so native code receives
                        // them first.
                        public void run()
                        {
                            GameActivity.Jni.onInAppPurchaseSkusReceived(new ProductList(prices));
                        }
                    });

                    // Report any unconsumed purchases to native code.
                    if (inv != null)
                    {
                        List<Purchase> purchases = inv.getAllPurchases();
                        for (Purchase purchase : purchases)
                        {
                            // The developer payload holds the transaction id that
                            // InitiatePurchaseOperation passes to launchPurchaseFlow.
                            final String transactionId = purchase.getDeveloperPayload();
                            final String productId = purchase.getSku();
                            final String transactionReceipt = purchase.getOriginalJson();
                            final String receiptSignature = purchase.getSignature();

                            debugLog(
                                "unconsumed purchase: " + transactionId + " sig=" + receiptSignature);

                            // Queue a success report for this purchase.
                            resultActions.add(new Runnable()
                            {
                                public void run()
                                {
                                    GameActivity.Jni.onInAppPurchaseSuccess(
                                        transactionId, productId, transactionReceipt, receiptSignature);
                                }
                            });
                        }
                    }

                    onOperationComplete(resultActions);
                }
            });
        }
    }

    /**
     * Initiate Google Play in-app purchase operation.
     */
    private static class InitiatePurchaseOperation extends Operation
    {
        private String m_transactionId;
        private String m_productId;

        public InitiatePurchaseOperation(String transactionId, String productId)
        {
            m_transactionId = transactionId;
            m_productId = productId;
        }

        public void run()
        {
            debugLog("purchase begin, tid=" + m_transactionId + " pid=" + m_productId);
            ms_helper.launchPurchaseFlow(ms_activity, m_productId, ms_requestCode, new IabHelper.OnIabPurchaseFinishedListener()
            {
                public void onIabPurchaseFinished(
                    IabResult result, Purchase purchase)
                {
                    final List<Runnable> resultActions = new ArrayList<Runnable>();

                    if (result.isSuccess())
                    {
                        // Success reports the ids carried by the returned purchase, not the
                        // requested ones.
                        final String transactionId = purchase.getDeveloperPayload();
                        final String productId = purchase.getSku();
                        final String transactionReceipt = purchase.getOriginalJson();
                        final String receiptSignature = purchase.getSignature();

                        debugLog("purchase success, tid=" + transactionId + " pid=" + productId +
                            " receipt=" + transactionReceipt + " sig=" + receiptSignature);

                        // Set up the result action for reporting the success to native code.
                        resultActions.add(new Runnable()
                        {
                            public void run()
                            {
                                GameActivity.Jni.onInAppPurchaseSuccess(
                                    transactionId, productId, transactionReceipt, receiptSignature);
                            }
                        });
                    }
                    else
                    {
                        // Failure reports only the requested product id. The transaction id
                        // appears in the log alone.
                        debugLog("purchase failure, tid=" + m_transactionId + " pid=" + m_productId +
                            " result=" + result.getMessage());

                        // Set up the result action for reporting the failure to native code.
                        // No error text is reported for a cancelled purchase.
                        byte[] utf8Text = null;
                        // UTF-8 is a charset every Java platform must support, so the
                        // default-encoding fallback is not expected to run.
                        if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED) {
                            try {
                                utf8Text = result.getMessage().getBytes("UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.w(ms_packageName, "Unable to convert string to utf-8 encoded bytes; falling back to default " +
                                        "encoding: " + e.toString());
                                // Attempt to fall back to using the default encoding
                                utf8Text = result.getMessage().getBytes();
                            }
                        }
                        final byte[] errorString = utf8Text;
                        resultActions.add(new Runnable()
                        {
                            public void run()
                            {
                                GameActivity.Jni.onInAppPurchaseFailure(m_productId, errorString);
                            }
                        });
                    }

                    onOperationComplete(resultActions);
                }
            }, m_transactionId);
        }
    }

    /**
     * Complete Google Play in-app purchase operation.
     */
    private static class CompletePurchaseOperation extends Operation
    {
        private String m_transactionId;

        public CompletePurchaseOperation(String transactionId)
        {
            m_transactionId = transactionId;
        }

        public void run()
        {
            // Sku details are not requested here; only owned purchases are needed to find the one
            // to consume.
            ms_helper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener()
            {
                public void onQueryInventoryFinished(IabResult result, Inventory inv)
                {
                    debugLog("query inventory finished (completePurchase)");

                    if (inv != null)
                    {
                        // Look through the list of purchases for one with a matching transaction id.
                        List<Purchase> purchases = inv.getAllPurchases();

                        for (Purchase purchase : purchases)
                        {
                            // Purchases are matched by developer payload, and only the first match
                            // is consumed.
                            if (purchase.getDeveloperPayload().equals(m_transactionId))
                            {
                                if (ms_helper != null)
                                {
                                    // The helper may have been disposed while the inventory query
                                    // was in progress; the null check guards against that.

                                    ms_helper.consumeAsync(purchase,
                                        new IabHelper.OnConsumeFinishedListener()
                                        {
                                            public void onConsumeFinished(Purchase purchase,
                                                IabResult result)
                                            {
                                                if (result.isSuccess())
                                                {
                                                    debugLog("consume success, tid=" + m_transactionId);
                                                }
                                                else
                                                {
                                                    debugLog("consume failure, tid=" + m_transactionId +
                                                        " err=" + result.getMessage());
                                                }

                                                // The operation completes whether or not the consume
                                                // succeeded. Nothing is reported to native code.
                                                onOperationComplete(null);
                                            }
                                        });
                                }

                                // Returning skips the completion below, leaving it to the consume
                                // callback.
                                return;
                            }
                        }
                    }

                    // A failed query or a missing purchase still completes the operation so the
                    // queue moves on.
                    onOperationComplete(null);
                }
            });
        }
    }

    /** Debug logging flag. */
    private static final boolean ms_debugLog = false;

    /** Debug logging package name. */
    private static final String ms_packageName = "sts.game.iap.googleplay";

    /** Game activity. */
    private static GameActivity ms_activity;

    /** Purchase flow request code. */
    private static int ms_requestCode;

    /** In-app purchase billing helper. */
    private static IabHelper ms_helper;

    /** Queue of in-app purchase operations to perform, including operations being actively processed. */
    private static List<Operation> ms_operationQueue = new ArrayList<Operation>();

    /** Is the service initialized and ready to process operations? */
    private static boolean ms_ready = false;

    /** Is the in-app purchase service available on this device? */
    private static boolean ms_available;

    /** Has the helper been temporarily shut down, pending the servicing of all queued requests? */
    private static boolean ms_suspended = false;

    /** Is the service currently initializing? */
    private static boolean ms_initializing = false;
}
