// Stand-in for the Realm Java SDK (io.realm): indices deleted (old positions), inserted and
// changed (new positions) in a collection at a commit.
package io.realm;

public interface OrderedCollectionChangeSet {

    int[] getDeletions();

    int[] getInsertions();

    int[] getChanges();
}
