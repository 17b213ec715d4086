// Stand-in for the Realm Java SDK (io.realm.exceptions): thrown when a Realm file needs a migration
// that its configuration does not provide.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {

    private final String path;

    public RealmMigrationNeededException(String path, String message) {
        super(message);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
