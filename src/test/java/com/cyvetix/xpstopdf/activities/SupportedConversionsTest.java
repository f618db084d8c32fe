/*
 * Robolectric tests of the screen the manifest names as launcher, plus the helpers that
 * PurchasesActivityTest imports: launch, sendNotificationBroadcast, shown and text. Tests change
 * state through PurchaseSettings and PriceCatalog, both backed by SharedPreferences, and call
 * launch again after each change, because a new activity reads the stored ownership and prices
 * when it is set up. Together they check the toolbar, the lock and check marks, which offer card
 * shows a price or a shopping icon, that offer taps open PurchasesActivity, and that the
 * notification is held only while the screen is started.
 */
package com.cyvetix.xpstopdf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.cyvetix.xpstopdf.R;
import com.cyvetix.xpstopdf.model.PriceCatalog;
import com.cyvetix.xpstopdf.model.PurchaseSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SupportedConversionsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the activity that the manifest's launcher names, as the system would. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager's launch intent lets the test follow the manifest instead of naming
        // a class. The same intent is handed to the activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException when the launcher class is not an Activity.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the views reflect stored state on
        // return.
        return Robolectric.buildActivity(screen, launch).setup();
    }

    /** Sends the notification broadcast ordered, as the app's own senders do; gives the code it comes back with. */
    static int sendNotificationBroadcast() {
        // The anonymous receiver can capture only effectively final locals, so it writes the code
        // into this one-element array.
        final int[] resultCode = new int[1];
        // Sent ordered, with permission "com.cyvetix.xpstopdf.PRIVATE" and an initial code of
        // RESULT_OK. Receivers in line may change the code, and the final receiver given here
        // reads whatever is left.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(
                new Intent("com.cyvetix.xpstopdf.ACTION_SHOW_NOTIFICATION"), "com.cyvetix.xpstopdf.PRIVATE",
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        resultCode[0] = getResultCode();
                    }
                }, null, Activity.RESULT_OK, null, null);
        // Idling the main looper delivers the broadcast and runs the final receiver before the
        // code is read.
        shadowOf(Looper.getMainLooper()).idle();
        return resultCode[0];
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Prints the texts and views that are on screen. */
    private static void printScreen(View view, String indent) {
        // A view that is not visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with NO_ID print an empty id. Others print their resource entry name.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String label = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + label);
        // The ViewGroup check sits in the loop condition, so a plain view loops zero times. Each
        // level indents by two more spaces.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printScreen(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void launcherOpensSupportedConversionsWithToolbarAndUpArrow() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) launch().get();
        printScreen(activity.findViewById(android.R.id.content), "");

        assertTrue(activity instanceof SupportedConversions);
        ActionBar actionBar = activity.getSupportActionBar();
        // Masking with all three flags and comparing against two of them requires the up arrow and
        // home to be shown and the title flag to be clear. Options with DISPLAY_SHOW_TITLE set
        // would fail.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME,
                actionBar.getDisplayOptions() & (ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE));
        assertTrue(shown(activity, R.id.toolbar));
    }

    @Test
    public void statusShowsLockedUntilPdfToWordIsOwnedAndLabelsOnlyWithThePack() throws Exception {
        Activity activity = launch().get();
        assertEquals(context.getString(R.string.locked_conversion), text(activity, R.id.pdf_to_word_conversion_subtitle));
        assertTrue(shown(activity, R.id.pdf_to_word_conversion_lock));
        assertTrue(!shown(activity, R.id.pdf_to_word_conversion_check));
        assertTrue(!shown(activity, R.id.all_conversions_labels));

        // The running activity is not refreshed, so launch is called again to read the new state.
        new PurchaseSettings(context).setLifetimePurchased(true);
        activity = launch().get();
        assertEquals(context.getString(R.string.unlocked_conversion), text(activity, R.id.pdf_to_word_conversion_subtitle));
        assertTrue(shown(activity, R.id.pdf_to_word_conversion_check));
        assertTrue(!shown(activity, R.id.pdf_to_word_conversion_lock));
        assertTrue(!shown(activity, R.id.all_conversions_labels));

        new PurchaseSettings(context).setBusinessExtensionPurchased(true);
        // The conversion labels appear only once the pack is owned.
        assertTrue(shown(launch().get(), R.id.all_conversions_labels));
    }

    @Test
    public void offersPdfToWordThenThePackWithTheStoredPriceOrTheShoppingIcon() throws Exception {
        Activity activity = launch().get();
        assertTrue(shown(activity, R.id.pdf_to_word_offer));
        // With no stored price, the card shows the shopping icon instead of a price.
        assertTrue(shown(activity, R.id.pdf_to_word_offer_shopping_icon));
        assertTrue(!shown(activity, R.id.pdf_to_word_offer_price));
        assertTrue(!shown(activity, R.id.all_conversinos_pack_offer));

        activity.findViewById(R.id.pdf_to_word_offer).performClick();
        // getNextStartedActivity reads the intent Robolectric recorded for the tap.
        assertEquals(PurchasesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The price stored in PriceCatalog replaces the shopping icon on the next launch.
        PriceCatalog.getInstance(context).setLifetimePrice("$2.99");
        activity = launch().get();
        assertEquals("$2.99", text(activity, R.id.pdf_to_word_offer_price));
        assertTrue(!shown(activity, R.id.pdf_to_word_offer_shopping_icon));

        new PurchaseSettings(context).setLifetimePurchased(true);
        activity = launch().get();
        assertTrue(!shown(activity, R.id.pdf_to_word_offer));
        // Once PDF to Word is owned, its card hides and the pack card takes its place.
        assertTrue(shown(activity, R.id.all_conversinos_pack_offer));
        assertTrue(shown(activity, R.id.all_conversinos_pack_offer_shopping_icon));
        activity.findViewById(R.id.all_conversinos_pack_offer).performClick();
        assertEquals(PurchasesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PriceCatalog.getInstance(context).setBusinessExtensionPrice("$4.99");
        assertEquals("$4.99", text(launch().get(), R.id.all_conversinos_pack_offer_price));

        new PurchaseSettings(context).setBusinessExtensionPurchased(true);
        activity = launch().get();
        // With both products owned, neither card is offered.
        assertTrue(!shown(activity, R.id.pdf_to_word_offer));
        assertTrue(!shown(activity, R.id.all_conversinos_pack_offer));
    }

    @Test
    public void holdsTheNotificationWhileStartedOnly() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        assertEquals(Activity.RESULT_CANCELED, sendNotificationBroadcast());
        controller.pause().stop();
        assertEquals(Activity.RESULT_OK, sendNotificationBroadcast());
    }

    @Test
    public void upArrowFinishesTheScreenAndTheMenuIsEmpty() throws Exception {
        Activity activity = launch().get();
        RoboMenu menu = new RoboMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        // The menu inflates nothing, yet onCreateOptionsMenu still returns true.
        assertEquals(0, menu.size());
        // The home item, the up arrow, finishes the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
