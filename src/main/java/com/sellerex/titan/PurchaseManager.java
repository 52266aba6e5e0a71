/*
 * Concrete stores subclass this and implement the abstract hooks; the public wrappers only forward
 * to them, while product registration, validity checks and transaction bookkeeping live here.
 * Results are queued in Vectors, a lock-guarded list and volatile fields, which can be filled on
 * one thread and drained by updateBeforeFrame on the engine's. A reported purchase stays in
 * pendingTransactions until removePendingTransaction drops it by index. While it is there, a
 * repeat with the same purchaseToken is suppressed.
 */
package com.sellerex.titan;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store-independent side of in-app purchases. The engine registers its products, asks for
 * their details, buys and finishes transactions through the public methods, which call the
 * store's ...Implementation hooks. Store results collect in the lists below and reach the engine
 * on its next frame through updateBeforeFrame.
 */
public abstract class PurchaseManager {

    /**
     * Ordinal order matters: addProduct maps the engine's int 0 to IN_APP and 1 to SUBSCRIPTION.
     */
    public enum ProductType {
        IN_APP("inapp"),
        SUBSCRIPTION("subs");

        /** The store's name for the type. */
        public final String name;

        ProductType(String name) {
            this.name = name;
        }
    }

    public static class Product {
        public final String id;
        public final ProductType type;

        public Product(String id, ProductType type) {
            this.id = id;
            this.type = type;
        }
    }

    public static class ProductInfo {
        public final String description;
        public final String name;
        public final String productID;
        public final String productType;
        public final String title;
        public final String price;
        public final String currencyCode;

        public ProductInfo(String description, String name, String productID, String productType,
                           String title, String price, String currencyCode) {
            this.description = description;
            this.name = name;
            this.productID = productID;
            this.productType = productType;
            this.title = title;
            this.price = price;
            this.currencyCode = currencyCode;
        }
    }

    /**
     * Mutable fields filled by the store side; updateBeforeFrame compares purchaseToken to detect
     * a purchase that is already pending.
     */
    public static class PurchaseInfo {
        public String transactionId;
        public String productID;
        public String receipt;
        public String signature;
        public String purchaseToken;
    }

    /**
     * Defaults to empty strings and code 0 where the store side sets nothing.
     */
    public static class BillingProductFailed {
        public String productID = "";
        public int errorCode;
        public String localizedDescription = "";
    }

    public final GameApp gameApp;

    /** The products the game registered, by id; only these are valid items. */
    public final Map<String, Product> mProducts = new ConcurrentHashMap<>();

    /** New purchases from the store, reported on the next frame. */
    public final Vector<PurchaseInfo> purchases = new Vector<>();
    /** Reported purchases that wait for finishTransaction. */
    public final Vector<PurchaseInfo> pendingTransactions = new Vector<>();
    /**
     * Product ids of canceled purchases, each reported once to purchaseCanceled on the next frame.
     */
    public final Vector<String> canceledList = new Vector<>();
    public final Vector<BillingProductFailed> billingProductFailedList = new Vector<>();
    /**
     * A plain ArrayList guarded by synchronizing on itself, as updateBeforeFrame does; writers
     * need the same lock.
     */
    public final List<ProductInfo> productUpdates = new ArrayList<>();
    /** Set when a product details request failed; reported and cleared on the next frame. */
    public volatile String productUpdatesErrorDescription;
    public volatile int productUpdatesErrorCode;
    public int activeTransactionCount;

    public PurchaseManager(GameApp gameApp) {
        this.gameApp = gameApp;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // Called by the engine.

    public void addProduct(String productID, int productType) {
        // Re-adding an id replaces its entry; a productType outside 0..1 throws
        // ArrayIndexOutOfBoundsException before anything is stored.
        mProducts.put(productID, new Product(productID, ProductType.values()[productType]));
    }

    public void updateDetails() {
        updateDetailsImplementation();
    }

    public void buyProduct(String productID) {
        buyProductImplementation(productID);
    }

    public ProductInfo getProductDetails(String productID) {
        return getProductDetailsImplementation(productID);
    }

    public void finishTransaction(String transactionId) {
        finishTransactionImplementation(transactionId);
    }

    public void setAccountId(String deviceId, String email) {
        setAccountIdImplementation(deviceId, email);
    }

    public boolean arePaymentsAvailable() {
        return arePaymentsAvailableImplementation();
    }

    public synchronized int getActiveTransactionCount() {
        return activeTransactionCount;
    }

    /**
     * Null ids are rejected up front because ConcurrentHashMap.containsKey throws on null.
     */
    public boolean isValidItem(String productID) {
        return productID != null && mProducts.containsKey(productID);
    }

    /**
     * Index-based: the caller must use the current position in pendingTransactions, which shifts
     * after each removal. Removing index 0 of three entries moves the others to 0 and 1.
     */
    public void removePendingTransaction(int index) {
        pendingTransactions.remove(index);
    }

    /**
     * Called by the engine before each logic update: hands over what the store reported since
     * the last frame. A purchase already waiting for finishTransaction (found again when
     * purchases are restored) is not reported twice.
     */
    public void updateBeforeFrame() {
        while (!purchases.isEmpty()) {
            final PurchaseInfo pi = purchases.remove(0);
            boolean known = false;
            // Iterates over a copy, so purchases added or removed elsewhere during the loop cannot
            // disturb it.
            for (PurchaseInfo pending : new ArrayList<>(pendingTransactions)) {
                // Matching is by purchaseToken only, and the loop checks every pending entry
                // rather than stopping at the first match.
                known |= pending.purchaseToken.equals(pi.purchaseToken);
            }
            if (!known) {
                // Recorded as pending before the native call, so a repeat later in the same drain
                // is recognized as known.
                pendingTransactions.add(pi);
                purchaseSucceeded(pi.productID, pi.transactionId, pi.receipt, pi.signature);
            }
        }
        // Order of reporting in each frame: purchases, cancellations, failures, product details,
        // then a details error.
        while (!canceledList.isEmpty()) {
            purchaseCanceled(canceledList.remove(0));
        }
        while (!billingProductFailedList.isEmpty()) {
            final BillingProductFailed failed = billingProductFailedList.remove(0);
            purchaseFailed(failed.productID, failed.errorCode, failed.localizedDescription);
        }
        final List<ProductInfo> updates;
        // Copying and clearing under one lock means no update added between them is lost; the
        // native calls run after the lock is released.
        synchronized (productUpdates) {
            updates = new ArrayList<>(productUpdates);
            productUpdates.clear();
        }
        for (ProductInfo p : updates) {
            productDetailsReceived(p.productID, p.title, p.description, p.price, p.currencyCode);
        }
        // The description acts as the flag and is read once into a local. Code 3 with a
        // description set is reported as (3, description) once, and then both reset.
        final String error = productUpdatesErrorDescription;
        if (error != null) {
            productUpdatesErrorDescription = null;
            productDetailsFailed(productUpdatesErrorCode, error);
            productUpdatesErrorCode = 0;
        }
    }

    /**
     * Store hooks, each called by its public wrapper above; doSignInAfterGoogleLogin has no
     * wrapper here.
     */
    public abstract void buyProductImplementation(String productID);

    public abstract ProductInfo getProductDetailsImplementation(String productID);

    public abstract void doSignInAfterGoogleLogin();

    public abstract void setAccountIdImplementation(String deviceId, String email);

    public abstract void finishTransactionImplementation(String transactionId);

    public abstract boolean arePaymentsAvailableImplementation();

    public abstract void updateDetailsImplementation();

    /**
     * Implemented in the engine's native library and invoked in this class only from
     * updateBeforeFrame.
     */
    public static native void purchaseSucceeded(String productID, String transactionId, String receipt, String signature);

    public static native void purchaseCanceled(String productID);

    public static native void purchaseFailed(String productID, int errorCode, String description);

    public static native void productDetailsReceived(String productID, String title, String description, String price, String currencyCode);

    public static native void productDetailsFailed(int errorCode, String description);
}
