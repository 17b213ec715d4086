// Stand-in for the Realm Java SDK (io.realm), whose jar needs an Android-only native core and a
// Gradle bytecode transformer. This class is the in-memory database behind it: one store per
// Realm file name, holding the model objects themselves, read and written by reflection.
// The primary key of a model is its @PrimaryKey field, else its objectId field.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmMigrationNeededException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import java.util.stream.IntStream;

/**
 * Keeps each Realm file's data only in this process's memory, in the static STORES map keyed by
 * file name, so nothing outlives the process, unlike Realm, which stores the file on disk. Each
 * table is a list of the model objects themselves, read and written through reflective field lists
 * cached per class. Writes need the ReentrantLock that begin takes; begin snapshots every row so
 * that cancel can restore them, and commit compares those snapshots with the current values to
 * decide whether listeners run. Each structural change or commit bumps changes, and endTransaction
 * hands that count to every open Realm, at once on its own thread or posted to its Looper.
 */
final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private long version;
    private final Set<Class<?>> classes = new LinkedHashSet<>();
    final ReentrantLock lock = new ReentrantLock();
    final ThreadLocal<Realm> local = new ThreadLocal<>();
    final List<Reg> regs = new CopyOnWriteArrayList<>();
    /** The open Realm instances, one per thread. */
    final List<Realm> instances = new CopyOnWriteArrayList<>();
    /** Async transactions asked for inside a transaction; they run once it ends. */
    final List<Runnable> afterTransaction = new ArrayList<>();
    /** Bumped on every structural change and on every commit; RealmResults re-read on a bump. */
    volatile int changes;
    RealmSchema schema;
    private Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private Map<Class<?>, List<RealmObject>> savedTables;
    private Map<RealmObject, List<Object>> savedValues;

    private RealmStore(long version) {
        this.version = version;
    }

    /** The store of the configuration's file, migrated first when its stored version is older. */
    static synchronized RealmStore open(RealmConfiguration config) {
        RealmStore store = STORES.computeIfAbsent(config.getRealmFileName(), k -> new RealmStore(config.getSchemaVersion()));
        store.classes.addAll(config.getRealmObjectClasses());
        if (store.version > config.getSchemaVersion()) {
            throw new IllegalArgumentException("Provided schema version " + config.getSchemaVersion()
                    + " is less than last set version " + store.version + ".");
        }
        if (store.version < config.getSchemaVersion()) {
            if (config.getMigration() == null) {
                throw new RealmMigrationNeededException(config.getRealmFileName(), "Migration is required due to "
                        + "a schema version change from " + store.version + " to " + config.getSchemaVersion() + ".");
            }
            store.lock.lock();
            try {
                config.getMigration().migrate(new DynamicRealm(store), store.version, config.getSchemaVersion());
                store.version = config.getSchemaVersion();
                store.changes++;
            } finally {
                store.lock.unlock();
            }
        }
        return store;
    }

    static synchronized boolean delete(RealmConfiguration config) {
        return STORES.remove(config.getRealmFileName()) != null;
    }

    // ---- reflection

    /** Persisted fields of a model class (superclasses first): all but static and transient ones. */
    static List<Field> fields(Class<?> c) {
        return FIELDS.computeIfAbsent(c, k -> {
            List<Field> out = new ArrayList<>();
            for (Class<?> x = k; x != null && x != RealmObject.class && x != Object.class; x = x.getSuperclass()) {
                List<Field> own = new ArrayList<>();
                for (Field f : x.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()) && !f.isSynthetic()) {
                        f.setAccessible(true);
                        own.add(f);
                    }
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

    static Field primaryKey(Class<?> c) {
        Field byName = null;
        for (Field f : fields(c)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
            // A field named objectId becomes the key only when no field carries @PrimaryKey; Realm
            // itself takes the primary key from the annotation alone, so there such a model has no
            // primary key.
            byName = f.getName().equals("objectId") ? f : byName;
        }
        return byName;
    }

    private static Class<?> elementType(Field f) {
        return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
    }

    /** Checks a (dotted) field path against the declared types, throwing on an unknown name. */
    static void checkPath(Class<?> c, String path) {
        Class<?> type = c;
        for (String part : path.split("\\.")) {
            if (!RealmModel.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException("Invalid query path '" + path + "' on " + c.getSimpleName());
            }
            Field f = field(type, part);
            type = List.class.isAssignableFrom(f.getType()) ? elementType(f) : f.getType();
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
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** Realm's order: null first, numbers by value, booleans false first, others natural. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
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

    static <T> List<T> filter(List<? extends T> in, Predicate<Object> p) {
        List<T> out = new ArrayList<>();
        for (T t : in) {
            if (p.test(t)) {
                out.add(t);
            }
        }
        return out;
    }

    // ---- rows

    synchronized List<RealmObject> rows(Class<?> c) {
        return new ArrayList<>(tables.getOrDefault(c, Collections.emptyList()));
    }

    synchronized Set<Class<?>> tableClasses() {
        Set<Class<?>> out = new LinkedHashSet<>(classes);
        out.addAll(tables.keySet());
        return out;
    }

    private void checkWrite() {
        if (!lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    <E> E createObject(Class<E> c, boolean withKey, Object key) {
        checkWrite();
        Field pk = primaryKey(c);
        if (withKey && pk == null) {
            throw new IllegalStateException(c.getSimpleName() + " has no primary key defined");
        }
        if (withKey && find(c, pk, key) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + key);
        }
        RealmObject o = create(c);
        if (withKey) {
            set(o, pk, key);
        }
        attach(o);
        return c.cast(o);
    }

    private synchronized RealmObject create(Class<?> c) {
        RealmObject o = (RealmObject) instantiate(c);
        o.store = this;
        tables.computeIfAbsent(c, k -> new ArrayList<>()).add(o);
        changes++;
        return o;
    }

    private static Object instantiate(Class<?> c) {
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot instantiate " + c.getName(), e);
        }
    }

    /** Gives a managed object non-null managed lists and its @LinkingObjects results. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void attach(RealmObject o) {
        for (Field f : fields(o.getClass())) {
            if (isBacklink(f)) {
                Class<?> owner = elementType(f);
                String link = f.getAnnotation(LinkingObjects.class).value();
                set(o, f, new RealmResults(this, null, owner,
                        () -> filter(rows(owner), x -> values(x, link).stream().anyMatch(v -> v == o))));
            } else if (RealmList.class.isAssignableFrom(f.getType())) {
                RealmList<Object> list = (RealmList<Object>) get(o, f);
                if (list == null) {
                    set(o, f, list = new RealmList<>());
                }
                list.store = this;
            }
        }
    }

    private RealmObject find(Class<?> c, Field pk, Object key) {
        for (RealmObject o : rows(c)) {
            if (eq(get(o, pk), key)) {
                return o;
            }
        }
        return null;
    }

    /** insert / copyToRealmOrUpdate: a deep copy of an unmanaged graph into the store. */
    @SuppressWarnings("unchecked")
    <E> E copyIn(E object, boolean update, Map<Object, Object> done) {
        checkWrite();
        RealmObject src = (RealmObject) object;
        if (src.store == this && !src.deleted) {
            return object;
        }
        if (done.containsKey(src)) {
            return (E) done.get(src);
        }
        Class<?> c = src.getClass();
        Field pk = primaryKey(c);
        RealmObject dst = pk == null ? null : find(c, pk, get(src, pk));
        if (dst != null && !update) {
            throw new IllegalArgumentException("Primary key value already exists: " + get(src, pk));
        }
        dst = dst == null ? create(c) : dst;
        done.put(src, dst);
        for (Field f : fields(c)) {
            if (!isBacklink(f)) {
                set(dst, f, copyValue(get(src, f), v -> copyIn(v, update, done)));
            }
        }
        attach(dst);
        return (E) dst;
    }

    /** copyFromRealm: a deep unmanaged copy. */
    static Object copyOut(Object v, Map<Object, Object> done) {
        if (!(v instanceof RealmObject)) {
            return copyValue(v, e -> copyOut(e, done));
        }
        if (done.containsKey(v)) {
            return done.get(v);
        }
        Object copy = instantiate(v.getClass());
        done.put(v, copy);
        for (Field f : fields(v.getClass())) {
            if (!isBacklink(f)) {
                set(copy, f, copyValue(get(v, f), e -> copyOut(e, done)));
            }
        }
        return copy;
    }

    /** Copies a field value: objects through copyObject, lists element by element, dates as new dates. */
    @SuppressWarnings("unchecked")
    private static Object copyValue(Object v, java.util.function.UnaryOperator<Object> copyObject) {
        if (v instanceof RealmObject) {
            return copyObject.apply(v);
        }
        if (v instanceof List) {
            RealmList<Object> list = new RealmList<>();
            for (Object e : (List<Object>) v) {
                list.add(copyValue(e, copyObject));
            }
            return list;
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    /** Deletes objects, clearing the links and list entries that pointed at them. */
    @SuppressWarnings("unchecked")
    synchronized void delete(Collection<? extends RealmObject> objects) {
        checkWrite();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RealmObject o : objects) {
            if (o.store == this && !o.deleted && gone.add(o)) {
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
                    if (v instanceof List) {
                        ((List<Object>) v).removeIf(gone::contains);
                    } else if (v != null && gone.contains(v)) {
                        set(o, f, null);
                    }
                }
            }
        }
        changes++;
    }

    synchronized void dropTable(Class<?> c) {
        List<RealmObject> rows = tables.remove(c);
        if (rows != null) {
            rows.forEach(o -> o.deleted = true);
        }
        classes.remove(c);
        changes++;
    }

    // ---- transactions: begin saves every object's values, so that cancel can restore them

    void begin() {
        if (lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        lock.lock();
        synchronized (this) {
            savedTables = new LinkedHashMap<>();
            savedValues = new IdentityHashMap<>();
            tables.forEach((c, rows) -> {
                savedTables.put(c, new ArrayList<>(rows));
                rows.forEach(o -> savedValues.put(o, snapshot(o)));
            });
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
            changes++;
        }
        List<Runnable> pending = endTransaction();
        if (changed) {
            notifyListeners();
        }
        pending.forEach(Runnable::run);
    }

    @SuppressWarnings("unchecked")
    void cancel() {
        checkWrite();
        synchronized (this) {
            tables.values().forEach(rows -> rows.forEach(o -> o.deleted = true));
            savedValues.forEach((o, values) -> {
                o.deleted = false;
                int i = 0;
                for (Field f : fields(o.getClass())) {
                    if (!isBacklink(f)) {
                        Object v = values.get(i++);
                        if (v instanceof List) {
                            RealmList<Object> list = new RealmList<>();
                            list.addAll((List<Object>) v);
                            list.store = this;
                            v = list;
                        }
                        set(o, f, v);
                    }
                }
            });
            tables = savedTables;
            changes++;
        }
        endTransaction().forEach(Runnable::run);
    }

    private List<Runnable> endTransaction() {
        savedTables = null;
        savedValues = null;
        List<Runnable> pending = new ArrayList<>(afterTransaction);
        afterTransaction.clear();
        lock.unlock();
        // This thread sees the transaction's end at once; another thread's Looper takes it in turn.
        int now = changes;
        for (Realm realm : instances) {
            if (realm.looper == null || realm.looper == Looper.myLooper()) {
                realm.visible = now;
            } else {
                new Handler(realm.looper).post(() -> realm.visible = Math.max(realm.visible, now));
            }
        }
        return pending;
    }

    // ---- change listeners

    /** One registered listener: its target (Realm, RealmResults or RealmObject) and last seen state. */
    static final class Reg {
        final Object target;
        final Object listener;
        /**
         * On a thread without a Looper this is null, and notifyListeners then calls the listener
         * at once on the committing thread, whereas Realm refuses to register a change listener on
         * such a thread and throws an IllegalStateException.
         */
        final Looper looper = Looper.myLooper();
        Object state;

        Reg(Object target, Object listener) {
            this.target = target;
            this.listener = listener;
            this.state = stateOf(target, false);
        }
    }

    void addListener(Object target, Object listener) {
        regs.add(new Reg(target, listener));
    }

    void removeListener(Object target, Object listener) {
        regs.removeIf(r -> r.target == target && (listener == null || r.listener == listener));
    }

    /**
     * An object's values (null once deleted); for results, each object followed by its values, as
     * the registering thread sees them (latest: as the store holds them now).
     */
    private static Object stateOf(Object target, boolean latest) {
        if (target instanceof RealmObject) {
            return ((RealmObject) target).deleted ? null : snapshot((RealmObject) target);
        }
        if (target instanceof RealmResults) {
            List<List<Object>> out = new ArrayList<>();
            RealmResults<?> results = (RealmResults<?>) target;
            for (Object o : latest ? results.latest() : results.current()) {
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
            Object now = stateOf(reg.target, true);
            if (!(reg.target instanceof Realm) && Objects.equals(old, now)) {
                continue;
            }
            reg.state = now;
            Runnable call;
            if (reg.listener instanceof RealmObjectChangeListener) {
                ObjectChangeSet changeSet = new ObjectChangeSet(changedFields((RealmObject) reg.target, (List<Object>) old, (List<Object>) now));
                call = () -> ((RealmObjectChangeListener) reg.listener).onChange((RealmModel) reg.target, changeSet);
            } else if (reg.listener instanceof OrderedRealmCollectionChangeListener) {
                OrderedCollectionChangeSet changeSet = collectionChanges((List<List<Object>>) old, (List<List<Object>>) now);
                call = () -> ((OrderedRealmCollectionChangeListener) reg.listener).onChange(reg.target, changeSet);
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

    private static Set<String> changedFields(RealmObject o, List<Object> old, List<Object> now) {
        Set<String> names = new HashSet<>();
        int i = 0;
        for (Field f : fields(o.getClass())) {
            if (!isBacklink(f) && old != null && now != null && !Objects.equals(old.get(i), now.get(i++))) {
                names.add(f.getName());
            }
        }
        return names;
    }

    /** Deletions at old positions, insertions and changes at new positions, objects matched by identity. */
    private static OrderedCollectionChangeSet collectionChanges(List<List<Object>> old, List<List<Object>> now) {
        Map<Object, List<Object>> before = new IdentityHashMap<>();
        Set<Object> after = Collections.newSetFromMap(new IdentityHashMap<>());
        old.forEach(row -> before.put(row.get(0), row));
        now.forEach(row -> after.add(row.get(0)));
        int[] deletions = IntStream.range(0, old.size()).filter(i -> !after.contains(old.get(i).get(0))).toArray();
        int[] insertions = IntStream.range(0, now.size()).filter(i -> !before.containsKey(now.get(i).get(0))).toArray();
        int[] changed = IntStream.range(0, now.size()).filter(i -> before.containsKey(now.get(i).get(0))
                && !before.get(now.get(i).get(0)).equals(now.get(i))).toArray();
        return new OrderedCollectionChangeSet() {
            @Override public int[] getDeletions() { return deletions; }
            @Override public int[] getInsertions() { return insertions; }
            @Override public int[] getChanges() { return changed; }
        };
    }
}
