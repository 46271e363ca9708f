/*
 * Maps entity classes to tables of one SQL dialect and runs the resulting SQL over the connection
 * held by an EP. Subclasses supply the raw readers (selectList, filter, page, selectCount and
 * consumer on SQL text), the key-returning insert and column naming. Writes turn an entity's
 * fields into a MetaObject, build insert or update SQL from its columns, and run it through
 * execute or batch. Those two switch autocommit off, roll back through catchThrow on any failure,
 * and finish in close. Reads assemble select SQL with selectSql and pass it to the abstract
 * readers. close commits and closes the connection only when ep.close is set, so an EP without it
 * carries one open transaction across many calls.
 */
package com.fenreren.jdbc;

import com.fenreren.jdbc.annotation.Column;
import com.fenreren.jdbc.annotation.Id;
import com.fenreren.jdbc.model.PrimaryKey;
import com.fenreren.jdbc.model.Table;
import com.fenreren.jdbc.sql.SqlBuilder;
import com.fenreren.jdbc.sql.WhereWrapper;

import java.lang.reflect.Field;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import shz.AccessibleHelp;
import shz.R;
import shz.ToList;
import shz.ToSet;
import shz.p.PRException;
import shz.p.Validator;
import shz.s.tuple.Tuple2;

/**
 * 连接执行器. Maps entities annotated with {@link com.fenreren.jdbc.annotation.Table}, {@link Id} and
 * {@link Column} to the tables of one SQL dialect. Every write runs on a connection with autocommit
 * off and leaves its work to be committed when the {@link EP} closes; every read and write closes
 * what it opened through {@link #close(ResultSet, Statement, EP)}.
 */
public abstract class JdbcExecutor {
    /**
     * The dialect's builder, used for every piece of SQL text produced here: select, insert,
     * update, delete, where, order by, paging and count.
     */
    protected final SqlBuilder sqlBuilder;

    protected JdbcExecutor(SqlBuilder sqlBuilder) {
        this.sqlBuilder = sqlBuilder;
    }

    /*
     * 实现
     */

    public abstract <T> List<T> selectList(EP ep, Class<? extends T> clazz, boolean merge, String sql, Object... objs);

    public abstract <T> List<T> selectTopN(EP ep, Class<? extends T> clazz, int number, Predicate<T> predicate,
                                           BiFunction<T, T, Integer> function, int fetchSize, String sql, Object... objs);

    public abstract <T> List<T> filter(EP ep, Class<? extends T> clazz, int limit, Predicate<T> predicate,
                                       int fetchSize, String sql, Object... objs);

    public abstract <T> void consumer(EP ep, Class<? extends T> clazz, int limit, Function<T, Integer> consumer,
                                      int fetchSize, String sql, Object... objs);

    public abstract <T> PageInfo<T> page(EP ep, Class<? extends T> clazz, PageInfo<T> pageInfo, Predicate<T> predicate,
                                         BiFunction<T, T, Integer> function, int fetchSize, String sql, Object... objs);

    public abstract <T> int selectCount(EP ep, Class<? extends T> clazz, Predicate<T> predicate, int fetchSize,
                                        String sql, Object... objs);

    public abstract void executeBatch(EP ep, boolean commit, int batchSize, String... sqls);

    public abstract <ID> ID insert(EP ep, String sql, Object... params);

    /**
     * Gives the column or table name for a field or class that has no explicit name in its
     * annotation; columnName and tnp both use it.
     */
    protected abstract String toColumnName(String name);

    /*
     * 执行
     */

    /**
     * Hook called on every statement before its values are bound, for settings such as a timeout.
     */
    protected void setPreparedStatement(PreparedStatement pst) throws SQLException {
    }

    /**
     * Binds params to the placeholders in order; an enum is bound by its name.
     */
    protected void setPst(PreparedStatement pst, Object... params) throws SQLException {
        // A null array binds nothing.
        if (params == null) return;
        // JDBC placeholders are numbered from 1, so element i binds to i + 1. An enum is stored as
        // its name rather than its ordinal.
        for (int i = 0; i < params.length; i++)
            pst.setObject(i + 1, params[i] instanceof Enum ? ((Enum<?>) params[i]).name() : params[i]);
    }

    /**
     * Closes the result set and the statement when given. When ep.close is set, commits what is
     * pending and closes the connection.
     */
    public void close(ResultSet rst, Statement st, EP ep) {
        // Each close has its own try, so a failure closing the result set still lets the statement
        // close.
        try {
            if (rst != null) rst.close();
        } catch (SQLException ignored) {
        }
        try {
            if (st != null) st.close();
        } catch (SQLException ignored) {
        }
        // Without ep.close the connection stays open and its work uncommitted, which lets several
        // calls share one transaction.
        if (ep == null || !ep.close) return;
        try {
            // Commit only applies to an open connection in manual-commit mode. A failed commit is
            // rethrown, but finally still closes the connection.
            if (!ep.conn.isClosed() && !ep.conn.getAutoCommit()) ep.conn.commit();
        } catch (SQLException e) {
            throw PRException.of(e);
        } finally {
            try {
                ep.conn.close();
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Rolls back to ep.sp when it is set, else the whole transaction. A savepoint that an earlier
     * commit already ended falls back to the whole transaction. Errors are swallowed so that the
     * caller's own error is the one thrown.
     */
    public void catchThrow(EP ep) {
        try {
            // Under autocommit every statement is already final, and rollback would itself throw.
            if (ep.conn.getAutoCommit()) return;
            // Rolling back to the savepoint undoes only the work done after it and keeps earlier
            // statements of the same transaction.
            if (ep.sp != null) try {
                ep.conn.rollback(ep.sp);
                return;
            } catch (SQLException ignored) {
            }
            // The full rollback is reached when there is no savepoint or when rolling back to it
            // failed.
            ep.conn.rollback();
        } catch (SQLException ignored) {
        }
    }

    /**
     * Runs and clears the batch. With commit, the batch runs behind a savepoint and is committed on
     * its own.
     */
    protected void executeBatch(EP ep, boolean commit, PreparedStatement pst) throws SQLException {
        // In commit mode each run is committed as soon as it succeeds, so a later failing run
        // cannot undo earlier ones.
        if (commit) {
            ep.setSavepoint();
            pst.executeBatch();
            ep.conn.commit();
            pst.clearBatch();
            ep.releaseSavepoint();
        } else {
            // Without commit the rows stay in the open transaction, to be committed by close when
            // ep.close is set or undone by catchThrow.
            pst.executeBatch();
            pst.clearBatch();
        }
    }

    /**
     * Runs one statement behind a savepoint and returns its update count.
     */
    public int execute(EP ep, String sql, Object... params) {
        PreparedStatement pst = null;
        try {
            // Manual commit is needed both for savepoints and for catchThrow to have anything to
            // roll back.
            if (ep.conn.getAutoCommit()) ep.conn.setAutoCommit(false);
            // A read-only connection would reject the update.
            if (ep.conn.isReadOnly()) ep.conn.setReadOnly(false);
            pst = ep.conn.prepareStatement(sql);
            // The hook runs before binding, so a subclass can configure the statement before any
            // value is set.
            setPreparedStatement(pst);
            setPst(pst, params);
            // The savepoint is taken just before executing, so a failure rolls back only this
            // statement.
            ep.setSavepoint();
            return pst.executeUpdate();
        } catch (Throwable t) {
            catchThrow(ep);
            throw PRException.of(t);
        } finally {
            // Passing ep lets close commit and close the connection when ep.close is set.
            close(null, pst, ep);
        }
    }

    /**
     * Runs each SQL as one prepared batch over its rows of values, batchSize rows a run, or all at
     * once when batchSize is 0 or less.
     */
    private void batch(EP ep, boolean commit, int batchSize, Map<String, List<List<Object>>> batches) {
        PreparedStatement pst = null;
        try {
            // Same preparation as execute: manual commit and writable, before any statement is
            // prepared.
            if (ep.conn.getAutoCommit()) ep.conn.setAutoCommit(false);
            if (ep.conn.isReadOnly()) ep.conn.setReadOnly(false);
            for (Map.Entry<String, List<List<Object>>> entry : batches.entrySet()) {
                pst = ep.conn.prepareStatement(entry.getKey());
                setPreparedStatement(pst);
                // Counts the rows added since the last run, separately for each SQL.
                int batch = 0;
                for (List<Object> values : entry.getValue()) {
                    setPst(pst, values.toArray());
                    pst.addBatch();
                    // Since batch is at least 1 here, a batchSize of 0 or less never matches, and
                    // all rows run together at the final check. With 5 rows and batchSize 2, runs
                    // happen after rows 2 and 4, then the remaining row runs below.
                    if (++batch == batchSize) {
                        executeBatch(ep, commit, pst);
                        batch = 0;
                    }
                }
                if (batch > 0) executeBatch(ep, commit, pst);
                // pst is reassigned for the next SQL, so each statement is closed here. The
                // finally block covers the one that was open when a failure hit.
                pst.close();
            }
        } catch (Throwable t) {
            catchThrow(ep);
            throw PRException.of(t);
        } finally {
            // An empty map prepares nothing, yet close still commits and closes when ep.close is
            // set.
            close(null, pst, ep);
        }
    }

    private static void add(Map<String, List<List<Object>>> batches, String sql, List<Object> values) {
        // Rows are grouped by exact SQL text, so identical statements share one prepared batch.
        // The LinkedHashMap keeps SQL in the order first seen.
        batches.computeIfAbsent(sql, k -> new ArrayList<>()).add(values);
    }

    /*
     * 映射
     */

    /**
     * camelCase to snake_case: mode 0 gives lower case, mode 1 upper case.
     */
    protected final String toColumnName(String name, int mode) {
        // Trace: "publishYear" gives "publish_year", and "ExampleBook" gives "example_book", with
        // no underscore before the first letter. Each capital starts a new word, so "URLPath"
        // gives "u_r_l_path".
        StringBuilder sb = new StringBuilder(name.length() + 4);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) sb.append('_');
                c = Character.toLowerCase(c);
            }
            sb.append(c);
        }
        // Mode 1 upper-cases the whole result, as in "PUBLISH_YEAR"; any other mode keeps lower
        // case.
        return mode == 1 ? sb.toString().toUpperCase() : sb.toString();
    }

    /**
     * The name given by @Id or @Column when not empty, else the field name through toColumnName.
     */
    public String columnName(Field field) {
        Id id = field.getAnnotation(Id.class);
        // On a field with both annotations, the @Id name wins over the @Column name.
        if (id != null && !id.name().isEmpty()) return id.name();
        Column column = field.getAnnotation(Column.class);
        if (column != null && !column.name().isEmpty()) return column.name();
        return toColumnName(field.getName());
    }

    public Field idField(Class<?> cls) {
        // Takes the first @Id field in the order AccessibleHelp.fields returns them. Returns null
        // for a class without one.
        return AccessibleHelp.fields(cls).stream().filter(f -> f.isAnnotationPresent(Id.class)).findFirst().orElse(null);
    }

    /**
     * From @Table when it names the table, else the class's simple name through toColumnName.
     */
    public TNP tnp(Class<?> cls) {
        // Written out in full because the imported name Table refers to the metadata model class.
        com.fenreren.jdbc.annotation.Table table = cls.getAnnotation(com.fenreren.jdbc.annotation.Table.class);
        TNP tnp = TNP.of();
        // The schema is set only when the annotation gives one; otherwise it is left to TNP's
        // default.
        if (table != null && !table.schem().isEmpty()) tnp.tableSchem(table.schem());
        return tnp.tableName(table != null && !table.name().isEmpty() ? table.name() : toColumnName(cls.getSimpleName()));
    }

    // the fields that are columns: of a common type and not marked @Column(exist = false)
    private List<Field> columnFields(Class<?> cls) {
        // Only fields whose type AccessibleHelp.isCommon accepts are mapped, and @Column(exist =
        // false) excludes a field.
        return ToList.collect(AccessibleHelp.fields(cls).stream().filter(f -> AccessibleHelp.isCommon(f.getType())
                && (f.getAnnotation(Column.class) == null || f.getAnnotation(Column.class).exist())));
    }

    public List<String> columns(Class<?> cls) {
        return ToList.collect(columnFields(cls).stream().map(this::columnName));
    }

    public List<String> columns(Class<?> cls, Set<String> excludes) {
        List<String> columns = columns(cls);
        // Removal compares column names, so excludes must hold column names, not field names. A
        // null set removes nothing.
        if (excludes != null) columns.removeAll(excludes);
        return columns;
    }

    /**
     * Without columns, holds the non-blank fields of val; with them, those columns and a non-blank id.
     */
    MetaObject metaObject(Object val, List<String> columns) {
        Class<?> cls = val.getClass();
        List<Field> fields = columnFields(cls);
        // idIndex stays -1 when the class has no @Id field.
        int len = fields.size(), idIndex = -1;
        String[] fieldNames = new String[len], columnNames = new String[len];
        Map<String, Object> cp = new LinkedHashMap<>();
        for (int i = 0; i < len; i++) {
            Field field = fields.get(i);
            fieldNames[i] = field.getName();
            columnNames[i] = columnName(field);
            boolean isId = field.isAnnotationPresent(Id.class);
            if (isId) idIndex = i;
            Object v = AccessibleHelp.getField(field, val);
            // A listed column is put even when null, so a chosen column can be set to null.
            // Without a list, every non-blank field is put. With a list, only the id is added
            // besides the listed ones, and only when non-blank. For Book{id=1, title=null,
            // publishYear=1969}, columns ["title"] gives {id=1, title=null}, while null gives
            // {id=1, publish_year=1969}.
            boolean listed = columns != null && columns.contains(columnNames[i]);
            if (listed || (columns == null || isId) && R.nonBlank(v)) cp.put(columnNames[i], v);
        }
        // Column order in cp follows field order, which the generated SQL and the bound values
        // rely on to line up.
        return new MetaObject(val, cls, fieldNames, columnNames, cp, idIndex, fields);
    }

    /**
     * The internal condition used for id lookups, example matching and id lists.
     */
    private record Where(String sql, Object[] values) implements WhereWrapper {
    }

    private String where(WhereWrapper where) {
        // A null wrapper or blank sql gives no where clause, so update and delete then reach every
        // row.
        return where == null || R.isBlank(where.sql()) ? "" : sqlBuilder.where(where.sql());
    }

    private static Object[] values(WhereWrapper where) {
        // Missing values become an empty array, so binding sets no placeholders.
        return where == null || where.values() == null ? new Object[0] : where.values();
    }

    private WhereWrapper idWhere(Class<?> cls, Object id) {
        // A class without an @Id field fails here, before any SQL runs.
        return new Where(sqlBuilder.eq(columnName(Objects.requireNonNull(idField(cls)))), new Object[]{id});
    }

    // the non-blank fields of value as = conditions
    private WhereWrapper example(Object value) {
        MetaObject mo = metaObject(value, null);
        List<String> columns = mo.columns();
        // The conditions and values follow the same column order, so each value meets its
        // placeholder. With every field blank there is no condition, and the example matches all
        // rows.
        return columns.isEmpty() ? null : new Where(columns.stream().map(sqlBuilder::eq).collect(Collectors.joining(" and")), mo.values(columns).toArray());
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(T value) {
        // getClass gives Class<? extends T>; the cast lets callers receive List<T> from the
        // readers.
        return (Class<T>) value.getClass();
    }

    /**
     * select, the where when given, then order by; with the where's values.
     */
    public Tuple2<String, Object[]> selectSql(TNP tnp, List<String> columns, WhereWrapper where, List<String> orderBys) {
        // Only the where clause supplies values; the select list and order by have none to bind.
        return Tuple2.apply(sqlBuilder.select(tnp, columns) + where(where) + sqlBuilder.orderBy(orderBys), values(where));
    }

    /*
     * 写
     */

    /**
     * Inserts the non-blank fields; a generated key is set on the entity when its id was blank.
     */
    public <T> int insert(EP ep, T value) {
        MetaObject mo = metaObject(value, null);
        List<String> columns = mo.columns();
        // The abstract insert runs the statement and returns the generated key, if any.
        Object id = insert(ep, sqlBuilder.insert(tnp(mo.cls), columns), mo.values(columns).toArray());
        // The key is written back only when one came back, the entity has an id field, and that id
        // was blank. A caller-supplied id is never overwritten. The count is 1 whenever no
        // exception was thrown.
        if (id != null && mo.idField != null && !mo.existId()) mo.setIdVal(idValue(id, mo.idField.getType()));
        return 1;
    }

    // a generated key in the id field's type
    private static Object idValue(Object id, Class<?> type) {
        // Converts a numeric key to the field's type: a Long key becomes intValue for an Integer
        // field, and 5 becomes "5" for a String field. A key of any other type is returned
        // unchanged.
        if (type.isInstance(id) || !(id instanceof Number)) return id;
        if (type == Long.class || type == long.class) return ((Number) id).longValue();
        if (type == Integer.class || type == int.class) return ((Number) id).intValue();
        return type == String.class ? id.toString() : id;
    }

    public <T> void batchInsert(EP ep, boolean commit, Collection<T> values, int batchSize) {
        // Each entity contributes its own non-blank columns. Books that differ in which fields are
        // blank produce different SQL and so land in separate batches.
        batchInsert(ep, commit, null, values, batchSize);
    }

    public <T> void batchInsert(EP ep, boolean commit, List<String> columns, Collection<T> values, int batchSize) {
        Map<String, List<List<Object>>> batches = new LinkedHashMap<>();
        for (T value : values) {
            // With columns given, the listed columns are written even when null, plus a non-blank
            // id.
            MetaObject mo = metaObject(value, columns);
            List<String> cols = mo.columns();
            add(batches, sqlBuilder.insert(tnp(mo.cls), cols), mo.values(cols));
        }
        batch(ep, commit, batchSize, batches);
    }

    private String updateByIdSql(MetaObject mo, List<String> columns) {
        // The id condition comes after the set list, so the bound values must end with the id, as
        // valuesLastId arranges.
        return sqlBuilder.update(tnp(mo.cls), columns) + sqlBuilder.where(sqlBuilder.eq(mo.idName));
    }

    /**
     * Writes the non-blank fields by id and returns the number of rows matched.
     */
    public <T> int updateById(EP ep, T value) {
        MetaObject mo = metaObject(value, null);
        // A blank id is rejected before any SQL is built.
        Validator.requireNon(!mo.existId(), "%s主键值为空", mo.cls.getTypeName());
        List<String> columns = mo.columnsNoId();
        // An entity whose only non-blank field is the id has nothing to set and returns 0 without
        // touching the database.
        return columns.isEmpty() ? 0 : execute(ep, updateByIdSql(mo, columns), mo.valuesLastId(columns).toArray());
    }

    public <T> void batchUpdateById(EP ep, boolean commit, Collection<T> values, int batchSize) {
        batchUpdateById(ep, commit, null, values, batchSize);
    }

    public <T> void batchUpdateById(EP ep, boolean commit, List<String> columns, Collection<T> values, int batchSize) {
        Map<String, List<List<Object>>> batches = new LinkedHashMap<>();
        for (T value : values) {
            MetaObject mo = metaObject(value, columns);
            Validator.requireNon(!mo.existId(), "%s主键值为空", mo.cls.getTypeName());
            List<String> cols = mo.columnsNoId();
            // Entities with nothing to set are skipped rather than failing the batch.
            if (!cols.isEmpty()) add(batches, updateByIdSql(mo, cols), mo.valuesLastId(cols));
        }
        batch(ep, commit, batchSize, batches);
    }

    /**
     * Updates by id when the id is set and its row exists, else inserts.
     */
    public <T> int insertOrUpdate(EP ep, T value) {
        // A blank id skips the update. A set id whose row is missing matches 0 rows and falls
        // through to insert, which keeps the given id: id 7 absent from the table inserts a row
        // with id 7.
        return metaObject(value, null).existId() && updateById(ep, value) == 1 ? 1 : insert(ep, value);
    }

    public <T> void batchInsertOrUpdate(EP ep, boolean commit, Collection<T> values, int batchSize) {
        // An empty collection returns without touching the database.
        if (values.isEmpty()) return;
        // The class, and with it the id field, comes from the first element; the rest are read as
        // the same class.
        Class<T> cls = classOf(values.iterator().next());
        Field idField = idField(cls);
        List<Object> ids = idField == null ? Collections.emptyList() :
                ToList.collect(values.stream().map(v -> AccessibleHelp.getField(idField, v)).filter(R::nonBlank));
        String idName = ids.isEmpty() ? null : columnName(idField);
        // One IN query with a placeholder per id finds which ids already exist. The ids are read
        // back through the same field, so they compare with the entities' own values.
        Set<Object> found = ids.isEmpty() ? Collections.emptySet() : ToSet.collect(selectList(ep, cls, Collections.singletonList(idName),
                new Where(sqlBuilder.in(idName, ids.size()), ids.toArray()), null).stream().map(t -> AccessibleHelp.getField(idField, t)));
        // Entities whose id was found go to update; those with a missing or blank id go to insert.
        // Given ids 1 and 9 where only 1 exists, plus one book without an id, 1 is updated while 9
        // and the id-less book are inserted.
        Map<Boolean, List<T>> parts = values.stream().collect(Collectors.partitioningBy(v -> !found.isEmpty() && found.contains(AccessibleHelp.getField(idField, v))));
        batchUpdateById(ep, commit, parts.get(true), batchSize);
        batchInsert(ep, commit, parts.get(false), batchSize);
    }

    public int deleteById(EP ep, Class<?> cls, Object id) {
        return delete(ep, cls, idWhere(cls, id));
    }

    public void batchDeleteById(EP ep, boolean commit, Class<?> cls, Collection<?> ids, int batchSize) {
        String sql = sqlBuilder.delete(tnp(cls)) + sqlBuilder.where(sqlBuilder.eq(columnName(idField(cls))));
        // One delete statement, with each id as its own single-value row of the batch.
        batch(ep, commit, batchSize, Map.of(sql, ToList.collect(ids.stream().map(Collections::<Object>singletonList))));
    }

    // sets the columns of mo but its id on the rows of where, on every row without one
    private int updateWhere(EP ep, MetaObject mo, WhereWrapper where) {
        List<String> columns = mo.columnsNoId();
        // Values follow placeholder order: the set columns first, then the where values.
        return columns.isEmpty() ? 0 : execute(ep, sqlBuilder.update(tnp(mo.cls), columns) + where(where), mo.values(columns, values(where)).toArray());
    }

    public <T> int update(EP ep, List<String> columns, T value, WhereWrapper where) {
        return updateWhere(ep, metaObject(value, columns), where);
    }

    public <T> int update(EP ep, Set<String> excludes, T value, WhereWrapper where) {
        // The excludes become an explicit column list, so every remaining column is written, nulls
        // included.
        return updateWhere(ep, metaObject(value, columns(value.getClass(), excludes)), where);
    }

    /**
     * Sets the non-blank fields of value.
     */
    public <T> int update(EP ep, T value, WhereWrapper where) {
        return updateWhere(ep, metaObject(value, null), where);
    }

    public int delete(EP ep, Class<?> cls, WhereWrapper where) {
        // A null or blank where deletes every row of the table.
        return execute(ep, sqlBuilder.delete(tnp(cls)) + where(where), values(where));
    }

    /*
     * 读
     */

    public <T> List<T> selectList(EP ep, Class<? extends T> cls, List<String> columns, WhereWrapper where, List<String> orderBys) {
        Tuple2<String, Object[]> sql = selectSql(tnp(cls), columns, where, orderBys);
        return selectList(ep, cls, false, sql._1, sql._2);
    }

    public <T> List<T> selectList(EP ep, Class<? extends T> cls, Set<String> excludes, WhereWrapper where, List<String> orderBys) {
        return selectList(ep, cls, columns(cls, excludes), where, orderBys);
    }

    public <T> List<T> selectList(EP ep, Class<? extends T> cls, WhereWrapper where, List<String> orderBys) {
        return selectList(ep, cls, columns(cls), where, orderBys);
    }

    /**
     * The rows equal to value in its non-blank fields.
     */
    public <T> List<T> selectList(EP ep, List<String> columns, T value) {
        // Book{title="Dune"} selects the rows titled Dune; a value with every field blank selects
        // all rows.
        return selectList(ep, classOf(value), columns, example(value), null);
    }

    public <T> List<T> selectList(EP ep, Set<String> excludes, T value) {
        return selectList(ep, columns(value.getClass(), excludes), value);
    }

    public <T> List<T> selectList(EP ep, T value) {
        return selectList(ep, columns(value.getClass()), value);
    }

    public <T> List<T> filter(EP ep, Class<? extends T> cls, int limit, Predicate<T> predicate, int fetchSize,
                              List<String> columns, WhereWrapper where, List<String> orderBys) {
        Tuple2<String, Object[]> sql = selectSql(tnp(cls), columns, where, orderBys);
        return filter(ep, cls, limit, predicate, fetchSize, sql._1, sql._2);
    }

    public <T> List<T> filter(EP ep, Class<? extends T> cls, int limit, Predicate<T> predicate, int fetchSize,
                              Set<String> excludes, WhereWrapper where, List<String> orderBys) {
        return filter(ep, cls, limit, predicate, fetchSize, columns(cls, excludes), where, orderBys);
    }

    public <T> List<T> filter(EP ep, Class<? extends T> cls, int limit, Predicate<T> predicate, int fetchSize,
                              WhereWrapper where, List<String> orderBys) {
        return filter(ep, cls, limit, predicate, fetchSize, columns(cls), where, orderBys);
    }

    public <T> T selectById(EP ep, Class<? extends T> cls, List<String> columns, Object id) {
        return selectOne(ep, cls, false, columns, idWhere(cls, id));
    }

    public <T> T selectById(EP ep, Class<? extends T> cls, Set<String> excludes, Object id) {
        return selectById(ep, cls, columns(cls, excludes), id);
    }

    public <T> T selectById(EP ep, Class<? extends T> cls, Object id) {
        return selectById(ep, cls, columns(cls), id);
    }

    /**
     * The first row, after folding equal rows when merge is set; null when none.
     */
    public <T> T selectOne(EP ep, Class<? extends T> cls, boolean merge, List<String> columns, WhereWrapper where) {
        Tuple2<String, Object[]> sql = selectSql(tnp(cls), columns, where, null);
        List<T> list = selectList(ep, cls, merge, sql._1, sql._2);
        // Only the first row is returned; the query itself is not limited to one.
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> T selectOne(EP ep, Class<? extends T> cls, boolean merge, Set<String> excludes, WhereWrapper where) {
        return selectOne(ep, cls, merge, columns(cls, excludes), where);
    }

    public <T> T selectOne(EP ep, Class<? extends T> cls, boolean merge, WhereWrapper where) {
        return selectOne(ep, cls, merge, columns(cls), where);
    }

    public <T> T selectOne(EP ep, boolean merge, List<String> columns, T value) {
        return selectOne(ep, classOf(value), merge, columns, example(value));
    }

    public <T> T selectOne(EP ep, boolean merge, Set<String> excludes, T value) {
        return selectOne(ep, merge, columns(value.getClass(), excludes), value);
    }

    public <T> T selectOne(EP ep, boolean merge, T value) {
        return selectOne(ep, merge, columns(value.getClass()), value);
    }

    /**
     * SQL paging: sets total and pages, and the rows of the page through the dialect's pageSql.
     */
    public <T> PageInfo<T> page(EP ep, Class<? extends T> cls, PageInfo<T> pageInfo, List<String> columns,
                                WhereWrapper where, List<String> orderBys) {
        // The total uses the same condition, without ordering.
        pageInfo.setTotal(selectCount(ep, cls, where));
        pageInfo.reset();
        Tuple2<String, Object[]> sql = selectSql(tnp(cls), columns, where, orderBys);
        // When getMin is at or past the total, the page lies beyond the last row and no page query
        // runs.
        pageInfo.setData(pageInfo.getMin() >= pageInfo.getTotal() ? Collections.emptyList() :
                selectList(ep, cls, false, sqlBuilder.pageSql(sql._1, pageInfo), sql._2));
        return pageInfo;
    }

    public <T> PageInfo<T> page(EP ep, Class<? extends T> cls, PageInfo<T> pageInfo, Set<String> excludes,
                                WhereWrapper where, List<String> orderBys) {
        return page(ep, cls, pageInfo, columns(cls, excludes), where, orderBys);
    }

    public <T> PageInfo<T> page(EP ep, Class<? extends T> cls, PageInfo<T> pageInfo, WhereWrapper where, List<String> orderBys) {
        return page(ep, cls, pageInfo, columns(cls), where, orderBys);
    }

    public <T> PageInfo<T> page(EP ep, PageInfo<T> pageInfo, List<String> columns, T value) {
        return page(ep, classOf(value), pageInfo, columns, example(value), null);
    }

    public <T> PageInfo<T> page(EP ep, PageInfo<T> pageInfo, Set<String> excludes, T value) {
        return page(ep, pageInfo, columns(value.getClass(), excludes), value);
    }

    public <T> PageInfo<T> page(EP ep, PageInfo<T> pageInfo, T value) {
        return page(ep, pageInfo, columns(value.getClass()), value);
    }

    /**
     * Keyset paging, see {@link #page(EP, Class, PageInfo, Predicate, BiFunction, int, String, Object...)}.
     */
    public <T> PageInfo<T> page(EP ep, Class<? extends T> cls, PageInfo<T> pageInfo, Predicate<T> predicate,
                                BiFunction<T, T, Integer> comparator, int fetchSize, List<String> columns, WhereWrapper where) {
        Tuple2<String, Object[]> sql = selectSql(tnp(cls), columns, where, null);
        return page(ep, cls, pageInfo, predicate, comparator, fetchSize, sql._1, sql._2);
    }

    public <T> PageInfo<T> page(EP ep, Class<? extends T> cls, PageInfo<T> pageInfo, Predicate<T> predicate,
                                BiFunction<T, T, Integer> comparator, int fetchSize, Set<String> excludes, WhereWrapper where) {
        return page(ep, cls, pageInfo, predicate, comparator, fetchSize, columns(cls, excludes), where);
    }

    public <T> PageInfo<T> page(EP ep, Class<? extends T> cls, PageInfo<T> pageInfo, Predicate<T> predicate,
                                BiFunction<T, T, Integer> comparator, int fetchSize, WhereWrapper where) {
        return page(ep, cls, pageInfo, predicate, comparator, fetchSize, columns(cls), where);
    }

    public int selectCount(EP ep, Class<?> cls, WhereWrapper where) {
        // A null class makes the reader return rows as maps; the count is the single value of the
        // first row.
        List<Map<String, Object>> rows = selectList(ep, null, false, sqlBuilder.countSql(tnp(cls)) + where(where), values(where));
        return ((Number) rows.get(0).values().iterator().next()).intValue();
    }

    public <T> int selectCount(EP ep, T value) {
        // Counts the rows equal to value in its non-blank fields; an all-blank value counts the
        // whole table.
        return selectCount(ep, value.getClass(), example(value));
    }

    public <T> int selectCount(EP ep, Class<? extends T> cls, Predicate<T> predicate, int fetchSize,
                               List<String> columns, WhereWrapper where) {
        Tuple2<String, Object[]> sql = selectSql(tnp(cls), columns, where, null);
        // Unlike the count above, rows are read and tested by predicate in Java, fetchSize at a
        // time.
        return selectCount(ep, cls, predicate, fetchSize, sql._1, sql._2);
    }

    public <T> int selectCount(EP ep, Class<? extends T> cls, Predicate<T> predicate, int fetchSize,
                               Set<String> excludes, WhereWrapper where) {
        return selectCount(ep, cls, predicate, fetchSize, columns(cls, excludes), where);
    }

    public <T> int selectCount(EP ep, Class<? extends T> cls, Predicate<T> predicate, int fetchSize, WhereWrapper where) {
        return selectCount(ep, cls, predicate, fetchSize, columns(cls), where);
    }

    /**
     * Each row consumed counts one toward limit.
     */
    public <T> void consumer(EP ep, Class<? extends T> cls, int limit, Consumer<T> consumer, int fetchSize,
                             String sql, Object... params) {
        // Each row returns 1, so limit caps the number of rows handed to the consumer.
        consumer(ep, cls, limit, t -> {
            consumer.accept(t);
            return 1;
        }, fetchSize, sql, params);
    }

    /**
     * Every column of the rows of tnp, as maps from column label to value.
     */
    public void consumer(EP ep, TNP tnp, int limit, Function<Map<String, Object>, Integer> consumer, int fetchSize,
                         WhereWrapper where, List<String> orderBys) {
        Tuple2<String, Object[]> sql = selectSql(tnp, null, where, orderBys);
        // A null class again makes the reader return rows as maps.
        this.<Map<String, Object>>consumer(ep, null, limit, consumer, fetchSize, sql._1, sql._2);
    }

    /*
     * 元数据
     */

    /**
     * COLUMN_DEF is an SQL expression, as MariaDB gives it: NULL for no default, and a string in
     * single quotes. The model holds the value itself, as MySQL gives it.
     */
    private static String columnDef(String def) {
        // Trace: "NULL" gives null, "'abc'" gives abc, and "'it''s'" gives it's. An unquoted "0"
        // is kept, and a lone "'" is kept because of the length check.
        if (def == null || "NULL".equalsIgnoreCase(def)) return null;
        return def.length() > 1 && def.startsWith("'") && def.endsWith("'") ? def.substring(1, def.length() - 1).replace("''", "'") : def;
    }

    /**
     * The tables of the connection's own catalog and schema.
     */
    public List<Table> getTables(EP ep, String tableNamePattern) {
        try {
            // Only type TABLE is asked for, so views are left out.
            return getTables(ep, ep.conn.getCatalog(), ep.conn.getSchema(), tableNamePattern, new String[]{"TABLE"});
        } catch (SQLException e) {
            throw PRException.of(e);
        }
    }

    public List<Table> getTables(EP ep, String catalog, String schemaPattern, String tableNamePattern, String[] types) {
        ResultSet rst = null;
        try {
            DatabaseMetaData metaData = ep.conn.getMetaData();
            List<Table> tables = new ArrayList<>();
            rst = metaData.getTables(catalog, schemaPattern, tableNamePattern, types);
            while (rst.next()) {
                Table table = new Table();
                // The catalog each table reports is used to look up its columns and keys, rather
                // than the pattern passed in.
                String cat = rst.getString("TABLE_CAT");
                table.setTableSchem(rst.getString("TABLE_SCHEM"));
                table.setTableName(rst.getString("TABLE_NAME"));
                table.setRemarks(rst.getString("REMARKS"));
                // The inner result sets close themselves; the outer one is closed by close in
                // finally.
                try (ResultSet rs = metaData.getColumns(cat, table.getTableSchem(), table.getTableName(), null)) {
                    while (rs.next()) {
                        com.fenreren.jdbc.model.Column column = new com.fenreren.jdbc.model.Column();
                        column.setColumnName(rs.getString("COLUMN_NAME"));
                        column.setDataType(rs.getInt("DATA_TYPE"));
                        column.setTypeName(rs.getString("TYPE_NAME"));
                        column.setColumnSize(rs.getInt("COLUMN_SIZE"));
                        column.setDecimalDigits(rs.getInt("DECIMAL_DIGITS"));
                        column.setNullable(rs.getInt("NULLABLE"));
                        column.setColumnDef(columnDef(rs.getString("COLUMN_DEF")));
                        column.setRemarks(rs.getString("REMARKS"));
                        table.getColumns().add(column);
                    }
                }
                try (ResultSet rs = metaData.getPrimaryKeys(cat, table.getTableSchem(), table.getTableName())) {
                    // The rows come in column-name order; the key's own order is KEY_SEQ
                    Map<Short, PrimaryKey> keys = new TreeMap<>();
                    while (rs.next()) {
                        PrimaryKey primaryKey = new PrimaryKey();
                        primaryKey.setColumnName(rs.getString("COLUMN_NAME"));
                        // KEY_SEQ counts from 1 within the key. For a key declared (b, a), the
                        // rows arrive as a then b, and the TreeMap restores b, a.
                        keys.put(rs.getShort("KEY_SEQ"), primaryKey);
                    }
                    table.getPrimaryKeys().addAll(keys.values());
                }
                tables.add(table);
            }
            return tables;
        } catch (SQLException e) {
            throw PRException.of(e);
        } finally {
            // Passing ep lets close commit and close the connection when ep.close is set.
            close(rst, null, ep);
        }
    }
}
