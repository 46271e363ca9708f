/*
 * Runs the Oracle dialect (DefaultOracleJdbcExecutor and OracleSqlBuilder) against an in-memory H2
 * database in Oracle mode, with a JdbcServer built from a DataSource. JUnit creates a new
 * instance, and so a new server, for each test, and @BeforeEach rebuilds APP.T_ORA_USER and
 * ORA_ITEM so rows do not leak between tests. The entity fields map to upper-case snake-case
 * columns. The tests cover entity writes, batches, SQL paging, LIKE and EXISTS, and createTable
 * output run back through H2.
 */
package com.fenreren.jdbc;

import com.fenreren.jdbc.annotation.Id;
import com.fenreren.jdbc.annotation.Table;
import com.fenreren.jdbc.db.DefaultOracleJdbcExecutor;
import com.fenreren.jdbc.db.OracleSqlBuilder;
import com.fenreren.jdbc.sql.WhereWrapper;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Oracle dialect on H2 in Oracle mode, the stand-in for an Oracle server, in thread-local mode.
 */
class OracleTest {
    /**
     * The database name ties all connections in the JVM to one database. DB_CLOSE_DELAY=-1 keeps
     * it alive after the last connection closes, so tables outlive each server call.
     */
    private static final String URL = "jdbc:h2:mem:ora;MODE=Oracle;DB_CLOSE_DELAY=-1";
    /**
     * Only builds SQL strings and where fragments; the statements run through the server.
     */
    private static final OracleSqlBuilder ORACLE = new OracleSqlBuilder();
    private final JdbcServer server;

    OracleTest() {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(URL);
        dataSource.setUser("sa");
        server = JdbcServer.of(new DefaultOracleJdbcExecutor(), dataSource);
    }

    /**
     * Fields map to the columns created below: id→ID, userName→USER_NAME, age→AGE,
     * createTime→CREATE_TIME.
     */
    @Table(schem = "APP", name = "T_ORA_USER")
    static class OraUser {
        @Id
        Long id;
        String userName;
        Integer age;
        LocalDateTime createTime;

        OraUser() {
        }

        /**
         * age is an Integer so it can be null, which the updateById check below relies on.
         */
        OraUser(long id, String userName, Integer age) {
            this.id = id;
            this.userName = userName;
            this.age = age;
        }
    }

    // no @Table: the table is ORA_ITEM in the connection's own schema
    static class OraItem {
        @Id
        Long id;
        String itemCode;
    }

    @BeforeEach
    void tables() {
        // Statements run in order: schema, drops, then creates.
        server.accept((ep, e) -> e.executeBatch(ep, true, 0, "create schema if not exists APP",
                "drop table if exists APP.T_ORA_USER", "drop table if exists ORA_ITEM",
                "create table APP.T_ORA_USER(ID number(19) primary key, USER_NAME varchar2(50) not null, AGE number(10), CREATE_TIME date)",
                "create table ORA_ITEM(ID number(19) primary key, ITEM_CODE varchar2(20))"));
    }

    /**
     * Reads all users ordered by ID as "id:name:age" strings, so one list comparison checks every
     * row; a null age prints "null".
     */
    private List<String> rows() {
        return server.apply((ep, e) -> e.<OraUser>selectList(ep, OraUser.class, null, List.of("ID"))).stream()
                .map(u -> u.id + ":" + u.userName + ":" + u.age).toList();
    }

    @Test
    void entityWritesWithUpperCaseQuotedNames() {
        OraUser user = new OraUser(1, "ann", 20);
        server.accept((ep, e) -> e.insert(ep, user));
        OraItem item = new OraItem();
        item.id = 7L;
        item.itemCode = "X";
        server.accept((ep, e) -> e.insert(ep, item));
        assertEquals("X", server.apply((ep, e) -> e.<OraItem>selectById(ep, OraItem.class, 7L)).itemCode);

        // After this update the row reads "1:anna:20": the new name is written, and AGE keeps 20
        // while the field is null.
        user.age = null;
        user.userName = "anna";
        assertEquals(1, server.<Integer>apply((ep, e) -> e.updateById(ep, user)));
        assertEquals(List.of("1:anna:20"), rows());

        // Three rows with a batch size of 2.
        server.accept((ep, e) -> e.batchInsert(ep, true, List.of(new OraUser(2, "b", 2), new OraUser(3, "c", 3), new OraUser(4, "d", 4)), 2));
        // Only the AGE column is updated, for ids 2 and 3, one row per batch.
        server.accept((ep, e) -> e.batchUpdateById(ep, true, List.of("AGE"), List.of(new OraUser(2, "b", 22), new OraUser(3, "c", 33)), 1));
        assertEquals(1, server.<Integer>apply((ep, e) -> e.deleteById(ep, OraUser.class, 4L)));
        assertEquals(List.of("1:anna:20", "2:b:22", "3:c:33"), rows());
        // AGE >= 21 matches b (22) and c (33), but not anna (20), so the count is 2.
        assertEquals(2, server.<Integer>apply((ep, e) -> e.selectCount(ep, OraUser.class, Db.where(ORACLE.ge("AGE"), 21))));
    }

    @Test
    void executeBatchCommitsEachChunkAndWritesDatesWithToDate() {
        LocalDateTime time = LocalDateTime.of(2024, 1, 2, 3, 4, 5);
        TNP tnp = server.getExecutor().tnp(OraUser.class);
        List<String> columns = List.of("ID", "USER_NAME", "CREATE_TIME");
        // Arrays.asList, since List.of rejects the null name in the third row.
        String[] sqls = {ORACLE.insert(tnp, columns, Arrays.asList(1, "a", time)), ORACLE.insert(tnp, columns, Arrays.asList(2, "it's", time)),
                ORACLE.insert(tnp, columns, Arrays.asList(3, null, time))};
        // Values are written into the SQL text, so a LocalDateTime becomes a to_date literal with
        // an explicit format.
        assertTrue(sqls[0].contains("to_date('2024-01-02 03:04:05','YYYY-MM-DD HH24:MI:SS')"), sqls[0]);
        // USER_NAME is NOT NULL, so the third insert fails. With a chunk size of 2, rows 1 and 2
        // form the first chunk and are already committed, which the next line checks; "it's" also
        // shows the quote kept intact.
        assertThrows(RuntimeException.class, () -> server.accept((ep, e) -> e.executeBatch(ep, true, 2, sqls)));
        assertEquals(List.of("1:a:null", "2:it's:null"), rows());
        // Matching on eq with a LocalDateTime finds the row, and the value read back equals time
        // to the second.
        OraUser read = server.apply((ep, e) -> e.selectOne(ep, OraUser.class, false, Db.where(ORACLE.eq("CREATE_TIME", time))));
        assertEquals(time, read.createTime);
    }

    @Test
    void selectsAndSqlPaging() {
        List<OraUser> users = new ArrayList<>();
        for (int i = 1; i <= 23; i++) users.add(new OraUser(i, "u" + i, i));
        server.accept((ep, e) -> e.batchInsert(ep, true, users, 0));
        // between is inclusive, so ages 5 and 6.
        assertEquals(List.of(5, 6), server.apply((ep, e) -> e.<OraUser>selectList(ep, OraUser.class,
                Db.where(ORACLE.between("AGE"), 5, 6), List.of("ID"))).stream().map(u -> u.age).toList());

        // The null is cast to WhereWrapper to pick that overload. The total counts all 23 rows.
        PageInfo<OraUser> first = server.apply((ep, e) -> e.page(ep, OraUser.class, PageInfo.<OraUser>of(1, 10), (com.fenreren.jdbc.sql.WhereWrapper) null, List.of("ID")));
        assertEquals(23, first.getTotal());
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), first.getData().stream().map(u -> u.age).toList());
        PageInfo<OraUser> second = server.apply((ep, e) -> e.page(ep, OraUser.class, PageInfo.<OraUser>of(2, 10), Db.where(ORACLE.ge("AGE"), 1), List.of("ID")));
        assertEquals(List.of(11, 12, 13, 14, 15, 16, 17, 18, 19, 20), second.getData().stream().map(u -> u.age).toList());
        PageInfo<OraUser> last = server.apply((ep, e) -> e.page(ep, OraUser.class, PageInfo.<OraUser>of(3, 10), (com.fenreren.jdbc.sql.WhereWrapper) null, List.of("ID")));
        assertEquals(List.of(21, 22, 23), last.getData().stream().map(u -> u.age).toList());

        // Ordered by AGE desc, page 1 holds 23..14, so page 2 holds 13..4.
        PageInfo<OraUser> sorted = server.apply((ep, e) -> e.page(ep, OraUser.class, PageInfo.<OraUser>of(2, 10), (com.fenreren.jdbc.sql.WhereWrapper) null, List.of("AGE desc")));
        assertEquals(List.of(13, 12, 11, 10, 9, 8, 7, 6, 5, 4), sorted.getData().stream().map(u -> u.age).toList());
        // The fragments are joined without a separator, hence " or". The params 5 and 20 give AGE
        // = 5 or AGE > 20, matching 5, 21, 22 and 23; a page of size 2 keeps 5 and 21.
        PageInfo<OraUser> either = server.apply((ep, e) -> e.page(ep, OraUser.class, PageInfo.<OraUser>of(1, 2), Db.where(ORACLE.eq("AGE") + " or" + ORACLE.gt("AGE"), 5, 20), List.of("ID")));
        assertEquals(List.of(5, 21), either.getData().stream().map(u -> u.age).toList());
    }

    @Test
    void likeAndExistsConditions() {
        server.accept((ep, e) -> e.batchInsert(ep, true, List.of(new OraUser(1, "ann", 1), new OraUser(2, "nora", 2), new OraUser(3, "ben", 3)), 0));
        // Ids of the users that match a where clause, ordered by ID.
        Function<WhereWrapper, List<Long>> ids = where -> server.apply((ep, e) -> e.<OraUser>selectList(ep, OraUser.class, where, List.of("ID"))).stream().map(u -> u.id).toList();
        // likeLeft puts the wildcard first (ends with "n": ann, ben), likeRight puts it last
        // (starts with "n": nora), and like wraps both sides. The two-argument forms below embed
        // the value instead of taking a param.
        assertEquals(List.of(1L, 3L), ids.apply(Db.where(ORACLE.likeLeft("USER_NAME"), "n")));
        assertEquals(List.of(2L), ids.apply(Db.where(ORACLE.likeRight("USER_NAME"), "n")));
        assertEquals(List.of(1L, 2L), ids.apply(Db.where(ORACLE.like("USER_NAME"), "a")));
        assertEquals(List.of(2L), ids.apply(Db.where(ORACLE.likeLeft("USER_NAME", "a"))));
        assertEquals(List.of(3L), ids.apply(Db.where(ORACLE.likeRight("USER_NAME", "b"))));
        assertEquals(List.of(2L), ids.apply(Db.where(ORACLE.like("USER_NAME", "o"))));
        TNP users = TNP.of().tableSchem("APP").tableName("T_ORA_USER");
        // The EXISTS subquery does not refer to the outer row, so while a "ben" exists all three
        // rows match, and with "zed" none do.
        assertEquals(List.of(1L, 2L, 3L), ids.apply(Db.where(ORACLE.exists(users, ORACLE.eq("USER_NAME")), "ben")));
        assertEquals(List.of(), ids.apply(Db.where(ORACLE.exists(users, ORACLE.eq("USER_NAME")), "zed")));
    }

    @Test
    void createTableAddsOneKeyOverAllKeyColumnsWritesLobsWithoutASizeAndLeavesABlankSchemaOut() {
        // The key is declared (LINE_NO, ORDER_ID), the reverse of the column order, and the table
        // includes CLOB and BLOB columns.
        server.accept((ep, e) -> e.executeBatch(ep, true, 0, "drop table if exists APP.T_ORA_LINE", "drop table if exists T_ORA_LINE_COPY",
                "create table APP.T_ORA_LINE(ORDER_ID number(19), LINE_NO number(10), NOTE clob, DATA blob, primary key(LINE_NO, ORDER_ID))"));
        com.fenreren.jdbc.model.Table table = server.apply((ep, e) -> e.getTables(ep, null, "APP", "T_ORA_LINE", null)).get(0);
        // With a null schema, createTable writes the name without a prefix, so the copy lands in
        // H2's default schema PUBLIC, where the next check reads it.
        table.setTableSchem(null);
        table.setTableName("T_ORA_LINE_COPY");
        String sql = ORACLE.createTable(table);
        // The output holds several statements separated by ";", so it is split and run as a batch
        // after removing the clauses H2 rejects.
        server.accept((ep, e) -> e.executeBatch(ep, true, 0, sql.replace("LOGGING\nNOCOMPRESS\nNOCACHE\n", "").split(";")));
        // One key over both columns, in the declared order LINE_NO, ORDER_ID.
        assertEquals(List.of("LINE_NO", "ORDER_ID"), server.apply((ep, e) -> e.getTables(ep, null, "PUBLIC", "T_ORA_LINE_COPY", null)).get(0)
                .getPrimaryKeys().stream().map(k -> k.getColumnName()).toList());
    }

    @Test
    void getTablesAndTheCreateTableThatH2CanRun() {
        com.fenreren.jdbc.model.Table table = server.apply((ep, e) -> e.getTables(ep, null, "APP", "T_ORA_USER", null)).get(0);
        assertEquals(List.of("ID", "USER_NAME", "AGE", "CREATE_TIME"), table.getColumns().stream().map(c -> c.getColumnName()).toList());
        assertEquals("ID", table.getPrimaryKeys().get(0).getColumnName());
        // Sets a remark so the generated SQL carries a column comment; the copy must read it back.
        table.getColumns().get(1).setRemarks("姓名");
        // replace renames every occurrence, including inside the comment statements.
        String sql = ORACLE.createTable(table).replace("T_ORA_USER", "T_ORA_COPY");
        // H2 knows no LOGGING, NOCOMPRESS or NOCACHE; it runs the rest
        String[] statements = sql.replace("LOGGING\nNOCOMPRESS\nNOCACHE\n", "").split(";");
        server.accept((ep, e) -> e.executeBatch(ep, true, 0, statements));
        com.fenreren.jdbc.model.Table copy = server.apply((ep, e) -> e.getTables(ep, null, "APP", "T_ORA_COPY", null)).get(0);
        assertEquals("姓名", copy.getColumns().get(1).getRemarks());
        assertEquals("ID", copy.getPrimaryKeys().get(0).getColumnName());
        // 0 is DatabaseMetaData.columnNoNulls, so the NOT NULL on USER_NAME survives the copy.
        assertEquals(0, copy.getColumns().get(1).getNullable());
        server.accept((ep, e) -> e.execute(ep, ORACLE.dropTable(TNP.of().tableSchem("APP").tableName("T_ORA_COPY"))));
        assertTrue(server.apply((ep, e) -> e.getTables(ep, null, "APP", "T_ORA_COPY", null)).isEmpty());
    }
}
