// Stand-in for the Realm Java SDK (io.realm), whose jar needs an Android-only native core and a
// Gradle bytecode transformer. This class is the in-memory database behind it: one store per
// Realm file name, holding the model objects themselves, read and written by reflection.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmMigrationNeededException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final String name;
    long version;
    final Set<Class<? extends RealmModel>> classes = new LinkedHashSet<>();
    final ReentrantLock lock = new ReentrantLock();
    final ThreadLocal<Realm> local = new ThreadLocal<>();
    final List<Reg> regs = new CopyOnWriteArrayList<>();
    /** Async transactions asked for inside a transaction; they run once it ends. */
    final List<Runnable> afterTransaction = new ArrayList<>();
    /** Bumped on every structural change and on every commit; RealmResults re-read on a bump. */
    volatile int changes;
    RealmSchema schema;
    private Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private Map<Class<?>, List<RealmObject>> savedTables;
    private Map<RealmObject, List<Object>> savedValues;

    private RealmStore(String name, long version) {
        this.name = name;
        this.version = version;
    }

    // ---- opening, migration, deletion

    static synchronized RealmStore open(RealmConfiguration config) {
        RealmStore store = STORES.get(config.getRealmFileName());
        if (store == null) {
            store = new RealmStore(config.getRealmFileName(), config.getSchemaVersion());
            STORES.put(store.name, store);
        }
        store.classes.addAll(config.getRealmObjectClasses());
        if (store.version > config.getSchemaVersion()) {
            throw new IllegalArgumentException("Provided schema version " + config.getSchemaVersion()
                    + " is less than last set version " + store.version + ".");
        }
        if (store.version < config.getSchemaVersion()) {
            if (config.getMigration() != null) {
                store.lock.lock();
                try {
                    config.getMigration().migrate(new DynamicRealm(store), store.version, config.getSchemaVersion());
                    store.version = config.getSchemaVersion();
                    store.changes++;
                } finally {
                    store.lock.unlock();
                }
            } else if (config.shouldDeleteRealmIfMigrationNeeded()) {
                STORES.remove(store.name);
                return open(config);
            } else {
                throw new RealmMigrationNeededException(config.getPath(),
                        "Migration is required due to a schema version change from " + store.version
                                + " to " + config.getSchemaVersion() + ".");
            }
        }
        return store;
    }

    static synchronized boolean delete(RealmConfiguration config) {
        return STORES.remove(config.getRealmFileName()) != null;
    }

    // ---- reflection

    /** Persisted fields of a model class (superclasses first), without static, transient or @Ignore ones. */
    static List<Field> fields(Class<?> c) {
        return FIELDS.computeIfAbsent(c, k -> {
            List<Field> out = new ArrayList<>();
            for (Class<?> x = k; x != null && x != RealmObject.class && x != Object.class; x = x.getSuperclass()) {
                List<Field> own = new ArrayList<>();
                for (Field f : x.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    f.setAccessible(true);
                    own.add(f);
                }
                out.addAll(0, own);
            }
            return out;
        });
    }

    static Field field(Class<?> c, String name) {
        for (Field f : fields(c)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in class " + c.getSimpleName());
    }

    static boolean isBacklink(Field f) {
        return f.isAnnotationPresent(LinkingObjects.class);
    }

    static Object get(Object o, Field f) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object o, Field f, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The @PrimaryKey field; models that carry none are keyed by their objectId field, if any. */
    static Field primaryKey(Class<?> c) {
        Field byName = null;
        for (Field f : fields(c)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
            if (f.getName().equals("objectId")) {
                byName = f;
            }
        }
        return byName;
    }

    /** Checks a (dotted) field path against the declared types, throwing on an unknown name. */
    static void checkPath(Class<?> c, String path) {
        Class<?> type = c;
        for (String part : path.split("\\.")) {
            if (type == null || !RealmModel.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException("Invalid query path '" + path + "' on " + c.getSimpleName());
            }
            Field f = field(type, part);
            type = f.getType();
            if (List.class.isAssignableFrom(type)) {
                type = f.getGenericType() instanceof ParameterizedType
                        ? (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0] : null;
            }
        }
    }

    /** The values a (dotted) path reaches from o; lists are flattened, a null link gives null. */
    static List<Object> values(Object o, String path) {
        List<Object> current = Collections.singletonList(o);
        for (String part : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object x : current) {
                Object v = x == null ? null : get(x, field(x.getClass(), part));
                if (v instanceof List) {
                    next.addAll((List<?>) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return a.equals(b);
    }

    /** Realm's order: null first, numbers by value, booleans false first, others natural. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Number && b instanceof Number) {
            boolean integral = !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float);
            return integral ? Long.compare(((Number) a).longValue(), ((Number) b).longValue())
                    : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    /** Field values of an object, lists copied, so they can be compared or restored later. */
    static List<Object> snapshot(RealmObject o) {
        List<Object> out = new ArrayList<>();
        for (Field f : fields(o.getClass())) {
            if (!isBacklink(f)) {
                Object v = get(o, f);
                out.add(v instanceof List ? new ArrayList<>((List<?>) v) : v);
            }
        }
        return out;
    }

    // ---- rows

    synchronized List<RealmObject> rows(Class<?> c) {
        List<RealmObject> rows = tables.get(c);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    synchronized Set<Class<?>> tableClasses() {
        Set<Class<?>> out = new LinkedHashSet<>(classes);
        out.addAll(tables.keySet());
        return out;
    }

    void checkWrite() {
        if (!lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    <E> E createObject(Class<E> c, boolean withKey, Object key) {
        checkWrite();
        RealmObject o = create(c);
        if (withKey) {
            Field pk = primaryKey(c);
            if (pk == null) {
                throw new IllegalStateException(c.getSimpleName() + " has no primary key defined");
            }
            if (find(c, pk, key) != null) {
                throw new IllegalArgumentException("Primary key value already exists: " + key);
            }
            set(o, pk, key);
        }
        attach(o);
        return c.cast(o);
    }

    private synchronized RealmObject create(Class<?> c) {
        try {
            java.lang.reflect.Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            RealmObject o = (RealmObject) constructor.newInstance();
            o.store = this;
            tables.computeIfAbsent(c, k -> new ArrayList<>()).add(o);
            changes++;
            return o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot instantiate " + c.getName(), e);
        }
    }

    /** Gives a managed object non-null managed lists and its @LinkingObjects results. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void attach(RealmObject o) {
        for (Field f : fields(o.getClass())) {
            if (isBacklink(f)) {
                Class<?> owner = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                String link = f.getAnnotation(LinkingObjects.class).value();
                set(o, f, new RealmResults(this, null, owner, () -> filter(rows(owner), x -> containsSame(values(x, link), o))));
            } else if (RealmList.class.isAssignableFrom(f.getType())) {
                RealmList<Object> list = (RealmList<Object>) get(o, f);
                if (list == null) {
                    set(o, f, list = new RealmList<>());
                }
                list.store = this;
            }
        }
    }

    private static boolean containsSame(List<Object> values, Object o) {
        for (Object v : values) {
            if (v == o) {
                return true;
            }
        }
        return false;
    }

    static <T> List<T> filter(List<? extends T> in, Predicate<Object> p) {
        List<T> out = new ArrayList<>();
        for (T t : in) {
            if (p.test(t)) {
                out.add(t);
            }
        }
        return out;
    }

    private RealmObject find(Class<?> c, Field pk, Object key) {
        for (RealmObject o : rows(c)) {
            if (eq(get(o, pk), key)) {
                return o;
            }
        }
        return null;
    }

    /** copyToRealm / copyToRealmOrUpdate: a deep copy of an unmanaged graph into the store. */
    @SuppressWarnings("unchecked")
    <E> E copyIn(E object, boolean update, Map<Object, Object> done) {
        checkWrite();
        RealmObject src = (RealmObject) object;
        if (src.store == this && !src.deleted) {
            return object;
        }
        Object prior = done.get(src);
        if (prior != null) {
            return (E) prior;
        }
        Class<?> c = src.getClass();
        Field pk = primaryKey(c);
        RealmObject dst = pk == null ? null : find(c, pk, get(src, pk));
        if (dst != null && !update) {
            throw new IllegalArgumentException("Primary key value already exists: " + get(src, pk));
        }
        if (dst == null) {
            dst = create(c);
        }
        done.put(src, dst);
        for (Field f : fields(c)) {
            if (!isBacklink(f)) {
                set(dst, f, importValue(get(src, f), update, done));
            }
        }
        attach(dst);
        return (E) dst;
    }

    @SuppressWarnings("unchecked")
    private Object importValue(Object v, boolean update, Map<Object, Object> done) {
        if (v instanceof RealmObject) {
            return copyIn(v, update, done);
        }
        if (v instanceof List) {
            RealmList<Object> list = new RealmList<>();
            for (Object e : (List<Object>) v) {
                list.add(importValue(e, update, done));
            }
            list.store = this;
            return list;
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    /** copyFromRealm: a deep unmanaged copy. */
    @SuppressWarnings("unchecked")
    static Object copyOut(Object v, Map<Object, Object> done) {
        if (v instanceof RealmObject) {
            Object prior = done.get(v);
            if (prior != null) {
                return prior;
            }
            try {
                java.lang.reflect.Constructor<?> constructor = v.getClass().getDeclaredConstructor();
                constructor.setAccessible(true);
                Object copy = constructor.newInstance();
                done.put(v, copy);
                for (Field f : fields(v.getClass())) {
                    if (!isBacklink(f)) {
                        set(copy, f, copyOut(get(v, f), done));
                    }
                }
                return copy;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot instantiate " + v.getClass().getName(), e);
            }
        }
        if (v instanceof List) {
            RealmList<Object> list = new RealmList<>();
            for (Object e : (List<Object>) v) {
                list.add(copyOut(e, done));
            }
            return list;
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    /** Deletes objects, clearing the links and list entries that pointed at them. */
    @SuppressWarnings("unchecked")
    synchronized void delete(Collection<? extends RealmObject> objects) {
        checkWrite();
        Map<Object, Boolean> gone = new IdentityHashMap<>();
        for (RealmObject o : objects) {
            if (o.store == this && !o.deleted) {
                gone.put(o, true);
                o.deleted = true;
                tables.get(o.getClass()).remove(o);
            }
        }
        if (gone.isEmpty()) {
            return;
        }
        for (List<RealmObject> rows : tables.values()) {
            for (RealmObject o : rows) {
                for (Field f : fields(o.getClass())) {
                    Object v = isBacklink(f) ? null : get(o, f);
                    if (v != null && gone.containsKey(v)) {
                        set(o, f, null);
                    } else if (v instanceof List) {
                        ((List<Object>) v).removeIf(gone::containsKey);
                    }
                }
            }
        }
        changes++;
    }

    synchronized void deleteAll(Class<?> c) {
        delete(c == null ? allRows() : rows(c));
    }

    private List<RealmObject> allRows() {
        List<RealmObject> all = new ArrayList<>();
        for (List<RealmObject> rows : tables.values()) {
            all.addAll(rows);
        }
        return all;
    }

    synchronized void dropTable(Class<?> c) {
        List<RealmObject> rows = tables.remove(c);
        if (rows != null) {
            rows.forEach(o -> o.deleted = true);
        }
        classes.remove(c);
        changes++;
    }

    // ---- transactions

    void begin() {
        if (lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        lock.lock();
        synchronized (this) {
            savedTables = new LinkedHashMap<>();
            savedValues = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
                savedTables.put(e.getKey(), new ArrayList<>(e.getValue()));
                for (RealmObject o : e.getValue()) {
                    savedValues.put(o, snapshot(o));
                }
            }
        }
    }

    void commit() {
        checkWrite();
        boolean changed;
        synchronized (this) {
            changed = !savedTables.equals(tables);
            for (Map.Entry<RealmObject, List<Object>> e : savedValues.entrySet()) {
                changed |= !e.getKey().deleted && !e.getValue().equals(snapshot(e.getKey()));
            }
            savedTables = null;
            savedValues = null;
            changes++;
        }
        List<Runnable> pending = takeAfterTransaction();
        lock.unlock();
        if (changed) {
            notifyListeners();
        }
        pending.forEach(Runnable::run);
    }

    private List<Runnable> takeAfterTransaction() {
        List<Runnable> pending = new ArrayList<>(afterTransaction);
        afterTransaction.clear();
        return pending;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void cancel() {
        checkWrite();
        synchronized (this) {
            for (RealmObject o : allRows()) {
                o.deleted = !savedValues.containsKey(o);
            }
            for (Map.Entry<RealmObject, List<Object>> e : savedValues.entrySet()) {
                RealmObject o = e.getKey();
                o.deleted = false;
                int i = 0;
                for (Field f : fields(o.getClass())) {
                    if (isBacklink(f)) {
                        continue;
                    }
                    Object v = e.getValue().get(i++);
                    if (v instanceof List) {
                        RealmList list = new RealmList();
                        list.addAll((List) v);
                        list.store = this;
                        v = list;
                    }
                    set(o, f, v);
                }
            }
            tables = savedTables;
            savedTables = null;
            savedValues = null;
            changes++;
        }
        List<Runnable> pending = takeAfterTransaction();
        lock.unlock();
        pending.forEach(Runnable::run);
    }

    // ---- change listeners

    /** One registered listener: its target (Realm, RealmResults or RealmObject) and last seen state. */
    static final class Reg {
        final Object target;
        final Object listener;
        final Looper looper = Looper.myLooper();
        Object state;

        Reg(Object target, Object listener) {
            this.target = target;
            this.listener = listener;
            this.state = stateOf(target);
        }
    }

    void addListener(Object target, Object listener) {
        regs.add(new Reg(target, listener));
    }

    void removeListener(Object target, Object listener) {
        regs.removeIf(r -> r.target == target && (listener == null || r.listener == listener));
    }

    private static Object stateOf(Object target) {
        if (target instanceof RealmObject) {
            RealmObject o = (RealmObject) target;
            return o.deleted ? null : snapshot(o);
        }
        if (target instanceof RealmResults) {
            List<List<Object>> out = new ArrayList<>();
            for (Object o : ((RealmResults<?>) target).current()) {
                List<Object> row = snapshot((RealmObject) o);
                row.add(0, o);
                out.add(row);
            }
            return out;
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void notifyListeners() {
        for (Reg reg : regs) {
            if (reg.target instanceof RealmResults && !((RealmResults<?>) reg.target).isValid()) {
                continue;
            }
            Object old = reg.state;
            Object now = stateOf(reg.target);
            if (!(reg.target instanceof Realm) && Objects.equals(old, now)) {
                continue;
            }
            reg.state = now;
            Runnable call;
            if (reg.listener instanceof RealmObjectChangeListener) {
                ObjectChangeSet changes = new ObjectChangeSet(changedFields((RealmObject) reg.target, (List<Object>) old, (List<Object>) now), now == null);
                call = () -> ((RealmObjectChangeListener) reg.listener).onChange((RealmModel) reg.target, changes);
            } else if (reg.listener instanceof OrderedRealmCollectionChangeListener) {
                OrderedCollectionChangeSet changes = collectionChanges((List<List<Object>>) old, (List<List<Object>>) now);
                call = () -> ((OrderedRealmCollectionChangeListener) reg.listener).onChange(reg.target, changes);
            } else {
                call = () -> ((RealmChangeListener) reg.listener).onChange(reg.target);
            }
            if (reg.looper == null || reg.looper == Looper.myLooper()) {
                call.run();
            } else {
                new Handler(reg.looper).post(() -> {
                    if (regs.contains(reg)) {
                        call.run();
                    }
                });
            }
        }
    }

    private static String[] changedFields(RealmObject o, List<Object> old, List<Object> now) {
        List<String> names = new ArrayList<>();
        if (old != null && now != null) {
            int i = 0;
            for (Field f : fields(o.getClass())) {
                if (!isBacklink(f) && !Objects.equals(old.get(i), now.get(i++))) {
                    names.add(f.getName());
                }
            }
        }
        return names.toArray(new String[0]);
    }

    private static OrderedCollectionChangeSet collectionChanges(List<List<Object>> old, List<List<Object>> now) {
        Map<Object, List<Object>> before = new IdentityHashMap<>();
        Map<Object, Boolean> after = new IdentityHashMap<>();
        old.forEach(row -> before.put(row.get(0), row));
        now.forEach(row -> after.put(row.get(0), true));
        List<Integer> deletions = new ArrayList<>(), insertions = new ArrayList<>(), modifications = new ArrayList<>();
        for (int i = 0; i < old.size(); i++) {
            if (!after.containsKey(old.get(i).get(0))) {
                deletions.add(i);
            }
        }
        for (int i = 0; i < now.size(); i++) {
            List<Object> was = before.get(now.get(i).get(0));
            if (was == null) {
                insertions.add(i);
            } else if (!was.equals(now.get(i))) {
                modifications.add(i);
            }
        }
        int[][] arrays = {deletions.stream().mapToInt(Integer::intValue).toArray(),
                insertions.stream().mapToInt(Integer::intValue).toArray(),
                modifications.stream().mapToInt(Integer::intValue).toArray()};
        return new OrderedCollectionChangeSet() {
            @Override
            public int[] getDeletions() {
                return arrays[0];
            }

            @Override
            public int[] getInsertions() {
                return arrays[1];
            }

            @Override
            public int[] getChanges() {
                return arrays[2];
            }
        };
    }
}
