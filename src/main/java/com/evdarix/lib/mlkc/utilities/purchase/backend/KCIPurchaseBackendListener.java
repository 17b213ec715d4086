package com.evdarix.lib.mlkc.utilities.purchase.backend;

import java.util.Map;

/**
 * Outcomes of a {@link KCIPurchaseBackend}. Maps carry "message" and, for purchases, "receipt";
 * restore results are 0 (uploaded), 1 (failed) or 2 (nothing owned).
 */
public interface KCIPurchaseBackendListener {
	void onInitializeSuccess(Map<String, ?> info);

	void onInitializeFailure(Map<String, ?> error);

	void onPurchaseSuccess(String payload, String productIdentifier, int state, Map<String, ?> info);

	void onPurchaseFailure(String payload, String productIdentifier, int state, Map<String, ?> error);

	void onPurchaseConfirmSuccess(String payload, String productIdentifier, Map<String, ?> info);

	void onPurchaseConfirmFailure(String payload, String productIdentifier, Map<String, ?> error);

	void onPricesRetrieved(Map<String, ?> idsToPrices);

	void onRestoreTransactionsResult(int result);
}
