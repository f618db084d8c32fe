package com.cyvetix.xpstopdf.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The prices the store last gave, kept in the app's SharedPreferences so that a price fetched on
 * the purchases screen shows on the other screen and after a restart. The system keeps one
 * SharedPreferences per file, so every catalog handed out reads and writes the same prices.
 */
public class PriceCatalog {

    private final SharedPreferences preferences;

    private PriceCatalog(Context context) {
        preferences = context.getSharedPreferences("price_catalog", Context.MODE_PRIVATE);
    }

    public static PriceCatalog getInstance(Context context) {
        return new PriceCatalog(context);
    }

    /** The price entries loaded so far. */
    public Map<String, ?> getEntries() {
        // The map that getAll returns must not be modified.
        return preferences.getAll();
    }

    /** Null while the store has given no price. */
    public String getLifetimePrice() {
        // Read by both screens. The purchases screen writes it after a successful query.
        return preferences.getString("lifetime", null);
    }

    public void setLifetimePrice(String price) {
        // apply updates the in-memory prefs at once and writes to disk later, so a read right
        // after sees the new price.
        preferences.edit().putString("lifetime", price).apply();
    }

    /** Null while the store has given no price. */
    public String getBusinessExtensionPrice() {
        return preferences.getString("business_extension", null);
    }

    public void setBusinessExtensionPrice(String price) {
        preferences.edit().putString("business_extension", price).apply();
    }
}
