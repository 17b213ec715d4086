// Stand-in for the Realm Java SDK (io.realm): the list view shared by RealmResults and RealmList.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {

    E last();

    boolean isValid();
}
