// Stand-in for the Realm Java SDK (io.realm): a query on one model class. Conditions are joined by
// AND, or() splits the current group, beginGroup()/endGroup() nest, not() negates the next
// condition or group. Field names are Java field names; dotted paths follow links and lists (a
// list matches when any element does). The query is mutable: every call returns this.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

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
        RealmStore.checkPath(clazz, field);
        return add(o -> RealmStore.values(o, field).stream().anyMatch(test));
    }

    private RealmQuery<E> eq(String field, Object value) {
        return where(field, v -> RealmStore.eq(v, value));
    }

    private RealmQuery<E> ne(String field, Object value) {
        return where(field, v -> !RealmStore.eq(v, value));
    }

    private RealmQuery<E> in(String field, Object[] values) {
        return where(field, v -> Arrays.stream(values).anyMatch(x -> RealmStore.eq(v, x)));
    }

    /** sign > 0: greater, sign < 0: less; orEqual includes equality. Nulls never match. */
    private RealmQuery<E> compare(String field, Object value, int sign, boolean orEqual) {
        return where(field, v -> {
            if (v == null) {
                return false;
            }
            int c = RealmStore.compare(v, value);
            return c == 0 ? orEqual : Integer.signum(c) == sign;
        });
    }

    private RealmQuery<E> between(String field, Object from, Object to) {
        return where(field, v -> v != null && RealmStore.compare(v, from) >= 0 && RealmStore.compare(v, to) <= 0);
    }

    public RealmQuery<E> equalTo(String field, String value) { return eq(field, value); }
    public RealmQuery<E> equalTo(String field, Boolean value) { return eq(field, value); }
    public RealmQuery<E> equalTo(String field, Byte value) { return eq(field, value); }
    public RealmQuery<E> equalTo(String field, Short value) { return eq(field, value); }
    public RealmQuery<E> equalTo(String field, Integer value) { return eq(field, value); }
    public RealmQuery<E> equalTo(String field, Long value) { return eq(field, value); }
    public RealmQuery<E> equalTo(String field, Float value) { return eq(field, value); }
    public RealmQuery<E> equalTo(String field, Double value) { return eq(field, value); }
    public RealmQuery<E> equalTo(String field, Date value) { return eq(field, value); }

    public RealmQuery<E> notEqualTo(String field, String value) { return ne(field, value); }
    public RealmQuery<E> notEqualTo(String field, Boolean value) { return ne(field, value); }
    public RealmQuery<E> notEqualTo(String field, Integer value) { return ne(field, value); }
    public RealmQuery<E> notEqualTo(String field, Long value) { return ne(field, value); }
    public RealmQuery<E> notEqualTo(String field, Double value) { return ne(field, value); }
    public RealmQuery<E> notEqualTo(String field, Date value) { return ne(field, value); }

    public RealmQuery<E> in(String field, String[] values) { return in(field, (Object[]) values); }
    public RealmQuery<E> in(String field, Integer[] values) { return in(field, (Object[]) values); }
    public RealmQuery<E> in(String field, Long[] values) { return in(field, (Object[]) values); }
    public RealmQuery<E> in(String field, Boolean[] values) { return in(field, (Object[]) values); }

    public RealmQuery<E> greaterThan(String field, int value) { return compare(field, value, 1, false); }
    public RealmQuery<E> greaterThan(String field, long value) { return compare(field, value, 1, false); }
    public RealmQuery<E> greaterThan(String field, float value) { return compare(field, value, 1, false); }
    public RealmQuery<E> greaterThan(String field, double value) { return compare(field, value, 1, false); }
    public RealmQuery<E> greaterThan(String field, Date value) { return compare(field, value, 1, false); }
    public RealmQuery<E> greaterThanOrEqualTo(String field, int value) { return compare(field, value, 1, true); }
    public RealmQuery<E> greaterThanOrEqualTo(String field, long value) { return compare(field, value, 1, true); }
    public RealmQuery<E> greaterThanOrEqualTo(String field, float value) { return compare(field, value, 1, true); }
    public RealmQuery<E> greaterThanOrEqualTo(String field, double value) { return compare(field, value, 1, true); }
    public RealmQuery<E> greaterThanOrEqualTo(String field, Date value) { return compare(field, value, 1, true); }
    public RealmQuery<E> lessThan(String field, int value) { return compare(field, value, -1, false); }
    public RealmQuery<E> lessThan(String field, long value) { return compare(field, value, -1, false); }
    public RealmQuery<E> lessThan(String field, float value) { return compare(field, value, -1, false); }
    public RealmQuery<E> lessThan(String field, double value) { return compare(field, value, -1, false); }
    public RealmQuery<E> lessThan(String field, Date value) { return compare(field, value, -1, false); }
    public RealmQuery<E> lessThanOrEqualTo(String field, int value) { return compare(field, value, -1, true); }
    public RealmQuery<E> lessThanOrEqualTo(String field, long value) { return compare(field, value, -1, true); }
    public RealmQuery<E> lessThanOrEqualTo(String field, float value) { return compare(field, value, -1, true); }
    public RealmQuery<E> lessThanOrEqualTo(String field, double value) { return compare(field, value, -1, true); }
    public RealmQuery<E> lessThanOrEqualTo(String field, Date value) { return compare(field, value, -1, true); }
    public RealmQuery<E> between(String field, int from, int to) { return between(field, (Object) from, to); }
    public RealmQuery<E> between(String field, long from, long to) { return between(field, (Object) from, to); }
    public RealmQuery<E> between(String field, double from, double to) { return between(field, (Object) from, to); }
    public RealmQuery<E> between(String field, Date from, Date to) { return between(field, (Object) from, to); }

    public RealmQuery<E> isNull(String field) {
        return where(field, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String field) {
        return where(field, v -> v != null);
    }

    /** An empty string, or a list without elements. */
    public RealmQuery<E> isEmpty(String field) {
        RealmStore.checkPath(clazz, field);
        return add(o -> RealmStore.values(o, field).stream().allMatch(v -> "".equals(v)));
    }

    public RealmQuery<E> isNotEmpty(String field) {
        return not().isEmpty(field);
    }

    public RealmQuery<E> contains(String field, String value) {
        return where(field, v -> v != null && value != null && ((String) v).contains(value));
    }

    public RealmQuery<E> beginsWith(String field, String value) {
        return where(field, v -> v != null && value != null && ((String) v).startsWith(value));
    }

    public RealmQuery<E> endsWith(String field, String value) {
        return where(field, v -> v != null && value != null && ((String) v).endsWith(value));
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

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> sort(String field) {
        return sort(new String[]{field}, new Sort[]{Sort.ASCENDING});
    }

    public RealmQuery<E> sort(String field, Sort order) {
        return sort(new String[]{field}, new Sort[]{order});
    }

    public RealmQuery<E> sort(String field1, Sort order1, String field2, Sort order2) {
        return sort(new String[]{field1, field2}, new Sort[]{order1, order2});
    }

    public RealmQuery<E> sort(String[] fields, Sort[] orders) {
        operations.add(sorter(clazz, fields, orders));
        return this;
    }

    /** Keeps the first object of each value of the field. */
    public RealmQuery<E> distinct(String field) {
        RealmStore.checkPath(clazz, field);
        operations.add(list -> {
            Set<List<Object>> seen = new HashSet<>();
            return RealmStore.filter(list, o -> seen.add(RealmStore.values(o, field)));
        });
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        operations.add(list -> new ArrayList<>(list.subList(0, (int) Math.min(limit, list.size()))));
        return this;
    }

    static <E> UnaryOperator<List<E>> sorter(Class<?> clazz, String[] fields, Sort[] orders) {
        for (String field : fields) {
            RealmStore.checkPath(clazz, field);
        }
        return list -> {
            List<E> sorted = new ArrayList<>(list);
            sorted.sort((a, b) -> {
                for (int i = 0; i < fields.length; i++) {
                    int c = RealmStore.compare(first(a, fields[i]), first(b, fields[i]));
                    if (c != 0) {
                        return orders[i] == Sort.DESCENDING ? -c : c;
                    }
                }
                return 0;
            });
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

    private List<Object> fieldValues(String field) {
        RealmStore.checkPath(clazz, field);
        List<Object> out = new ArrayList<>();
        for (E o : evaluate(predicate(), operations)) {
            for (Object v : RealmStore.values(o, field)) {
                if (v != null) {
                    out.add(v);
                }
            }
        }
        return out;
    }

    public Number max(String field) {
        return (Number) fieldValues(field).stream().max(RealmStore::compare).orElse(null);
    }

    public Number min(String field) {
        return (Number) fieldValues(field).stream().min(RealmStore::compare).orElse(null);
    }

    public Date maximumDate(String field) {
        return (Date) fieldValues(field).stream().max(RealmStore::compare).orElse(null);
    }

    public Date minimumDate(String field) {
        return (Date) fieldValues(field).stream().min(RealmStore::compare).orElse(null);
    }

    public Number sum(String field) {
        List<Object> values = fieldValues(field);
        boolean integral = values.stream().allMatch(v -> v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte);
        return integral ? (Number) values.stream().mapToLong(v -> ((Number) v).longValue()).sum()
                : (Number) values.stream().mapToDouble(v -> ((Number) v).doubleValue()).sum();
    }

    public double average(String field) {
        return fieldValues(field).stream().mapToDouble(v -> ((Number) v).doubleValue()).average().orElse(0);
    }
}
