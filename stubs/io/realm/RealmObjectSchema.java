// Stand-in for the Realm Java SDK (io.realm): the stored schema of one class, as a migration edits
// it: its field names, and its objects for transform.
package io.realm;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Set;

public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final RealmSchema schema;
    final Class<?> javaClass;
    private final Set<String> fields = new LinkedHashSet<>();

    RealmObjectSchema(RealmSchema schema, Class<?> javaClass, boolean withJavaFields) {
        this.schema = schema;
        this.javaClass = javaClass;
        if (withJavaFields) {
            for (Field f : RealmStore.fields(javaClass)) {
                if (!RealmStore.isBacklink(f)) {
                    fields.add(f.getName());
                }
            }
        }
    }

    public Set<String> getFieldNames() {
        return new LinkedHashSet<>(fields);
    }

    /** Adds a field; an existing one keeps its values. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        fields.add(fieldName);
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        fields.add(fieldName);
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        if (!fields.remove(fieldName)) {
            throw new IllegalStateException(fieldName + " does not exist.");
        }
        forEachObject(o -> {
            if (o.extras != null) {
                o.extras.remove(fieldName);
            }
        });
        return this;
    }

    /** Runs the function on every stored object of this class. */
    public RealmObjectSchema transform(Function function) {
        forEachObject(o -> function.apply(new DynamicRealmObject(o)));
        return this;
    }

    private void forEachObject(java.util.function.Consumer<RealmObject> action) {
        if (javaClass != null) {
            schema.store.rows(javaClass).forEach(action);
        }
    }
}
