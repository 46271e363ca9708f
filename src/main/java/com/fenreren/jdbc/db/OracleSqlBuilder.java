/*
 * Builds Oracle SQL text and clause fragments for the SqlBuilder contract. The method set matches
 * the MySQL builder, but identifiers are double-quoted, table names can carry a schema prefix
 * through addQuotes, like patterns are joined with ||, and date values become to_date calls.
 * Oracle treats quoted identifiers as case-sensitive, so names must match the stored case exactly.
 * Placeholder forms leave ? to be bound later, while value forms inline literals through toString.
 * createTable returns several statements in one string, each ended by a semicolon.
 */
package com.fenreren.jdbc.db;

import com.fenreren.jdbc.PageInfo;
import com.fenreren.jdbc.TNP;
import com.fenreren.jdbc.model.Column;
import com.fenreren.jdbc.model.PrimaryKey;
import com.fenreren.jdbc.model.Table;
import com.fenreren.jdbc.sql.SqlBuilder;

import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shz.R;
import shz.TimeHelp;
import shz.ToList;
import shz.p.Validator;

/**
 * oracle sql生成器
 */
public class OracleSqlBuilder implements SqlBuilder {

    /**
     * Boolean and Number print unquoted; the four date kinds become to_date calls, whose mask
     * YYYY-MM-DD HH24:MI:SS must match the text TimeHelp.format produces.
     */
    @Override
    public String toString(Object val) {
        // Concatenation turns the null returned here into the text null.
        if(val == null) return null;
        if (val instanceof Boolean || val instanceof Number) {
            return val.toString();
        } else if (val instanceof Date) {
            return "to_date('" + TimeHelp.format((Date) val) + "','YYYY-MM-DD HH24:MI:SS')";
        } else if(val instanceof Instant) {
            return "to_date('" + TimeHelp.format((Instant) val) + "','YYYY-MM-DD HH24:MI:SS')";
        } else if(val instanceof LocalDateTime) {
            return "to_date('" + TimeHelp.format((LocalDateTime) val) + "','YYYY-MM-DD HH24:MI:SS')";
        } else if(val instanceof ZonedDateTime) {
            // toLocalDateTime keeps the wall-clock fields and drops the zone.
            return "to_date('" + TimeHelp.format(((ZonedDateTime)val).toLocalDateTime()) + "','YYYY-MM-DD HH24:MI:SS')";
        } else {
            // double quotes so the value stays inside the literal
            return "'" + val.toString().replace("'", "''") + "'";
        }
    }

    @Override
    public final String insert(TNP tnp, List<String> columns) {
        // Unlike the MySQL builder, the table name may carry its schema.
        StringBuilder sb = new StringBuilder("insert into ").append(addQuotes(tnp));
        sb.append(columns.stream().map(OracleSqlBuilder::quote).collect(Collectors.joining(",", "(", ")")));
        sb.append("values");
        sb.append(Stream.generate(() -> "?").limit(columns.size()).collect(Collectors.joining(",", "(", ")")));
        return sb.toString();
    }

    private String addQuotes(TNP tnp) {
        // The schema and a dot are added only when R.isBlank rejects tableSchem, e.g. schema hr
        // and table emp give "hr"."emp".
        return (R.isBlank(tnp.tableSchem) ? "" : quote(tnp.tableSchem) + ".") + quote(tnp.tableName);
    }

    private static String quote(String name) {
        // Doubles any inner double quote, so a"b becomes "a""b"; a null name becomes "null".
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    private static String direction(String dir) {
        // Returns the word with its case kept, but only for asc or desc; anything else throws.
        if ("asc".equalsIgnoreCase(dir) || "desc".equalsIgnoreCase(dir)) {
            return dir;
        }
        throw new IllegalArgumentException("Invalid sort direction: " + dir);
    }

    @Override
    public final String insert(TNP tnp, List<String> columns, List<Object> values) {
        StringBuilder sb = new StringBuilder("insert into ").append(addQuotes(tnp));
        sb.append(columns.stream().map(OracleSqlBuilder::quote).collect(Collectors.joining(",", "(", ")")));
        sb.append("values");
        // The values list is joined apart from columns, so both lists must match in length and
        // order.
        sb.append(values.stream().map(this::toString).collect(Collectors.joining(",", "(", ")")));
        return sb.toString();
    }

    @Override
    public final String update(TNP tnp, List<String> columns) {
        StringBuilder sb = new StringBuilder("update ").append(addQuotes(tnp)).append(" set ");
        sb.append(columns.stream().map(c -> quote(c) + " = ?").collect(Collectors.joining(",")));
        return sb.toString();
    }

    @Override
    public final String update(TNP tnp, List<String> columns, List<Object> values) {
        StringBuilder sb = new StringBuilder("update ").append(addQuotes(tnp)).append(" set ");
        final int size = columns.size();
        // The first pair comes before the loop so that commas fall only between pairs; an empty
        // column list throws IndexOutOfBoundsException.
        sb.append(quote(columns.get(0))).append(" = ").append(toString(values.get(0)));
        for (int i = 1; i < size; ++i) {
            sb.append(",").append(quote(columns.get(i))).append(" = ").append(toString(values.get(i)));
        }
        return sb.toString();
    }

    @Override
    public final String delete(TNP tnp) {
        return "delete from " + addQuotes(tnp);
    }

    @Override
    public final String select(TNP tnp, List<String> columns) {
        StringBuilder sb = new StringBuilder("select ");
        // exists passes null here to select every column.
        if (R.isEmpty(columns)) {
            sb.append("*");
        } else {
            sb.append(columns.stream().map(OracleSqlBuilder::quote).collect(Collectors.joining(",")));
        }
        sb.append(" from ").append(addQuotes(tnp));
        return sb.toString();
    }

    @Override
    public final String where(String expr) {
        // expr must begin with a space, as the comparison fragments do.
        return " where" + expr;
    }

    @Override
    public final String eq(String columnName) {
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
        // || binds tighter than like in Oracle, so the pattern is the % joined with the bound
        // value.
        return " " + quote(columnName) + " like '%' || ?";
    }

    @Override
    public final String likeLeft(String columnName, Object value) {
        return " " + quote(columnName) + " like '%' || " + toString(value);
    }

    @Override
    public final String likeRight(String columnName) {
        return " " + quote(columnName) + " like ? || '%'";
    }

    @Override
    public final String likeRight(String columnName, Object value) {
        return " " + quote(columnName) + " like " + toString(value) + " || '%'";
    }

    @Override
    public final String like(String columnName) {
        // % and _ inside the value still act as wildcards, because toString does not escape them.
        return " " + quote(columnName) + " like '%' || ? || '%'";
    }

    @Override
    public final String like(String columnName, Object value) {
        return " " + quote(columnName) + " like '%' || " + toString(value) + " || '%'";
    }

    @Override
    public final String between(String columnName) {
        return " " + quote(columnName) + " between ? and ?";
    }

    @Override
    public final String between(String columnName, Object min, Object max) {
        return " " + quote(columnName) + " between " + toString(min) + " and " + toString(max);
    }

    @Override
    public final String in(String columnName, int n) {
        // One ? per expected value, e.g. n = 2 gives in (?,?).
        return " " + quote(columnName) + " in " +
                Stream.generate(() -> "?").limit(n).collect(Collectors.joining(",", "(", ")"));
    }

    @Override
    public final String in(String columnName, List<Object> values) {
        return " " + quote(columnName) + " in " +
                values.stream().map(this::toString).collect(Collectors.joining(",", "(", ")"));
    }

    @Override
    public final String exists(TNP tnp, String expr) {
        return " exists(" +
                select(tnp, null) +
                where(expr) +
                ")";
    }

    @Override
    public final String groupBy(List<String> columns) {
        // Empty input gives "", so callers can append the result without checking.
        return R.isEmpty(columns) ? "" :
                " group by " + columns.stream().map(OracleSqlBuilder::quote).collect(Collectors.joining(","));
    }

    @Override
    public final String having(String expr) {
        return " having" + expr;
    }

    @Override
    public final String orderBy(List<String> orderBys) {
        if (R.isEmpty(orderBys)) {
            // Sorting by the constant null puts the rows in no particular order.
            return " order by null";
        }
        return " order by " + String.join(",", ToList.collect(orderBys.stream().map(s -> {
            // "age desc" gives "age" desc, while a bare "age" gives "age" asc; words after the
            // second are ignored.
            if (s.contains(" ")) {
                String[] a = s.split("\\s+");
                return quote(a[0]) + " " + direction(a[1]);
            } else {
                return quote(s) + " asc";
            }
        })));
    }

    /**
     * Wraps the whole query, so rownum numbers its rows after they are sorted and filtered: the
     * middle query keeps rows up to getMax, and the outer one keeps rn above getMin, the 0-based
     * offset, so the page holds rows getMin + 1 to getMax of the 1-based rownum.
     */
    @Override
    public final String pageSql(String sql, PageInfo<?> pageInfo) {
        //select
        Pattern pattern = Pattern.compile("((SELECT|select) .+) (FROM|from)");
        Matcher matcher = pattern.matcher(sql);
        Validator.requireNon(!matcher.find());
        // With getMin 20 and getMax 30, the middle query keeps rownum 1 to 30 and the outer query
        // keeps rn 21 to 30. Both derived tables are aliased rot, and rn is the middle query's
        // rownum column.
        return "select * from (select rownum rn,rot.* from (" + sql + ")rot where rownum <= " + pageInfo.getMax() + ")rot where rot.rn > " + pageInfo.getMin();
    }

    @Override
    public final String countSql(TNP tnp) {
        return "select count(*) from " + addQuotes(tnp);
    }

    @Override
    public final String sqlToCountSql(String sql) {
        // The first select…from is replaced lazily, so select a from t where x becomes select
        // count(*) from t where x. The keywords must be all lower or all upper case and on one
        // line.
        return sql.replaceFirst("(SELECT|select) .+? (FROM|from)", "select count(*) from");
    }

    @Override
    public String createTable(Table table) {
        StringBuilder sb = new StringBuilder();
        // Builds a TNP only to reuse addQuotes, giving the qualified name that all the statements
        // below share.
        String schemAndName = addQuotes(TNP.of().tableSchem(table.getTableSchem()).tableName(table.getTableName()));
        sb.append("CREATE TABLE ").append(schemAndName).append(" (");
        //columns
        for (Column column : table.getColumns()) {
            sb.append(quote(column.getColumnName()));
            appendColumnType(sb, column);
            // Only NOT NULL is written; Oracle columns are nullable by default, and no default
            // value or character set is emitted here.
            if(column.getNullable() == 0) {
                sb.append(" NOT NULL");
            }
            sb.append(",");
        }
        // Swaps the last comma for the closing parenthesis, after which the storage options follow
        // and a semicolon ends the statement.
        sb.replace(sb.length() - 1, sb.length(), ")");
        sb.append("LOGGING\n" +
                "NOCOMPRESS\n" +
                "NOCACHE\n" +
                ";");
        //comment
        for (Column column : table.getColumns()) {
            // Oracle has no inline column comment, so each remarked column gets its own COMMENT ON
            // COLUMN statement, with the remark quoted by toString.
            if (column.getRemarks() != null) {
                sb.append("COMMENT ON COLUMN ").append(schemAndName).append(".")
                        .append(quote(column.getColumnName())).append(" IS ")
                        .append(toString(column.getRemarks())).append(";");
            }
        }
        //primary key
        if(R.nonEmpty(table.getPrimaryKeys())) {
            // One ALTER adds a single primary key over all the key columns, in the model's order.
            sb.append("ALTER TABLE ").append(schemAndName).append(" ADD PRIMARY KEY (")
                    .append(table.getPrimaryKeys().stream().map(PrimaryKey::getColumnName).map(OracleSqlBuilder::quote).collect(Collectors.joining(","))).append(");");
        }
        return sb.toString();
    }

    private void appendColumnType(StringBuilder sb, Column column) {
        sb.append(" ");
        switch (column.getDataType()) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.BINARY:
            case Types.VARBINARY:
                // LONG, LONG RAW and the LOB types take no size.
                sb.append(column.getTypeName())
                        .append("(").append(column.getColumnSize()).append(" ").append(" BYTE").append(")");
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                // BIT and BOOLEAN get the size without the BYTE unit.
                sb.append(column.getTypeName())
                        .append("(").append(column.getColumnSize()).append(")");
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.DECIMAL: {
                String[] split = column.getTypeName().split("\\s+");
                if(split.length == 1) {
                    // A size outside 1 to 38 falls back to 38, Oracle's largest NUMBER precision,
                    // e.g. NUMBER with size 0 or 64 gives NUMBER(38).
                    sb.append(split[0])
                            .append("(").append(column.getColumnSize() > 0 && column.getColumnSize() <= 38 ? column.getColumnSize() : 38).append(")");
                } else {
                    sb.append(column.getTypeName());
                }
            }
            break;
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC: {
                String[] split = column.getTypeName().split("\\s+");
                // Size and scale go on the first word and a second word follows; any third word is
                // dropped.
                sb.append(split[0])
                        .append("(").append(column.getColumnSize()).append(",").append(column.getDecimalDigits()).append(")");
                if(split.length == 2) {
                    sb.append(" ").append(split[1]);
                }
            }
            break;
            default:
                // Other types, such as DATE or CLOB, are written as the bare type name.
                sb.append(column.getTypeName());
                break;
        }
    }

    @Override
    public final String dropTable(TNP tnp) {
        // Without if exists, Oracle raises an error when the table is missing.
        return "drop table " + addQuotes(tnp);
    }
}
