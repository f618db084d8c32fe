/*
 * Shows which of two in-app products, a lifetime unlock and a business extension, the user owns,
 * offers the ones still missing, and runs the store billing flow behind them. onCreate binds
 * views, creates PurchaseSettings, starts billing setup and draws the screen from the stored
 * flags. Once setup succeeds, an inventory query over every known SKU variant fills the
 * PriceCatalog prices, rewrites both purchased flags and redraws. Tapping an offer card starts a
 * purchase flow whose listener reports the outcome to PurchaseTracker, sets the matching flag and
 * redraws. PurchaseSettings, PriceCatalog and billingHelper are the shared state these callbacks
 * read and write, and refreshOfferViews is where every visibility on the screen is derived from
 * them.
 */
package com.cyvetix.xpstopdf.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import analytics.sales.purchase.tracking.PurchaseTracker;

import com.cyvetix.xpstopdf.R;
import com.cyvetix.xpstopdf.iab.IabHelper;
import com.cyvetix.xpstopdf.iab.IabResult;
import com.cyvetix.xpstopdf.iab.Inventory;
import com.cyvetix.xpstopdf.iab.Purchase;
import com.cyvetix.xpstopdf.iab.SkuDetails;
import com.cyvetix.xpstopdf.model.PriceCatalog;
import com.cyvetix.xpstopdf.model.ProductNames;
import com.cyvetix.xpstopdf.model.PurchaseSettings;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class PurchasesActivity extends AppCompatActivity {

    /**
     * Persisted purchase flags and the user attributes sent with each tracking event; assigned in
     * onCreate before setUpBilling and refreshOfferViews, both of which read it.
     */
    private PurchaseSettings purchaseSettings;
    private LinearLayout pdfToWordPurchaseLayout, allConversionsPurchaseLayout, noPurchasesLayout;
    private CardView allConversionsOfferCard, pdfToWordOfferCard;
    private ImageView allConversionsShoppingIcon, pdfToWordShoppingIcon;
    private TextView allConversionsPrice, pdfToWordPrice, estoreTextView;
    /**
     * Shared inventory callback. It is assigned at the end of setUpBilling, and the setup
     * callbacks read this field when they fire, not when they are registered.
     */
    private IabHelper.QueryInventoryListener queryInventoryListener;
    private IabHelper billingHelper;
    private IabHelper.OnSetupFinishedListener setupFinishedListener;
    private IabHelper.OnPurchaseFinishedListener lifetimePurchaseListener;
    private IabHelper.OnPurchaseFinishedListener businessPurchaseListener;
    /**
     * Filled by the inventory query for the SKUs picked by the stored offer indexes. The offer
     * cards launch purchases with their getSku(), so a tap made before the query has filled them
     * fails inside the click handler's try and shows the service-unavailable toast.
     */
    private SkuDetails lifetimeSkuDetails, businessSkuDetails;
    /**
     * Every SKU passed to an inventory query; setUpBilling replaces this list with the full set of
     * variants.
     */
    ArrayList<String> productSkus = new ArrayList<>();
    /**
     * Registered only between onStart and onStop. While registered, it answers the notification
     * broadcast by setting the ordered-broadcast result code to RESULT_CANCELED, which later
     * receivers of the same broadcast see.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    /**
     * A purchase flow's result comes back here. The helper returns true for results it consumes,
     * and only the others reach the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crashlytics is set up first because every later catch block reports through
        // Crashlytics.logException.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_purchases_sales);

        bindViews();

        // set up purchase settings
        purchaseSettings = new PurchaseSettings(this);

        // Billing setup is asynchronous, so this returns before prices or ownership are known.
        setUpBilling();
        // First draw uses only the flags stored by earlier runs. The inventory listener redraws
        // once the store answers.
        refreshOfferViews();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // set up action bar
        if (getSupportActionBar() != null) {
            // Shows the up arrow; its android.R.id.home click is turned into a back press in
            // onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Disposal errors are logged rather than thrown. The helper is then nulled so that
     * confirmOwnedPurchase and the offer-card taps see null and skip billing calls.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (billingHelper != null) {
                billingHelper.dispose();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        billingHelper = null;
    }

    /**
     * Returns true without inflating anything, so the options menu is shown with no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar's up arrow behaves like the back button, and the call still falls through to
        // the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.cyvetix.xpstopdf.ACTION_SHOW_NOTIFICATION");

        // Passing a permission means only senders holding that permission can deliver this action
        // to the receiver.
        registerReceiver(notificationReceiver, filter, "com.cyvetix.xpstopdf.PRIVATE", null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so the receiver is active only while the
        // activity is visible.
        unregisterReceiver(notificationReceiver);
    }

    /**
     * Builds the SKU list, creates the billing helper, starts setup, and creates the purchase,
     * setup and inventory listeners that the rest of the class uses.
     */
    private void setUpBilling() {

        // 2 base SKUs, 6 lettered or push variants, 15 numbered lifetime and 10 numbered business
        // SKUs, 33 in all.
        productSkus = new ArrayList<>();

        productSkus.add("com.cyvetix.xpstopdf.lifetime");
        productSkus.add("com.cyvetix.xpstopdf.businessextension");
        // suffixed variants
        productSkus.add("com.cyvetix.xpstopdf.lifetime_a");
        productSkus.add("com.cyvetix.xpstopdf.lifetime_b");
        productSkus.add("com.cyvetix.xpstopdf.lifetime_push");
        productSkus.add("com.cyvetix.xpstopdf.businessextension_a");
        productSkus.add("com.cyvetix.xpstopdf.businessextension_b");
        productSkus.add("com.cyvetix.xpstopdf.businessextension_push");

        // numbered variants _1... _n
        for (int l = 1; l < 16; l++){
            productSkus.add("com.cyvetix.xpstopdf.lifetime_" + l);
        }
        // Runs bi from 1 to 10, matching businessextension_1 through businessextension_10.
        for (int bi = 1; bi < 11; bi++){
            productSkus.add("com.cyvetix.xpstopdf.businessextension_" + bi);
        }

        String live = "BASE64_PUBLIC_KEY_PLACEHOLDER";
        // Built on the application context rather than the activity.
        billingHelper = new IabHelper(getApplicationContext(), live);

        try {
            // On a successful setup, queries the inventory with details (true) for every SKU. If
            // setup fails, nothing is queried and the screen keeps the stored flags. An exception
            // thrown by either call is logged, not rethrown.
            billingHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        try {
                            billingHelper.queryInventoryAsync(true, productSkus, queryInventoryListener);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // Callback for when a purchase is finished
        lifetimePurchaseListener = new IabHelper.OnPurchaseFinishedListener() {

            @Override
            public void onPurchaseFinished(IabResult result, Purchase purchase) {

                // A new tracker is made per result. code is the PriceCatalog entry count as text,
                // so 3 entries are sent as "3".
                PurchaseTracker tracker = new PurchaseTracker(PurchasesActivity.this);
                String code = String.valueOf(PriceCatalog.getInstance(PurchasesActivity.this).getEntries().size());

                // Response 7 is not tracked. confirmOwnedPurchase re-queries the store instead.
                // Both other failure branches send the lifetime event with outcome "0".
                if (result.isFailure()) {
                    if (result.getResponse() == 7) { //already owned, confirmed through the inventory
                        confirmOwnedPurchase(true);
                    }
                    else if (result.getResponse() == -1005) {
                        tracker.trackPurchase("XPStoPDF", purchaseSettings.getUserId(), purchaseSettings.getCountry(), purchaseSettings.getLanguage(), "lifetime", purchaseSettings.getInstallSource(), "optionsMenuOffer", code, "0", purchaseSettings.getLifetimeOfferIndex(), purchaseSettings.getBusinessOfferIndex(), purchaseSettings.getCampaign());
                    }
                    else {
                        tracker.trackPurchase("XPStoPDF", purchaseSettings.getUserId(), purchaseSettings.getCountry(), purchaseSettings.getLanguage(), "lifetime", purchaseSettings.getInstallSource(), "optionsMenuOffer", code, "0", purchaseSettings.getLifetimeOfferIndex(), purchaseSettings.getBusinessOfferIndex(), purchaseSettings.getCampaign());
                    }
                } else if (purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime")||purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_push")||purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_a")||purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_b")||
                        purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_1")||purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_2")||purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_3")||purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_4")||
                        purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_5")||purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_6")||purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_7")||purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_8")||
                        purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_9")||purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_10")||purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_11")||purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_12")||
                        purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_13")||purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_14")||purchase.getSku().equals("com.cyvetix.xpstopdf.lifetime_15")) {
                    // Success counts only for one of the 19 lifetime SKUs (base, _push, _a, _b, _1
                    // to _15) and is tracked with outcome "1". The toast uses the base SKU's
                    // message whichever variant was bought.
                    tracker.trackPurchase("XPStoPDF", purchaseSettings.getUserId(), purchaseSettings.getCountry(), purchaseSettings.getLanguage(), "lifetime", purchaseSettings.getInstallSource(), "optionsMenuOffer", code, "1", purchaseSettings.getLifetimeOfferIndex(), purchaseSettings.getBusinessOfferIndex(), purchaseSettings.getCampaign());
                    Toast.makeText(PurchasesActivity.this, ProductNames.getPurchaseMessage("com.cyvetix.xpstopdf.lifetime", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                    // The flag is persisted before the redraw, so refreshOfferViews hides the
                    // lifetime card and shows the business offer.
                    purchaseSettings.setLifetimePurchased(true);
                    refreshOfferViews();
                } else {
                    // A successful result for a SKU outside that list is tracked as outcome "0"
                    // and leaves the flag unchanged.
                    tracker.trackPurchase("XPStoPDF", purchaseSettings.getUserId(), purchaseSettings.getCountry(), purchaseSettings.getLanguage(), "lifetime", purchaseSettings.getInstallSource(), "optionsMenuOffer", code, "0", purchaseSettings.getLifetimeOfferIndex(), purchaseSettings.getBusinessOfferIndex(), purchaseSettings.getCampaign());
                }
            }
        };
        // Callback for when a purchase is finished
        businessPurchaseListener = new IabHelper.OnPurchaseFinishedListener() {

            @Override
            public void onPurchaseFinished(IabResult result, Purchase purchase) {

                // Mirrors the lifetime listener, but sends "extension" as the product and accepts
                // the 14 business SKUs (base, _push, _a, _b, _1 to _10).
                PurchaseTracker tracker = new PurchaseTracker(PurchasesActivity.this);
                String code = String.valueOf(PriceCatalog.getInstance(PurchasesActivity.this).getEntries().size());

                if (result.isFailure()) {
                    if (result.getResponse() == 7) { //already owned, confirmed through the inventory
                        // false makes confirmOwnedPurchase test and announce the business
                        // extension instead of the lifetime product.
                        confirmOwnedPurchase(false);
                    } else if (result.getResponse() == -1005) {
                        tracker.trackPurchase("XPStoPDF", purchaseSettings.getUserId(), purchaseSettings.getCountry(), purchaseSettings.getLanguage(), "extension", purchaseSettings.getInstallSource(), "optionsMenuOffer", code, "0", purchaseSettings.getLifetimeOfferIndex(), purchaseSettings.getBusinessOfferIndex(), purchaseSettings.getCampaign());
                    } else {
                        tracker.trackPurchase("XPStoPDF", purchaseSettings.getUserId(), purchaseSettings.getCountry(), purchaseSettings.getLanguage(), "extension", purchaseSettings.getInstallSource(), "optionsMenuOffer", code, "0", purchaseSettings.getLifetimeOfferIndex(), purchaseSettings.getBusinessOfferIndex(), purchaseSettings.getCampaign());
                    }
                } else if (purchase.getSku().equals("com.cyvetix.xpstopdf.businessextension")||purchase.getSku().equals("com.cyvetix.xpstopdf.businessextension_push")||purchase.getSku().equals("com.cyvetix.xpstopdf.businessextension_a")||purchase.getSku().equals("com.cyvetix.xpstopdf.businessextension_b")||
                        purchase.getSku().equals("com.cyvetix.xpstopdf.businessextension_1")||purchase.getSku().equals("com.cyvetix.xpstopdf.businessextension_2")||purchase.getSku().equals("com.cyvetix.xpstopdf.businessextension_3")||purchase.getSku().equals("com.cyvetix.xpstopdf.businessextension_4")||
                        purchase.getSku().equals("com.cyvetix.xpstopdf.businessextension_5")||purchase.getSku().equals("com.cyvetix.xpstopdf.businessextension_6")||purchase.getSku().equals("com.cyvetix.xpstopdf.businessextension_7")||purchase.getSku().equals("com.cyvetix.xpstopdf.businessextension_8")||
                        purchase.getSku().equals("com.cyvetix.xpstopdf.businessextension_9")||purchase.getSku().equals("com.cyvetix.xpstopdf.businessextension_10")){
                    // Tracked as outcome "1"; the toast uses the base business SKU's message for
                    // any variant.
                    tracker.trackPurchase("XPStoPDF", purchaseSettings.getUserId(), purchaseSettings.getCountry(), purchaseSettings.getLanguage(), "extension", purchaseSettings.getInstallSource(), "optionsMenuOffer", code, "1", purchaseSettings.getLifetimeOfferIndex(), purchaseSettings.getBusinessOfferIndex(), purchaseSettings.getCampaign());
                    Toast.makeText(PurchasesActivity.this, ProductNames.getPurchaseMessage("com.cyvetix.xpstopdf.businessextension", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                    purchaseSettings.setBusinessExtensionPurchased(true);
                    refreshOfferViews();
                } else {
                    // A successful result for a SKU outside the business list is tracked as
                    // outcome "0" and sets nothing.
                    tracker.trackPurchase("XPStoPDF", purchaseSettings.getUserId(), purchaseSettings.getCountry(), purchaseSettings.getLanguage(), "extension", purchaseSettings.getInstallSource(), "optionsMenuOffer", code, "0", purchaseSettings.getLifetimeOfferIndex(), purchaseSettings.getBusinessOfferIndex(), purchaseSettings.getCampaign());
                }
            }
        };

        // Listener that queries the owned items once setup succeeds
        setupFinishedListener = new IabHelper.OnSetupFinishedListener() {
            // Given to startSetup when an offer card is tapped before setup is done, so a later
            // successful setup also loads prices and ownership.
            @Override
            public void onSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        billingHelper.queryInventoryAsync(true, productSkus, queryInventoryListener);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        };

        // Listener that's called when we finish querying the items we own
        queryInventoryListener = new IabHelper.QueryInventoryListener() {

            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {

                // Prices are set before ownership. The stored offer index is parsed as an integer,
                // so "3" selects getLifetimeSku(3). A non-numeric index, or a SKU missing from the
                // inventory, throws; the exception is logged, and the business price is then
                // skipped too because both share one try.
                if (inv != null) {
                    try {

                        String lifetimeSku = ProductNames.getLifetimeSku(Integer.parseInt(purchaseSettings.getLifetimeOfferIndex()));
                        lifetimeSkuDetails = inv.getSkuDetails(lifetimeSku);
                        PriceCatalog.getInstance(PurchasesActivity.this).setLifetimePrice(lifetimeSkuDetails.getPrice());
                        String businessSku = ProductNames.getBusinessExtensionSku(Integer.parseInt(purchaseSettings.getBusinessOfferIndex()));
                        businessSkuDetails = inv.getSkuDetails(businessSku);
                        PriceCatalog.getInstance(PurchasesActivity.this).setBusinessExtensionPrice(businessSkuDetails.getPrice());
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                // The toast is posted through a main-looper Handler so it is shown on the UI
                // thread whichever thread delivers the callback. On failure the stored flags are
                // left as they were.
                if (result.isFailure()) {

                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PurchasesActivity.this, getString(R.string.restore_purchase_fail),Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Ownership of any of the 19 lifetime SKUs sets the flag. Otherwise it is
                    // cleared, so the store's answer overwrites a stored true.
                    if (inv.hasPurchase("com.cyvetix.xpstopdf.lifetime")||inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_a")||inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_b")||
                            inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_push")||inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_1")||inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_2")||inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_3")||
                            inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_4")||inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_5")||inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_6")||inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_7")||
                            inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_8")||inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_9")||inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_10")||inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_11")||
                            inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_12")||inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_13")||inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_14")||inv.hasPurchase("com.cyvetix.xpstopdf.lifetime_15"))
                        purchaseSettings.setLifetimePurchased(true);
                    else
                        purchaseSettings.setLifetimePurchased(false);

                    // Same rule for the 14 business SKUs: any one owned sets the flag, none owned
                    // clears it.
                    if (inv.hasPurchase("com.cyvetix.xpstopdf.businessextension")||inv.hasPurchase("com.cyvetix.xpstopdf.businessextension_a")||inv.hasPurchase("com.cyvetix.xpstopdf.businessextension_b")||
                            inv.hasPurchase("com.cyvetix.xpstopdf.businessextension_push")||inv.hasPurchase("com.cyvetix.xpstopdf.businessextension_1")||inv.hasPurchase("com.cyvetix.xpstopdf.businessextension_2")||
                            inv.hasPurchase("com.cyvetix.xpstopdf.businessextension_3")||inv.hasPurchase("com.cyvetix.xpstopdf.businessextension_4")||inv.hasPurchase("com.cyvetix.xpstopdf.businessextension_5")||
                            inv.hasPurchase("com.cyvetix.xpstopdf.businessextension_6")||inv.hasPurchase("com.cyvetix.xpstopdf.businessextension_7")||inv.hasPurchase("com.cyvetix.xpstopdf.businessextension_8")||
                            inv.hasPurchase("com.cyvetix.xpstopdf.businessextension_9")||inv.hasPurchase("com.cyvetix.xpstopdf.businessextension_10"))
                        purchaseSettings.setBusinessExtensionPurchased(true);
                    else
                        purchaseSettings.setBusinessExtensionPurchased(false);

                    // Views are refreshed once the flags match the store's purchases.
                    refreshOfferViews();
                }
            }
        };
    }

    /**
     * Confirms a purchase the store reported as already owned. It re-queries the inventory and
     * reuses the shared listener to update prices and flags. It returns quietly once onDestroy has
     * nulled the helper.
     */
    private void confirmOwnedPurchase(final boolean lifetime) {
        if (billingHelper == null) {
            return;
        }
        try {
            billingHelper.queryInventoryAsync(true, productSkus, new IabHelper.QueryInventoryListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    // Runs first so the flag read on the next line reflects this query rather than
                    // the stored value.
                    queryInventoryListener.onQueryInventoryFinished(result, inv);
                    boolean owned = lifetime ? purchaseSettings.isLifetimePurchased() : purchaseSettings.isBusinessExtensionPurchased();
                    // The toast appears only when the query succeeded and the product is now
                    // recorded as owned. A failed query leaves the stored flags and shows the
                    // failure toast from the shared listener.
                    if (result.isSuccess() && owned) {
                        String sku = lifetime ? "com.cyvetix.xpstopdf.lifetime" : "com.cyvetix.xpstopdf.businessextension";
                        Toast.makeText(PurchasesActivity.this, ProductNames.getPurchaseMessage(sku, PurchasesActivity.this), Toast.LENGTH_LONG).show();
                    }
                    // Redraws on every outcome, including a failed query.
                    refreshOfferViews();
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Looks up every view that refreshOfferViews touches, using the ids as the layout spells them.
     */
    private void bindViews() {
        noPurchasesLayout = findViewById(R.id.no_purchases_found);
        pdfToWordPurchaseLayout = findViewById(R.id.pdf_to_word_purchase);
        allConversionsPurchaseLayout = findViewById(R.id.all_conversinos_purchase);
        allConversionsOfferCard = findViewById(R.id.all_conversinos_pack_offer);
        pdfToWordOfferCard = findViewById(R.id.pdf_to_word_offer);
        allConversionsShoppingIcon = findViewById(R.id.all_conversinos_pack_offer_shopping_icon);
        pdfToWordShoppingIcon = findViewById(R.id.pdf_to_word_offer_shopping_icon);
        allConversionsPrice = findViewById(R.id.all_conversinos_pack_offer_price);
        pdfToWordPrice = findViewById(R.id.pdf_to_word_offer_price);
        estoreTextView = findViewById(R.id.estore_textview);
    }

    /**
     * Derives the whole screen from the two flags and the cached prices. Neither owned: the empty
     * notice and lifetime card are shown. Lifetime only: the lifetime row and the business card
     * are shown. Business only: the business row and the lifetime card are shown. Both: both rows
     * are shown and every card and the store text are hidden.
     */
    public void refreshOfferViews() {
        // Purchase layout
        if (purchaseSettings.isBusinessExtensionPurchased()||purchaseSettings.isLifetimePurchased()) {
            // The two purchase rows are toggled only in this branch. When nothing is owned they
            // keep whatever visibility they already had.
            noPurchasesLayout.setVisibility(View.GONE);
            if (purchaseSettings.isLifetimePurchased())
                pdfToWordPurchaseLayout.setVisibility(View.VISIBLE);
            else
                pdfToWordPurchaseLayout.setVisibility(View.GONE);
            if (purchaseSettings.isBusinessExtensionPurchased())
                allConversionsPurchaseLayout.setVisibility(View.VISIBLE);
            else
                allConversionsPurchaseLayout.setVisibility(View.GONE);
        } else {
            noPurchasesLayout.setVisibility(View.VISIBLE);
        }

        // Offer cards
        if (!purchaseSettings.isLifetimePurchased()) {
            pdfToWordOfferCard.setVisibility(View.VISIBLE);
            // The price stays null until the inventory query stores it, and the shopping icon is
            // shown until then.
            if (PriceCatalog.getInstance(PurchasesActivity.this).getLifetimePrice() != null) {
                pdfToWordPrice.setVisibility(View.VISIBLE);
                pdfToWordPrice.setText(PriceCatalog.getInstance(PurchasesActivity.this).getLifetimePrice());
            }
            else {
                pdfToWordShoppingIcon.setVisibility(View.VISIBLE);
            }
            // A fresh listener replaces the previous one on each refresh, so it always uses the
            // current helper field.
            pdfToWordOfferCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // If setup is not done, the tap restarts setup and reports the service as
                        // unavailable; the user must tap again once setup succeeds. Request code
                        // 202 travels back through onActivityResult to the helper.
                        if (billingHelper != null && billingHelper.setupDone) {
                            billingHelper.launchPurchaseFlow(PurchasesActivity.this, lifetimeSkuDetails.getSku(),
                                    202, lifetimePurchaseListener, null);
                        } else {
                            if (billingHelper != null) {
                                billingHelper.startSetup(setupFinishedListener);
                            }
                            Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            pdfToWordOfferCard.setVisibility(View.GONE);
            estoreTextView.setVisibility(View.VISIBLE);
        }
        // Offer cards
        if (!purchaseSettings.isBusinessExtensionPurchased() && purchaseSettings.isLifetimePurchased()) {
            allConversionsOfferCard.setVisibility(View.VISIBLE);
            estoreTextView.setVisibility(View.VISIBLE);
            // Same rule as the lifetime card: the price once cached, the shopping icon before
            // that.
            if (PriceCatalog.getInstance(PurchasesActivity.this).getBusinessExtensionPrice() != null) {
                allConversionsPrice.setVisibility(View.VISIBLE);
                allConversionsPrice.setText(PriceCatalog.getInstance(PurchasesActivity.this).getBusinessExtensionPrice());
            }
            else {
                allConversionsShoppingIcon.setVisibility(View.VISIBLE);
            }
            // The same retry rule as the lifetime card, except a successful purchase is handled by
            // businessPurchaseListener.
            allConversionsOfferCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (billingHelper != null && billingHelper.setupDone) {
                            billingHelper.launchPurchaseFlow(PurchasesActivity.this, businessSkuDetails.getSku(),
                                    202, businessPurchaseListener, null);
                        } else {
                            if (billingHelper != null) {
                                billingHelper.startSetup(setupFinishedListener);
                            }
                            Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        // Owning the business extension hides its card even if this refresh showed it earlier.
        if (purchaseSettings.isBusinessExtensionPurchased()) {
            allConversionsOfferCard.setVisibility(View.GONE);
            estoreTextView.setVisibility(View.VISIBLE);
        }
        // This last check decides the store text: it is hidden only when both products are owned,
        // overriding every earlier setting in this method.
        if(purchaseSettings.isBusinessExtensionPurchased() && purchaseSettings.isLifetimePurchased()){
            estoreTextView.setVisibility(View.GONE);
            allConversionsOfferCard.setVisibility(View.GONE);
            pdfToWordOfferCard.setVisibility(View.GONE);
        }
        else{
            estoreTextView.setVisibility(View.VISIBLE);
        }
    }
}
