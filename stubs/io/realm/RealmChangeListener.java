// Stand-in for the Realm Java SDK (io.realm): listener of a Realm, RealmResults or RealmObject.
package io.realm;

public interface RealmChangeListener<T> {

    void onChange(T t);
}
