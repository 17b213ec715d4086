/*
 * Coordinates in-app purchases, purchase confirmations, price lookups and transaction restores
 * with a pluggable purchase backend, turning the backend's listener events into per-request
 * callbacks. Each public request re-posts itself to the context's main handler, registers its
 * callback in a map keyed by product identifier (or by a sorted identifier-list key for prices),
 * and then calls the backend. The constructor installs the listener and starts backend
 * initialization; until that succeeds, confirmations and price lookups are queued in
 * pendingRunnables, while purchases fail immediately. An initialization failure marks the backend
 * broken, after which purchases, price lookups and restores report errors.
 */
package com.evdarix.lib.mlkc.utilities.purchase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.general.KCJSON;
import com.evdarix.lib.mlkc.utilities.general.KCValidator;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.lib.mlkc.utilities.purchase.backend.KCIPurchaseBackend;
import com.evdarix.lib.mlkc.utilities.purchase.backend.KCIPurchaseBackendListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KCPurchaseManager {
	public static final String TAG = "KCPurchaseManager";

	/**
	 * Carries a numeric code and a never-null message; failures raised by this class use negative
	 * codes, and toString formats them as code / message.
	 */
	public static class Error {
		public final int code;
		@NonNull
		public final String message;

		public Error(int code, @NonNull String message) {
			this.code = code;
			this.message = message;
		}

		/**
		 * Builds an error from a backend-supplied map: the code comes from the "code" entry via
		 * KCValidator.asInt, and a missing message becomes the empty string, so message is never
		 * null.
		 */
		public Error(@NonNull Map<String, ?> map) {
			this.code = KCValidator.asInt(map.get("code"));
			String message = KCValidator.asString(map.get("message"));
			this.message = message != null ? message : "";
		}

		@NonNull
		@Override
		public String toString() {
			return code + " / " + message;
		}
	}

	/**
	 * Wraps the backend's info map as delivered to success callbacks; toString shows that map.
	 */
	public static class Response {
		@NonNull
		public final Map<String, ?> info;

		public Response(@NonNull Map<String, ?> info) {
			this.info = info;
		}

		@Override
		public String toString() {
			return info.toString();
		}
	}

	public interface PurchaseCallback {
		void onSuccess(@NonNull String payload, @Nullable String productIdentifier, int state, @NonNull Response response);
		void onFailure(@NonNull String payload, @Nullable String productIdentifier, int state, @NonNull Error error);
	}

	public interface ConfirmPurchaseCallback {
		void onSuccess(@NonNull String payload, @Nullable String productIdentifier, @NonNull Response response);
		void onFailure(@NonNull String payload, @Nullable String productIdentifier, @NonNull Error error);
	}

	public interface RetrievePricesCallback {
		void onSuccess(@Nullable Map<String, KCIPurchaseBackend.PriceInfo> productIdToPriceInfo);
		void onFailure(@Nullable Collection<String> productIdentifiers, Error error);
	}

    public interface RestorePurchasesCallback {
        void onResult(int result);
    }

	public final KCContext context;
	public final KCIPurchaseBackend backend;

	/**
	 * Holds at most one pending purchase callback per product identifier; the listener removes the
	 * entry when the backend reports success or failure for that identifier.
	 */
	public final Map<String, PurchaseCallback> purchaseCallbacks = Collections.synchronizedMap(new HashMap<String, PurchaseCallback>());
	public final Map<String, ConfirmPurchaseCallback> confirmCallbacks = Collections.synchronizedMap(new HashMap<String, ConfirmPurchaseCallback>());
	/**
	 * Keyed by buildPriceKey, so several callers asking for the same identifier set share one list
	 * and are all answered by one onPricesRetrieved event.
	 */
	public final Map<String, List<RetrievePricesCallback>> priceCallbacks = Collections.synchronizedMap(new HashMap<String, List<RetrievePricesCallback>>());
	/**
	 * Both start false: before initialization finishes, purchase fails with -32 while
	 * confirmPurchase and retrievePrices queue their work.
	 */
	public boolean ready = false, backendBroken = false;
	/**
	 * Work deferred until the backend reports initialization success; it is run in insertion order
	 * then, or discarded on failure.
	 */
	public final List<Runnable> pendingRunnables = Collections.synchronizedList(new ArrayList<Runnable>());
    /**
     * Set by restoreTransactions and cleared after its single onRestoreTransactionsResult
     * delivery; a later restore call replaces it.
     */
    public RestorePurchasesCallback restoreCallback = null;

	public KCPurchaseManager(@NonNull KCContext context, @NonNull KCIPurchaseBackend backend) {
		this.context = context;
		this.backend = backend;

		// The listener is installed before initialize is called, so it is in place for the
		// initialization result.
		backend.setListener(new KCIPurchaseBackendListener() {
			@Override
			public void onInitializeSuccess(Map<String, ?> info) {
				Response r = new Response(info);
				Log.i(TAG, "Backend: initialize success " + r);

				ready = true;
				backendBroken = false;
				// Copying and clearing before running means each queued runnable runs once and the
				// loop iterates a snapshot rather than the shared list.
				List<Runnable> runnables = new ArrayList<>(pendingRunnables);
				pendingRunnables.clear();
				for (Runnable runnable : runnables) runnable.run();
			}

			@Override
			public void onInitializeFailure(Map<String, ?> error) {
				Error e = new Error(error);
				Log.e(TAG, "Backend: initialize failure " + e);

				ready = false;
				backendBroken = true;
				// Queued confirmations and price lookups are dropped without running, and price
				// callbacks registered for them remain in priceCallbacks.
				pendingRunnables.clear();
			}

			@Override
			public void onPurchaseSuccess(String productIdentifier, String payload, int state, Map<String, ?> info) {
				Response r = new Response(info);
				Log.i(TAG, "Backend: purchase success " + productIdentifier + " / " + payload + " / " + r);

				// remove both fetches and clears the entry, so each registered callback fires at
				// most once and the identifier is free for a new purchase.
				PurchaseCallback callback = purchaseCallbacks.remove(productIdentifier);
				if (callback != null) {
					callback.onSuccess(productIdentifier, payload, state, r);
				}
			}

			@Override
			public void onPurchaseFailure(String productIdentifier, String payload, int state, Map<String, ?> error) {
				Error e = new Error(error);
				Log.i(TAG, "Backend: purchase failure " + productIdentifier + " / " + payload + " / " + e);

				PurchaseCallback callback = purchaseCallbacks.remove(productIdentifier);
				if (callback != null) {
					callback.onFailure(productIdentifier, payload, state, e);
				}
			}

			@Override
			public void onPurchaseConfirmSuccess(String productIdentifier, String payload, Map<String, ?> info) {
				Response r = new Response(info);
				Log.i(TAG, "Backend: purchase confirm success " + productIdentifier + " / " + payload + " / " + r);

				ConfirmPurchaseCallback callback = confirmCallbacks.remove(productIdentifier);
				if (callback != null) {
					callback.onSuccess(productIdentifier, payload, r);
				}
			}

			@Override
			public void onPurchaseConfirmFailure(String productIdentifier, String payload, Map<String, ?> error) {
				Error e = new Error(error);
				Log.i(TAG, "Backend: purchase confirm failure " + productIdentifier + " / " + payload + " / " + e);

				ConfirmPurchaseCallback callback = confirmCallbacks.remove(productIdentifier);
				if (callback != null) {
					callback.onFailure(productIdentifier, payload, e);
				}
			}

			@Override
			public void onPricesRetrieved(Map<String, ?> idsToPrices) {
				Log.i(TAG, "Backend: prices retrieved " + idsToPrices);

				// The callbacks are found by rebuilding the key from the returned identifiers, so
				// they are matched only when the backend returns exactly the requested identifier
				// set.
				String key = buildPriceKey(idsToPrices.keySet());
				List<RetrievePricesCallback> callbacks = priceCallbacks.remove(key);
				if (callbacks != null) {
					for (RetrievePricesCallback callback : callbacks) {
						callback.onSuccess((Map<String, KCIPurchaseBackend.PriceInfo>) idsToPrices);
					}
				}
			}

            @Override
            public void onRestoreTransactionsResult(int result) {
                // A zero result first invalidates rights and refreshes invalidated contents before
                // the callback sees it; any other result goes to the callback alone.
                if (result != 0) {
                    if (restoreCallback != null) {
                        restoreCallback.onResult(result);
                        restoreCallback = null;
                    }
                } else {
                    context.invalidateRights();
                    context.refreshInvalidatedContents();
                    if (restoreCallback != null) {
                        restoreCallback.onResult(result);
                        restoreCallback = null;
                    }
                }
            }
		});

		backend.initialize();
	}

	@NonNull
	public KCIPurchaseBackend getBackend() {
		return backend;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * The state argument becomes the Error's code (for example -32), while the listener's state
	 * parameter is always passed as 1 by deliverPurchaseFailure.
	 */
	public final void notifyPurchaseFailure(PurchaseCallback externalCallback, String productIdentifier, String payload, int state, String errorMessage) {
		deliverPurchaseFailure(externalCallback, productIdentifier, payload, new Error(state, errorMessage));
	}

	/**
	 * With no listener the error is only logged.
	 */
	public final void deliverPurchaseFailure(PurchaseCallback externalCallback, String productIdentifier, String payload, Error error) {
		if (externalCallback != null) {
			externalCallback.onFailure(productIdentifier, payload, 1, error);
		} else {
			Log.e(TAG, error.toString());
		}
	}

	public void purchase(@NonNull final String productIdentifier, final String payload, final PurchaseCallback callback) {

		// Compares the main looper's thread with the caller's; off the main thread the same call
		// is re-posted, so the checks and map updates below run on that thread.
		if (context.getMainHandler().getLooper().getThread() != Thread.currentThread()) {
			// Jump to main thread
			context.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					purchase(productIdentifier, payload, callback);
				}
			});

			return;
		}

		// Failure codes: -2 broken backend, -4 a purchase already pending for this identifier, -16
		// backend threw, -32 not yet initialized; purchases are not queued.
		if (backendBroken) {
			notifyPurchaseFailure(callback, productIdentifier, payload, -2, "Cannot purchase. Purchase backend is broken (failed to initialize)");
			return;
		}

		if (purchaseCallbacks.containsKey(productIdentifier)) {
			notifyPurchaseFailure(callback, productIdentifier, payload, -4, "Cannot purchase. A purchase is already running for payload: " + productIdentifier);
			return;
		}

		if (ready) {
			try {
				// The callback is registered before the backend call so that a listener event
				// raised during backend.purchase can find it.
				purchaseCallbacks.put(productIdentifier, callback);
				backend.purchase(productIdentifier, payload);

			} catch (Throwable e) {
				e.printStackTrace();

				// The callback is passed on only if it is still the one registered for this
				// identifier; otherwise the failure is just logged.
				PurchaseCallback externalListener = callback == purchaseCallbacks.get(productIdentifier) ? callback : null;
				notifyPurchaseFailure(externalListener, productIdentifier, payload, -16, "Error when performing purchase with backend.");
			}
		} else {
			notifyPurchaseFailure(callback, productIdentifier, payload, -32, "Backend is not initialized yet.");
		}
	}

	public final void notifyConfirmFailure(ConfirmPurchaseCallback externalCallback, String productIdentifier, String payload, int state, String errorMessage) {
		deliverConfirmFailure(externalCallback, productIdentifier, payload, new Error(state, errorMessage));
	}

	public final void deliverConfirmFailure(ConfirmPurchaseCallback externalCallback, String productIdentifier, String payload, Error error) {
		if (externalCallback != null) {
			externalCallback.onFailure(productIdentifier, payload, error);
		} else {
			Log.e(TAG, error.toString());
		}
	}

	public void confirmPurchase(@NonNull final String productIdentifier, @Nullable final String payload, @NonNull final ConfirmPurchaseCallback callback) {
		if (context.getMainHandler().getLooper().getThread() != Thread.currentThread()) {
			// Jump to main thread
			context.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					confirmPurchase(productIdentifier, payload, callback);
				}
			});
			return;
		}

		// Wrapped in a runnable so it can run now or be queued until initialization succeeds;
		// unlike purchase, this path does not check backendBroken.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					confirmCallbacks.put(productIdentifier, callback);
					// A null payload registers the callback but makes no backend call, only a log
					// line.
					if (payload != null) {
						backend.confirmPurchase(productIdentifier, payload);
					} else {
						Log.e(TAG, "productIdentifier is null. Unable to confirmPurchase()");
					}

				} catch (Throwable e) {
					e.printStackTrace();
					// Same selection as in purchase: the callback is reported to only if it is
					// still registered; the failure code is -64.
					ConfirmPurchaseCallback externalListener = callback == confirmCallbacks.get(productIdentifier) ? callback : null;
					notifyConfirmFailure(externalListener, productIdentifier, payload, -64, "Error when performing confirm purchase with backend.");
				}
			}
		};

		if (ready) {
			runnable.run();
		} else {
			pendingRunnables.add(runnable);
		}
	}

	public final void notifyPricesFailure(RetrievePricesCallback externalListener, Collection<String> productIdentifiers, int state, String errorMessage) {
		deliverPricesFailure(externalListener, productIdentifiers, new Error(state, errorMessage));
	}

	public final void deliverPricesFailure(RetrievePricesCallback externalCallback, Collection<String> productIdentifiers, Error error) {
		if (externalCallback != null) {
			externalCallback.onFailure(productIdentifiers, error);
		} else {
			Log.e(TAG, error.toString());
		}
	}

	public void retrievePrices(@NonNull final Collection<String> productIdentifiers, @Nullable final RetrievePricesCallback callback) {
		if (context.getMainHandler().getLooper().getThread() != Thread.currentThread()) {
			// Jump to main thread
			context.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					retrievePrices(productIdentifiers, callback);
				}
			});
			return;
		}

		// A broken backend fails the lookup with -128 before any callback is registered.
		if (backendBroken) {
			notifyPricesFailure(callback, productIdentifiers, -128, "Cannot retrieve prices. Purchase backend is broken (failed to initialize)");
			return;
		}

		// A null callback still triggers the backend lookup but registers nothing to be told about
		// the result.
		if (callback != null) {
			String key = buildPriceKey(productIdentifiers);
			List<RetrievePricesCallback> callbacks = priceCallbacks.get(key);
			if (callbacks == null) {
				callbacks = Collections.synchronizedList(new ArrayList<RetrievePricesCallback>());
			}
			// Putting the list back on every call keeps a newly created list registered and is
			// harmless for an existing one.
			priceCallbacks.put(key, callbacks);
			callbacks.add(callback);
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				backend.retrievePrices(productIdentifiers);
			}
		};

		if (ready) {
			runnable.run();
		} else {
			pendingRunnables.add(runnable);
		}
	}

	/**
	 * Sorting before JSON-encoding makes the key order-independent: identifiers [b, a] and [a, b]
	 * both encode the sorted list [a, b], so they share one entry.
	 */
	public final String buildPriceKey(Collection<String> productIdentifiers) {
		List<String> sortedIdentifiers = new ArrayList<>(productIdentifiers);
		Collections.sort(sortedIdentifiers);
		return KCJSON.toJSON(sortedIdentifiers);
	}

    public void restoreTransactions(@Nullable final RestorePurchasesCallback callback) {
        if (context.getMainHandler().getLooper().getThread() != Thread.currentThread()) {
            context.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    restoreTransactions(callback);
                }
            });
            return;
        }
        // Result codes passed to the callback here: 1 when the backend is broken, 3 when a restore
        // request is already running.
        if (backendBroken) {
            Log.e(TAG, "restoreTransactions() : Backend is broken");
            if (callback != null) callback.onResult(1);
        } else {
            // Check if any Restore Transactions operation is already running
            boolean operationPending = false;
            // A restore counts as running when any pending KCAPIRequestOperation has service
            // "purchase" and method "restore".
            for (KCAPIRequestOperation operation : KCBaseOperation.getPendingOperations(KCAPIRequestOperation.class)) {
                if (operation.getService().equals("purchase") && operation.getMethod().equals("restore")) {
                    operationPending = true;
                    break;
                }
            }
            if (!operationPending) {
                /* Run restore transactions */
                restoreCallback = callback;
                backend.restoreTransactions();
            } else {
                Log.e(TAG, "Any restore operation is already running...");
                if (callback != null) callback.onResult(3);
            }
        }
    }

}
