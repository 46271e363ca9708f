/*
 * Turns table names, column lists and values into MySQL statement text and clause fragments for
 * the SqlBuilder contract. Identifiers pass through quote, which wraps them in backticks. Values
 * either stay as ? placeholders to be bound later in the same order, or are inlined as literals by
 * toString. Clause fragments start with a space so callers can join them by plain concatenation.
 * where and having add no space after their keyword, so they expect an expression that itself
 * starts with one, as eq and the other comparisons produce. createTable builds DDL from a Table
 * model through helpers that each append to one shared StringBuilder in a fixed order.
 */
package com.fenreren.jdbc.db;

import com.fenreren.jdbc.PageInfo;
import com.fenreren.jdbc.TNP;
import com.fenreren.jdbc.model.Column;
import com.fenreren.jdbc.model.PrimaryKey;
import com.fenreren.jdbc.model.Table;
import com.fenreren.jdbc.sql.SqlBuilder;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shz.R;
import shz.ToList;

/**
 * mysql sql生成器
 */
public class MysqlSqlBuilder implements SqlBuilder {

    /**
     * Renders a value as an inline literal: Boolean and Number unquoted, the three java.time types
     * as quoted Timestamp text in its yyyy-mm-dd hh:mm:ss.f form, anything else as its quoted
     * toString.
     */
    @Override
    public String toString(Object val) {
        // A null result becomes the text null once concatenated or joined, so eq(c, null) reads
        // `c` = null.
        if (val == null) return null;
        if (val instanceof Boolean || val instanceof Number) {
            return val.toString();
        } else if (val instanceof Instant) {
            // Timestamp.toString prints in the JVM default time zone, so an Instant or a
            // ZonedDateTime is shown in that zone; the ZonedDateTime's own zone is lost.
            return "'" + Timestamp.from((Instant) val).toString() + "'";
        } else if (val instanceof LocalDateTime) {
            // valueOf keeps the LocalDateTime's wall-clock fields unchanged.
            return "'" + Timestamp.valueOf((LocalDateTime) val).toString() + "'";
        } else if (val instanceof ZonedDateTime) {
            return "'" + Timestamp.from(((ZonedDateTime) val).toInstant()).toString() + "'";
        } else {
            // escape backslashes and quotes so the value stays inside the literal
            return "'" + val.toString().replace("\\", "\\\\").replace("'", "''") + "'";
        }
    }

    /**
     * Doubles any inner backtick, so a`b becomes `a``b`; String.valueOf turns a null name into
     * `null`.
     */
    private static String quote(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * Returns the word with its case kept, but only for asc or desc in any case; anything else
     * throws, so orderBy emits nothing after a column but a direction.
     */
    private static String direction(String dir) {
        if ("asc".equalsIgnoreCase(dir) || "desc".equalsIgnoreCase(dir)) {
            return dir;
        }
        throw new IllegalArgumentException("Invalid sort direction: " + dir);
    }

    /**
     * Emits one ? per column: columns [a, b] give insert into `t`(`a`,`b`)values(?,?), so
     * parameters must be bound in column order.
     */
    @Override
    public final String insert(TNP tnp, List<String> columns) {
        return "insert into " + quote(tnp.tableName) +
                columns.stream().map(MysqlSqlBuilder::quote).collect(Collectors.joining(",", "(", ")")) +
                "values" +
                Stream.generate(() -> "?").limit(columns.size()).collect(Collectors.joining(",", "(", ")"));
    }

    /**
     * The values list is joined on its own, apart from columns, so it must have the same length
     * and order as the column list.
     */
    @Override
    public final String insert(TNP tnp, List<String> columns, List<Object> values) {
        return "insert into " + quote(tnp.tableName) +
                columns.stream().map(MysqlSqlBuilder::quote).collect(Collectors.joining(",", "(", ")")) +
                "values" +
                values.stream().map(this::toString).collect(Collectors.joining(",", "(", ")"));
    }

    @Override
    public final String update(TNP tnp, List<String> columns) {
        // No where clause is added; the caller appends one, since without it the statement updates
        // every row.
        return "update " + quote(tnp.tableName) + " set " + columns.stream().map(c -> quote(c) + " = ?").collect(Collectors.joining(","));
    }

    @Override
    public final String update(TNP tnp, List<String> columns, List<Object> values) {
        StringBuilder sb = new StringBuilder("update ").append(quote(tnp.tableName)).append(" set ");
        final int size = columns.size();
        // The first pair is written before the loop so that commas fall only between pairs; an
        // empty column list makes get(0) throw IndexOutOfBoundsException.
        sb.append(quote(columns.get(0))).append(" = ").append(toString(values.get(0)));
        for (int i = 1; i < size; ++i) {
            sb.append(",").append(quote(columns.get(i))).append(" = ").append(toString(values.get(i)));
        }
        return sb.toString();
    }

    @Override
    public final String delete(TNP tnp) {
        return "delete from " + quote(tnp.tableName);
    }

    @Override
    public final String select(TNP tnp, List<String> columns) {
        StringBuilder sb = new StringBuilder("select ");
        // exists relies on this branch by passing null for columns.
        if (R.isEmpty(columns)) {
            sb.append("*");
        } else {
            sb.append(columns.stream().map(MysqlSqlBuilder::quote).collect(Collectors.joining(",")));
        }
        sb.append(" from ").append(quote(tnp.tableName));
        return sb.toString();
    }

    @Override
    public final String where(String expr) {
        // expr must begin with a space, e.g. eq("id") gives " where `id` = ?".
        return " where" + expr;
    }

    @Override
    public final String eq(String columnName) {
        // Each comparison has a placeholder form and a value form that inlines the value through
        // toString.
        return " " + quote(columnName) + " = ?";
    }

    @Override
    public final String eq(String columnName, Object value) {
        return " " + quote(columnName) + " = " + toString(value);
    }

    @Override
    public final String gt(String columnName) {
        return " " + quote(columnName) + " > ?";
    }

    @Override
    public final String gt(String columnName, Object value) {
        return " " + quote(columnName) + " > " + toString(value);
    }

    @Override
    public final String ge(String columnName) {
        return " " + quote(columnName) + " >= ?";
    }

    @Override
    public final String ge(String columnName, Object value) {
        return " " + quote(columnName) + " >= " + toString(value);
    }

    @Override
    public final String lt(String columnName) {
        return " " + quote(columnName) + " < ?";
    }

    @Override
    public final String lt(String columnName, Object value) {
        return " " + quote(columnName) + " < " + toString(value);
    }

    @Override
    public final String le(String columnName) {
        return " " + quote(columnName) + " <= ?";
    }

    @Override
    public final String le(String columnName, Object value) {
        return " " + quote(columnName) + " <= " + toString(value);
    }

    @Override
    public final String likeLeft(String columnName) {
        // The value stays a parameter and concat joins the % to it.
        return " " + quote(columnName) + " like concat('%', ?)";
    }

    @Override
    public final String likeLeft(String columnName, Object value) {
        // concat joins the % to the literal, e.g. like concat('%', 'abc').
        return " " + quote(columnName) + " like concat('%', " + toString(value) + ")";
    }

    @Override
    public final String likeRight(String columnName) {
        // The % goes after the bound value, so the pattern matches column values that begin with
        // it.
        return " " + quote(columnName) + " like concat(?, '%')";
    }

    @Override
    public final String likeRight(String columnName, Object value) {
        return " " + quote(columnName) + " like concat(" + toString(value) + ", '%')";
    }

    @Override
    public final String like(String columnName) {
        // % on both sides matches the value anywhere; a % or _ inside the value still acts as a
        // wildcard, because toString leaves them as they are.
        return " " + quote(columnName) + " like concat('%', ?, '%')";
    }

    @Override
    public final String like(String columnName, Object value) {
        return " " + quote(columnName) + " like concat('%', " + toString(value) + ", '%')";
    }

    @Override
    public final String between(String columnName) {
        // Takes two parameters, bound as min and then max.
        return " " + quote(columnName) + " between ? and ?";
    }

    @Override
    public final String between(String columnName, Object min, Object max) {
        return " " + quote(columnName) + " between " + toString(min) + " and " + toString(max);
    }

    @Override
    public final String in(String columnName, int n) {
        // One ? per expected value, e.g. n = 3 gives in (?,?,?).
        return " " + quote(columnName) + " in " +
                Stream.generate(() -> "?").limit(n).collect(Collectors.joining(",", "(", ")"));
    }

    @Override
    public final String in(String columnName, List<Object> values) {
        return " " + quote(columnName) + " in " +
                values.stream().map(this::toString).collect(Collectors.joining(",", "(", ")"));
    }

    /**
     * Selects every column of the table, so the table need hold no particular column.
     */
    @Override
    public final String exists(TNP tnp, String expr) {
        // expr must start with a space, as for where.
        return " exists(" +
                select(tnp, null) +
                where(expr) +
                ")";
    }

    @Override
    public final String groupBy(List<String> columns) {
        // Empty input gives "", so callers can append the result without checking.
        return R.isEmpty(columns) ? "" :
                " group by " + columns.stream().map(MysqlSqlBuilder::quote).collect(Collectors.joining(","));
    }

    @Override
    public final String having(String expr) {
        return " having" + expr;
    }

    @Override
    public final String orderBy(List<String> orderBys) {
        if (R.isEmpty(orderBys)) {
            // In MySQL, order by null asks for no sorting, so callers can always append the
            // result.
            return " order by null";
        }
        return " order by " + String.join(",", ToList.collect(orderBys.stream().map(s -> {
            // An entry with a space is split on whitespace into column and direction, e.g. "age
            // desc" gives `age` desc; words after the second are ignored.
            if (s.contains(" ")) {
                String[] a = s.split("\\s+");
                return quote(a[0]) + " " + direction(a[1]);
            } else {
                // A bare column sorts ascending, e.g. "name" gives `name` asc.
                return quote(s) + " asc";
            }
        })));
    }

    @Override
    public final String pageSql(String sql, PageInfo<?> pageInfo) {
        // MySQL limit takes an offset and then a count: getMin 20 and getSize 10 select rows 21 to
        // 30.
        return sql + String.format(" limit %d, %d", pageInfo.getMin(), pageInfo.getSize());
    }

    @Override
    public final String countSql(TNP tnp) {
        return "select count(*) from " + quote(tnp.tableName);
    }

    @Override
    public final String sqlToCountSql(String sql) {
        // Lazily replaces the first select…from, e.g. select a, b from t where x becomes select
        // count(*) from t where x. Only all-lower or all-upper keywords match, with a space after
        // select and on both sides of from. Because '.' does not match line breaks, select and
        // from must be on the same line.
        return sql.replaceFirst("(SELECT|select) .+? (FROM|from)", "select count(*) from");
    }

    @Override
    public String createTable(Table table) {
        StringBuilder sb = new StringBuilder();
        // if not exists makes the statement do nothing when the table is already there.
        sb.append("create table if not exists ").append(quote(table.getTableName())).append("(");
        //columns
        for (Column column : table.getColumns()) {
            // Each column is written as name, type, character set, nullability and default, an
            // optional comment, and then a comma.
            sb.append(quote(column.getColumnName()));
            appendColumnType(sb, column);
            appendCharacter(sb, column);
            appendDefaultValue(sb, column);
            //comment
            if (column.getRemarks() != null) {
                sb.append(" COMMENT ").append(toString(column.getRemarks()));
            }
            sb.append(",");
        }
        //primary key
        if (R.nonEmpty(table.getPrimaryKeys())) {
            // The primary key follows the columns in the same parentheses, in the model's key
            // order.
            sb.append("PRIMARY KEY ").append(
                                    table.getPrimaryKeys()
                                            .stream()
                                            .map(PrimaryKey::getColumnName)
                                            .map(MysqlSqlBuilder::quote)
                                            .collect(Collectors.joining(",", "(", ")")))
                    .append(",");
        }
        // Swaps the last comma, after the last column or the key, for the closing parenthesis.
        sb.replace(sb.length() - 1, sb.length(), ")");
        //table props
        sb.append("ENGINE = InnoDB" +
                " CHARACTER SET = utf8mb4" +
                " COLLATE = utf8mb4_general_ci" +
                " COMMENT = ").append(toString(table.getRemarks() == null ? "" : table.getRemarks())).append(
                " ROW_FORMAT = COMPACT");
        // The statement ends with a semicolon, unlike the statements the other methods here build.
        sb.append(";");
        return sb.toString();
    }

    private void appendColumnType(StringBuilder sb, Column column) {
        sb.append(" ");

        // Switches on the JDBC type code from getDataType, while the text written comes from
        // getTypeName.
        switch (column.getDataType()) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.BINARY:
            case Types.VARBINARY:
                // These types always get a size suffix from getColumnSize, e.g. VARCHAR(255). Long
                // text and binary types (TEXT, MEDIUMBLOB and the like) take none.
                sb.append(column.getTypeName())
                        .append("(").append(column.getColumnSize()).append(")");
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT: {
                // A one-word name such as INT gets the size, e.g. INT(11); a name with more words,
                // such as INT UNSIGNED, is written as is with no size.
                String[] split = column.getTypeName().split("\\s+");
                if (split.length == 1) {
                    sb.append(split[0])
                            .append("(").append(column.getColumnSize()).append(")");
                } else {
                    sb.append(column.getTypeName());
                }
            }
            break;
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC: {
                // The first word gets size and scale and a second word follows, e.g. DECIMAL
                // UNSIGNED with size 10 and 2 digits gives DECIMAL(10,2) UNSIGNED; any third word
                // is dropped.
                String[] split = column.getTypeName().split("\\s+");
                sb.append(split[0])
                        .append("(").append(column.getColumnSize()).append(",").append(column.getDecimalDigits()).append(")");
                if (split.length == 2) {
                    sb.append(" ").append(split[1]);
                }
            }
            break;
            default:
                // Types not listed, such as DATE or TEXT, are written as the bare type name.
                sb.append(column.getTypeName());
                break;
        }
    }

    private void appendCharacter(StringBuilder sb, Column column) {
        // Text, XML and LOB types get the same utf8mb4 character set and collation as the table;
        // other types get nothing.
        switch (column.getDataType()) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.SQLXML:
            case Types.BLOB:
            case Types.CLOB:
            case Types.NCLOB:
                sb.append(" CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci");
                break;
        }
    }

    private void appendDefaultValue(StringBuilder sb, Column column) {
        // Follows the JDBC codes: 0 means no nulls, and any other value, the unknown code
        // included, gives NULL.
        sb.append(column.getNullable() == 0 ? " NOT NULL" : " NULL");
        if (column.getColumnDef() == null) {
            // A NOT NULL column with no default gets no DEFAULT clause, while a nullable one gets
            // DEFAULT NULL.
            if (column.getNullable() == 0) {
                return;
            }
            sb.append(" DEFAULT NULL");
        } else {
            sb.append(" DEFAULT ");
            switch (column.getDataType()) {
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                case Types.BIGINT:
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.BIT:
                case Types.NULL:
                case Types.BOOLEAN:
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.OTHER:
                case Types.JAVA_OBJECT:
                case Types.DISTINCT:
                case Types.STRUCT:
                case Types.ARRAY:
                case Types.REF:
                case Types.DATALINK:
                case Types.ROWID:
                case Types.REF_CURSOR:
                case Types.TIME_WITH_TIMEZONE:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    // For these types the default is written raw, so expressions such as b'1'
                    // stay unquoted; the default branch quotes the other types as string
                    // literals.
                    sb.append(column.getColumnDef());
                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    // A literal such as 2020-01-02 is quoted; a function such as current_timestamp()
                    // is not.
                    sb.append(Character.isDigit(column.getColumnDef().charAt(0)) ? toString(column.getColumnDef()) : column.getColumnDef());
                    break;
                default:
                    // Remaining types, such as VARCHAR, get the default quoted and escaped by
                    // toString, e.g. abc becomes 'abc'.
                    sb.append(toString(column.getColumnDef()));
                    break;
            }
        }
    }

    @Override
    public final String dropTable(TNP tnp) {
        // if exists means a missing table raises no error.
        return "drop table if exists " + quote(tnp.tableName);
    }

    /**
     * 创建数据库
     */
    public final String createDatabase(String database) {
        // The database gets the same utf8mb4 character set and collation that createTable uses.
        return "create database if not exists " + quote(database) + " default charset utf8mb4 collate utf8mb4_general_ci";
    }

    /**
     * 删除数据库
     */
    public final String dropDatabase(String database) {
        return "drop database if exists " + quote(database);
    }

    /**
     * 备份数据库
     */
    public final String backupDatabase(String disk, String database) {
        return "backup database if exists " + quote(database) + " to disk = " + quote(disk) + " with format";
    }

    /**
     * 还原数据库
     */
    public final String restoreDatabase(String disk, String database) {
        return "restore database if exists " + quote(database) + " from disk = " + quote(disk);
    }
}
