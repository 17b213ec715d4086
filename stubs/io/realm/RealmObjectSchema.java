// Stand-in for the Realm Java SDK (io.realm): the stored schema of one class, as a migration edits
// it. Fields start as the model class's persisted fields; values of fields the Java class does not
// declare are kept beside each object.
package io.realm;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final RealmSchema schema;
    private final String className;
    Class<?> javaClass;
    private final Map<String, Class<?>> fields = new LinkedHashMap<>();
    private final Set<String> required = new LinkedHashSet<>();
    private String primaryKey;

    RealmObjectSchema(RealmSchema schema, String className, Class<?> javaClass) {
        this.schema = schema;
        this.className = className;
        this.javaClass = javaClass;
        if (javaClass != null) {
            for (Field f : RealmStore.fields(javaClass)) {
                if (!RealmStore.isBacklink(f)) {
                    fields.put(f.getName(), f.getType());
                    if (f.getType().isPrimitive()) {
                        required.add(f.getName());
                    }
                }
            }
            Field pk = RealmStore.primaryKey(javaClass);
            primaryKey = pk == null ? null : pk.getName();
        }
    }

    public String getClassName() {
        return className;
    }

    public Set<String> getFieldNames() {
        return new LinkedHashSet<>(fields.keySet());
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public boolean hasPrimaryKey() {
        return primaryKey != null;
    }

    public String getPrimaryKey() {
        if (primaryKey == null) {
            throw new IllegalStateException(className + " doesn't have a primary key.");
        }
        return primaryKey;
    }

    public boolean isRequired(String fieldName) {
        return required.contains(fieldName);
    }

    /** Adds a field (an existing one keeps its values); primitive types are always required. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        fields.put(fieldName, fieldType);
        if (fieldType.isPrimitive()) {
            required.add(fieldName);
        }
        for (FieldAttribute attribute : attributes) {
            if (attribute == FieldAttribute.PRIMARY_KEY) {
                primaryKey = fieldName;
            } else if (attribute == FieldAttribute.REQUIRED) {
                required.add(fieldName);
            }
        }
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        fields.put(fieldName, RealmObject.class);
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        fields.put(fieldName, RealmList.class);
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        if (fields.remove(fieldName) == null) {
            throw new IllegalStateException(fieldName + " does not exist.");
        }
        required.remove(fieldName);
        if (fieldName.equals(primaryKey)) {
            primaryKey = null;
        }
        forEachObject(o -> {
            if (o.extras != null) {
                o.extras.remove(fieldName);
            }
        });
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        Class<?> type = fields.remove(currentFieldName);
        if (type == null) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + currentFieldName);
        }
        fields.put(newFieldName, type);
        if (required.remove(currentFieldName)) {
            required.add(newFieldName);
        }
        if (currentFieldName.equals(primaryKey)) {
            primaryKey = newFieldName;
        }
        forEachObject(o -> {
            DynamicRealmObject d = new DynamicRealmObject(o);
            Object value = d.get(currentFieldName);
            d.set(newFieldName, value);
            if (o.extras != null) {
                o.extras.remove(currentFieldName);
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
