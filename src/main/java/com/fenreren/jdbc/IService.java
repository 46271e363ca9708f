/*
 * Declares the generic data-access operations for entity type T, with every result wrapped in a
 * Response. Each operation comes in overload families that differ only by parameter type. A
 * List<String> names the columns to include, a Set<String> names the columns to exclude, and a
 * variant with neither takes no column argument. The variants that take a Predicate also take a
 * batch or fetch size and an optional WhereWrapper. Each default method only fills in a size of
 * 2000 and null for where and orderBys, then returns the full abstract overload's result
 * unchanged.
 */
package com.fenreren.jdbc;

import com.fenreren.jdbc.sql.WhereWrapper;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import shz.p.Response;

/**
 * Overloads are chosen at compile time by the static argument type, so a column collection
 * declared as a Set selects the exclude-style overload even when its contents were meant as an
 * include list.
 */
public interface IService<T> {
     Response<Void> insert(T insertValue);

     /**
      * The batch size is handed to the implementation as given; the defaults below use 2000.
      */
     Response<Void> batchInsert(Collection<T> insertValues, int batchSize);

    /**
     * Equivalent to batchInsert(insertValues, 2000).
     */
    default Response<Void> batchInsert(Collection<T> insertValues) {
        return batchInsert(insertValues, 2000);
    }

     Response<Void> updateById(T updateValue);

     Response<Void> batchUpdateById(Collection<T> updateValues, int batchSize);

    default Response<Void> batchUpdateById(Collection<T> updateValues) {
        return batchUpdateById(updateValues, 2000);
    }

     /**
      * The Predicate variants take no entity value, so the implementation must work out which rows
      * to touch from T's class, the predicate and the optional where clause; batchSize bounds how
      * many updates are grouped per batch.
      */
     Response<Void> updateById(List<String> includeColumns, Predicate<T> update, int batchSize, WhereWrapper where);

    /**
     * Applies no where clause, because null is passed for where.
     */
    default Response<Void> updateById(List<String> includeColumns, Predicate<T> update) {
        return updateById(includeColumns, update, 2000, null);
    }

     /**
      * Same as the List overload, except that the Set names the columns to leave out.
      */
     Response<Void> updateById(Set<String> excludeColumns, Predicate<T> update, int batchSize, WhereWrapper where);

    default Response<Void> updateById(Set<String> excludeColumns, Predicate<T> update) {
        return updateById(excludeColumns, update, 2000, null);
    }

     Response<Void> updateById(Predicate<T> update, int batchSize, WhereWrapper where);

    default Response<Void> updateById(Predicate<T> update) {
        return updateById(update, 2000, null);
    }

     /**
      * Takes a single entity; whether it becomes an insert or an update is decided by the
      * implementation.
      */
     Response<Void> insertOrUpdate(T value);

     Response<Void> batchInsertOrUpdate(Collection<T> values, int batchSize);

    default Response<Void> batchInsertOrUpdate(Collection<T> values) {
        return batchInsertOrUpdate(values, 2000);
    }

     Response<Void> deleteById(Object id);

     Response<Void> batchDeleteById(Collection<?> ids, int batchSize);

    default Response<Void> batchDeleteById(Collection<?> ids) {
        return batchDeleteById(ids, 2000);
    }

     /**
      * Update with an explicit where clause rather than by id; the two-argument defaults below
      * pass null for where.
      */
     Response<Void> update(List<String> includeColumns, T updateValue, WhereWrapper where);

    default Response<Void> update(List<String> includeColumns, T updateValue) {
        return update(includeColumns, updateValue, null);
    }

     Response<Void> update(Set<String> excludeColumns, T updateValue, WhereWrapper where);

    default Response<Void> update(Set<String> excludeColumns, T updateValue) {
        return update(excludeColumns, updateValue, null);
    }

     Response<Void> update(T updateValue, WhereWrapper where);

    default Response<Void> update(T updateValue) {
        return update(updateValue, null);
    }

     /**
      * Takes only a where clause, so the implementation needs its own knowledge of T's table.
      */
     Response<Void> delete(WhereWrapper where);

     /**
      * The SQL-side listing forms take a where clause plus ordering, while the (columns, T value)
      * forms take a sample entity instead of a WhereWrapper.
      */
     Response<List<T>> selectList(List<String> includeColumns, WhereWrapper where, List<String> orderBys);

     Response<List<T>> selectList(List<String> includeColumns, T value);

     Response<List<T>> selectList(Set<String> excludeColumns, WhereWrapper where, List<String> orderBys);

     Response<List<T>> selectList(Set<String> excludeColumns, T value);

     Response<List<T>> selectList(WhereWrapper where, List<String> orderBys);

     Response<List<T>> selectList(T value);

     /**
      * Predicate-filtered listing: fetchSize is the row fetch size used while scanning, where can
      * narrow the scan, and orderBys orders it; the default overloads pass 2000 and null for both
      * where and orderBys.
      */
     Response<List<T>> selectList(List<String> includeColumns, Predicate<T> filter, int fetchSize, WhereWrapper where, List<String> orderBys);

    default Response<List<T>> selectList(List<String> includeColumns, Predicate<T> filter) {
        return selectList(includeColumns, filter, 2000, null, null);
    }

     Response<List<T>> selectList(Set<String> excludeColumns, Predicate<T> filter, int fetchSize, WhereWrapper where, List<String> orderBys);

    default Response<List<T>> selectList(Set<String> excludeColumns, Predicate<T> filter) {
        return selectList(excludeColumns, filter, 2000, null, null);
    }

     Response<List<T>> selectList(Predicate<T> filter, int fetchSize, WhereWrapper where, List<String> orderBys);

    default Response<List<T>> selectList(Predicate<T> filter) {
        return selectList(filter, 2000, null, null);
    }

     /**
      * Single-row lookup by id; the id is typed Object so that any key type can be passed.
      */
     Response<T> selectById(List<String> includeColumns, Object id);

     Response<T> selectById(Set<String> excludeColumns, Object id);

     Response<T> selectById(Object id);

     Response<T> selectOne(List<String> includeColumns, WhereWrapper where);

     Response<T> selectOne(List<String> includeColumns, T value);

     Response<T> selectOne(Set<String> excludeColumns, WhereWrapper where);

     Response<T> selectOne(Set<String> excludeColumns, T value);

     Response<T> selectOne(WhereWrapper where);

     Response<T> selectOne(T value);

     /**
      * The Predicate forms of selectOne have no orderBys parameter, so which matching row comes
      * back depends on the scan order.
      */
     Response<T> selectOne(List<String> includeColumns, Predicate<T> filter, int fetchSize, WhereWrapper where);

    default Response<T> selectOne(List<String> includeColumns, Predicate<T> filter) {
        return selectOne(includeColumns, filter, 2000, null);
    }

     Response<T> selectOne(Set<String> excludeColumns, Predicate<T> filter, int fetchSize, WhereWrapper where);

    default Response<T> selectOne(Set<String> excludeColumns, Predicate<T> filter) {
        return selectOne(excludeColumns, filter, 2000, null);
    }

     Response<T> selectOne(Predicate<T> filter, int fetchSize, WhereWrapper where);

    default Response<T> selectOne(Predicate<T> filter) {
        return selectOne(filter, 2000, null);
    }

     /**
      * The caller supplies the PageInfo to fill, and the filled page comes back in the Response.
      */
     Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, List<String> includeColumns, WhereWrapper where, List<String> orderBys);

     Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, List<String> includeColumns, T value);

     Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, Set<String> excludeColumns, WhereWrapper where, List<String> orderBys);

     Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, Set<String> excludeColumns, T value);

     Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, WhereWrapper where, List<String> orderBys);

     Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, T value);

     /**
      * The comparator is a BiFunction returning Integer, in the same shape as a Comparator, and it
      * orders rows that have passed the filter; the default below uses fetch size 2000 and no
      * where clause.
      */
     Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, List<String> includeColumns, Predicate<T> filter, BiFunction<T, T, Integer> comparator, int fetchSize, WhereWrapper where);

    default Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, List<String> includeColumns, Predicate<T> filter, BiFunction<T, T, Integer> comparator) {
        return selectPage(pageInfo, includeColumns, filter, comparator, 2000, null);
    }

     Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, Set<String> excludeColumns, Predicate<T> filter, BiFunction<T, T, Integer> comparator, int fetchSize, WhereWrapper where);

    default Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, Set<String> excludeColumns, Predicate<T> filter, BiFunction<T, T, Integer> comparator) {
        return selectPage(pageInfo, excludeColumns, filter, comparator, 2000, null);
    }

     Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, Predicate<T> filter, BiFunction<T, T, Integer> comparator, int fetchSize, WhereWrapper where);

    default Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, Predicate<T> filter, BiFunction<T, T, Integer> comparator) {
        return selectPage(pageInfo, filter, comparator, 2000, null);
    }

     /**
      * The count is returned as an Integer inside the Response.
      */
     Response<Integer> selectCount(WhereWrapper where);

     Response<Integer> selectCount(T value);

     /**
      * Predicate counting puts fetchSize before the column argument, unlike selectList; the
      * default overloads pass 2000 and a null where.
      */
     Response<Integer> selectCount(Predicate<T> filter, int fetchSize, List<String> includeColumns, WhereWrapper where);

    default Response<Integer> selectCount(Predicate<T> filter, List<String> includeColumns) {
        return selectCount(filter, 2000, includeColumns, null);
    }

     Response<Integer> selectCount(Predicate<T> filter, int fetchSize, Set<String> excludeColumns, WhereWrapper where);

    default Response<Integer> selectCount(Predicate<T> filter, Set<String> excludeColumns) {
        return selectCount(filter, 2000, excludeColumns, null);
    }

     Response<Integer> selectCount(Predicate<T> filter, int fetchSize, WhereWrapper where);

    default Response<Integer> selectCount(Predicate<T> filter) {
        return selectCount(filter, 2000, null);
    }
}
