// Stand-in for the Realm Java SDK (io.realm): the base class of the app's models. A managed object
// is the stored instance itself; see RealmStore.
package io.realm;

import java.util.Collections;
import java.util.Map;

public abstract class RealmObject implements RealmModel {

    transient RealmStore store;
    transient boolean deleted;
    /** Values of fields that a migration added but the Java class does not declare. */
    transient Map<String, Object> extras;

    /** Unmanaged objects are always valid; managed ones until deleted. */
    public final boolean isValid() {
        return store == null || !deleted;
    }

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        store.delete(Collections.singletonList(this));
    }

    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        if (store == null) {
            throw new IllegalArgumentException("Only managed objects can be observed.");
        }
        store.addListener(this, listener);
    }

    public final void removeAllChangeListeners() {
        if (store == null) {
            throw new IllegalArgumentException("Only managed objects can be observed.");
        }
        store.removeListener(this, null);
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        ((RealmObject) object).deleteFromRealm();
    }
}
