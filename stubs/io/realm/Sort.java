// Stand-in for the Realm Java SDK (io.realm): sort order.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
