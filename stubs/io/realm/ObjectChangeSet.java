// Stand-in for the Realm Java SDK (io.realm): the fields of one object changed by a commit.
package io.realm;

import java.util.Set;

public class ObjectChangeSet {

    private final Set<String> changedFields;

    ObjectChangeSet(Set<String> changedFields) {
        this.changedFields = changedFields;
    }

    public boolean isFieldChanged(String fieldName) {
        return changedFields.contains(fieldName);
    }
}
