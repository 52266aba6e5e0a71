/*
 * Drives PurchaseManagerGoogle against the billing client on the test classpath and checks the
 * in-app update prompt. Products are registered with addProduct, details come from updateDetails,
 * and buyProduct launches the flow. Results arrive through purchaseUpdateListener or a forced
 * billingInitResult. Engine lines appear in the log only after game.beforeLogicCallback() runs, so
 * every check of the log follows that call. ownedPurchases is a static list that stands for what
 * the device owns, so it is cleared after each test.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.play.core.appupdate.AppUpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Jobs 13 and 14: purchases against the unpaid store, and the in-app update check. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    @Rule
    public final EngineLog engine = new EngineLog();

    private ActivityController<GameApp> controller;
    private GameApp game;
    private PurchaseManagerGoogle store;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(GameApp.class).setup();
        game = controller.get();
        // The cast gives access to the store's package-visible fields, such as billingClient,
        // pendingTransactions and purchaseUpdateListener.
        store = (PurchaseManagerGoogle) game.purchaseManager;
        // Draining the looper lets work posted during setup finish before any test step runs.
        idle();
    }

    @After
    public void clear() {
        // ownedPurchases is static and would otherwise carry purchases into the next test.
        BillingClient.ownedPurchases.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> engineCalls(String prefix) {
        return engine.lines().stream().filter(l -> l.startsWith(prefix)).toList();
    }

    /**
     * Builds a BillingResult whose debug message is "code N". The engine's failure lines echo it,
     * so code 7 appears there as 7, "code 7".
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code " + code).build();
    }

    @Test
    public void catalogueAndBuyingEndCancelledOnTheUnpaidStore() {
        assertTrue(store.arePaymentsAvailable());
        store.addProduct("gems_100", 0);
        store.addProduct("gems_500", 0);
        store.addProduct("castle_skin", 0);
        // Before the catalogue is loaded there is nothing to buy.
        store.buyProduct("gems_100");
        assertEquals(0, store.getActiveTransactionCount());

        store.updateDetails();
        idle();
        game.beforeLogicCallback();
        // Only two of the three products get details, so castle_skin is unknown to the store. The
        // lines are sorted because the order in which details arrive is not fixed.
        assertEquals(List.of("PurchaseManager.productDetailsReceived(\"gems_100\", \"100 Gems (Example Game)\", \"A pouch of 100 gems\", \"$0.99\", \"USD\")",
                "PurchaseManager.productDetailsReceived(\"gems_500\", \"500 Gems (Example Game)\", \"A chest of 500 gems\", \"$4.99\", \"USD\")"),
                engineCalls("PurchaseManager.productDetailsReceived").stream().sorted().toList());
        assertEquals("$4.99", store.getProductDetails("gems_500").price);

        store.buyProduct("gems_100");
        // The transaction counts as active from the launch until the store answers. After the
        // cancel is delivered the count drops back to 0.
        assertEquals(1, store.getActiveTransactionCount());
        idle();
        game.beforeLogicCallback();
        assertEquals(List.of("PurchaseManager.purchaseCanceled(\"gems_100\")"), engineCalls("PurchaseManager.purchase"));
        assertEquals(0, store.getActiveTransactionCount());

        // The store connection drops as the flow starts: the failure reaches the engine.
        store.billingClient.endConnection();
        store.buyProduct("gems_500");
        game.beforeLogicCallback();
        // Launching without a connection reports -1 with "Not connected" and leaves no active
        // transaction behind.
        assertEquals(List.of("PurchaseManager.purchaseFailed(\"gems_500\", -1, \"Not connected\")"), engineCalls("PurchaseManager.purchaseFailed"));
        assertEquals(0, store.getActiveTransactionCount());
    }

    @Test
    public void paidPurchasesAreRestoredOnResumeAndConsumedWhenFinished() throws Exception {
        store.addProduct("gems_100", 0);
        // Paid by the test: a purchase that the store says this device owns.
        BillingClient.ownedPurchases.add(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"gems_100\",\"purchaseToken\":\"tok-1\",\"purchaseState\":0}", "sig"));
        // not_ours was never added, and tok-3 has a different purchaseState, so only GPA.1 may be
        // reported as a success.
        BillingClient.ownedPurchases.add(new Purchase("{\"orderId\":\"GPA.2\",\"productId\":\"not_ours\",\"purchaseToken\":\"tok-2\",\"purchaseState\":0}", "sig"));
        BillingClient.ownedPurchases.add(new Purchase("{\"orderId\":\"GPA.3\",\"productId\":\"gems_100\",\"purchaseToken\":\"tok-3\",\"purchaseState\":4}", "sig"));
        // Two full resume cycles each query owned purchases, yet GPA.1 must be reported only once.
        controller.pause().stop().restart().start().resume();
        idle();
        game.beforeLogicCallback();
        controller.pause().stop().restart().start().resume();
        idle();
        game.beforeLogicCallback();
        List<String> succeeded = engineCalls("PurchaseManager.purchaseSucceeded");
        assertEquals(1, succeeded.size());
        assertTrue(succeeded.get(0).startsWith("PurchaseManager.purchaseSucceeded(\"gems_100\", \"GPA.1\", "));

        // Finishing consumes the purchase: it leaves pendingTransactions, and its token is removed
        // from the three owned purchases, which leaves two.
        store.finishTransaction("GPA.1");
        idle();
        assertTrue(store.pendingTransactions.isEmpty());
        assertEquals(2, BillingClient.ownedPurchases.size());
        assertFalse(BillingClient.ownedPurchases.stream().anyMatch(p -> p.getPurchaseToken().equals("tok-1")));
    }

    @Test
    public void storeAnswersReachTheEngineByResponseCode() {
        store.addProduct("gems_100", 0);
        // Each failure is reported for activePurchaseProduct, so the field is set again before
        // each simulated store answer.
        store.activePurchaseProduct = "gems_100";
        store.purchaseUpdateListener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        store.activePurchaseProduct = "gems_100";
        store.purchaseUpdateListener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.NETWORK_ERROR), null);
        // Unhandled codes and cancels without an active purchase only go to crash reporting.
        store.purchaseUpdateListener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED), null);
        store.purchaseUpdateListener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        game.beforeLogicCallback();
        // The two handled answers map to codes 7 and 12, and each carries its own debug message.
        // The two unhandled ones add no line.
        assertEquals(List.of("PurchaseManager.purchaseFailed(\"gems_100\", 7, \"code 7\")",
                "PurchaseManager.purchaseFailed(\"gems_100\", 12, \"code 12\")"), engineCalls("PurchaseManager.purchase"));

        // Forcing the init result makes updateDetails fail. The two unavailable codes reach the
        // engine as -101 and -100 with the same message, and afterwards payments count as
        // unavailable.
        store.billingInitResult = result(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
        store.updateDetails();
        game.beforeLogicCallback();
        store.billingInitResult = result(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        store.updateDetails();
        game.beforeLogicCallback();
        assertEquals(List.of("PurchaseManager.productDetailsFailed(-101, \"No Billing service available\")",
                "PurchaseManager.productDetailsFailed(-100, \"No Billing service available\")"), engineCalls("PurchaseManager.productDetailsFailed"));
        assertFalse(store.arePaymentsAvailable());
    }

    @Test
    public void updateCheckAsksAtMostOnceADay() {
        // An available version code in the update manager's preferences makes the next start
        // launch the update flow for a result.
        game.getSharedPreferences(AppUpdateManager.PREFERENCES, Context.MODE_PRIVATE).edit().putInt("availableVersionCode", 3800).apply();
        controller.pause().stop().restart().start();
        idle();
        Intent update = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(AppUpdateManager.ACTION_UPDATE, update.getAction());
        assertEquals(3800, update.getIntExtra("availableVersionCode", 0));
        // The request time is stored in milliseconds under LAST_APPUPDATE_REQUESTED, and this key
        // drives the once-a-day limit.
        assertTrue(Long.parseLong(game.getKeyValue("LAST_APPUPDATE_REQUESTED")) <= System.currentTimeMillis());

        controller.stop().restart().start();
        idle();
        // The second start comes within a day of the first request, so no update flow is started.
        assertEquals(null, shadowOf(game).getNextStartedActivityForResult());
        // A stored time 25 hours old lets the game ask again, and so does a value that cannot be
        // parsed as a number.
        game.storeKeyValue("LAST_APPUPDATE_REQUESTED", Long.toString(System.currentTimeMillis() - 25L * 3600 * 1000));
        assertTrue(AppUpdater.canAskForUpdate());
        game.storeKeyValue("LAST_APPUPDATE_REQUESTED", "yesterday");
        assertTrue(AppUpdater.canAskForUpdate());
    }
}
