// Stand-in for the Realm Java SDK (io.realm): listener of a collection with its change set.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {

    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
