/*
 * Connects the game's PurchaseManager base to Google Play Billing: it opens a BillingClient
 * connection, looks up product details, launches purchase flows and consumes finished
 * transactions. One PurchasesUpdatedListener handles both live purchase results and the owned
 * purchases returned by queryPurchasesAsync, sorting them into the base class's purchases,
 * canceledList and billingProductFailedList. activePurchaseProduct and activeTransactionCount
 * track the one purchase in flight; every result path clears the first and lowers the count, never
 * below zero. Pending purchases are fetched only once setup has finished and the activity is
 * resumed, so both onBillingSetupFinished and onResume try it.
 */
package com.sellerex.titan;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PurchaseManagerGoogle extends PurchaseManager {
    public BillingClient billingClient;
    public static final int PURCHASE_REQUEST_CODE = 10000004;

    /**
     * Raw map from product id to ProductDetails, filled by TitanProductDetailsResponseListener;
     * buyProductImplementation needs an entry here before it can launch a flow.
     */
    public final Map mProductDetails;

    public String accountID;
    /**
     * Last known connection result; every billing call is gated on its code being OK. It starts as
     * BILLING_UNAVAILABLE and is set again on disconnect.
     */
    public BillingResult billingInitResult;

    /**
     * Together with billingSetupFinished, this gates getPendingPurchases so the query runs only
     * when both are true.
     */
    public boolean resumed;
    public boolean billingSetupFinished;

    public final PurchasesUpdatedListener purchaseUpdateListener;

    /**
     * Turns a queryProductDetailsAsync reply into ProductInfo entries, caches both the info and
     * the raw details by product id, and hands the new entries to productUpdates.
     */
    public class TitanProductDetailsResponseListener implements ProductDetailsResponseListener {
        private final PurchaseManagerGoogle manager;

        public TitanProductDetailsResponseListener() {
            this.manager = PurchaseManagerGoogle.this;
        }

        public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
            List<ProductInfo> productUpdateBatch = new ArrayList<>();
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails psd : queryProductDetailsResult.getProductDetailsList()) {
                    ProductInfo p = new ProductInfo(
                            psd.getDescription(),
                            psd.getName(),
                            psd.getProductId(),
                            psd.getProductType(),
                            psd.getTitle(),
                            psd.getOneTimePurchaseOfferDetails().getFormattedPrice(),
                            psd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode()
                    );

                    manager.mProductInfos.put(psd.getProductId(), p);
                    manager.mProductDetails.put(psd.getProductId(), psd);

                    productUpdateBatch.add(p);
                }
            } else {
                String errorDescription = "Google BillingClient queryProductDetailsAsync failed with responseCode:" + billingResult.getResponseCode() + " message:" + billingResult.getDebugMessage();
                // Unqualified, this resolves to the enclosing manager's field, so the error is
                // visible to the base class instead of the results.
                productUpdatesErrorDescription = errorDescription;

                SentryTitan.sample(1, 1000, () -> SentryTitan.addWarningEvent(errorDescription));
            }

            // The batch is built locally first so productUpdates is locked only once, for a single
            // addAll; on failure an empty batch is added.
            synchronized (manager.productUpdates) {
                manager.productUpdates.addAll(productUpdateBatch);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Covers the case where setup finished while paused, since getPendingPurchases returned
        // early then.
        getPendingPurchases();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void buyProductImplementation(String productID) {
        // Nothing in flight is started and activeTransactionCount stays untouched when billing is
        // not connected.
        if (billingInitResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w("PurchaseManagerGoogle", "buyProductImplementation when billingInitResult != OK");
            return;
        }

        // The map is raw, so the cast is required; ids never returned by a details query give null
        // and only log.
        ProductDetails productDetails = (ProductDetails) mProductDetails.get(productID);
        if (productDetails != null) {
            buyProductByProductDetails(productDetails);
        } else {
            Log.w("PurchaseManagerGoogle", "buyProductImplementation: cannot find ProductDetails");
        }
    }

    @Override
    public PurchaseManager.ProductInfo getProductDetailsImplementation(String productID) {
        final PurchaseManager.ProductInfo pInfo = (PurchaseManager.ProductInfo) mProductInfos.get(productID);
        return pInfo;
    }

    @Override
    public void doSignInAfterGoogleLogin() {
    }

    @Override
    public void setAccountIdImplementation(String deviceId, String email) {
        accountID = deviceId;
    }

    @Override
    public void finishTransactionImplementation(String transactionId) {
        // Linear search by order id; only the first match is removed and consumed, so
        // transactionId must not be null.
        for (int i = 0; i < pendingTransactions.size(); i++) {
            final PurchaseManager.PurchaseInfo pi = (PurchaseManager.PurchaseInfo) this.pendingTransactions.get(i);
            if (transactionId.equals(pi.transactionId)) {
                removePendingTransaction(i);
                // Removal happens before consuming, so the entry leaves the pending list even
                // though the consume result is never checked.
                consumeProduct(pi);
                return;
            }
        }
        // not found item
        Log.e("PurchaseManagerGoogle", "Finishing unknown transaction");
    }

    // ========================== Google Implementation
    public String activePurchaseProduct = "";
    /**
     * Product id to ProductInfo, read by getProductDetailsImplementation; filled alongside
     * mProductDetails.
     */
    public final Map mProductInfos = new HashMap();

    public PurchaseManagerGoogle(GameApp gameApp, String flavor) {
        super(gameApp);
        mProductDetails = new HashMap();

        // Created before the client because the builder takes it; getPendingPurchases also routes
        // query results here.
        purchaseUpdateListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
                // OK records purchases, USER_CANCELED and ITEM_ALREADY_OWNED have their own
                // handlers, four failure codes record a failure and report, and any other code is
                // only reported.
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        billingResponseOk(purchases);
                        break;

                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        billingResponseUserCanceled();
                        break;

                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        billingResponseItemAlreadyOwned(billingResult);
                        break;

                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.ERROR:
                    case BillingClient.BillingResponseCode.NETWORK_ERROR:
                        billingResultError(billingResult);
                        billingResultSentryEvent(billingResult);
                        break;

                    default:
                        billingResultSentryEvent(billingResult);
                }
            }
        };

        // Enabling pending one-time products lets Play return PENDING purchases, which
        // billingResponseOk leaves alone until they become PURCHASED.
        billingClient = BillingClient
                .newBuilder(GameApp.getInstance())
                .setListener(purchaseUpdateListener)
                .enablePendingPurchases(
                    PendingPurchasesParams
                        .newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();

        activePurchaseProduct = "";
        billingSetupFinished = false;
        resumed = false;
        accountID = "";

        // Called last because init uses billingClient, which must already exist.
        init();
    }

    public final void init() {
        // Reset before connecting so any call made before setup completes sees BILLING_UNAVAILABLE
        // and does nothing.
        billingInitResult = BillingResult
                .newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                .setDebugMessage("onBillingServiceDisconnected")
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.w("PurchaseManagerGoogle", "->onBillingSetupFinished()");
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w("PurchaseManagerGoogle", "billing init is not ok: " + billingResult.getResponseCode() + " ; debug message :" + billingResult.getDebugMessage());
                }
                // Both values are stored before getPendingPurchases, which checks them; a non-OK
                // result is kept too, so later calls still refuse to run.
                billingSetupFinished = true;
                billingInitResult = billingResult;
                getPendingPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w("PurchaseManagerGoogle", "->onBillingServiceDisconnected()");
                billingInitResult = BillingResult
                        .newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                        .setDebugMessage("onBillingServiceDisconnected")
                        .build();
            }
        });
    }

    /**
     * Skips entries missing JSON, signature, token or product ids, uses only the first product id,
     * and ignores ids that isValidItem rejects.
     */
    public final void billingResponseOk(@Nullable List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                String originalJson = purchase.getOriginalJson();
                if (originalJson == null) {
                    continue;
                }

                try {
                    String signature = purchase.getSignature();
                    if (signature == null) {
                        continue;
                    }

                    String purchaseToken = purchase.getPurchaseToken();
                    List<String> products = purchase.getProducts();

                    // For example, an entry with an empty token is skipped without touching
                    // activeTransactionCount.
                    if (products.isEmpty() || purchaseToken.isEmpty()) {
                        continue;
                    }

                    String productID = products.get(0);

                    PurchaseManager.PurchaseInfo pi = new PurchaseManager.PurchaseInfo();
                    pi.transactionId = purchase.getOrderId();
                    pi.productID = productID;
                    pi.receipt = purchase.getOriginalJson();
                    pi.signature = purchase.getSignature();
                    pi.purchaseToken = purchaseToken;
                    // A PURCHASED entry is added to purchases and lowers the count. Owned
                    // purchases replayed by getPendingPurchases take the same path, so with the
                    // count at 0 it stays 0 through Math.max.
                    if (isValidItem(productID)) {

                        switch (purchase.getPurchaseState()) {
                            case Purchase.PurchaseState.PENDING:
                                // nothing happened yet
                                break;

                            case Purchase.PurchaseState.PURCHASED:
                                this.purchases.add(pi);
                                if (this.activePurchaseProduct.equals(productID)) {
                                    this.activePurchaseProduct = "";
                                }

                                synchronized (this) {
                                    this.activeTransactionCount = Math.max(activeTransactionCount - 1, 0);
                                }
                                break;

                        }
                    }
                } catch (Exception e) {
                    // Caught per entry, so one bad purchase does not stop the rest of the list.
                    GameApp.debuggerException(e);
                }
            }
        }
    }

    /**
     * With no purchase in flight, a cancel is ignored and the count is not lowered.
     */
    public final void billingResponseUserCanceled() {
        if (!this.activePurchaseProduct.equals("")) {
            canceledList.add(this.activePurchaseProduct);
            this.activePurchaseProduct = "";

            synchronized (this) {
                this.activeTransactionCount = Math.max(activeTransactionCount - 1, 0);
            }
        }
    }

    public final void billingResponseItemAlreadyOwned(BillingResult billingResult) {
        // Must run before activePurchaseProduct is cleared, because the failure record copies that
        // field as its product id.
        final BillingProductFailed bpf = getBillingProductFailed(billingResult);
        billingProductFailedList.add(bpf);
        this.activePurchaseProduct = "";

        synchronized (this) {
            this.activeTransactionCount = Math.max(activeTransactionCount - 1, 0);
        }
    }

    public final void billingResultError(@NonNull BillingResult billingResult) {
        // Same order as for an owned item: the failure captures the active product id, then the
        // field is reset and the count lowered.
        final BillingProductFailed bpf = getBillingProductFailed(billingResult);
        billingProductFailedList.add(bpf);
        this.activePurchaseProduct = "";

        synchronized (this) {
            this.activeTransactionCount = Math.max(activeTransactionCount - 1, 0);
        }
    }

    public final void billingResultSentryEvent(@NonNull BillingResult billingResult) {
        int billingResultCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        // Locale.US keeps the number format fixed regardless of the device locale.
        SentryTitan.sample(1, 1000, () -> SentryTitan.addWarningEvent(String.format(Locale.US, "Google BillingClient billing result was unhandled with code: %d and message: %s", billingResultCode, debugMessage)));
    }

    /**
     * productID is empty when no purchase was in flight, e.g. for errors from a pending-purchase
     * query.
     */
    public final BillingProductFailed getBillingProductFailed(@NonNull BillingResult billingResult) {
        BillingProductFailed bpf = new BillingProductFailed();
        bpf.errorCode = billingResult.getResponseCode();
        bpf.localizedDescription = billingResult.getDebugMessage();
        bpf.productID = this.activePurchaseProduct;
        return bpf;
    }

    public final void buyProductByProductDetails(ProductDetails pDetails) {
        // The product and the count are set before launch so a synchronous failure below can undo
        // them. For example, count 0 becomes 1, and a launch error brings it back to 0 with a
        // failure recorded for this id.
        this.activePurchaseProduct = pDetails.getProductId();

        synchronized (this) {
            this.activeTransactionCount++;
        }

        BillingFlowParams.Builder flowParams = BillingFlowParams
                .newBuilder()
                .setProductDetailsParamsList(
                        Collections.singletonList(BillingFlowParams.ProductDetailsParams
                                .newBuilder()
                                .setProductDetails(pDetails)
                                .build()
                        )
                );

        if (this.accountID != null && !this.accountID.isEmpty()) {
            flowParams.setObfuscatedAccountId(this.accountID);
        }

        // An OK result only means the flow opened; the outcome arrives later in
        // purchaseUpdateListener.
        BillingResult billingResult = billingClient.launchBillingFlow(GameApp.getInstance(), flowParams.build());

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            billingResultError(billingResult);
        }
    }

    /**
     * Only in-app product purchases are queried; any unconsumed ones re-enter billingResponseOk as
     * if just bought.
     */
    public final void getPendingPurchases() {
        if (!billingSetupFinished || !resumed) {
            return;
        }

        if (billingInitResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            QueryPurchasesParams queryParams = QueryPurchasesParams
                    .newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            billingClient.queryPurchasesAsync(queryParams, (result, purchases) -> purchaseUpdateListener.onPurchasesUpdated(result, purchases));
        } else {
            Log.w("PurchaseManagerGoogle", "getPendingPurchases() billingInitResult != BillingClient.BillingResponseCode.OK");
        }
    }

    /**
     * Does nothing while billing is not OK; the consume callback ignores its result.
     */
    public final void consumeProduct(PurchaseInfo pi) {
        if (billingInitResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            ConsumeParams consumeParams = ConsumeParams
                    .newBuilder()
                    .setPurchaseToken(pi.purchaseToken)
                    .build();
            billingClient.consumeAsync(consumeParams, (result, _token) -> {
            });
        }
    }

    /**
     * Reflects the client's live connection, while arePaymentsAvailableImplementation reflects the
     * stored setup result; the two can differ after a disconnect.
     */
    public boolean isBillingAvailable() {
        return billingClient.isReady();
    }

    @Override
    public boolean arePaymentsAvailableImplementation() {
        return billingInitResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public void updateDetailsImplementation() {
        if (billingInitResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The reply arrives asynchronously in TitanProductDetailsResponseListener, which fills
            // productUpdates.
            processPendingProducts(mProducts.values());
        } else {
            Log.w("PurchaseManagerGoogle", "updateDetailsImplementation() when billingInitResult.getResponseCode() ==" + billingInitResult.getResponseCode());
            // Without billing, earlier updates are dropped and an error is set instead.
            // SERVICE_UNAVAILABLE or NETWORK_ERROR give -101; every other code, e.g.
            // BILLING_UNAVAILABLE from a disconnect, gives -100.
            productUpdates.clear();
            productUpdatesErrorDescription = "No Billing service available";
            if (billingInitResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                    || billingInitResult.getResponseCode() == BillingClient.BillingResponseCode.NETWORK_ERROR) {
                productUpdatesErrorCode = -101;
            } else {
                productUpdatesErrorCode = -100;
            }
        }
    }

    public final void processPendingProducts(Collection<Product> products) {
        // Products of any type other than IN_APP and SUBSCRIPTION are left out of the query.
        var types = Arrays.asList(ProductType.IN_APP, ProductType.SUBSCRIPTION);

        ArrayList<QueryProductDetailsParams.Product> productList = getListCopy(
            products, types
        );

        QueryProductDetailsParams.Builder details = QueryProductDetailsParams.newBuilder();

        // With nothing left after filtering, the builder is left without a product list.
        if (productList.size() > 0) {
            details.setProductList(productList);
        }

        billingClient.queryProductDetailsAsync(details.build(), new TitanProductDetailsResponseListener());
    }

    /**
     * Builds one query entry per product whose type is in types, using the product id and the
     * type's name; order follows the input collection.
     */
    public final ArrayList<QueryProductDetailsParams.Product> getListCopy(Collection<Product> products, List<ProductType> types) {
        // Capacity is the input size, the most entries the filter can keep.
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>(products.size());

        for (Product product : products) {
            var type = product.type;
            if (types.contains(type)) {
                QueryProductDetailsParams
                    .Product
                    .Builder builder = QueryProductDetailsParams
                    .Product
                    .newBuilder()
                    .setProductId(product.id)
                    .setProductType(product.type.name);

                productList.add(builder.build());
            }
        }

        return productList;
    }
}
