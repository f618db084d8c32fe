package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the store's in-app billing service, which is not part of this app; it serves
 * IInAppBillingService in this process. It answers unpaid: it sells nothing and nobody owns anything
 * until a test's own call adds a product with its price or marks a SKU owned. Its purchase screen's
 * answer is whatever the test delivers to the screen that asked. Nothing in the app registers it.
 */
public class StandInStore extends IInAppBillingService.Stub {

    private final Context context;
    private final Map<String, String> prices = new LinkedHashMap<>();
    private final Set<String> owned = new LinkedHashSet<>();
    private int queryResponse;

    public StandInStore(Context context) {
        this.context = context;
    }

    public void addProduct(String sku, String price) {
        prices.put(sku, price);
    }

    public void markOwned(String sku) {
        owned.add(sku);
    }

    /** The response code that the store answers queries with from now on; 0 serves them. */
    public void answerQueriesWith(int response) {
        queryResponse = response;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Every other type, "subs" too, gets 3 here; the store serves subscriptions where
        // supported.
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            if (prices.containsKey(sku)) {
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":"
                        + JSONObject.quote(prices.get(sku)) + "}");
            }
        }
        Bundle answer = new Bundle();
        // The store takes at most 20 SKUs in one request, and refuses more as a developer error (5).
        answer.putInt("RESPONSE_CODE", skus.size() > 20 ? 5 : queryResponse);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (owned.contains(sku)) {
            answer.putInt("RESPONSE_CODE", 7);
        } else if (!prices.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 4);
        } else {
            Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Unlike the store, type and continuation token are ignored, and no signatures or purchase
        // tokens come back.
        ArrayList<String> purchases = new ArrayList<>();
        for (String sku : owned) {
            purchases.add("{\"productId\":" + JSONObject.quote(sku) + ",\"packageName\":"
                    + JSONObject.quote(packageName) + ",\"purchaseState\":0}");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", queryResponse);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        return answer;
    }
}
