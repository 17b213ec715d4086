// Stand-in for Google Play Billing (com.android.billingclient:billing), whose store service needs the Play
// Store app: only the members the app calls. See BillingClient for what the stand-in store does.
package com.android.billingclient.api;

import androidx.annotation.Nullable;

import java.util.List;

/** A product of the stand-in store: a one-time product, or a subscription with one base plan. */
public final class ProductDetails {

    public static final class RecurrenceMode {
        public static final int INFINITE_RECURRING = 1;
        public static final int FINITE_RECURRING = 2;
    }

    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String productType, @Nullable OneTimePurchaseOfferDetails oneTime,
                   @Nullable List<SubscriptionOfferDetails> subscriptionOffers) {
        this.productId = productId;
        this.productType = productType;
        this.oneTimePurchaseOfferDetails = oneTime;
        this.subscriptionOfferDetails = subscriptionOffers;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    @Nullable
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    @Nullable
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final PricingPhase price;

        OneTimePurchaseOfferDetails(PricingPhase price) {
            this.price = price;
        }

        public String getPriceCurrencyCode() {
            return price.getPriceCurrencyCode();
        }

        public String getFormattedPrice() {
            return price.getFormattedPrice();
        }

        public long getPriceAmountMicros() {
            return price.getPriceAmountMicros();
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String basePlanId, String offerToken, PricingPhases pricingPhases) {
            this.basePlanId = basePlanId;
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        /** Null: the stand-in has base plans only, no promotional offers. */
        @Nullable
        public String getOfferId() {
            return null;
        }

        public String getOfferToken() {
            return offerToken;
        }

        /**
         * Always empty in this stub, where the library gives the tags set on the base plan or
         * offer.
         */
        public List<String> getOfferTags() {
            return java.util.Collections.emptyList();
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String priceCurrencyCode;
        private final long priceAmountMicros;
        private final String formattedPrice;
        private final String billingPeriod;

        PricingPhase(String priceCurrencyCode, long priceAmountMicros, String formattedPrice, String billingPeriod) {
            this.priceCurrencyCode = priceCurrencyCode;
            this.priceAmountMicros = priceAmountMicros;
            this.formattedPrice = formattedPrice;
            this.billingPeriod = billingPeriod;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        /** ISO 8601, such as "P1M". */
        public String getBillingPeriod() {
            return billingPeriod;
        }

        /** Renewed without end: no cycle count. */
        public int getBillingCycleCount() {
            return 0;
        }

        /**
         * Fixed at INFINITE_RECURRING in this stub, where the library also gives FINITE_RECURRING
         * for a phase that repeats a set number of cycles and NON_RECURRING for a one-time charge
         * such as a prepaid plan.
         */
        public int getRecurrenceMode() {
            return RecurrenceMode.INFINITE_RECURRING;
        }
    }
}
