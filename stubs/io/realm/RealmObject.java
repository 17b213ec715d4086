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

    public final boolean isManaged() {
        return store != null;
    }

    /** Unmanaged objects are always valid; managed ones until deleted. */
    public final boolean isValid() {
        return store == null || !deleted;
    }

    public final boolean isLoaded() {
        return true;
    }

    public final boolean load() {
        return true;
    }

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        store.delete(Collections.singletonList(this));
    }

    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        checkManaged().addListener(this, listener);
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        checkManaged().addListener(this, listener);
    }

    public final void removeChangeListener(RealmObjectChangeListener<?> listener) {
        checkManaged().removeListener(this, listener);
    }

    public final void removeChangeListener(RealmChangeListener<?> listener) {
        checkManaged().removeListener(this, listener);
    }

    public final void removeAllChangeListeners() {
        checkManaged().removeListener(this, null);
    }

    private RealmStore checkManaged() {
        if (store == null) {
            throw new IllegalArgumentException("Only managed objects can be observed.");
        }
        return store;
    }

    public static <E extends RealmModel> boolean isValid(E object) {
        return !(object instanceof RealmObject) || ((RealmObject) object).isValid();
    }

    public static <E extends RealmModel> boolean isManaged(E object) {
        return object instanceof RealmObject && ((RealmObject) object).isManaged();
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        ((RealmObject) object).deleteFromRealm();
    }

    public static <E extends RealmModel> void addChangeListener(E object, RealmChangeListener<E> listener) {
        ((RealmObject) object).addChangeListener(listener);
    }

    public static <E extends RealmModel> void removeChangeListener(E object, RealmChangeListener<E> listener) {
        ((RealmObject) object).removeChangeListener(listener);
    }
}
