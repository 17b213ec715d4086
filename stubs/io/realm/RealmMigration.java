// Stand-in for the Realm Java SDK (io.realm): the schema upgrade run when a Realm file's stored
// schema version is below its configuration's.
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
