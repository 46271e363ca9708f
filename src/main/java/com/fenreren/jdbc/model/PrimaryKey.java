/*
 * Holds one primary-key column name; Table keeps a list of these for a table's key.
 */
package com.fenreren.jdbc.model;

/**
 * 主键列, read from DatabaseMetaData.getPrimaryKeys
 */
public class PrimaryKey {
    private String columnName;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
}
