// Stand-in for Google Play Billing's Purchase: the type the app's purchase handling reads. The billing stand-in answers
// unpaid, so no Purchase is ever handed to the app.
package com.android.billingclient.api;

import java.util.UUID;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1, PENDING = 2;
    }

    private final String sku, token = UUID.randomUUID().toString();

    Purchase(String sku) { this.sku = sku; }

    public String getSku() { return sku; }

    public String getPurchaseToken() { return token; }

    public String getOrderId() { return "standin-" + token; }

    public int getPurchaseState() { return PurchaseState.PURCHASED; }
}
