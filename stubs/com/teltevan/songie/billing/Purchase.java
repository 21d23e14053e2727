// Stand-in for Google Play in-app billing (a billing service that is not rebuilt here): one
// purchase the store reports.
package com.teltevan.songie.billing;

public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;

    /**
     * The real Purchase is built from the store's purchase JSON and signature, not from these two
     * strings.
     */
    public Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
