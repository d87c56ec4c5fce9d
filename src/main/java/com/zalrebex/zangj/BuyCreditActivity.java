/*
 * Shows the store's credit packs as a list and starts a purchase for the one tapped. onCreate
 * builds the list over the shared items field, sets up billing and, once setup succeeds, queries
 * the four pack ids, then adds their details to items and refreshes the adapter. The adapter calls
 * onButtonClick, which runs the store's purchase flow. On success it broadcasts a balance request
 * and closes the screen. The billing helper lives from onCreate until onDestroy disposes it.
 */
package com.zalrebex.zangj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.zalrebex.zangj.adapter.BuyCreditAdapter;
import com.zalrebex.zangj.billing.utils.IabHelper;
import com.zalrebex.zangj.billing.utils.IabResult;
import com.zalrebex.zangj.billing.utils.Inventory;
import com.zalrebex.zangj.billing.utils.Purchase;
import com.zalrebex.zangj.billing.utils.SkuDetails;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Credit packs from the store, one price button each. A purchase that the store makes is credited
 * by HomeActivity, which validates owned purchases with the server and consumes them.
 */
public class BuyCreditActivity extends AppModeNotifierActivity {
    private static final String TAG = BuyCreditActivity.class.getCanonicalName();
    /**
     * Request code handed to the purchase flow to tag its activity result.
     */
    private static final int REQUEST_PURCHASE = 10001;

    /**
     * Backs the adapter and is filled only in the inventory callback, so the list stays blank if
     * setup or the query fails.
     */
    private final List<SkuDetails> items = new ArrayList<>();
    private BuyCreditAdapter adapter;
    private IabHelper iabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BuyCreditAdapter(this, items);
        list.setAdapter(adapter);
        setContentView(list);

        // The buttons follow this order: if the store knows only _0 and _2, the list shows those
        // two, with _0 first.
        final List<String> skus = Arrays.asList("zangi.inapp.consumable_0", "zangi.inapp.consumable_1", "zangi.inapp.consumable_2", "zangi.inapp.consumable_3");
        iabHelper = new IabHelper(this, FeatureFlags.ENCODED_PUBLIC_KEY);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Logger.error(TAG, "Problem setting up In-app Billing: " + result);
                    return;
                }
                try {
                    // Runs only after a successful setup; if the query cannot start, the catch
                    // only logs it and the list stays empty.
                    iabHelper.queryInventoryAsync(true, skus, null, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (result.isFailure()) {
                                return;
                            }
                            for (String sku : skus) {
                                // An id the store returned no details for gets no button.
                                if (inventory.getSkuDetails(sku) != null) {
                                    items.add(inventory.getSkuDetails(sku));
                                }
                            }
                            // Refreshes all rows once, after the whole batch has been added.
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (IabHelper.IabException e) {
                    Logger.error(TAG, e.getMessage());
                }
            }
        });
    }

    public void onButtonClick(SkuDetails details) {
        try {
            // If the flow cannot be started, the catch only logs it and the user sees no message.
            iabHelper.launchPurchaseFlow(this, details.getSku(), REQUEST_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    if (result.isFailure()) {
                        // After the toast the screen stays open, so another pack can be chosen.
                        Toast.makeText(BuyCreditActivity.this, R.string.iab_purchase_failed, Toast.LENGTH_LONG).show();
                    } else {
                        // HomeActivity validates and consumes it on the next registration
                        sendBroadcast(new Intent("com.zalrebex.zangj.GET_BALANCE_REQUEST"));
                        finish();
                    }
                }
            });
        } catch (IabHelper.IabException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Runs after super.onDestroy(); an error here is only logged.
            iabHelper.dispose();
        } catch (IabHelper.IabException e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
