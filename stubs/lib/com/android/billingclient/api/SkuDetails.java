// Stand-in for Google Play Billing's SkuDetails: plain details made from the SKU id; the price is the id's trailing
// number in units (e.g. "sku_pack_10" costs "10.00"), so the SKUs sort by it.
package com.android.billingclient.api;

import java.util.Locale;

public class SkuDetails {
    private final String sku;
    private final long priceMicros;

    SkuDetails(String sku) {
        this.sku = sku;
        String digits = sku.replaceAll("^.*?(\\d*)$", "$1");
        priceMicros = (digits.isEmpty() ? 1 : Long.parseLong(digits)) * 1000000L;
    }

    public String getSku() { return sku; }

    public String getTitle() { return sku.replace('_', ' '); }

    public String getDescription() { return sku.replace('_', ' '); }

    public long getPriceAmountMicros() { return priceMicros; }

    public String getPrice() { return String.format(Locale.US, "%.2f", priceMicros / 1e6); }
}
