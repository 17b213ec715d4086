// Stand-in for the Realm Java SDK (io.realm): a stored object read and written by field name, as a
// migration does. Fields the Java class does not declare live in the object's extras.
package io.realm;

import java.lang.reflect.Field;
import java.util.HashMap;

public class DynamicRealmObject {

    private final RealmObject object;

    DynamicRealmObject(RealmObject object) {
        this.object = object;
    }

    private Field field(String fieldName) {
        for (Field f : RealmStore.fields(object.getClass())) {
            if (f.getName().equals(fieldName)) {
                return f;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <E> E get(String fieldName) {
        Field f = field(fieldName);
        if (f != null) {
            return (E) RealmStore.get(object, f);
        }
        return object.extras == null ? null : (E) object.extras.get(fieldName);
    }

    public void set(String fieldName, Object value) {
        Field f = field(fieldName);
        if (f != null) {
            RealmStore.set(object, f, value);
        } else {
            if (object.extras == null) {
                object.extras = new HashMap<>();
            }
            object.extras.put(fieldName, value);
        }
    }

    public String getString(String fieldName) {
        return get(fieldName);
    }

    public void setString(String fieldName, String value) {
        set(fieldName, value);
    }

    public String getType() {
        return object.getClass().getSimpleName();
    }
}
