// Stand-in for the Realm Java SDK (io.realm): the stored schema of a Realm file, one
// RealmObjectSchema per class name. It starts from the model classes the file knows.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmSchema {

    final RealmStore store;
    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    RealmSchema(RealmStore store) {
        this.store = store;
        for (Class<?> c : store.tableClasses()) {
            classes.put(c.getSimpleName(), new RealmObjectSchema(this, c, true));
        }
    }

    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    public boolean contains(String className) {
        return classes.containsKey(className);
    }

    /** A new class without fields, bound to the model class of that name when the file knows one. */
    public RealmObjectSchema create(String className) {
        if (classes.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        Class<?> javaClass = null;
        for (Class<?> c : store.tableClasses()) {
            if (c.getSimpleName().equals(className)) {
                javaClass = c;
            }
        }
        RealmObjectSchema schema = new RealmObjectSchema(this, javaClass, false);
        classes.put(className, schema);
        return schema;
    }

    /** Removes the class and all its objects. */
    public void remove(String className) {
        RealmObjectSchema schema = classes.remove(className);
        if (schema == null) {
            throw new IllegalArgumentException("Cannot remove class because it is not in this Realm: " + className);
        }
        if (schema.javaClass != null) {
            store.dropTable(schema.javaClass);
        }
    }
}
