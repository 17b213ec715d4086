// Stand-in for the Realm Java SDK (io.realm): a query on one model class. Conditions are joined by
// AND, or() splits the current group, beginGroup()/endGroup() nest, not() negates the next
// condition or group. Field names are Java field names; dotted paths follow links and lists (a
// list matches when any element does). The query is mutable: every call returns this.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * No method here checks that the Realm is still open or is used on the thread that opened it,
 * while the SDK's query methods throw IllegalStateException for either.
 */
public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final ArrayDeque<Group> groups = new ArrayDeque<>();
    private final List<UnaryOperator<List<E>>> operations = new ArrayList<>();
    private boolean negateNext;

    private static final class Group {
        final List<List<Predicate<Object>>> ors = new ArrayList<>();
        final boolean negated;

        Group(boolean negated) {
            this.negated = negated;
            ors.add(new ArrayList<>());
        }

        Predicate<Object> predicate() {
            List<List<Predicate<Object>>> frozen = new ArrayList<>();
            ors.forEach(and -> frozen.add(new ArrayList<>(and)));
            Predicate<Object> p = o -> frozen.stream().anyMatch(and -> and.stream().allMatch(q -> q.test(o)));
            return negated ? p.negate() : p;
        }
    }

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.push(new Group(false));
    }

    private RealmQuery<E> add(Predicate<Object> p) {
        if (negateNext) {
            p = p.negate();
            negateNext = false;
        }
        List<List<Predicate<Object>>> ors = groups.peek().ors;
        ors.get(ors.size() - 1).add(p);
        return this;
    }

    /** A condition on the values a field path reaches: true when any of them passes. */
    private RealmQuery<E> where(String field, Predicate<Object> test) {
        // Only the path is checked when a condition is added, not whether the field's type fits
        // the value; the SDK rejects a mismatched type with IllegalArgumentException at this
        // point.
        RealmStore.checkPath(clazz, field);
        return add(o -> RealmStore.values(o, field).stream().anyMatch(test));
    }

    private RealmQuery<E> eq(String field, Object value) {
        return where(field, v -> RealmStore.eq(v, value));
    }

    /** sign 1: value or more, sign -1: value or less. Nulls never match. */
    private RealmQuery<E> compare(String field, Object value, int sign) {
        return where(field, v -> v != null && RealmStore.compare(v, value) * sign >= 0);
    }

    public RealmQuery<E> equalTo(String field, String value) { return eq(field, value); }
    public RealmQuery<E> equalTo(String field, Boolean value) { return eq(field, value); }
    public RealmQuery<E> equalTo(String field, Integer value) { return eq(field, value); }
    public RealmQuery<E> equalTo(String field, Long value) { return eq(field, value); }
    public RealmQuery<E> equalTo(String field, Date value) { return eq(field, value); }
    public RealmQuery<E> notEqualTo(String field, String value) { return not().eq(field, value); }
    public RealmQuery<E> in(String field, String[] values) { return where(field, v -> Arrays.stream(values).anyMatch(x -> RealmStore.eq(v, x))); }
    public RealmQuery<E> greaterThanOrEqualTo(String field, int value) { return compare(field, value, 1); }
    public RealmQuery<E> greaterThanOrEqualTo(String field, long value) { return compare(field, value, 1); }
    public RealmQuery<E> greaterThanOrEqualTo(String field, Date value) { return compare(field, value, 1); }
    public RealmQuery<E> lessThanOrEqualTo(String field, int value) { return compare(field, value, -1); }
    public RealmQuery<E> lessThanOrEqualTo(String field, long value) { return compare(field, value, -1); }
    public RealmQuery<E> lessThanOrEqualTo(String field, Date value) { return compare(field, value, -1); }

    public RealmQuery<E> isNull(String field) {
        return where(field, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String field) {
        return where(field, v -> v != null);
    }

    public RealmQuery<E> contains(String field, String value) {
        return where(field, v -> v != null && value != null && ((String) v).contains(value));
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group(negateNext));
        negateNext = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("endGroup() without a matching beginGroup()");
        }
        Predicate<Object> p = groups.pop().predicate();
        List<List<Predicate<Object>>> ors = groups.peek().ors;
        ors.get(ors.size() - 1).add(p);
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().ors.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String field, Sort order) {
        operations.add(sorter(clazz, field, order));
        return this;
    }

    /** A stable sort on one field (null first when ascending); a later sort takes precedence. */
    static <E> UnaryOperator<List<E>> sorter(Class<?> clazz, String field, Sort order) {
        RealmStore.checkPath(clazz, field);
        Comparator<Object> comparator = (a, b) -> RealmStore.compare(first(a, field), first(b, field));
        Comparator<Object> ordered = order == Sort.DESCENDING ? comparator.reversed() : comparator;
        return list -> {
            List<E> sorted = new ArrayList<>(list);
            sorted.sort(ordered);
            return sorted;
        };
    }

    private static Object first(Object o, String field) {
        List<Object> values = RealmStore.values(o, field);
        return values.isEmpty() ? null : values.get(0);
    }

    @SuppressWarnings("unchecked")
    private List<E> evaluate(Predicate<Object> predicate, List<UnaryOperator<List<E>>> operations) {
        List<E> out = RealmStore.filter((List<E>) (List<?>) realm.store.rows(clazz), predicate);
        for (UnaryOperator<List<E>> operation : operations) {
            out = operation.apply(out);
        }
        return out;
    }

    private Predicate<Object> predicate() {
        if (groups.size() > 1) {
            throw new UnsupportedOperationException("Missing endGroup()");
        }
        return groups.peek().predicate();
    }

    public RealmResults<E> findAll() {
        Predicate<Object> predicate = predicate();
        List<UnaryOperator<List<E>>> ops = new ArrayList<>(operations);
        return new RealmResults<>(realm.store, realm, clazz, () -> evaluate(predicate, ops));
    }

    public E findFirst() {
        List<E> all = evaluate(predicate(), operations);
        return all.isEmpty() ? null : all.get(0);
    }

    public long count() {
        return evaluate(predicate(), operations).size();
    }
}
