package org.cocos2dx.javascript.billing;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that owns the billing connection, receives its setup, SKU detail, purchase update and
 * purchase query callbacks, and publishes the results through the LiveData fields below.
 */
public class BillingClient implements LifecycleObserver, SkuDetailsResponseListener, BillingClientStateListener, PurchasesUpdatedListener,
        PurchasesResponseListener {

    private static final String NOADS_SKU = "rotate.20.0.99";
    private static final String PRODUCT_SKU_ITEM0 = "remove.ads.3.99";
    private static final String PRODUCT_SKU_COIN0 = "coin1000.0.99";
    private static final String PRODUCT_SKU_COIN1 = "coin10000.2.99";

    private static final String TAG = "BillingLifecycle";

    /**
     * List of SKUs whose details are queried.
     */
    private static final List<String> LIST_OF_SKUS = Collections.unmodifiableList(
            new ArrayList<String>(){{
                add(PRODUCT_SKU_COIN0);
                add(PRODUCT_SKU_COIN1);
                add(PRODUCT_SKU_ITEM0);
                add(NOADS_SKU);
            }});

    /**
     * Activity used to build the billing client.
     */
    private Activity app;

    /**
     * The Play Billing client; created in {@link #create()}.
     */
    private com.android.billingclient.api.BillingClient billingClient;

    /**
     * volatile makes the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile BillingClient INSTANCE;

    /**
     * Holds whatever the last purchase callback delivered, which may be null.
     */
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();
    /**
     * The {@link SkuDetails} found for {@link #LIST_OF_SKUS}, keyed by SKU.
     */
    public MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetails =
            new MutableLiveData<>();

    /**
     * The activity from the first call is kept for the life of the process; later calls return
     * that instance and ignore their argument.
     */
    public static BillingClient getInstance(@NonNull Activity activity) {
        // Only one BillingClient allowed per Application instance.
        if (INSTANCE == null) {
            synchronized (BillingClient.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClient(activity);
                }
            }
        }
        return INSTANCE;
    }


    /**
     * {@see BillingClientStateListener#onBillingServiceDisconnected()}
     */
    @Override
    public void onBillingServiceDisconnected() {
        // Only logs; no reconnection is started here.
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    /**
     * The billing client itself is built later in {@link #create()}.
     *
     * @param app The activity used to build the billing client.
     */
    private BillingClient(@NonNull Activity app) {
        this.app = app;
    }

    /**
     * Logs how many of the given {@link Purchase}s are acknowledged and how many are not.
     *
     * @param purchases {@link List} of {@link Purchase}s obtained in the current session.
     */
    private void logAcknowledgementStatus(List<Purchase> purchases){
        // Example: three purchases of which one is acknowledged log acknowledged=1
        // unacknowledged=2.
        int ack = 0;
        int unack = 0;

        for (Purchase purchase : purchases) {
            if (purchase.isAcknowledged()) {
                ack++;
            } else {
                unack++;
            }
        }

        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack + " unacknowledged=" + unack);
    }

    /**
     * Publishes the purchase list to {@link #purchases} unless it is unchanged.
     *
     * @param purchasesList List of purchases, may be null.
     */
    private void processPurchases(@Nullable List<Purchase> purchasesList){
        if(null != purchasesList){
            Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
        // @see #isUnchangedPurchaseList(List<Purchase>)
        if (isUnchangedPurchaseList(purchasesList)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }

        // isUnchangedPurchaseList always returns false, so every list, null included, replaces the
        // current value. LiveData.setValue must be called on the main thread.
        purchases.setValue(purchasesList);

        // Counts are logged only after publishing, and are skipped for a null list.
        if(null != purchasesList){
            logAcknowledgementStatus(purchasesList);
        }
    }

    /**
     * Acknowledges the purchase with the given token and logs the result.
     */
    public void acknowledgePurchase(String purchaseToken){
        Log.d(TAG, "acknowledgePurchase");

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        // The result is only logged; a failed acknowledgement is not retried here.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Log.d(TAG, "acknowledgePurchase: " + billingResult.getResponseCode()
                                + " " + billingResult.getDebugMessage());
                    }
                });
    }

    /**
     * Builds the {@link com.android.billingclient.api.BillingClient} and starts the
     * connection if it is not ready.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create()
    {
        Log.d(TAG, "ON_CREATE");
        // Registering this object as listener routes purchase updates to onPurchasesUpdated; the
        // connection result arrives in onBillingSetupFinished.
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    /**
     * Called when the app is exiting.
     * <p>
     * This will terminate the connection to the billing client.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy()
    {
        Log.d(TAG, "ON_DESTROY");

        // The connection is ended only when the client reports ready; otherwise nothing is
        // released.
        if(billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    /**
     * Launch the billing flow.
     *
     * @param activity the activity to use.
     * @param params the params for the request
     * @return the response code of the launch
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params){
        // Not being ready is only logged; the launch is still attempted and its response code is
        // returned to the caller.
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + billingResult.getDebugMessage());
        return responseCode;
    }

    /**
     * Called by the Billing Library when purchases are updated.
     * <p>
     * {@see PurchasesUpdatedListener#onPurchasesUpdated(BillingResult,List<Purchase>)}
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        if(null == billingResult){
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));

        // Response codes not listed here are covered only by the debug log above.
        switch (responseCode) {
            case BillingResponseCode.OK:

                // A null list on OK is passed on as null, which sets the published purchases to
                // null.
                if(null == purchases){
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                    processPurchases(null);
                }

                else {
                    processPurchases(purchases);
                }
                break;

            case BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;

            case BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;

            case BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }

    }

    /**
     * Result of {@link #queryPurchases()}; the purchases are handed to
     * {@link #processPurchases(List)}.
     *
     * @param billingResult The billingResult result from the call for purchases
     * @param purchasesList The purchases held by the associated account
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
        processPurchases(purchasesList);
    }

    /**
     * Queries the subscription purchases; the result arrives in
     * {@link #onQueryPurchasesResponse(BillingResult, List)}.
     */
    public void queryPurchases() {
        if(!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: SUBS");
        // Only subscription purchases are queried. onQueryPurchasesResponse hands the list to
        // processPurchases without checking the response code.
        billingClient.queryPurchasesAsync(SkuType.SUBS, this);
    }

    /**
     * Called by the Billing Library when the connection setup has finished.
     * <p>
     * On success, {@link SkuDetails} and {@link Purchase}s are queried.
     * <p>
     * {@see BillingClientStateListener#onBillingSetupFinished(BillingResult)}.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);

        // SKU details and purchases are queried only after a successful setup; on any other code
        // nothing further happens.
        if (responseCode == BillingResponseCode.OK) {
            querySkuDetails();
            queryPurchases();
        }
    }

    /**
     * SKUs that are not available are missing from the returned list, so the number of
     * found {@link SkuDetails} is compared with {@link #LIST_OF_SKUS}.
     * <p>
     * {@see SkuDetailsResponseListener#onSkuDetailsResponse(BillingResult,List<SkuDetails>)}.
     *
     * @param billingResult Response from the query for SkuDetails
     * @param skuDetailsList a list of SkuDetails that match a query from {@link #querySkuDetails()}.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
    {
        if(null == billingResult){
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        switch (responseCode) {
            // Codes not named below land in this default and are logged as wtf. Case order has no
            // effect because each case ends in break or is last.
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingResponseCode.DEVELOPER_ERROR:
            case BillingResponseCode.ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                int expectedSkuDetailsCount = LIST_OF_SKUS.size();

                if (null == skuDetailsList) {
                    // A null list is treated as an empty result.
                    skusWithSkuDetails.setValue(Collections.<String, SkuDetails>emptyMap());
                    Log.e(TAG, "onSkuDetailsResponse: " +
                            "Expected " + expectedSkuDetailsCount + ", " +
                            "Found null SkuDetails. " +
                            "Check to see if the SKUs you requested are correctly published " +
                            "in the Google Play Console.");
                } else {
                    // Keyed by SKU, so a repeated SKU keeps only its last entry and counts once.
                    Map<String, SkuDetails> newSkusDetailList = new HashMap<String, SkuDetails>();

                    for(SkuDetails skuDetails : skuDetailsList){
                        newSkusDetailList.put(skuDetails.getSku(), skuDetails);
                    }

                    // The map is published even when some SKUs are missing. Example: four
                    // requested and three returned logs "Expected 4, Found 3" while those three
                    // details stay available.
                    skusWithSkuDetails.setValue(newSkusDetailList);

                    int foundSkuDetailsCount = newSkusDetailList.size();

                    if(foundSkuDetailsCount == expectedSkuDetailsCount){
                        Log.i(TAG, "onSkuDetailsResponse: " +
                                "Found " + foundSkuDetailsCount + " SkuDetails");
                    } else {
                        Log.e(TAG, "onSkuDetailsResponse: " +
                                "Expected " + expectedSkuDetailsCount + ", " +
                                "Found " + foundSkuDetailsCount + " SkuDetails. " +
                                "Check to see if the SKUs you requested are correctly published " +
                                "in the Google Play Console.");
                    }
                }
        }
    }

    /**
     * Never treats a purchase list as unchanged.
     *
     * @param purchases list of {@link Purchase}s obtained in {@link #queryPurchases()}.
     * @return Whether this represents a stale {@link Purchase} list; always false.
     */
    private boolean isUnchangedPurchaseList(@Nullable List<Purchase> purchases) {
        return false;
    }

    /**
     * Queries the subscription {@link SkuDetails} for {@link #LIST_OF_SKUS}; the result arrives
     * in {@link #onSkuDetailsResponse(BillingResult, List)}.
     */
    public void querySkuDetails() {
        Log.d(TAG, "querySkuDetails");

        // Every SKU in LIST_OF_SKUS is requested with the subscription type.
        SkuDetailsParams subscriptionSkuDetailsParams = SkuDetailsParams.newBuilder()
                .setType(SkuType.SUBS)
                .setSkusList(LIST_OF_SKUS)
                .build();
        Log.i(TAG, "querySkuDetailsAsync");
        billingClient.querySkuDetailsAsync(subscriptionSkuDetailsParams, this);
    }

}
