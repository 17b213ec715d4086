// Stand-in for the Realm Java SDK (io.realm): the untyped view of a Realm file that a migration gets.
package io.realm;

public class DynamicRealm {

    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        if (store.schema == null) {
            store.schema = new RealmSchema(store);
        }
        return store.schema;
    }
}
