/*
 * Play Billing stand-in (the billing library talks to Google Play and is not served). The store's
 * catalogue and country come from the stand-in's settings file play_billing_store.json (in
 * stubs/resources). It answers unpaid: every purchase flow ends USER_CANCELED and nothing is owned
 * unless a purchase is put into ownedPurchases. Callbacks arrive on the main looper, as Play's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The purchases this device owns. The store sells nothing, so only code outside adds any. */
    public static final List<Purchase> ownedPurchases = new CopyOnWriteArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the context, which Play Billing's builder needs.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Builds with no checks, while Play Billing's build throws IllegalArgumentException when
         * no listener is set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /** The settings file: {"country": "US", "products": [{"productId": ..., ...}]}. */
    static JSONObject store() {
        try (InputStream in = BillingClient.class.getResourceAsStream("/play_billing_store.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        } catch (Exception e) {
            throw new IllegalStateException("play_billing_store.json unreadable", e);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Connects at once and never calls onBillingServiceDisconnected, so a client only ever
        // sees setup succeed.
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    private BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        if (!ready) {
            handler.post(() -> detailsListener.onProductDetailsResponse(disconnected(), new QueryProductDetailsResult(new ArrayList<>())));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        JSONArray products = store().optJSONArray("products");
        for (QueryProductDetailsParams.Product wanted : params.productList) {
            for (int i = 0; products != null && i < products.length(); i++) {
                ProductDetails details = new ProductDetails(products.optJSONObject(i));
                if (details.getProductId().equals(wanted.productId)
                        && details.getProductType().equals(wanted.productType)) {
                    found.add(details);
                }
            }
        }
        BillingResult ok = result(params.productList.isEmpty() ? BillingResponseCode.DEVELOPER_ERROR : BillingResponseCode.OK, "");
        handler.post(() -> detailsListener.onProductDetailsResponse(ok, new QueryProductDetailsResult(found)));
    }

    /** The flow starts, and the user leaves it without paying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        if (params.productDetailsParamsList == null || params.productDetailsParamsList.isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product");
        }
        handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        BillingResult answer = ready ? result(BillingResponseCode.OK, "") : disconnected();
        // Returns every owned purchase whatever product type the params ask for, whereas Play
        // Billing lists only purchases of that type.
        List<Purchase> owned = new ArrayList<>(ready ? ownedPurchases : new ArrayList<>());
        handler.post(() -> purchasesListener.onQueryPurchasesResponse(answer, owned));
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener configListener) {
        BillingResult answer = ready ? result(BillingResponseCode.OK, "") : disconnected();
        BillingConfig config = ready ? new BillingConfig(store().optString("country")) : null;
        handler.post(() -> configListener.onBillingConfigResponse(answer, config));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        // Removes a matching purchase even when not connected, though the answer is then
        // SERVICE_DISCONNECTED; Play Billing consumes nothing while disconnected.
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                ownedPurchases.remove(purchase);
                code = BillingResponseCode.OK;
            }
        }
        BillingResult answer = ready ? result(code, "") : disconnected();
        handler.post(() -> consumeListener.onConsumeResponse(answer, params.purchaseToken));
    }
}
