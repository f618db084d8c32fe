/*
 * Robolectric tests that drive PurchasesActivity against a StandInStore registered as the bound
 * billing service, then check the views, toasts and log lines the screen produces. Each test fills
 * the store with products and owned SKUs, may write offer indexes into the purchase_settings
 * preferences, registers the store with openStore and starts the screen. start and settle run the
 * main looper and join the IabHelper-query threads until setup, the inventory queries and their
 * posted answers have all finished. Purchases go through buy, which taps an offer card and answers
 * the purchase screen with request code 202. Some tests relaunch the launcher screen to see that
 * ownership and prices were stored.
 */
package com.cyvetix.xpstopdf.activities;

import static com.cyvetix.xpstopdf.activities.SupportedConversionsTest.launch;
import static com.cyvetix.xpstopdf.activities.SupportedConversionsTest.sendNotificationBroadcast;
import static com.cyvetix.xpstopdf.activities.SupportedConversionsTest.shown;
import static com.cyvetix.xpstopdf.activities.SupportedConversionsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.cyvetix.xpstopdf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchasesActivityTest {

    /**
     * These are the SKUs for offer index 0. Other offers append "_n", as the tests' "_12" and
     * "_10" do.
     */
    private static final String LIFETIME = "com.cyvetix.xpstopdf.lifetime";
    private static final String BUSINESS = "com.cyvetix.xpstopdf.businessextension";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty store.
     */
    private final StandInStore store = new StandInStore(context);

    /** Registers the stand-in store as the billing service that the app binds to. */
    private void openStore() {
        // The bind intent must match IabHelper's action and package exactly to reach this store.
        // Tests that skip this call see setup report BILLING_UNAVAILABLE.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", StandInStore.class.getName()), store);
    }

    /** Lets the inventory queries that run on worker threads finish, and their answers reach the screen. */
    private static void settle() throws InterruptedException {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        boolean waited = true;
        // waited starts true so at least one pass runs. The loop ends only when a pass joins no
        // query thread and the main looper is idle. For example: idling delivers the connection,
        // which starts a query; the join waits for it; the next pass delivers the posted result,
        // which may start another query.
        while (waited || !mainLooper.isIdle()) {
            mainLooper.idle();
            waited = false;
            // getAllStackTraces lists only live threads, so a finished query drops out of the list
            // and is not joined again.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("IabHelper-query")) {
                    thread.join();
                    waited = true;
                }
            }
        }
    }

    private Activity start() throws InterruptedException {
        // setup() runs create through resume. The binding and queries it starts only finish inside
        // settle.
        Activity activity = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
        settle();
        return activity;
    }

    private void storeOffers(String lifetimeIndex, String businessIndex) {
        // Written before the screen starts, so its first inventory query asks for these offer
        // variants.
        context.getSharedPreferences("purchase_settings", Context.MODE_PRIVATE).edit()
                .putString("lifetime_offer_index", lifetimeIndex).putString("business_offer_index", businessIndex).apply();
    }

    /** Taps the card and answers the store's purchase screen that it opened. */
    private static void buy(Activity activity, int card, int resultCode, Intent answer) {
        activity.findViewById(card).performClick();
        // 202 is the request code the screen is expected to pass to launchPurchaseFlow. Answering
        // with the same code lets handleActivityResult claim the result.
        assertEquals(202, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(202, resultCode, answer);
    }

    private static Intent bought(String sku) {
        // The JSON holds only productId, which is all Purchase reads. RESPONSE_CODE 0 means the
        // store reports success.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\"}");
    }

    private static List<ShadowLog.LogItem> tracked() {
        // Purchase events are read back from this log tag. Each message carries product= and
        // result= fields.
        return ShadowLog.getLogsForTag("PurchaseTracker");
    }

    @Test
    public void restoresOwnedPurchasesAndThePricesOfTheOfferedVariants() throws Exception {
        // With indexes 12 and 10 the screen should ask for the "_12" and "_10" variants, so the
        // base price of $9.99 should not appear anywhere.
        storeOffers("12", "10");
        store.addProduct(LIFETIME, "$9.99");
        store.addProduct(LIFETIME + "_12", "$1.99");
        store.addProduct(BUSINESS + "_10", "$4.99");
        // The owned SKU is variant "_15", not the offered "_12". The test expects any lifetime
        // variant to count as owning PDF to Word.
        store.markOwned(LIFETIME + "_15");
        openStore();

        Activity activity = start();
        assertTrue(shown(activity, R.id.pdf_to_word_purchase));
        assertFalse(shown(activity, R.id.all_conversinos_purchase));
        assertFalse(shown(activity, R.id.no_purchases_found));
        assertFalse(shown(activity, R.id.pdf_to_word_offer));
        assertEquals("$4.99", text(activity, R.id.all_conversinos_pack_offer_price));
        assertTrue(shown(activity, R.id.estore_textview));

        // The launcher screen reads only the preferences, so this relaunch shows that ownership
        // and the pack price were stored.
        activity = launch().get();
        assertEquals(context.getString(R.string.unlocked_conversion), text(activity, R.id.pdf_to_word_conversion_subtitle));
        assertEquals("$4.99", text(activity, R.id.all_conversinos_pack_offer_price));
    }

    @Test
    public void aFailedQueryShowsTheRestoreFailure() throws Exception {
        // The store answers its queries with code 6. IabHelper passes this non-zero code on with a
        // null inventory, and the screen shows the restore failure toast.
        store.answerQueriesWith(6);
        openStore();
        start();
        assertEquals(context.getString(R.string.restore_purchase_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyingPdfToWordThanksTracksAndOffersThePack() throws Exception {
        store.addProduct(LIFETIME, "$1.99");
        store.addProduct(BUSINESS, "$4.99");
        openStore();
        Activity activity = start();
        assertTrue(shown(activity, R.id.no_purchases_found));
        assertEquals("$1.99", text(activity, R.id.pdf_to_word_offer_price));
        // The pack is not offered until PDF to Word is owned.
        assertFalse(shown(activity, R.id.all_conversinos_pack_offer));

        buy(activity, R.id.pdf_to_word_offer, Activity.RESULT_OK, bought(LIFETIME));
        assertEquals(context.getString(R.string.lifetime_purchased), ShadowToast.getTextOfLatestToast());
        // A completed purchase is tracked with result=1 and product=lifetime.
        assertTrue(tracked().get(0).msg.contains("product=lifetime") && tracked().get(0).msg.contains("result=1"));
        assertTrue(shown(activity, R.id.pdf_to_word_purchase));
        assertFalse(shown(activity, R.id.pdf_to_word_offer));
        assertEquals("$4.99", text(activity, R.id.all_conversinos_pack_offer_price));
    }

    @Test
    public void buyingThePackThanksTracksAndLeavesNothingToOffer() throws Exception {
        store.addProduct(LIFETIME, "$1.99");
        store.addProduct(BUSINESS, "$4.99");
        store.markOwned(LIFETIME);
        openStore();
        Activity activity = start();

        buy(activity, R.id.all_conversinos_pack_offer, Activity.RESULT_OK, bought(BUSINESS));
        assertEquals(context.getString(R.string.business_extension_purchased), ShadowToast.getTextOfLatestToast());
        assertTrue(tracked().get(0).msg.contains("product=extension") && tracked().get(0).msg.contains("result=1"));
        assertTrue(shown(activity, R.id.all_conversinos_purchase));
        assertFalse(shown(activity, R.id.all_conversinos_pack_offer));
        // With both products owned nothing is left to offer, so estore_textview hides as well.
        assertFalse(shown(activity, R.id.estore_textview));
        assertTrue(shown(launch().get(), R.id.all_conversions_labels));
    }

    @Test
    public void purchasesThatDoNotCompleteAreTrackedAsNotBought() throws Exception {
        store.addProduct(LIFETIME, "$1.99");
        openStore();
        Activity activity = start();

        // The three answers map to IABHELPER_USER_CANCELLED, the store's code 6, and
        // IABHELPER_UNKNOWN_PURCHASE_RESPONSE for RESULT_FIRST_USER.
        buy(activity, R.id.pdf_to_word_offer, Activity.RESULT_CANCELED, null);
        buy(activity, R.id.pdf_to_word_offer, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
        buy(activity, R.id.pdf_to_word_offer, Activity.RESULT_FIRST_USER, bought(LIFETIME));
        // A result for another request is not the purchase screen's.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, bought(LIFETIME));

        // There are three events, not four: request code 1 is not 202, so handleActivityResult
        // returns false and that result is not tracked.
        assertEquals(3, tracked().size());
        for (ShadowLog.LogItem event : tracked()) {
            assertTrue(event.msg.contains("result=0"));
        }
        // None of the failed outcomes shows a toast, and the offer card stays.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity, R.id.pdf_to_word_offer));
    }

    @Test
    public void alreadyOwnedIsConfirmedThroughTheInventory() throws Exception {
        store.addProduct(LIFETIME, "$1.99");
        openStore();
        Activity activity = start();

        // The SKU becomes owned only after the screen started, so the card is still offered when
        // it is tapped.
        store.markOwned(LIFETIME);
        activity.findViewById(R.id.pdf_to_word_offer).performClick();
        // The confirmation arrives through a new inventory query on a worker thread, so settle
        // must run before the checks.
        settle();
        assertEquals(context.getString(R.string.lifetime_purchased), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity, R.id.pdf_to_word_purchase));
        // Nothing is tracked, because no purchase screen returned a result.
        assertTrue(tracked().isEmpty());
    }

    @Test
    public void withoutTheStoreATapShowsUnavailableAndSetsUpAgain() throws Exception {
        // Without openStore the setup ends unavailable, so no price loads and the shopping icon
        // shows.
        Activity activity = start();
        assertTrue(shown(activity, R.id.no_purchases_found));
        assertTrue(shown(activity, R.id.pdf_to_word_offer_shopping_icon));

        activity.findViewById(R.id.pdf_to_word_offer).performClick();
        assertEquals(context.getString(R.string.service_unavailable), ShadowToast.getTextOfLatestToast());

        // The store comes back: the setup started by the next tap reaches it and loads the price.
        store.addProduct(LIFETIME, "$1.99");
        openStore();
        // This tap should start setup again, and startSetup's dispose first drops the failed
        // binding.
        activity.findViewById(R.id.pdf_to_word_offer).performClick();
        settle();
        assertEquals("$1.99", text(activity, R.id.pdf_to_word_offer_price));
    }

    @Test
    public void aNonNumericOfferIndexIsReportedAndShowsNoPrice() throws Exception {
        // "x" cannot be read as an offer index. The test expects exactly one report with a
        // NumberFormatException, and no price on the card.
        storeOffers("x", "0");
        store.addProduct(LIFETIME, "$1.99");
        openStore();
        Activity activity = start();
        assertEquals(1, ShadowLog.getLogsForTag("Fabric").size());
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(0).throwable instanceof NumberFormatException);
        assertFalse(shown(activity, R.id.pdf_to_word_offer_price));
        assertTrue(shown(activity, R.id.pdf_to_word_offer_shopping_icon));
    }

    @Test
    public void holdsTheNotificationWhileStartedAndTheUpArrowGoesBack() throws Exception {
        ActivityController<PurchasesActivity> controller = Robolectric.buildActivity(PurchasesActivity.class).setup();
        // While the screen is started, its receiver is expected to turn the ordered broadcast's
        // RESULT_OK into RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, sendNotificationBroadcast());
        controller.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(controller.get().isFinishing());
        // Once the screen is stopped, the code comes back as RESULT_OK, unchanged.
        controller.pause().stop();
        assertEquals(Activity.RESULT_OK, sendNotificationBroadcast());
    }
}
