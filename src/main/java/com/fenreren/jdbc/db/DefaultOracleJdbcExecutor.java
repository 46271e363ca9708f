/*
 * Oracle executor with the same structure as the MySQL one, but it batches through a plain
 * Statement, never requests generated keys, and uses column-name mode 1. Its private executeBatch
 * overload flushes the queued statements and, when commit is true, commits each flushed batch
 * under a savepoint.
 */
package com.fenreren.jdbc.db;

import com.fenreren.jdbc.BaseJdbcExecutor;
import com.fenreren.jdbc.EP;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import shz.p.PRException;

public class DefaultOracleJdbcExecutor extends BaseJdbcExecutor {

    public DefaultOracleJdbcExecutor(final OracleSqlBuilder sqlBuilder) {
        super(sqlBuilder);
    }

    public DefaultOracleJdbcExecutor() {
        super(new OracleSqlBuilder());
    }

    /*
     * 实现
     */

    @Override
    public final void executeBatch(final EP ep, final boolean commit, final int batchSize, final String... sqls) {
        // One statement goes through execute instead of a batch.
        if (sqls.length == 1) {
            execute(ep, sqls[0]);
            return;
        }

        Statement st = null;
        try {
            // 开启批处理
            if (ep.conn().getAutoCommit()) ep.conn().setAutoCommit(false);
            if (ep.conn().isReadOnly()) ep.conn().setReadOnly(false);
            // A plain Statement is enough because each batch item is a complete SQL string.
            st = ep.conn().createStatement();
            // 添加批处理
            int batch = 0;
            for (String sql : sqls) {
                st.addBatch(sql);
                if (batchSize > 0) {
                    batch++;
                    if (batch % batchSize == 0) {
                        executeBatch(ep, commit, st);
                        batch = 0;
                    }
                }
            }
            // Flushes the remainder, or everything at once when batchSize is 0 or below; the
            // counting works as in the MySQL executor.
            if (batchSize <= 0 || batch > 0)
                executeBatch(ep, commit, st);
        } catch (Throwable t) {
            catchThrow(ep);
            throw PRException.of(t);
        } finally {
            // The Statement is closed here with errors ignored, and close receives only the EP.
            if (st != null) try {
                st.close();
            } catch (SQLException e) {
                // 忽略异常
            }
            close(null, null, ep);
        }
    }

    @Override
    public final <ID> ID insert(final EP ep, final String sql, final Object... params) {
        PreparedStatement pst = null;
        try {
            // 事务准备
            if (ep.conn().getAutoCommit()) ep.conn().setAutoCommit(false);
            if (ep.conn().isReadOnly()) ep.conn().setReadOnly(false);
            // 创建预编译执行对象
            pst = ep.conn().prepareStatement(sql);
            setPreparedStatement(pst);
            setPst(pst, params);
            // 设置回滚点
            ep.setSavepoint();
            // 执行
            pst.executeUpdate();
            // Always returns null, because no generated keys are requested.
            return null;
        } catch (Throwable t) {
            catchThrow(ep);
            throw PRException.of(t);
        } finally {
            close(null, pst, ep);
        }
    }

    /**
     * With commit, a savepoint is taken, the batch runs, the connection commits, and the batch is
     * cleared before the savepoint is released. Without commit, the changes stay in the open
     * transaction.
     */
    private void executeBatch(final EP ep, final boolean commit, final Statement st) {
        try {
            if (commit) {
                ep.setSavepoint();
                st.executeBatch();
                ep.conn().commit();
                st.clearBatch();
                ep.releaseSavepoint();
            } else {
                st.executeBatch();
                st.clearBatch();
            }
        } catch (SQLException e) {
            // A failed batch goes through catchThrow and is rethrown wrapped in PRException.
            catchThrow(ep);
            throw PRException.of(e);
        }
    }

    @Override
    protected final String toColumnName(final String name) {
        return super.toColumnName(name, 1);
    }
}
