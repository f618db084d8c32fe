package com.cyvetix.xpstopdf.model;

import android.content.Context;

import com.cyvetix.xpstopdf.R;

/** The store's SKUs of the two products, and their thank-you messages. */
public class ProductNames {

    private static final String LIFETIME = "com.cyvetix.xpstopdf.lifetime";
    private static final String BUSINESS_EXTENSION = "com.cyvetix.xpstopdf.businessextension";

    /** Offer index 0 is the base SKU, n the numbered variant "_n". */
    public static String getLifetimeSku(int offerIndex) {
        // Offer index 12 gives "com.cyvetix.xpstopdf.lifetime_12".
        return offerIndex == 0 ? LIFETIME : LIFETIME + "_" + offerIndex;
    }

    public static String getBusinessExtensionSku(int offerIndex) {
        return offerIndex == 0 ? BUSINESS_EXTENSION : BUSINESS_EXTENSION + "_" + offerIndex;
    }

    public static String getPurchaseMessage(String sku, Context context) {
        // startsWith matches every variant of the business extension. Every other SKU gets the
        // lifetime message.
        return context.getString(sku.startsWith(BUSINESS_EXTENSION)
                ? R.string.business_extension_purchased : R.string.lifetime_purchased);
    }
}
