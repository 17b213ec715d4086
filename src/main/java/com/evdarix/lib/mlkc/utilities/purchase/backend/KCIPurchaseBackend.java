package com.evdarix.lib.mlkc.utilities.purchase.backend;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;

/**
 * A store the purchase manager buys through. Every outcome is reported to the listener, on the
 * store's own schedule.
 */
public interface KCIPurchaseBackend {

	/**
	 * The price of one product as the store shows it. Products the store does not know are
	 * reported with valid false.
	 */
	class PriceInfo {
		@Nullable
		public String priceCurrency;
		@Nullable
		public String priceString;
		public double priceValue;
		public boolean valid;

		@NonNull
		@Override
		public String toString() {
			return priceString + " (" + priceValue + " " + priceCurrency + (valid ? ")" : ", invalid)");
		}
	}

	void initialize();

	void destroy();

	void purchase(@NonNull String payload, @NonNull String productIdentifier);

	void confirmPurchase(@NonNull String payload, @NonNull String productIdentifier);

	void retrievePrices(@NonNull Collection<String> productIdentifiers);

	void restoreTransactions();

	void setActivity(@NonNull Activity activity);

	void setListener(@Nullable KCIPurchaseBackendListener listener);

	@NonNull
	String getPaymentServiceProviderSlug();
}
