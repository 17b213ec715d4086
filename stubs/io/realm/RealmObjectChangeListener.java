// Stand-in for the Realm Java SDK (io.realm): listener of one object with the fields that changed.
package io.realm;

public interface RealmObjectChangeListener<T extends RealmModel> {

    void onChange(T t, ObjectChangeSet changeSet);
}
