/*
 * Mutable holder for one table's schema, name and remarks, with its columns and primary-key
 * columns kept as lists.
 */
package com.fenreren.jdbc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 表信息, read from DatabaseMetaData.getTables
 */
public class Table {
    private String tableSchem;
    private String tableName;
    private String remarks;
    /**
     * Both lists start empty and have no setters: callers fill them by adding to the list the
     * getter returns, which is this field itself and not a copy.
     */
    private List<Column> columns = new ArrayList<>();
    private List<PrimaryKey> primaryKeys = new ArrayList<>();

    public String getTableSchem() {
        return tableSchem;
    }

    public void setTableSchem(String tableSchem) {
        this.tableSchem = tableSchem;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public List<PrimaryKey> getPrimaryKeys() {
        return primaryKeys;
    }
}
