/*
 * Holds one JDBC Connection with the savepoint last set on it, turning SQLException from
 * setSavepoint or commit into PRException.
 */
package com.fenreren.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import shz.p.PRException;

/**
 * 封装{@link Connection}
 */
public final class EP {
    final Connection conn;
    Savepoint sp;
    boolean close;

    EP(Connection conn) {
        this.conn = conn;
    }

    public void setSavepoint() {
        try {
            sp = conn.setSavepoint();
        } catch (SQLException e) {
            throw PRException.of(e);
        }
    }

    public void commit() {
        try {
            conn.commit();
        } catch (SQLException e) {
            throw PRException.of(e);
        }
    }

    /**
     * Release errors are swallowed, and sp is cleared only after a successful release.
     */
    public void releaseSavepoint() {
        try {
            conn.releaseSavepoint(sp);
            sp = null;
        } catch (SQLException e) {

        }
    }

    public Connection conn() {
        return conn;
    }
}
