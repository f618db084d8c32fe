package com.cyvetix.xpstopdf.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

/**
 * What this install owns and knows about itself, kept in the app's SharedPreferences so that both
 * screens and later starts see the same state.
 */
public class PurchaseSettings {

    private static final String PREFERENCES = "purchase_settings";
    private final Context context;
    private final SharedPreferences preferences;

    public PurchaseSettings(Context context) {
        // Kept for the package manager lookup in getInstallSource.
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isLifetimePurchased() {
        // False until a purchase is stored.
        return preferences.getBoolean("lifetime_purchased", false);
    }

    public void setLifetimePurchased(boolean purchased) {
        preferences.edit().putBoolean("lifetime_purchased", purchased).apply();
    }

    public boolean isBusinessExtensionPurchased() {
        return preferences.getBoolean("business_extension_purchased", false);
    }

    public void setBusinessExtensionPurchased(boolean purchased) {
        preferences.edit().putBoolean("business_extension_purchased", purchased).apply();
    }

    /** One id for this install, made on first use and kept. */
    public String getUserId() {
        // Made once and stored, so later calls and later starts return the same id.
        String userId = preferences.getString("user_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString("user_id", userId).apply();
        }
        return userId;
    }

    public String getCountry() {
        // Read from the current default locale on each call and never stored. The value can be
        // empty.
        return Locale.getDefault().getCountry();
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The package that installed this app, empty when the system names none. */
    public String getInstallSource() {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null ? "" : installer;
    }

    public String getLifetimeOfferIndex() {
        // Kept as a string and not checked here. A non-numeric value such as "x" is returned as it
        // is.
        return preferences.getString("lifetime_offer_index", "0");
    }

    public String getBusinessOfferIndex() {
        return preferences.getString("business_offer_index", "0");
    }

    public String getCampaign() {
        // Empty when no campaign is stored.
        return preferences.getString("campaign", "");
    }
}
