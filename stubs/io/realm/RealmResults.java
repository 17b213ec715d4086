// Stand-in for the Realm Java SDK (io.realm): the live result of a query. It re-reads its query
// once its Realm sees a change of the store; iteration walks a snapshot, so objects can be changed
// in a loop.
package io.realm;

import io.reactivex.Observable;
import io.realm.rx.CollectionChange;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    final RealmStore store;
    /** The instance the query ran on; null for @LinkingObjects results. */
    final Realm realm;
    private final Class<?> clazz;
    private final Supplier<List<E>> source;
    private List<E> data;
    private int seen;

    RealmResults(RealmStore store, Realm realm, Class<?> clazz, Supplier<List<E>> source) {
        this.store = store;
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
    }

    synchronized List<E> current() {
        int changes = realm != null ? realm.visibleChanges() : store.changes;
        if (data == null || seen != changes) {
            data = source.get();
            seen = changes;
        }
        return data;
    }

    /** The query's rows in the store now, whatever this thread has seen yet. */
    List<E> latest() {
        return source.get();
    }

    @Override
    public E get(int index) {
        return current().get(index);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(current())).iterator();
    }

    public E first() {
        return current().get(0);
    }

    @Override
    public E last() {
        List<E> list = current();
        return list.get(list.size() - 1);
    }

    @Override
    public boolean isValid() {
        return realm == null || !realm.isClosed();
    }

    @SuppressWarnings("unchecked")
    public boolean deleteAllFromRealm() {
        List<E> list = new ArrayList<>(current());
        store.delete((List<RealmObject>) (List<?>) list);
        return !list.isEmpty();
    }

    public RealmResults<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String field, Sort order) {
        UnaryOperator<List<E>> sorter = RealmQuery.sorter(clazz, field, order);
        return new RealmResults<>(store, realm, clazz, () -> sorter.apply(source.get()));
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        store.addListener(this, listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        store.addListener(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        store.removeListener(this, listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        store.removeListener(this, listener);
    }

    public void removeAllChangeListeners() {
        store.removeListener(this, null);
    }

    /** Emits these results at once (with a null change set), then after every commit that changes them. */
    public Observable<CollectionChange<RealmResults<E>>> asChangesetObservable() {
        return Observable.create(emitter -> {
            OrderedRealmCollectionChangeListener<RealmResults<E>> listener =
                    (results, changeSet) -> emitter.onNext(new CollectionChange<>(results, changeSet));
            addChangeListener(listener);
            emitter.setCancellable(() -> removeChangeListener(listener));
            emitter.onNext(new CollectionChange<>(this, null));
        });
    }
}
