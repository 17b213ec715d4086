/*
 * Persists a purchasable term in Realm and works out whether it can be bought from the status of
 * its linked product. computeStatus derives the status, and setStatus records each actual change
 * in a static map shared by all terms and keyed by objectId. onMainRealmChange later drains that
 * map and posts one listener notification per term on the context's main handler. Scope lists and
 * user info are stored as JSON strings and decoded on read; null or unparsable text gives an empty
 * collection. getTermsForScopedIssue filters stored terms against an issue's mid and the mids of
 * its version and title.
 */
package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.operations.standard.KCPurchaseProductOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCJSON;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KCTerm extends RealmObject {
    /**
     * Purchase state of a term; the int value is what rawStatus stores and what queries filter on,
     * and the label is what toString returns.
     */
    public enum Status {
        NONE(0, "none"),
        PURCHASABLE(1, "purchasable");

        @NonNull
        public static Status fromInt(int status) {
            // Any stored int other than 1 maps to NONE, because default shares the case 0 branch;
            // for example 7 reads back as NONE.
            switch (status) {
                default:
                case 0:
                    return NONE;
                case 1:
                    return PURCHASABLE;
            }
        }

        private final int value;
        private final String label;

        Status(int value, String label) {
            this.value = value;
            this.label = label;
        }

        public int toInt() {
            return value;
        }

        @Override
        @NonNull
        public String toString() {
            return label;
        }
    }

    private static final String logTag = KCTerm.class.getSimpleName();

    public static String getLogTag() {
        return logTag;
    }

    // ################################ //
    //                                  //
    //              Status              //
    //                                  //
    // ################################ //

    public static void computeStatus(@NonNull KCTerm term) {
        // Reads the current status first so that setStatus runs, and registers a change, only when
        // the derived status differs.
        Status status = getStatus(term);
        Status newStatus = Status.NONE;

        // A term is PURCHASABLE only when its product identifier resolves to a stored KCProduct
        // whose status is VALID; a missing identifier, a missing product or any other product
        // status gives NONE.
        KCProduct product = getProduct(term);
        if (product != null && KCProduct.getStatus(product) == KCProduct.Status.VALID) {
            newStatus = Status.PURCHASABLE;
        }

        if (status != newStatus) {
            setStatus(term, newStatus);
        }
    }

    /**
     * One pending notification: the term's objectId and the status it moved to. Holding the id
     * rather than the term lets the notification fetch the object again on the main thread.
     */
    private static class StatusChange {
        public final String objectId;
        public final Status status;

        public StatusChange(String objectId, Status status) {
            this.objectId = objectId;
            this.status = status;
        }
    }

    /**
     * Pending status changes keyed by objectId, created lazily and shared by all terms. A second
     * change to the same term before the next drain replaces the first, so only the latest status
     * is notified.
     */
    private static Map statusChanges;

    /**
     * Synchronized so that two threads calling this at once cannot each create a separate map.
     */
    private static synchronized Map getStatusChanges() {
        if (statusChanges == null) {
            statusChanges = Collections.synchronizedMap(new HashMap<>());
        }
        return statusChanges;
    }

    /**
     * Locks the map itself so that the put cannot interleave with the copy-and-clear in
     * onMainRealmChange.
     */
    private static void registerStatusChange(final StatusChange change) {
        synchronized (getStatusChanges()) {
            getStatusChanges().put(change.objectId, change);
        }
    }

    /**
     * Posts to the main handler, so listeners run later on that handler's thread, not inside the
     * caller.
     */
    public static void notifyStatusChanged(@NonNull final KCContext context, final String objectId, final Status status) {
        context.getMainHandler().post(new Runnable() {
            public void run() {
                // The term is looked up again by objectId; if it was deleted in between, the
                // lookup gives null and only a warning is logged.
                KCTerm term = KCRealm.findFirst(Utils.getRealmInstance(), KCTerm.class, objectId);
                if (term != null) {
                    for (KCContextListener listener : context.getListeners()) {
                        // Only listeners that implement ContextListener hear about term status
                        // changes; other context listeners are skipped.
                        if (listener instanceof ContextListener) {
                            ((ContextListener) listener).contextDidChangeStatusOfTerm(term, status);
                        }
                    }
                } else {
                    Log.w(getLogTag(), "Failed to notify term status change because term (objectId=" + objectId + " status=" + status + ") is null");
                }
            }
        });
    }

    /**
     * Drains the pending changes: it copies the map, clears it, then posts one notification per
     * term. A change registered during the drain waits for the lock, lands in the emptied map and
     * goes out on the next call. Example: term A set to PURCHASABLE and then NONE before this call
     * produces a single notification carrying NONE.
     */
    public static void onMainRealmChange(@NonNull KCContext context) {
        synchronized (getStatusChanges()) {
            final Map copy = new HashMap(getStatusChanges());
            getStatusChanges().clear();

            for (Object obj : copy.values()) {
                final StatusChange change = (StatusChange) obj;
                notifyStatusChanged(context, change.objectId, change.status);
            }
        }
    }

    /**
     * Requires a device id taken from a Google account. Until the settings report one, this call
     * only asks the context to update the device id and queues no purchase.
     */
    public static void purchase(@NonNull KCContext context, @NonNull KCTerm term) {
        if (context.getSettings().isGoogleAccountDeviceId()) {
            KCPurchaseProductOperation operation = new KCPurchaseProductOperation(
                    context,
                    RequestContext.none()
            );
            operation.setProductIdentifier(term.getProductIdentifier());
            operation.setTermObjectId(term.getObjectId());
            context.enqueueOperation(operation);
        } else {
            context.updateDeviceIdFromGoogleAccount();
        }
    }

    @NonNull
    public static RealmResults<KCTerm> getTermsForScopedIssue(@NonNull KCIssue scopedIssue) {
        // Returns terms that are available and PURCHASABLE and whose three scopes are each either
        // null, meaning unrestricted, or contain the matching mid. contains is a substring test on
        // the stored JSON text; for example, a rawScopeIssue holding a JSON list with the issue's
        // mid matches that issue. A term whose title and version scopes are null is limited only
        // by its issue scope.
        return Utils.getRealmInstance().where(KCTerm.class)
                .equalTo("isAvailable", true)
                .equalTo("rawStatus", Status.PURCHASABLE.toInt())
                .beginGroup()
                .isNull("rawScopeTitle").or().contains(
                        "rawScopeTitle",
                        (scopedIssue.getParentVersion() == null || scopedIssue.getParentVersion().getParentTitle() == null) ?
                                "" :
                                scopedIssue.getParentVersion().getParentTitle().getMid()
                )
                .endGroup()
                .beginGroup()
                .isNull("rawScopeVersion").or().contains(
                        "rawScopeVersion",
                        scopedIssue.getParentVersion() == null ?
                                "" :
                                scopedIssue.getParentVersion().getMid()
                )
                .endGroup()
                .beginGroup()
                .isNull("rawScopeIssue").or().contains(
                        "rawScopeIssue",
                        scopedIssue.getMid()
                )
                .endGroup()
                .findAll();
    }

    @Nullable
    public static KCProduct getProduct(@NonNull KCTerm term) {
        // Returns null both when the term has no identifier and when no KCProduct has that
        // identifier; when several match, findFirst picks one.
        String productIdentifier = term.getProductIdentifier();
        if (productIdentifier == null) {
            return null;
        } else {
            return Utils.getRealmInstance().where(KCProduct.class)
                    .equalTo("productIdentifier", productIdentifier)
                    .findFirst();
        }
    }

    @NonNull
    public static Status getStatus(@NonNull KCTerm term) {
        // Decoding goes through fromInt, so an unknown stored value reads as NONE.
        return Status.fromInt(term.getRawStatus());
    }

    /**
     * Writes rawStatus on every call but registers a pending notification only when the int
     * actually changes. Because it writes a Realm field, a managed term must be inside a write
     * transaction.
     */
    public static void setStatus(@NonNull KCTerm term, @NonNull Status status) {
        int oldValue = term.getRawStatus();
        int newValue = status.toInt();
        term.setRawStatus(newValue);

        if (oldValue != newValue) {
            registerStatusChange(new StatusChange(term.getObjectId(), status));
        }
    }

    /**
     * Implemented by context listeners that want term status changes; notifyStatusChanged calls it
     * from a task posted to the main handler.
     */
    public interface ContextListener extends KCContextListener {
        void contextDidChangeStatusOfTerm(KCTerm term, KCTerm.Status status);
    }

    // ################################ //
    //                                  //
    //               Flags              //
    //                                  //
    // ################################ //

    public Boolean isAvailable;

    /**
     * Non-null only because the constructor sets isAvailable to false; getTermsForScopedIssue
     * returns only terms where it is true.
     */
    @NonNull
    public Boolean getIsAvailable() {
        return isAvailable;
    }

    public void setIsAvailable(@NonNull Boolean IsAvailable) {
        isAvailable = IsAvailable;
    }

    /**
     * Both counters start at 0 in the constructor; nothing in this class changes them besides
     * their setters.
     */
    public Integer purchaseSuccesses;
    public Integer purchaseAttempts;

    @NonNull
    public Integer getPurchaseSuccesses() {
        return purchaseSuccesses;
    }

    @NonNull
    public Integer getPurchaseAttempts() {
        return purchaseAttempts;
    }

    public void setPurchaseSuccesses(@NonNull Integer purchaseSuccesses) {
        this.purchaseSuccesses = purchaseSuccesses;
    }

    public void setPurchaseAttempts(@NonNull Integer purchaseAttempts) {
        this.purchaseAttempts = purchaseAttempts;
    }

    // ################################ //
    //                                  //
    //              Scope               //
    //                                  //
    // ################################ //

    public String rawScopeIssue;
    /**
     * The scope fields hold JSON list text; null means getTermsForScopedIssue does not restrict
     * the term at that level.
     */
    public String rawScopeTitle;
    public String rawScopeVersion;

    @Nullable
    public String getRawScopeIssue() {
        return rawScopeIssue;
    }

    public void setRawScopeIssue(@Nullable String rawScopeIssue) {
        this.rawScopeIssue = rawScopeIssue;
    }

    @Nullable
    public String getRawScopeTitle() {
        return rawScopeTitle;
    }

    public void setRawScopeTitle(@Nullable String rawScopeTitle) {
        this.rawScopeTitle = rawScopeTitle;
    }

    @Nullable
    public String getRawScopeVersion() {
        return rawScopeVersion;
    }

    public void setRawScopeVersion(@Nullable String rawScopeVersion) {
        this.rawScopeVersion = rawScopeVersion;
    }

    /**
     * Decodes rawScopeIssue. A null field, a null parse result or malformed JSON each give
     * Collections.emptyList(), so callers never get null but must not add to that empty result.
     */
    @NonNull
    public static List<Object> getScopeIssue(@NonNull KCTerm term) {
        List<Object> result;
        if (term.getRawScopeIssue() == null) {
            result = Collections.emptyList();
        } else {
            try {
                result = KCJSON.listFromJSON(term.getRawScopeIssue());
                if (result == null) {
                    result = Collections.emptyList();
                }
            } catch (MalformedJsonException | JsonSyntaxException e) {
                result = Collections.emptyList();
            }
        }
        return result;
    }

    @NonNull
    public static List<Object> getScopeTitle(@NonNull KCTerm term) {
        List<Object> result;
        if (term.getRawScopeTitle() == null) {
            result = Collections.emptyList();
        } else {
            try {
                result = KCJSON.listFromJSON(term.getRawScopeTitle());
                if (result == null) {
                    result = Collections.emptyList();
                }
            } catch (MalformedJsonException | JsonSyntaxException e) {
                result = Collections.emptyList();
            }
        }
        return result;
    }

    @NonNull
    public static List<Object> getScopeVersion(@NonNull KCTerm term) {
        List<Object> result;
        if (term.getRawScopeVersion() == null) {
            result = Collections.emptyList();
        } else {
            try {
                result = KCJSON.listFromJSON(term.getRawScopeVersion());
                if (result == null) {
                    result = Collections.emptyList();
                }
            } catch (MalformedJsonException | JsonSyntaxException e) {
                // Unlike the issue and title getters, this one logs a parse failure before falling
                // back to an empty list.
                Log.e(getLogTag(), e.getMessage());
                result = Collections.emptyList();
            }
        }
        return result;
    }

    /**
     * A null value stores null, which the scope query treats as matching every issue; a list is
     * stored as its JSON text and must then match by substring.
     */
    public static void setScopeIssue(@NonNull KCTerm term, @Nullable List<Object> value) {
        if (value == null) {
            term.setRawScopeIssue(null);
        } else {
            term.setRawScopeIssue(KCJSON.toJSON(value));
        }
    }

    public static void setScopeTitle(@NonNull KCTerm term, @Nullable List<Object> value) {
        if (value == null) {
            term.setRawScopeTitle(null);
        } else {
            term.setRawScopeTitle(KCJSON.toJSON(value));
        }
    }

    public static void setScopeVersion(@NonNull KCTerm term, @Nullable List<Object> value) {
        if (value == null) {
            term.setRawScopeVersion(null);
        } else {
            term.setRawScopeVersion(KCJSON.toJSON(value));
        }
    }

    // ################################ //
    //                                  //
    //             Product              //
    //                                  //
    // ################################ //

    public String productIdentifier;

    /**
     * Links the term to a KCProduct through its productIdentifier field. When it is null,
     * getProduct returns null and computeStatus leaves the term NONE.
     */
    @Nullable
    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(@Nullable String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    // ################################ //
    //                                  //
    //             Others               //
    //                                  //
    // ################################ //

    private String objectId;

    /**
     * There is no setter here; objectId starts as an empty string and keys both status
     * notifications and purchase operations.
     */
    @NonNull
    public String getObjectId() {
        return objectId;
    }

    private String mid;

    @NonNull
    public String getMid() {
        return mid;
    }

    public void setMid(@NonNull String mid) {
        this.mid = mid;
    }

    private String name;

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    private String kind;

    @Nullable
    public String getKind() {
        return kind;
    }

    public void setKind(@Nullable String kind) {
        this.kind = kind;
    }

    /**
     * Holds a Status int; go through getStatus and setStatus so that changes are registered for
     * notification.
     */
    private Integer rawStatus;

    @NonNull
    public Integer getRawStatus() {
        return rawStatus;
    }

    public void setRawStatus(@NonNull Integer rawStatus) {
        this.rawStatus = rawStatus;
    }

    private String rawInfo;

    @Nullable
    public String getRawInfo() {
        return rawInfo;
    }

    public void setRawInfo(@Nullable String rawInfo) {
        this.rawInfo = rawInfo;
    }

    private String rawUserInfo;

    @Nullable
    public String getRawUserInfo() {
        return rawUserInfo;
    }

    public void setRawUserInfo(@Nullable String rawUserInfo) {
        this.rawUserInfo = rawUserInfo;
    }

    /**
     * Decodes rawUserInfo into a map. It falls back to an immutable empty map when the field is
     * null, when parsing yields null or when the JSON is malformed.
     */
    @NonNull
    public static Map<String, Object> getUserInfo(@NonNull KCTerm term) {
        Map<String, Object> result;
        if (term.getRawUserInfo() == null) {
            result = Collections.emptyMap();
        } else {
            try {
                result = KCJSON.fromJSON(term.getRawUserInfo());
                if (result == null) {
                    result = Collections.emptyMap();
                }
            } catch (MalformedJsonException | JsonSyntaxException e) {
                result = Collections.emptyMap();
            }
        }
        return result;
    }

    /**
     * Null clears rawUserInfo; otherwise the map is stored as JSON text, which getUserInfo reads
     * back.
     */
    public static void setUserInfo(@NonNull KCTerm term, @Nullable Map<String, Object> value) {
        if (value == null) {
            term.setRawUserInfo(null);
        } else {
            term.setRawUserInfo(KCJSON.toJSON(value));
        }
    }

    private Integer position;

    @Nullable
    public Integer getPosition() {
        return position;
    }

    public void setPosition(@Nullable Integer position) {
        this.position = position;
    }

    // ################################ //
    //                                  //
    //           Constructor            //
    //                                  //
    // ################################ //

    public KCTerm() {
        // Fills every field whose getter is marked non-null, so a fresh term never returns null
        // from those getters; rawStatus starts as NONE.
        super();
        this.objectId = "";
        this.isAvailable = false;
        this.mid = "";
        this.purchaseAttempts = 0;
        this.purchaseSuccesses = 0;
        this.rawStatus = Status.NONE.toInt();
    }
}
