/*
 * Holds a store product's identifier, its price as text, currency and number, and a validity
 * status kept as an int in rawStatus. getStatus and setStatus convert between Status and that int.
 * Unlike KCIssueRelease, setStatus records no change and notifies nobody.
 */
package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.realm.RealmObject;

/**
 * Realm model of a store product (an issue or a term sold in the app store), with the price the
 * store gave for it. Only a VALID product can be bought.
 */
public class KCProduct extends RealmObject {

    /**
     * The int values are stored through rawStatus.
     */
    public enum Status {
        /**
         * NONE is both the status of a new product and what fromInt returns for a stored value
         * matching no constant.
         */
        NONE(0), VALID(1), INVALID(2);

        public final int value;

        Status(int value) {
            this.value = value;
        }

        @NonNull
        public static Status fromInt(int value) {
            // Example: 2 gives INVALID, while 3 matches none and gives NONE.
            for (Status status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return NONE;
        }

        public int toInt() {
            return value;
        }
    }

    @NonNull
    public String objectId = "";

    public String productIdentifier;

    /**
     * Starts at 0, meaning NONE, until setStatus marks the product valid or invalid.
     */
    @NonNull
    public Integer rawStatus = Status.NONE.toInt();

    /**
     * The price is kept in three separate fields, and nothing here derives one from another.
     */
    public String priceString;

    public String priceCurrency;

    public Double priceValue;

    @NonNull
    public static Status getStatus(@NonNull KCProduct product) {
        return Status.fromInt(product.getRawStatus());
    }

    public static void setStatus(@NonNull KCProduct product, @NonNull Status status) {
        // Writes rawStatus directly. On a product managed by Realm, this needs a write transaction
        // held by the caller.
        product.setRawStatus(status.toInt());
    }

    public KCProduct() {
        super();
    }

    @NonNull
    public String getObjectId() {
        return objectId;
    }

    @Nullable
    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(@Nullable String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    @NonNull
    public Integer getRawStatus() {
        return rawStatus;
    }

    public void setRawStatus(@NonNull Integer rawStatus) {
        this.rawStatus = rawStatus;
    }

    @Nullable
    public String getPriceString() {
        return priceString;
    }

    public void setPriceString(@Nullable String priceString) {
        this.priceString = priceString;
    }

    @Nullable
    public String getPriceCurrency() {
        return priceCurrency;
    }

    public void setPriceCurrency(@Nullable String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    @Nullable
    public Double getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(@Nullable Double priceValue) {
        this.priceValue = priceValue;
    }
}
