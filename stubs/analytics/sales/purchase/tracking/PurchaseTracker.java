package analytics.sales.purchase.tracking;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the sales analytics service's purchase tracker, which is not part of this app: each
 * tracked event goes, with all its fields, to the Android log under the tag "PurchaseTracker".
 */
public class PurchaseTracker {

    public PurchaseTracker(Context context) {
    }

    public void trackPurchase(String app, String userId, String country, String language, String product,
                              String installSource, String placement, String code, String result,
                              String lifetimeOfferIndex, String businessOfferIndex, String campaign) {
        Log.i("PurchaseTracker", "app=" + app + " userId=" + userId + " country=" + country + " language=" + language
                + " product=" + product + " installSource=" + installSource + " placement=" + placement
                + " code=" + code + " result=" + result + " lifetimeOfferIndex=" + lifetimeOfferIndex
                + " businessOfferIndex=" + businessOfferIndex + " campaign=" + campaign);
    }
}
