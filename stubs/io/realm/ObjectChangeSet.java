// Stand-in for the Realm Java SDK (io.realm): what changed in one object at a commit.
package io.realm;

import java.util.Arrays;

public class ObjectChangeSet {

    private final String[] changedFields;
    private final boolean deleted;

    ObjectChangeSet(String[] changedFields, boolean deleted) {
        this.changedFields = changedFields;
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String[] getChangedFields() {
        return changedFields.clone();
    }

    public boolean isFieldChanged(String fieldName) {
        return Arrays.asList(changedFields).contains(fieldName);
    }
}
