// Stand-in for the Realm Java SDK (io.realm): the marker interface of model classes.
package io.realm;

public interface RealmModel {
}
