/*
 * MySQL executor built on BaseJdbcExecutor with a MysqlSqlBuilder. It runs raw SQL batches,
 * inserts that return the generated key, and database create, drop, backup and restore helpers;
 * the helpers build their SQL through the builder and send it to executeBatch with commit true and
 * batch size 0. Each JDBC path turns off auto-commit and read-only on the EP connection, calls
 * catchThrow before wrapping any failure in PRException, and ends in close with the EP.
 */
package com.fenreren.jdbc.db;

import com.fenreren.jdbc.BaseJdbcExecutor;
import com.fenreren.jdbc.EP;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Objects;

import shz.R;
import shz.p.PRException;
import shz.p.Validator;

public class DefaultMysqlJdbcExecutor extends BaseJdbcExecutor {

    public DefaultMysqlJdbcExecutor(final MysqlSqlBuilder sqlBuilder) {
        super(sqlBuilder);
    }

    public DefaultMysqlJdbcExecutor() {
        super(new MysqlSqlBuilder());
    }

    /*
     * 实现
     */

    @Override
    public final void executeBatch(final EP ep, final boolean commit, final int batchSize, final String... sqls) {
        // One statement skips batch setup and goes through execute. An empty array still reaches
        // the loop, and with batchSize 0 it flushes an empty batch.
        if (sqls.length == 1) {
            execute(ep, sqls[0]);
            return;
        }

        PreparedStatement pst = null;
        try {
            // 开启批处理
            if (ep.conn().getAutoCommit()) ep.conn().setAutoCommit(false);
            if (ep.conn().isReadOnly()) ep.conn().setReadOnly(false);
            pst = ep.conn().prepareStatement(" ");
            setPreparedStatement(pst);

            // 添加批处理
            int batch = 0;
            for (String sql : sqls) {
                pst.addBatch(sql);
                // Flushes every batchSize statements: 5 statements with size 2 flush after the 2nd
                // and 4th, and the leftover one is flushed after the loop.
                if (batchSize > 0) {
                    batch++;
                    if (batch % batchSize == 0) {
                        // This three-argument overload is inherited; this class does not define
                        // it.
                        executeBatch(ep, commit, pst);
                        batch = 0;
                    }
                }
            }
            // With batchSize 0 or below nothing flushed inside the loop, so all statements go in
            // one final flush; otherwise only a partial remainder is flushed.
            if (batchSize <= 0 || batch > 0)
                executeBatch(ep, commit, pst);
        } catch (Throwable t) {
            // catchThrow runs before the rethrow so the EP can handle the failed transaction while
            // the connection is still open.
            catchThrow(ep);
            throw PRException.of(t);
        } finally {
            close(null, pst, ep);
        }
    }

    @Override
    public final <ID> ID insert(final EP ep, final String sql, final Object... params) {
        PreparedStatement pst = null;
        ResultSet rst = null;
        try {
            // 事务准备
            if (ep.conn().getAutoCommit()) ep.conn().setAutoCommit(false);
            if (ep.conn().isReadOnly()) ep.conn().setReadOnly(false);
            // 创建预编译执行对象
            pst = ep.conn().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            setPreparedStatement(pst);
            setPst(pst, params);
            // 设置回滚点
            ep.setSavepoint();
            // 执行
            pst.executeUpdate();
            rst = pst.getGeneratedKeys();
            // Takes column 1 of the first key row, or null when the driver returned no keys; the
            // cast to ID is unchecked.
            return rst.next() ? (ID) rst.getObject(1) : null;
        } catch (Throwable t) {
            catchThrow(ep);
            throw PRException.of(t);
        } finally {
            close(rst, pst, ep);
        }
    }

    @Override
    protected final String toColumnName(final String name) {
        // Uses conversion mode 0; the Oracle executor passes 1.
        return super.toColumnName(name, 0);
    }

    /*
     * 特殊方法
     */

    // 创建数据库
    public final void createDatabases(final EP ep, final String... databases) {
        Objects.requireNonNull(ep);
        // No names means no SQL and no connection work.
        if (databases.length == 0) return;
        // Rejects the whole call before any SQL is built if any name is blank.
        Validator.requireNon(Arrays.stream(databases).parallel().anyMatch(R::isBlank));

        // Batch size 0 sends all statements in one batch; a single database goes through execute
        // instead.
        executeBatch(ep, true, 0, Arrays.stream(databases).map(((MysqlSqlBuilder) sqlBuilder)::createDatabase).toArray(String[]::new));
    }

    // 移除数据库
    public final void dropDatabases(final EP ep, final String... databases) {
        Objects.requireNonNull(ep);
        if (databases.length == 0) return;
        Validator.requireNon(Arrays.stream(databases).parallel().anyMatch(R::isBlank));

        executeBatch(ep, true, 0, Arrays.stream(databases).map(((MysqlSqlBuilder) sqlBuilder)::dropDatabase).toArray(String[]::new));
    }

    // 备份数据库
    public final void backupDatabases(final EP ep, final String disk, final String... databases) {
        Objects.requireNonNull(ep);
        // disk is checked before the empty-array shortcut, so a blank disk fails even when no
        // databases are given.
        Validator.requireNonBlank(disk);
        if (databases.length == 0) return;
        Validator.requireNon(Arrays.stream(databases).parallel().anyMatch(R::isBlank));

        executeBatch(ep, true, 0, Arrays.stream(databases).map(database -> ((MysqlSqlBuilder) sqlBuilder).backupDatabase(disk, database)).toArray(String[]::new));
    }

    // 还原数据库
    public final void restoreDatabases(final EP ep, final String disk, final String... databases) {
        Objects.requireNonNull(ep);
        Validator.requireNonBlank(disk);
        if (databases.length == 0) return;
        Validator.requireNon(Arrays.stream(databases).parallel().anyMatch(R::isBlank));

        executeBatch(ep, true, 0, Arrays.stream(databases).map(database -> ((MysqlSqlBuilder) sqlBuilder).restoreDatabase(disk, database)).toArray(String[]::new));
    }
}
