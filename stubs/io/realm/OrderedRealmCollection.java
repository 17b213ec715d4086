// Stand-in for the Realm Java SDK (io.realm): the list view shared by RealmResults and RealmList.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {

    E first();

    E first(E defaultValue);

    E last();

    E last(E defaultValue);

    boolean isValid();

    boolean isManaged();

    boolean deleteAllFromRealm();
}
