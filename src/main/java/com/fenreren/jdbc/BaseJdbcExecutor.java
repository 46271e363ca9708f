/*
 * Runs a prepared SQL query on the connection held by an EP, turns each row into a map keyed by
 * column label or by a dotted field path of the target class, and builds objects from those maps.
 * Every read goes through query, which hands each row to a callback whose returned Integer counts
 * toward an optional limit. selectList buffers rows, filter and consumer stream them, selectTopN
 * and selectCount fold them, and page combines a count with bounded priority queues for
 * keyset-style paging. Conversion uses a per-call clone of STRATEGY that fromMap rebinds to each
 * row. With merge, rows equal in every scalar field collapse into one object whose collections
 * hold all their children.
 */
package com.fenreren.jdbc;

import com.fenreren.jdbc.sql.SqlBuilder;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import shz.AccessibleHelp;
import shz.R;
import shz.ToList;
import shz.ToObject;
import shz.ToSet;
import shz.p.PRException;
import shz.p.Validator;
import shz.s.RedBlackBSTPQueue;

/**
 * 基础连接执行器
 */
public abstract class BaseJdbcExecutor extends JdbcExecutor {
    /**
     * Template strategy, cloned before use because fromMap overwrites its keys and executor for
     * every row. Nested values are found by prefix: for field orders named by Field::getName, any
     * key starting with "orders" triggers executor("orders", type), which reads keys such as
     * "orders.amount".
     */
    protected static final ToObject.SetFieldStrategy STRATEGY = new ToObject.SetFieldStrategy() {
        @Override
        public Function<Field, BiFunction<Function<Field, String>, Class<?>, Collection<?>>> supCollection() {
            // Each key carrying the field's prefix causes one executor call with that same prefix,
            // and the non-null results are gathered by ToSet.collect.
            return t -> (u, r) -> ToSet.collect(keys.apply(t).parallelStream().filter(k -> k.startsWith(u.apply(t))).map(k -> executor.apply(u.apply(t), r)).filter(Objects::nonNull));
        }

        @Override
        public Function<Field, BiFunction<Function<Field, String>, Class<?>[], Map<?, ?>>> supMap() {
            return null;
        }

        @Override
        public Function<Field, BiFunction<Function<Field, String>, Class<?>, Object>> supObject() {
            // A nested object is built only when some row key carries its prefix; otherwise the
            // supplier yields null.
            return t -> (u, r) -> keys.apply(t).parallelStream().anyMatch(k -> k.startsWith(u.apply(t))) ? executor.apply(u.apply(t), r) : null;
        }
    };

    protected BaseJdbcExecutor(SqlBuilder sqlBuilder) {
        super(sqlBuilder);
    }

    /**
     * Reads all rows with the driver's fetch size and no limit, buffering maps before conversion.
     * Map or null targets get the raw maps; otherwise each map becomes one object, nulls are
     * dropped, and the clone keeps fromMap's per-row changes off the shared STRATEGY. With merge,
     * for example, three rows equal in every scalar field, each holding one order, become one
     * object holding three orders.
     */
    @Override
    public final <T> List<T> selectList(EP ep, Class<? extends T> clazz, boolean merge, String sql, Object... objs) {
        List<Map<String, Object>> list = new LinkedList<>();
        query(ep, clazz, Integer.MAX_VALUE, 0, map -> {
            list.add(map);
            return null;
        }, sql, objs);
        if (list.isEmpty()) {
            return Collections.emptyList();
        }
        if (clazz == null || Map.class.isAssignableFrom(clazz)) {
            return (List<T>) list;
        }
        ToObject.SetFieldStrategy strategy = (ToObject.SetFieldStrategy) STRATEGY.clone();
        List<T> ls = ToList.collect(list.stream().map(map -> fromMap(clazz, map, strategy)).filter(Objects::nonNull));
        if (merge) {
            merge(ls);
        }
        return ls;
    }

    /**
     * fetchSize Integer.MAX_VALUE leaves the fetch size unset, and values of 1 or less are sent as
     * Integer.MIN_VALUE. With limit 0 or less every row is read; otherwise the non-null Integers
     * from func are summed and reading stops once the sum reaches limit. Failures are wrapped by
     * PRException, and close runs in every case, possibly with a null statement or result set.
     */
    protected final void query(EP ep, Class<?> clazz, int fetchSize, int limit, Function<Map<String, Object>,
            Integer> func, String sql, Object... objs) {
        PreparedStatement pst = null;
        ResultSet rst = null;
        try {
            if (!ep.conn.isReadOnly()) {
                ep.conn.setReadOnly(true);
            }
            pst = ep.conn.prepareStatement(sql);
            if (fetchSize != Integer.MAX_VALUE) {
                pst.setFetchSize(fetchSize <= 1 ? Integer.MIN_VALUE : fetchSize);
            }
            setPreparedStatement(pst);
            setPst(pst, objs);
            rst = pst.executeQuery();
            ResultSetMetaData metaData = rst.getMetaData();

            int count = metaData.getColumnCount();
            String[] keyArray = getFlagArray(clazz, metaData, count);
            // Sized so count entries fit at load factor 1, e.g. 6 columns give capacity 8.
            int capacity = (int) Math.ceil(count / 0.75F);

            int sum = 0;
            while (rst.next()) {
                Map<String, Object> map = new HashMap<>(capacity, 1F);
                for (int i = 0; i < count; i++) {
                    if (keyArray[i] != null) {
                        map.put(keyArray[i], rst.getObject(i + 1));
                    }
                }
                // A row with no mapped column is skipped without calling func, so it never counts
                // toward limit.
                if (map.isEmpty()) {
                    continue;
                }
                Integer num = func.apply(map);
                if (limit > 0 && num != null) {
                    sum += num;
                    if (sum >= limit) {
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            throw PRException.of(e);
        } finally {
            close(rst, pst, ep);
        }
    }

    /**
     * Slot i holds the key for column i + 1. Map or null targets use the column label; otherwise
     * the path from getFlagKey, or null when no field matches. When notIgnoreUnknownField returns
     * true, an unmatched column is passed to Validator.requireNon with a message naming it.
     */
    private String[] getFlagArray(final Class<?> clazz, final ResultSetMetaData metaData, final int count) {
        if (clazz == null || Map.class.isAssignableFrom(clazz)) {
            String[] keyArray = new String[count];
            try {
                for (int i = 0; i < count; i++) {
                    keyArray[i] = metaData.getColumnLabel(i + 1);
                }
            } catch (SQLException e) {
                throw PRException.of(e);
            }
            return keyArray;
        } else {
            List<Field> fields;
            Validator.requireNon((fields = AccessibleHelp.fields(clazz)).isEmpty(), "%s类无属性", clazz.getTypeName());

            String[] keyArray = new String[count];
            try {
                for (int i = 0; i < count; i++) {
                    String flag = metaData.getColumnLabel(i + 1);
                    String key;
                    Validator.requireNon((key = getFlagKey(fields, flag, "")) == null && notIgnoreUnknownField(),
                            "无法匹配字段%s", flag);
                    keyArray[i] = key;
                }
            } catch (Throwable e) {
                throw PRException.of(e);
            }
            return keyArray;
        }
    }

    /**
     * Depth-first search for the field a column belongs to. name is the dotted prefix of the path
     * so far. A match on columnName, or on prefix plus field name, yields prefix plus field name,
     * for example "orders.amount" or, at the top level, "amount". Collections are searched through
     * their single element type, and other non-common, non-Map types through their own fields.
     */
    private String getFlagKey(final List<Field> fields, String flag, String name) {
        if (fields.isEmpty()) {
            return null;
        } else {
            String key;
            for (Field field : fields) {
                // The bare column name is compared at every depth, so a nested field can match an
                // unprefixed label; the first matching field in the list wins.
                if (flag.equals(columnName(field))) {
                    return name + field.getName();
                } else if (flag.equals(name + field.getName())) {
                    return flag;
                } else if (Collection.class.isAssignableFrom(field.getType())) {
                    Type[] types;
                    Class<?> clazz;
                    // Only a collection with exactly one type argument that is not a common type
                    // is searched; other collections are leaves.
                    if ((types = AccessibleHelp.getTypes(field)) != null && types.length == 1 &&
                            !AccessibleHelp.isCommon(clazz = AccessibleHelp.typeToClass(types[0]))) {
                        if ((key = getFlagKey(AccessibleHelp.fields(clazz), flag, name + field.getName() + ".")) != null) {
                            return key;
                        }
                    }
                } else if (!Map.class.isAssignableFrom(field.getType()) && !AccessibleHelp.isCommon(field.getType())) {
                    // Maps and common types are leaves; any other type is searched through its own
                    // fields with the path extended by the field name.
                    if ((key = getFlagKey(AccessibleHelp.fields(field.getType()), flag, name + field.getName() + ".")) != null) {
                        return key;
                    }
                }
            }
        }
        return null;
    }

    /**
     * With the default false, columns matching no field are dropped; a subclass returning true
     * makes getFlagArray reject them.
     */
    protected boolean notIgnoreUnknownField() {
        return false;
    }

    /**
     * Map or null targets get the row map unchanged. Otherwise every field sees all row keys, and
     * the executor builds a nested object of class c from the same map through keys prefix + "." +
     * field name. Because the strategy is mutated per row, one instance must not serve concurrent
     * conversions.
     */
    protected final <T> T fromMap(Class<? extends T> clazz, Map<String, ?> map, ToObject.SetFieldStrategy strategy) {
        if (clazz == null || Map.class.isAssignableFrom(clazz)) {
            return (T) map;
        } else {
            strategy.setKeys(f -> map.keySet());
            strategy.setExecutor((k, c) -> ToObject.fromMap(c, map, f -> k + "." + f.getName(),
                    Function.identity(), strategy));
            return ToObject.fromMap(clazz, map, Field::getName, Function.identity(), strategy);
        }
    }

    /**
     * Folds each element into the first earlier one that equals it, then merges every non-empty
     * collection field of every remaining element the same way, so nested levels collapse too. The
     * input is cleared and refilled, so it must be mutable; a Set is refilled through a HashSet,
     * other collections in first-occurrence order.
     */
    private <T> void merge(Collection<T> collection) {
        List<T> list = new LinkedList<>(collection);
        collection.clear();
        int size = list.size();
        for (int i = 1; i < size; i++) {
            for (int j = i - 1; j > -1; j--) {
                // Once merge0 removes index i, size shrinks and the remaining items shift left, so
                // the item now at i is compared again from i - 1 down. The guard on i < size stops
                // the loop from reading past the end.
                if (i < size && equals(list.get(j), list.get(i))) {
                    merge0(list, j, i);
                    --size;
                    j = i;
                }
            }
        }
        if (collection instanceof Set) {
            collection.addAll(new HashSet<>(list));
        } else {
            collection.addAll(list);
        }
        collection.parallelStream().filter(Objects::nonNull).forEach(t -> AccessibleHelp.fields(t.getClass()).
                stream().filter(f -> (Collection.class.isAssignableFrom(f.getType()))).
                map(f -> (Collection) AccessibleHelp.getField(f, t)).filter(R::nonEmpty).forEach(this::merge));
    }

    /**
     * Collection fields are ignored. Scalar fields count as equal when both are null or equal.
     */
    private <T> boolean equals(T t1, T t2) {
        if (t1 == null && t2 == null) {
            return true;
        } else if (t1 == null || t2 == null) {
            return false;
        } else {
            List<Field> fields = AccessibleHelp.fields(t1.getClass());
            for (Field field : fields) {
                if (Collection.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                Object obj1 = AccessibleHelp.getField(field, t1);
                Object obj2 = AccessibleHelp.getField(field, t2);
                if ((obj1 == null && obj2 == null) ||
                        (obj1 != null && obj1.equals(obj2))) {
                    continue;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Moves the collections of the later element j into the earlier element i, then removes j. A
     * null collection in i takes j's instance; otherwise j's elements are appended, so [o1] and
     * [o2] leave i with [o1, o2]. A null i means j is null too, so j is only removed.
     */
    private <T> void merge0(List<T> list, int i, int j) {
        T t1 = list.get(i);
        if (t1 == null) {
            list.remove(j);
        } else {
            T t2 = list.get(j);
            List<Field> fields = AccessibleHelp.fields(t1.getClass());
            for (Field field : fields) {
                if (!Collection.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                Collection<Object> c1 = (Collection<Object>) AccessibleHelp.getField(field, t1);
                Collection<Object> c2 = (Collection<Object>) AccessibleHelp.getField(field, t2);
                if (c2 == null) {
                    continue;
                }
                if (c1 == null) {
                    AccessibleHelp.setField(field, t1, c2);
                } else {
                    c1.addAll(c2);
                }
            }
            list.remove(j);
        }
    }

    /**
     * Keeps the number top rows passing predicate, where function(a, b) > 0 means a ranks above b.
     * A min-queue holds the best so far; a new row evicts the minimum only if strictly higher, so
     * ties keep the earlier row. Polling fills the array from the end, highest first: for number 3
     * over 5, 9, 2, 7 the queue holds 2, 5, 9, then 7 evicts 2, giving [9, 7, 5].
     */
    @Override
    public final <T> List<T> selectTopN(EP ep, Class<? extends T> clazz, int number, Predicate<T> predicate,
                                        BiFunction<T, T, Integer> function, int fetchSize, String sql, Object... objs) {
        RedBlackBSTPQueue.RedBlackBSTMinPQueue<T> queue = RedBlackBSTPQueue.RedBlackBSTMinPQueue.of(function::apply);
        ToObject.SetFieldStrategy strategy = clazz == null || Map.class.isAssignableFrom(clazz) ? null :
                (ToObject.SetFieldStrategy) STRATEGY.clone();
        query(ep, clazz, fetchSize, 0, map -> {
            T t = fromMap(clazz, map, strategy);
            if (t != null && predicate.test(t)) {
                while (queue.size() > number) {
                    queue.poll();
                }
                if (queue.size() == number) {
                    if (function.apply(t, queue.peek()) > 0) {
                        queue.poll();
                        queue.offer(t);
                    }
                } else {
                    queue.offer(t);
                }
            }
            return null;
        }, sql, objs);
        int size = queue.size();
        if (size == 0) {
            return Collections.emptyList();
        } else {
            @SuppressWarnings("unchecked")
            T[] array = (T[]) Array.newInstance(clazz == null ? Map.class : clazz, size);
            for (int i = size - 1; i >= 0; i--) {
                array[i] = queue.poll();
            }
            return Arrays.asList(array);
        }
    }

    /**
     * Each kept object returns 1 to query, so limit 5 stops after the fifth match and limit 0 or
     * less reads everything.
     */
    @Override
    public final <T> List<T> filter(EP ep, Class<? extends T> clazz, int limit, Predicate<T> predicate,
                                    int fetchSize, String sql, Object... objs) {
        List<T> list = new LinkedList<>();
        ToObject.SetFieldStrategy strategy = clazz == null || Map.class.isAssignableFrom(clazz) ? null :
                (ToObject.SetFieldStrategy) STRATEGY.clone();
        query(ep, clazz, fetchSize, limit, map -> {
            T t = fromMap(clazz, map, strategy);
            if (t != null) {
                if (predicate.test(t)) {
                    list.add(t);
                    return 1;
                }
            }
            return null;
        }, sql, objs);
        return list.isEmpty() ? Collections.emptyList() : list;
    }

    /**
     * The consumer's returned Integer counts toward limit, and null adds nothing; unlike filter,
     * the converted value is passed without a null check.
     */
    @Override
    public final <T> void consumer(EP ep, Class<? extends T> clazz, int limit, Function<T, Integer> consumer,
                                   int fetchSize, String sql, Object... objs) {
        ToObject.SetFieldStrategy strategy = clazz == null || Map.class.isAssignableFrom(clazz) ? null :
                (ToObject.SetFieldStrategy) STRATEGY.clone();
        query(ep, clazz, fetchSize, limit, map -> consumer.apply(fromMap(clazz, map, strategy)), sql, objs);
    }

    /**
     * Keyset-style paging done in memory over the whole result, ranked highest first by function.
     * Page 1 is a top-N; later pages start from the current page's first or last row, held as an
     * object or only as an id that is read again. page and size must be at least 1, and idField
     * must return a field.
     */
    @Override
    public final <T> PageInfo<T> page(EP ep, Class<? extends T> clazz, PageInfo<T> pageInfo, Predicate<T> predicate,
                                      BiFunction<T, T, Integer> function, int fetchSize, String sql, Object... objs) {
        int page = pageInfo.getPage();
        int size = pageInfo.getSize();
        Validator.requireNon(page < 1 || size < 1);

        if (page == 1) {
            List<T> list = selectTopN(ep, clazz, size, predicate, function, fetchSize, sql, objs);
            int size0 = list.size();
            if (size0 == 0) {
                pageInfo.setData(Collections.emptyList());
            } else {
                // Fewer rows than size means nothing remains, so the full count run is skipped:
                // size 10 with 7 rows sets total 7.
                pageInfo.setTotal(size0 < size ? size0 : selectCount(ep, clazz, predicate, fetchSize, sql, objs));
                pageInfo.reset();
                pageInfo.setData(list);
                pageInfo.setCurrent(page);
                pageInfo.setCurrentLast(list.get(size0 - 1));
                pageInfo.setCurrentLastId(AccessibleHelp.getField(Objects.requireNonNull(idField(clazz)),
                        pageInfo.getCurrentLast()));
            }
            return pageInfo;
        } else {
            int current = pageInfo.getCurrent();
            Validator.requireNon(current < 1);
            T reference;
            // p is the distance in pages: positive moves forward from the current last row,
            // negative back from the first.
            int p = page - current;
            if (p == 0) {
                return pageInfo;
            }
            Object id;
            Field field = Objects.requireNonNull(idField(clazz));
            if ((p > 0 && pageInfo.getCurrentLast() == null) || (p < 0 && pageInfo.getCurrentFirst() == null)) {
                id = p > 0 ? pageInfo.getCurrentLastId() : pageInfo.getCurrentFirstId();
                Validator.requireNonBlank(id);
                String sql0 = sqlBuilder.select(tnp(clazz), columns(clazz)) +
                        sqlBuilder.where(sqlBuilder.eq(columnName(field))) +
                        sqlBuilder.orderBy(null);
                List<T> tmpList = selectList(ep, clazz, false, sql0, id);
                reference = tmpList.isEmpty() ? null : tmpList.get(0);
                Objects.requireNonNull(reference);
            } else {
                reference = p > 0 ? pageInfo.getCurrentLast() : pageInfo.getCurrentFirst();
                id = AccessibleHelp.getField(field, reference);
                Validator.requireNonBlank(id);
            }
            pageInfo.setTotal(selectCount(ep, clazz, predicate, fetchSize, sql, objs));
            pageInfo.reset();
            if (pageInfo.getTotal() == 0 || page > pageInfo.getPages()) {
                pageInfo.setData(Collections.emptyList());
            } else if (page == pageInfo.getPages()) {
                RedBlackBSTPQueue.RedBlackBSTMaxPQueue<T> queue = RedBlackBSTPQueue.RedBlackBSTMaxPQueue.of(function::apply);
                ToObject.SetFieldStrategy strategy = clazz == null || Map.class.isAssignableFrom(clazz) ? null :
                        (ToObject.SetFieldStrategy) STRATEGY.clone();
                int maxNum = pageInfo.getTotal() + size - page * size;
                query(ep, clazz, fetchSize, 0, map -> {
                    T t = fromMap(clazz, map, strategy);
                    if (t != null && predicate.test(t)) {
                        while (queue.size() > maxNum) {
                            queue.poll();
                        }
                        if (queue.size() == maxNum) {
                            if (function.apply(t, queue.peek()) <= 0) {
                                queue.poll();
                                queue.offer(t);
                            }
                        } else {
                            queue.offer(t);
                        }
                    }
                    return null;
                }, sql, objs);

                int size0 = queue.size();
                if (size0 == 0) {
                    pageInfo.setData(Collections.emptyList());
                } else {
                    @SuppressWarnings("unchecked")
                    T[] array = (T[]) Array.newInstance(clazz, size0);
                    for (int i = 0; i < size0; i++) {
                        array[i] = queue.poll();
                    }
                    pageInfo.setData(Arrays.asList(array));
                    pageInfo.setCurrent(page);
                    pageInfo.setCurrentFirst(array[0]);
                    pageInfo.setCurrentFirstId(AccessibleHelp.getField(field, pageInfo.getCurrentFirst()));
                }
            } else {
                // Collects the |p| * size rows nearest the reference on the side moved to: forward
                // a min-queue keeps the closest below it, backward a max-queue the closest above.
                RedBlackBSTPQueue<T> queue = p > 0 ? RedBlackBSTPQueue.RedBlackBSTMinPQueue.of(function::apply) :
                        RedBlackBSTPQueue.RedBlackBSTMaxPQueue.of(function::apply);
                ToObject.SetFieldStrategy strategy = clazz == null || Map.class.isAssignableFrom(clazz) ? null :
                        (ToObject.SetFieldStrategy) STRATEGY.clone();
                AtomicBoolean mark = new AtomicBoolean();
                int maxNum = Math.abs(p) * size;
                query(ep, clazz, fetchSize, 0, map -> {
                    T t = fromMap(clazz, map, strategy);
                    if (t != null && predicate.test(t)) {
                        // Rows on the wrong side of the reference are skipped. Ties with it are
                        // split by scan order around the reference row, found by id: forward keeps
                        // ties seen after it, backward ties seen before it, and the reference row
                        // itself is skipped.
                        int top = function.apply(t, reference);
                        if ((top > 0 && p > 0) || (top < 0 && p < 0)) {
                            return null;
                        } else if (top == 0) {
                            if (mark.get() && p < 0) {
                                return null;
                            } else if (!mark.get()) {
                                mark.set(Objects.equals(id, AccessibleHelp.getField(field, t)));
                                if (mark.get() || p > 0) {
                                    return null;
                                }
                            }
                        }
                        while (queue.size() > maxNum) {
                            queue.poll();
                        }
                        if (queue.size() == maxNum) {
                            top = function.apply(t, queue.peek());
                            if ((top > 0 && p > 0) || (top <= 0 && p < 0)) {
                                queue.poll();
                                queue.offer(t);
                            }
                        } else {
                            queue.offer(t);
                        }
                    }
                    return null;
                }, sql, objs);
                // The target page is the farthest block: forward with p 2, size 10, maxNum 20 and
                // only 15 rows found gives 15 + 10 - 20 = 5 rows, and 10 or fewer found gives an
                // empty page.
                int size0 = queue.size() + size - maxNum;
                if (size0 <= 0) {
                    pageInfo.setData(Collections.emptyList());
                } else {
                    @SuppressWarnings("unchecked")
                    T[] array = (T[]) Array.newInstance(clazz, size0);
                    // Only the size0 rows farthest from the reference are polled; forward polls
                    // lowest first into the end, backward highest first into the start, so both
                    // read highest first.
                    if (p > 0) {
                        for (int i = size0 - 1; i >= 0; i--) {
                            array[i] = queue.poll();
                        }
                    } else {
                        for (int i = 0; i < size0; i++) {
                            array[i] = queue.poll();
                        }
                    }
                    pageInfo.setData(Arrays.asList(array));
                    pageInfo.setCurrent(page);
                    pageInfo.setCurrentFirst(array[0]);
                    pageInfo.setCurrentFirstId(AccessibleHelp.getField(field, pageInfo.getCurrentFirst()));
                    pageInfo.setCurrentLast(array[size0 - 1]);
                    pageInfo.setCurrentLastId(AccessibleHelp.getField(field, pageInfo.getCurrentLast()));
                }
            }
            return pageInfo;
        }
    }

    /**
     * Counts rows that convert to a non-null object and pass predicate, reading the whole result
     * each time.
     */
    @Override
    public final <T> int selectCount(EP ep, Class<? extends T> clazz, Predicate<T> predicate, int fetchSize,
                                     String sql, Object... objs) {
        AtomicInteger ai = new AtomicInteger();
        ToObject.SetFieldStrategy strategy = clazz == null || Map.class.isAssignableFrom(clazz) ? null :
                (ToObject.SetFieldStrategy) STRATEGY.clone();
        query(ep, clazz, fetchSize, 0, map -> {
            T t = fromMap(clazz, map, strategy);
            if (t != null && predicate.test(t)) {
                ai.incrementAndGet();
            }
            return null;
        }, sql, objs);
        return ai.get();
    }
}
