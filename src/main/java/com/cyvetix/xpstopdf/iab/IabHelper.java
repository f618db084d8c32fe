/*
 * Binds to the store's billing service and wraps its Bundle-based calls: startSetup binds and
 * checks in-app support, queryInventoryAsync fills an Inventory with owned purchases and product
 * details on a worker thread named "IabHelper-query", and launchPurchaseFlow with
 * handleActivityResult carries one purchase from buy intent to parsed Purchase. The bound service,
 * setupDone and the pending purchase's request code and listener are shared fields. Queries and
 * purchases call the service field directly, so setup must have connected it first. dispose, which
 * startSetup also calls, drops the binding. Listeners get an IabResult holding either the store's
 * code or one of the negative codes made here.
 */
package com.cyvetix.xpstopdf.iab;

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

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of the store's in-app billing service (version 3), reached as a bound service:
 * requests and answers are Bundles, purchases and product details JSON. Listeners are called on the
 * main thread.
 */
public class IabHelper {

    /**
     * Codes 0 and 3 are the store's. The negative codes stand for failures found on this side (a
     * RemoteException, unreadable JSON, a cancelled or odd purchase screen) and stay apart from
     * the store's own codes.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    // The store takes at most this many SKUs in one product details request.
    private static final int SKU_DETAILS_BATCH = 20;

    /**
     * True only while the service is connected and answered 0 to isBillingSupported. It is cleared
     * on disconnect and by dispose.
     */
    public boolean setupDone;

    private final Context context;
    /**
     * Posting through this handler is how the failed-bind answer and every inventory result reach
     * listeners on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * These fields hold the single purchase in flight. A second launchPurchaseFlow overwrites
     * them, so only the latest flow's result is handed to a listener.
     */
    private int purchaseRequestCode;
    private OnPurchaseFinishedListener purchaseListener;

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** The key is not used: purchases are not signature-checked. */
    public IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context, so the binding is not tied to the activity that made the
        // helper.
        this.context = context.getApplicationContext();
    }

    /** Binds to the store's billing service; setup fails with BILLING_UNAVAILABLE when it can't be had. */
    public void startSetup(final OnSetupFinishedListener listener) {
        // Drops any earlier binding first, so calling startSetup again, as after an unavailable
        // setup, leaves only the new connection bound.
        dispose();
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                try {
                    // Setup succeeds only with a non-null interface and a 0 answer for API version
                    // 3 and "inapp". Any other code, or a RemoteException, becomes
                    // BILLING_UNAVAILABLE, so this listener never sees the store's own code.
                    setupDone = service != null && service.isBillingSupported(API_VERSION,
                            context.getPackageName(), ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    setupDone = false;
                }
                listener.onSetupFinished(new IabResult(setupDone ? BILLING_RESPONSE_RESULT_OK
                        : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // No listener is told of a disconnect. Callers learn of it only through setupDone
                // or a failing call.
                service = null;
                setupDone = false;
            }
        };
        // The explicit package restricts the binding to the store's own app.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // When bindService returns false, onServiceConnected will not run. The failure is posted
        // rather than called directly, so the listener runs on the main thread after startSetup
        // has returned.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
                }
            });
        }
    }

    /** Queries the owned purchases and, when asked, the details of the SKUs, off the main thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final QueryInventoryListener listener) {
        // getPurchases and getSkuDetails are blocking binder calls, so they run on this worker
        // thread. Tests find it by its name to join it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                int response;
                try {
                    response = queryPurchases(inventory);
                    // Product details are asked for only after the purchases query answered 0. A
                    // failing purchases code is reported unchanged.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inventory, skus);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response);
                // On any failure the listener gets null, not the partly filled inventory.
                final Inventory inv = result.isSuccess() ? inventory : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }, "IabHelper-query").start();
    }

    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        Bundle answer = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        // Bundle.getInt gives 0 for a missing key, so an answer without RESPONSE_CODE reads as OK.
        int response = answer.getInt("RESPONSE_CODE");
        if (response == BILLING_RESPONSE_RESULT_OK) {
            // Each entry is one purchase's JSON. Inventory keys purchases by productId, so a
            // repeated SKU keeps the last entry.
            for (String purchaseData : answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                inventory.addPurchase(new Purchase(purchaseData));
            }
        }
        return response;
    }

    private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
        // Works in batches of 20. For example, 45 SKUs give requests for indexes 0–19, 20–39 and
        // 40–44, with Math.min capping the last batch at 45. An empty list sends no request and
        // returns OK.
        for (int from = 0; from < skus.size(); from += SKU_DETAILS_BATCH) {
            Bundle request = new Bundle();
            request.putStringArrayList("ITEM_ID_LIST",
                    new ArrayList<>(skus.subList(from, Math.min(from + SKU_DETAILS_BATCH, skus.size()))));
            Bundle answer = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, request);
            int response = answer.getInt("RESPONSE_CODE");
            // The first failing batch stops the loop, and its code becomes the query's result,
            // which discards the whole inventory.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            for (String details : answer.getStringArrayList("DETAILS_LIST")) {
                inventory.addSkuDetails(new SkuDetails(details));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks the store for a buy intent and starts its purchase screen for a result with requestCode; a
     * refusal goes straight to the listener with the store's code.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData)
            throws RemoteException, IntentSender.SendIntentException {
        // extraData goes to the store as the developer payload argument of getBuyIntent.
        Bundle answer = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
        int response = answer.getInt("RESPONSE_CODE");
        // A refusal is answered on the caller's thread. purchaseRequestCode and purchaseListener
        // are left as they were.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onPurchaseFinished(new IabResult(response), null);
            return;
        }
        // Stored before the screen opens, so handleActivityResult can match the result's request
        // code to this flow.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
        // The empty fill-in intent and zero flags leave the store's buy intent unchanged.
        activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }

    /** Hands the purchase screen's answer to the purchase listener; false for any other request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other requests, or before any purchase was launched, so the activity
        // can handle those itself. The listener and code are kept after use.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        Purchase purchase = null;
        IabResult result;
        // Checks run in this order: a cancel; then any other non-OK result or missing data; then
        // the store's RESPONSE_CODE, where a missing extra reads as 0; only then is the purchase
        // parsed. For example, RESULT_OK with RESPONSE_CODE 6 gives IabResult(6) and no purchase.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED);
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE);
        } else if (data.getIntExtra("RESPONSE_CODE", 0) != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(data.getIntExtra("RESPONSE_CODE", 0));
        } else {
            try {
                // Purchase data without a readable productId ends in IABHELPER_BAD_RESPONSE, with
                // purchase left null.
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK);
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE);
            }
        }
        purchaseListener.onPurchaseFinished(result, purchase);
        return true;
    }

    /** Unbinds from the store's billing service. */
    public void dispose() {
        // Unbinds only when startSetup made a connection. The fields are reset either way, so
        // dispose can be called repeatedly.
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
        setupDone = false;
    }
}
