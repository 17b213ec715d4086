// Stand-in for the Realm Java SDK (io.realm): a Realm instance. As in the SDK, getInstance hands
// out one reference-counted instance per thread and file; the data lives in RealmStore, shared by
// all threads, with one writer at a time. Change listeners run after the commit: at once on the
// thread that registered them, or posted to its Looper when the commit ran elsewhere. The live
// results of a thread with a Looper take other threads' commits on that Looper.
package io.realm;

import android.content.Context;
import android.os.Looper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class Realm implements Closeable {

    private static Context applicationContext;

    final RealmStore store;
    final Looper looper = Looper.myLooper();
    /** The store's change count this instance's results show (see visibleChanges). */
    volatile int visible;
    private int references;
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmStore store) {
        this.store = store;
        this.visible = store.changes;
    }

    /** Own writes show at once; without a Looper every commit does, with one they arrive on it. */
    int visibleChanges() {
        return looper == null || store.lock.isHeldByCurrentThread() ? store.changes : visible;
    }

    /** The SDK's one-time setup; the in-memory store needs only the application context. */
    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        RealmStore store = RealmStore.open(configuration);
        Realm realm = store.local.get();
        if (realm == null || realm.closed) {
            realm = new Realm(store);
            store.local.set(realm);
            store.instances.add(realm);
        }
        realm.references++;
        return realm;
    }

    /** Drops the stored data of the configuration's file. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmStore.delete(configuration);
    }

    public boolean isClosed() {
        return closed;
    }

    /** Releases one reference; the last one closes the instance, cancelling an open transaction. */
    @Override
    public void close() {
        if (closed || --references > 0) {
            return;
        }
        if (isInTransaction()) {
            cancelTransaction();
        }
        closed = true;
        if (store.local.get() == this) {
            store.local.remove();
        }
        store.instances.remove(this);
        store.regs.removeIf(r -> r.target == this || r.target instanceof RealmResults && ((RealmResults<?>) r.target).realm == this);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        return new RealmQuery<>(this, clazz);
    }

    // ---- transactions

    public void beginTransaction() {
        store.begin();
    }

    public void commitTransaction() {
        store.commit();
    }

    public void cancelTransaction() {
        store.cancel();
    }

    public boolean isInTransaction() {
        return store.lock.isHeldByCurrentThread();
    }

    /** Runs the transaction and commits it; on an exception it is cancelled and the exception rethrown. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
        commitTransaction();
    }

    /**
     * Runs the transaction on the calling thread: at once, or, when this thread is inside a
     * transaction, right after that one ends.
     */
    public RealmAsyncTask executeTransactionAsync(Transaction transaction) {
        if (isInTransaction()) {
            store.afterTransaction.add(() -> executeTransaction(transaction));
        } else {
            executeTransaction(transaction);
        }
        return () -> false;
    }

    // ---- writes

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        return store.createObject(clazz, false, null);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return store.createObject(clazz, true, primaryKeyValue);
    }

    /** Copies the object (and the objects it links to) into the Realm; managed objects are left as they are. */
    public void insert(RealmModel object) {
        store.copyIn(object, false, new IdentityHashMap<>());
    }

    /** Like insert, but an object whose primary key is already stored updates that object. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        if (RealmStore.primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return store.copyIn(object, true, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> out = new ArrayList<>();
        for (E object : objects) {
            out.add(copyToRealmOrUpdate(object));
        }
        return out;
    }

    /** A detached deep copy, usable after this Realm is closed. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        return (E) RealmStore.copyOut(object, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        List<E> out = new ArrayList<>();
        for (E object : objects) {
            out.add((E) RealmStore.copyOut(object, done));
        }
        return out;
    }

    // ---- listeners on the whole Realm: called after each commit that changed something

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        store.addListener(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        store.removeListener(this, listener);
    }

    public void removeAllChangeListeners() {
        store.removeListener(this, null);
    }
}
