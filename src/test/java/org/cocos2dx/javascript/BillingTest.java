/*
 * Exercises the game's BillingClient wrapper inside a running AppActivity. It covers the catalogue
 * and owned items after start, a billing flow that ends without payment, and a purchase handed to
 * onPurchasesUpdated. It also checks how onSkuDetailsResponse logs, keeps or replaces the
 * catalogue for each response code. Checks read the wrapper's LiveData values and the lines logged
 * under BillingLifecycle. Each test clears the wrapper's singleton before starting the program, so
 * the instance it checks belongs to that run.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.billing.BillingClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The store catalogue and owned items, and a purchase, against the unpaid stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String TAG = "BillingLifecycle";
    private ActivityController<AppActivity> app;
    private BillingClient billing;

    @Before
    public void startProgram() throws Exception {
        // one BillingClient per process: this run's program gets a fresh one
        Field instance = BillingClient.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        // getInstance is called only after the start, with the started activity.
        app = ShellRun.start();
        billing = BillingClient.getInstance(app.get());
    }

    /**
     * A result with the given code and the debug message "test", which the checked log lines end
     * with, as in "onSkuDetailsResponse: 6 test".
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("test").build();
    }

    /** The level (Log.ERROR etc.) of the last billing log line starting with text. */
    private static int lastLogType(String text) {
        // Stays -1 when no line matches; with several matches the last one wins.
        int type = -1;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
            if (item.msg.startsWith(text)) {
                type = item.type;
            }
        }
        return type;
    }

    @Test
    public void catalogueHoldsTheFourSkusNothingIsOwnedAndDestroyEndsTheConnection() {
        assertEquals(new HashSet<>(Arrays.asList(
                "coin1000.0.99", "coin10000.2.99", "remove.ads.3.99", "rotate.20.0.99")),
                billing.skusWithSkuDetails.getValue().keySet());
        assertTrue(billing.purchases.getValue().isEmpty());

        app.pause().stop().destroy();
        // Destroying the activity also ends the Play billing connection, not just the wrapper's
        // log line.
        assertTrue(ShellRun.logs(TAG).contains(
                "BillingClient can only be used once -- closing connection"));
        assertTrue(ShellRun.logs("PlayBillingClient").contains("endConnection"));
    }

    @Test
    public void flowEndsUnpaidAndAPurchaseHandedInIsPublishedAndAcknowledged() throws Exception {
        SkuDetails coins = billing.skusWithSkuDetails.getValue().get("coin1000.0.99");
        // The flow call itself returns OK, even though the purchase then ends as user-cancelled
        // and nothing is owned.
        int code = billing.launchBillingFlow(app.get(),
                BillingFlowParams.newBuilder().setSkuDetails(coins).build());
        ShellRun.idle();
        assertEquals(BillingResponseCode.OK, code);
        assertTrue(ShellRun.logs(TAG).contains("onPurchasesUpdated: User canceled the purchase"));
        assertTrue(billing.purchases.getValue().isEmpty());

        // A purchase with token-1 that is not yet acknowledged; publishing it logs zero
        // acknowledged and one unacknowledged.
        List<Purchase> bought = Collections.singletonList(
                new Purchase("{\"purchaseToken\":\"token-1\",\"acknowledged\":false}", "sig"));
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), bought);
        assertEquals(bought, billing.purchases.getValue());
        assertTrue(ShellRun.logs(TAG).contains(
                "logAcknowledgementStatus: acknowledged=0 unacknowledged=1"));

        billing.acknowledgePurchase("token-1");
        ShellRun.idle();
        // The 0 in the logged line is the OK response code for the acknowledgement.
        assertTrue(ShellRun.logs(TAG).contains("acknowledgePurchase: 0 "));
    }

    @Test
    public void skuDetailsResponseCodes() throws Exception {
        List<SkuDetails> three = new ArrayList<>();
        for (String sku : Arrays.asList("coin1000.0.99", "coin10000.2.99", "remove.ads.3.99")) {
            three.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\"}"));
        }
        // Three of the four expected SKUs: all three are kept, and the shortfall is logged at
        // error level.
        billing.onSkuDetailsResponse(result(BillingResponseCode.OK), three);
        Map<String, SkuDetails> found = billing.skusWithSkuDetails.getValue();
        assertEquals(3, found.size());
        assertEquals(Log.ERROR, lastLogType("onSkuDetailsResponse: Expected 4, Found 3"));

        // The log level follows the code: ERROR (6) at error, USER_CANCELED (1) at info, and
        // ITEM_ALREADY_OWNED (7) at assert level.
        billing.onSkuDetailsResponse(result(BillingResponseCode.ERROR), null);
        assertEquals(Log.ERROR, lastLogType("onSkuDetailsResponse: 6 test"));
        billing.onSkuDetailsResponse(result(BillingResponseCode.USER_CANCELED), null);
        assertEquals(Log.INFO, lastLogType("onSkuDetailsResponse: 1 test"));
        billing.onSkuDetailsResponse(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertEquals(Log.ASSERT, lastLogType("onSkuDetailsResponse: 7 test"));
        // None of the non-OK responses changed the catalogue from the three found above.
        assertEquals("kept on codes other than OK", found, billing.skusWithSkuDetails.getValue());

        // OK with a null list replaces the catalogue with an empty one.
        billing.onSkuDetailsResponse(result(BillingResponseCode.OK), null);
        assertTrue(billing.skusWithSkuDetails.getValue().isEmpty());
    }
}
