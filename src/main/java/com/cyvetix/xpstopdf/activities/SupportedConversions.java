/*
 * Shows which document conversions are unlocked and offers the matching purchases, based on
 * purchase flags and store prices. onCreate binds the views and creates the PurchaseSettings, and
 * onStart then calls refreshOffers. onStart also registers a notification receiver, and onStop
 * unregisters it, so the receiver is active only while the screen is visible. Each offer card
 * opens PurchasesActivity.
 */
package com.cyvetix.xpstopdf.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.cyvetix.xpstopdf.R;
import com.cyvetix.xpstopdf.model.PriceCatalog;
import com.cyvetix.xpstopdf.model.PurchaseSettings;

public class SupportedConversions extends AppCompatActivity {

    private ImageView pdfToWordCheck;
    private ImageView pdfToWordLock;
    private TextView pdfToWordSubtitle;
    private PurchaseSettings purchaseStatus;

    private CardView pdfToWordOffer;
    private CardView packOffer;
    private TextView pdfToWordOfferPrice;
    private ImageView pdfToWordShoppingIcon;
    private TextView packOfferPrice;
    private ImageView packShoppingIcon;
    private LinearLayout allConversionsLabels;


    /**
     * While registered, this receiver marks any ordered broadcast of the notification action with
     * RESULT_CANCELED, and later receivers and the sender's result receiver see that code.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    /**
     * Relies on onCreate having bound every view and created purchaseStatus, which holds because
     * it is only called from onStart. It sets visibility and click targets but never clears a
     * price label or shopping icon it made visible earlier.
     */
    public void refreshOffers()
    {
        // The two offers are shown in sequence: the lifetime offer while lifetime is not owned,
        // and the pack offer only once lifetime is owned. While lifetime is unowned, this branch
        // leaves the pack card's visibility untouched, so it keeps whatever state the layout gave
        // it.
        if(!purchaseStatus.isLifetimePurchased())
        {
            pdfToWordOffer.setVisibility(View.VISIBLE);
            pdfToWordOffer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SupportedConversions.this, PurchasesActivity.class));
                }
            });
            // A null price means no store price is available for this item, so the shopping icon
            // is shown in place of a price label.
            if(PriceCatalog.getInstance(this).getLifetimePrice()!=null)
            {
                pdfToWordOfferPrice.setVisibility(View.VISIBLE);
                pdfToWordOfferPrice.setText(PriceCatalog.getInstance(this).getLifetimePrice());
            }else
            {
                pdfToWordShoppingIcon.setVisibility(View.VISIBLE);
            }
        }else
        {
            pdfToWordOffer.setVisibility(View.GONE);

            // Example: with lifetime owned and the business extension not owned, the lifetime card
            // is hidden and the pack card is shown, with a price or an icon.
            if(!purchaseStatus.isBusinessExtensionPurchased())
            {
                packOffer.setVisibility(View.VISIBLE);
                packOffer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(SupportedConversions.this, PurchasesActivity.class));
                    }
                });
                if(PriceCatalog.getInstance(this).getBusinessExtensionPrice()!=null)
                {
                    packOfferPrice.setVisibility(View.VISIBLE);
                    packOfferPrice.setText(PriceCatalog.getInstance(this).getBusinessExtensionPrice());
                }else
                {
                    packShoppingIcon.setVisibility(View.VISIBLE);
                }
            }else
            {
                packOffer.setVisibility(View.GONE);
            }
        }

        // The lock and check icons are set to opposite visibilities from the same flag, so exactly
        // one of them shows.
        if(purchaseStatus.isLifetimePurchased())
        {
            pdfToWordSubtitle.setText(getString(R.string.unlocked_conversion));
            pdfToWordCheck.setVisibility(View.VISIBLE);
            pdfToWordLock.setVisibility(View.GONE);
        }else
        {
            pdfToWordSubtitle.setText(getString(R.string.locked_conversion));
            pdfToWordCheck.setVisibility(View.GONE);
            pdfToWordLock.setVisibility(View.VISIBLE);
        }

        // The labels for the extra conversions appear only when the business extension is owned,
        // whether or not lifetime is owned.
        if(purchaseStatus.isBusinessExtensionPurchased())
            allConversionsLabels.setVisibility(View.VISIBLE);
        else
            allConversionsLabels.setVisibility(View.GONE);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supported_conversions);
        pdfToWordCheck = findViewById(R.id.pdf_to_word_conversion_check);
        pdfToWordLock = findViewById(R.id.pdf_to_word_conversion_lock);
        pdfToWordSubtitle = findViewById(R.id.pdf_to_word_conversion_subtitle);

        packOffer = findViewById(R.id.all_conversinos_pack_offer);
        pdfToWordOffer = findViewById(R.id.pdf_to_word_offer);
        pdfToWordOfferPrice = findViewById(R.id.pdf_to_word_offer_price);
        pdfToWordShoppingIcon = findViewById(R.id.pdf_to_word_offer_shopping_icon);
        packOfferPrice = findViewById(R.id.all_conversinos_pack_offer_price);
        packShoppingIcon = findViewById(R.id.all_conversinos_pack_offer_shopping_icon);
        allConversionsLabels = findViewById(R.id.all_conversions_labels);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // Built after the views are bound and before onStart, which reads it.
        purchaseStatus = new PurchaseSettings(SupportedConversions.this);
    }


  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {

    // No menu items are inflated. Returning true still lets the menu be displayed, and the
    // toolbar's up button works without any items.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {

    // The up arrow enabled in onCreate arrives as android.R.id.home and is treated like the back
    // button. The item is still passed to the superclass afterward.
    if (item.getItemId() == android.R.id.home)
    {
      onBackPressed();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onStart() {
      super.onStart();
      IntentFilter filter = new IntentFilter("com.cyvetix.xpstopdf.ACTION_SHOW_NOTIFICATION");
      // The receiver is registered with a permission, so only senders holding
      // "com.cyvetix.xpstopdf.PRIVATE" can deliver this action; registering in onStart pairs
      // with unregistering in onStop.
      registerReceiver(notificationReceiver, filter, "com.cyvetix.xpstopdf.PRIVATE", null);
      // Runs on every start, so offers and lock states are redrawn when the screen becomes visible
      // again, for example after returning from PurchasesActivity.
      refreshOffers();
  }

  @Override
  public void onStop() {
      super.onStop();
      // Pairs with the registration in onStart. Without this call, the next onStart would register
      // the same receiver again while it is still registered.
      unregisterReceiver(notificationReceiver);
  }
}
