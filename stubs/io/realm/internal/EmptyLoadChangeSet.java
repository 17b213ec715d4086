// Stand-in for the Realm Java SDK (io.realm.internal): the change set of a first load, with no changes.
package io.realm.internal;

import io.realm.OrderedCollectionChangeSet;

public class EmptyLoadChangeSet implements OrderedCollectionChangeSet {

    @Override public int[] getDeletions() { return new int[0]; }
    @Override public int[] getInsertions() { return new int[0]; }
    @Override public int[] getChanges() { return new int[0]; }
}
