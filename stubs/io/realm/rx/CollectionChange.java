// Stand-in for the Realm Java SDK (io.realm.rx): one emission of RealmResults.asChangesetObservable.
package io.realm.rx;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollection;

/**
 * Holds the emitted results and their change set; asChangesetObservable passes a null change set
 * on its first emission.
 */
public class CollectionChange<E extends OrderedRealmCollection> {

    private final E collection;
    private final OrderedCollectionChangeSet changeset;

    public CollectionChange(E collection, OrderedCollectionChangeSet changeset) {
        this.collection = collection;
        this.changeset = changeset;
    }

    public E getCollection() {
        return collection;
    }

    public OrderedCollectionChangeSet getChangeset() {
        return changeset;
    }
}
