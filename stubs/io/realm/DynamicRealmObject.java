// Stand-in for the Realm Java SDK (io.realm): a stored object written by field name, as a
// migration does. Fields the Java class does not declare live in the object's extras.
package io.realm;

import java.lang.reflect.Field;
import java.util.HashMap;

public class DynamicRealmObject {

    private final RealmObject object;

    DynamicRealmObject(RealmObject object) {
        this.object = object;
    }

    public void setString(String fieldName, String value) {
        for (Field f : RealmStore.fields(object.getClass())) {
            if (f.getName().equals(fieldName)) {
                RealmStore.set(object, f, value);
                return;
            }
        }
        if (object.extras == null) {
            object.extras = new HashMap<>();
        }
        object.extras.put(fieldName, value);
    }
}
