// Stand-in for Google Play in-app billing (a billing service that is not rebuilt here): the
// purchases the store holds for this user.
package com.teltevan.songie.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }
}
