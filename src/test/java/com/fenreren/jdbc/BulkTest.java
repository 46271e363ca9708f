/*
 * Runs JdbcServer's copy, update-by-id and delete-by-id jobs against MariaDB, each parameterized
 * test once through Db.pooled and once through Db.threadLocal. Every test starts from fill, which
 * recreates t_user and an empty t_user_copy and inserts n users whose auto-increment id equals
 * their age, so rows can compare plain id:name:age strings. Two tests also count server threads
 * through a separate connection to check that a job's connections get closed.
 */
package com.fenreren.jdbc;

import com.fenreren.jdbc.Db.User;
import com.fenreren.jdbc.annotation.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import shz.p.PRException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * JdbcServer's producer/consumer jobs on MariaDB, in both connection modes.
 */
@Timeout(60)
class BulkTest {
    /**
     * Same fields as User but mapped to t_user_copy, so copies can go from table to table within
     * one database.
     */
    @Table(name = "t_user_copy")
    static class UserCopy extends User {
    }

    private static JdbcServer server(boolean pooled, String url) {
        return pooled ? Db.pooled(url) : Db.threadLocal(url);
    }

    /**
     * Ids restart at 1 because the table is recreated, so user i gets id i and age i; each call
     * builds a new server.
     */
    private static JdbcServer fill(boolean pooled, int n) {
        Db.resetUsers(Db.URL);
        Db.run(Db.URL, "drop table if exists t_user_copy", "create table t_user_copy like t_user");
        JdbcServer server = server(pooled, Db.URL);
        List<User> users = new ArrayList<>();
        for (int i = 1; i <= n; i++) users.add(new User("user" + i, i));
        server.accept((ep, e) -> e.batchInsert(ep, true, users, 0));
        return server;
    }

    /**
     * Reads every row of the class's table ordered by id and formats it the way User.toString
     * does.
     */
    private static List<String> rows(JdbcServer server, Class<? extends User> cls) {
        return server.apply((ep, e) -> e.<User>selectList(ep, cls, null, List.of("id"))).stream().map(u -> u.id + ":" + u.userName + ":" + u.age).toList();
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void copyToAnotherServerAndWithinOne(boolean pooled) {
        JdbcServer from = fill(pooled, 10);
        Db.resetUsers(Db.URL2);
        JdbcServer to = server(pooled, Db.URL2);
        // The query keeps ages 3 to 10 and the predicate keeps the even ones, so 4, 6, 8 and 10
        // reach URL2's t_user.
        from.copyTo(to, true, true, User.class, 0, (User u) -> u.age % 2 == 0, 3, "select * from t_user where age > ?", 2);
        assertEquals(List.of("4:user4:4", "6:user6:6", "8:user8:8", "10:user10:10"), rows(to, User.class));

        // Only 1, 3 and 5 arrive although 7 and 9 are odd too: they are the odd ages among the
        // first six rows in age order, so the 6 caps the rows read rather than the rows written.
        from.copyTo(from, true, true, UserCopy.class, 6, (UserCopy u) -> u.age % 2 == 1, 2, User.class, null, null, List.of("age"));
        assertEquals(List.of("1:user1:1", "3:user3:3", "5:user5:5"), rows(from, UserCopy.class));

        Db.run(Db.URL, "delete from t_user_copy");
        // Only id and user_name are read from t_user, so the copied rows for ids 9 and 10 have a
        // null age.
        from.copyTo(from, true, false, UserCopy.class, 0, (UserCopy u) -> u.id > 8, 2,
                TNP.of().tableName("t_user"), List.of("id", "user_name"), null, null);
        assertEquals(List.of("9:user9:null", "10:user10:null"), rows(from, UserCopy.class));

        assertThrows(PRException.class, () -> from.copyTo(to, true, true, User.class, u -> true, TNP.of().tableName("missing")));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void updateByIdWritesOnlyTheRowsThePredicatePasses(boolean pooled) {
        JdbcServer server = fill(pooled, 6);
        // The lambda changes both fields, but only user_name is written: rows 1 and 2 (new ages 10
        // and 20) pass and keep ages 1 and 2, while row 3 (30) fails and stays as it was.
        server.updateById(true, User.class, (User u) -> {
            u.userName = "x" + u.age;
            u.age = u.age * 10;
            return u.age <= 20;
        }, 1, List.of("user_name"), null);
        assertEquals(List.of("1:x1:1", "2:x2:2", "3:user3:3"), rows(server, User.class).subList(0, 3));

        // With the Set, the expected row keeps user3 but takes age 0, so here user_name is the
        // column left out of the write.
        server.updateById(true, User.class, (User u) -> {
            u.userName = "y";
            u.age = 0;
            return u.id == 3;
        }, 2, Set.of("user_name"), null);
        server.updateById(true, User.class, (User u) -> {
            u.userName = "z";
            return u.id == 4;
        }, 2, Db.where(Db.MYSQL.ge("age"), 4));
        // The null name is skipped and only age 50 is written, so the row keeps user5.
        server.updateNonBlankById(true, User.class, (User u) -> {
            u.userName = null;
            u.age = 50;
            return u.id == 5;
        });
        assertEquals(List.of("3:user3:0", "4:z:4", "5:user5:50", "6:user6:6"), rows(server, User.class).subList(2, 6));
    }

    /**
     * Counts the server's connected client threads, this connection included.
     */
    private static int connections(Connection conn) throws SQLException {
        try (ResultSet rs = conn.createStatement().executeQuery("show status like 'Threads_connected'")) {
            rs.next();
            return rs.getInt(2);
        }
    }

    @Test
    void threadLocalUpdateByIdLeavesNoConnectionOpen() throws SQLException {
        JdbcServer server = fill(false, 4);
        try (Connection conn = DriverManager.getConnection(Db.URL, Db.props())) {
            int before = connections(conn);
            for (int i = 0; i < 3; i++) server.updateById(true, User.class, (User u) -> u.id == 1, 2, Db.where(Db.MYSQL.ge("age"), 0));
            assertTrue(connections(conn) <= before);
        }
    }

    @Test
    void aFailingConsumerStopsTheProducerAndItsConnectionCloses() throws Exception {
        JdbcServer server = fill(false, 20);
        try (Connection conn = DriverManager.getConnection(Db.URL, Db.props())) {
            int before = connections(conn);
            // At fetch size 2 the producer runs at most 4 rows ahead of the consumer, so most rows
            // are still unread when the first batch fails on its null id.
            PRException error = assertThrows(PRException.class, () -> server.updateById(true, User.class, (User u) -> {
                // The null id makes the first batch fail; the message checked below is the one
                // expected for an empty primary key value.
                if (u.id == 1) u.id = null;
                return true;
            }, 2, Db.where(Db.MYSQL.ge("age"), 0)));
            assertTrue(error.getMessage().contains("主键值为空"), error.getMessage());
            // Polls for up to 20 rounds of 100 ms, because the producer's connection may close
            // only after the exception has reached this thread.
            for (int i = 0; i < 20 && connections(conn) > before; i++) Thread.sleep(100);
            assertTrue(connections(conn) <= before);
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void deleteByIdDeletesOnlyTheRowsThePredicatePasses(boolean pooled) {
        JdbcServer server = fill(pooled, 5);
        server.deleteById(true, User.class, (User u) -> u.age % 2 == 0);
        assertEquals(List.of("1:user1:1", "3:user3:3", "5:user5:5"), rows(server, User.class));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void anEmptySourceEndsAndManyRowsArriveComplete(boolean pooled) {
        JdbcServer server = fill(pooled, 0);
        // An empty source must end the job with nothing copied instead of leaving it waiting.
        server.copyTo(server, true, true, UserCopy.class, u -> true, User.class);
        assertTrue(rows(server, UserCopy.class).isEmpty());

        // Recreates both tables and refills 50 users behind the existing server; the server this
        // fill returns is not used.
        fill(pooled, 50);
        server.copyTo(server, true, true, UserCopy.class, 0, u -> true, 3, User.class);
        assertEquals(rows(server, User.class), rows(server, UserCopy.class));
    }
}
