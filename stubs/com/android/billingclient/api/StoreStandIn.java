// Stand-in for Google Play Billing (com.android.billingclient:billing), whose store service needs the Play
// Store app. This is the stand-in's store: the products and prices of its data file products.json (next to
// this file), and the purchases a test sets. It takes no payment: a purchase flow ends without a purchase
// unless a test's own call to pay(...) set one for that product, or is left open to a test's own hook.
package com.android.billingclient.api;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

public final class StoreStandIn {

    private static List<ProductDetails> products;
    private static final List<Purchase> purchases = Collections.synchronizedList(new ArrayList<>());
    private static final Set<String> acknowledged = Collections.synchronizedSet(new HashSet<>());
    @Nullable
    private static volatile Runnable flowHook;

    private StoreStandIn() {
    }

    /**
     * A test's own call: from now on the purchase flow of this purchase's product answers paid with
     * it, and the purchases query lists it, until it is consumed or reset() is called.
     */
    public static void pay(Purchase purchase) {
        purchases.add(purchase);
    }

    /**
     * A test's own call: the next purchase flow is left open and unanswered by the store; the hook
     * runs on the main thread while it is open, so the test acts on the flow itself.
     */
    public static void whileNextFlowIsOpen(Runnable hook) {
        flowHook = hook;
    }

    /** Forgets what tests set: purchases, acknowledgements and the flow hook. */
    public static void reset() {
        purchases.clear();
        acknowledged.clear();
        flowHook = null;
    }

    /** The hook a test set for the next flow, taken once, or null: the store answers. */
    @Nullable
    static synchronized Runnable takeFlowHook() {
        Runnable hook = flowHook;
        flowHook = null;
        return hook;
    }

    /** The products of the data file with this id and type, in the order asked. */
    static List<ProductDetails> products(List<QueryProductDetailsParams.Product> asked) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : asked) {
            for (ProductDetails details : catalogue()) {
                if (details.getProductId().equals(product.productId) && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        return found;
    }

    /** The purchases a test set whose products are of this type. */
    static List<Purchase> purchases(String productType) {
        List<Purchase> found = new ArrayList<>();
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                for (ProductDetails details : catalogue()) {
                    if (details.getProductType().equals(productType) && purchase.getProducts().contains(details.getProductId())) {
                        found.add(purchase);
                        break;
                    }
                }
            }
        }
        return found;
    }

    /** The purchase a test set for this product, or null: unpaid. */
    @Nullable
    static Purchase paidPurchaseOf(String productId) {
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(productId)) return purchase;
            }
        }
        return null;
    }

    @Nullable
    static Purchase purchaseWithToken(String purchaseToken) {
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
            }
        }
        return null;
    }

    static boolean consume(String purchaseToken) {
        return purchases.remove(purchaseWithToken(purchaseToken));
    }

    static boolean acknowledge(String purchaseToken) {
        if (purchaseWithToken(purchaseToken) == null) return false;
        acknowledged.add(purchaseToken);
        return true;
    }

    static boolean isAcknowledged(String purchaseToken) {
        return acknowledged.contains(purchaseToken);
    }

    /**
     * products.json: [{"product_id", "type": "inapp" | "subs", "price_micros", "currency", and for a
     * subscription "base_plan" and "billing_period" (ISO 8601, "P1M")}].
     */
    private static synchronized List<ProductDetails> catalogue() {
        if (products != null) return products;
        List<ProductDetails> list = new ArrayList<>();
        try (InputStream in = StoreStandIn.class.getResourceAsStream("products.json")) {
            JSONArray array = new JSONArray(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String id = item.getString("product_id");
                String currency = item.getString("currency");
                long micros = item.getLong("price_micros");
                ProductDetails.PricingPhase price = new ProductDetails.PricingPhase(currency, micros,
                        format(micros, currency), item.optString("billing_period", null));
                if (BillingClient.ProductType.SUBS.equals(item.getString("type"))) {
                    String basePlan = item.getString("base_plan");
                    list.add(new ProductDetails(id, BillingClient.ProductType.SUBS, null, Collections.singletonList(
                            new ProductDetails.SubscriptionOfferDetails(basePlan, id + ":" + basePlan,
                                    new ProductDetails.PricingPhases(Collections.singletonList(price))))));
                } else {
                    list.add(new ProductDetails(id, BillingClient.ProductType.INAPP, new ProductDetails.OneTimePurchaseOfferDetails(price), null));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("The billing stand-in cannot read its products.json", e);
        }
        products = list;
        return products;
    }

    /** 4900000 EUR micros: "4,90 €". */
    private static String format(long micros, String currency) {
        DecimalFormat format = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.FRANCE));
        return format.format(micros / 1e6) + " " + Currency.getInstance(currency).getSymbol(Locale.FRANCE);
    }
}
