// Stand-in for the Realm Java SDK (io.realm): attributes of a field added by a migration.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY,
    REQUIRED
}
