/*
 * Each parameterized test runs once with a pooled and once with a thread-local server over Db.URL,
 * after resetting t_user. The tests cover a failure inside one accept call, a read then writes in
 * one call, a commit that fails on a killed connection, and four threads sharing a small pool.
 * names lists user names ordered by id.
 */
package com.fenreren.jdbc;

import com.fenreren.jdbc.Db.User;
import com.fenreren.jdbc.db.DBHelp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import shz.p.PRException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Connections and transactions in both connection modes: pooled (of(url, props)) and thread-local (of(DataSource)).
 */
class TransactionTest {
    private static JdbcServer server(boolean pooled) {
        return pooled ? Db.pooled(Db.URL) : Db.threadLocal(Db.URL);
    }

    private static List<String> names(JdbcServer server) {
        return server.apply((ep, e) -> e.<User>selectList(ep, User.class, null, List.of("id"))).stream().map(u -> u.userName).toList();
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void aFailingStatementRollsBackToItsSavepointAndEarlierWorkIsCommitted(boolean pooled) {
        Db.resetUsers(Db.URL);
        JdbcServer server = server(pooled);
        // The second insert has a null user name and fails, surfacing as PRException. The first
        // insert stays and is read back below.
        assertThrows(PRException.class, () -> server.accept((ep, e) -> {
            e.insert(ep, new User("kept", 1));
            e.insert(ep, new User(null, 2));
        }));
        assertEquals(List.of("kept"), names(server));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void aReadThenAWriteInOneCallAfterAnEarlierWrite(boolean pooled) {
        Db.resetUsers(Db.URL);
        JdbcServer server = server(pooled);
        server.accept((ep, e) -> e.insert(ep, new User("first", 1)), false);
        server.accept((ep, e) -> {
            User first = e.selectOne(ep, User.class, false, Db.where(Db.MYSQL.eq("user_name"), "first"));
            first.age = 2;
            e.updateById(ep, first);
            e.insert(ep, new User("second", 3));
        });
        assertEquals(List.of("first", "second"), names(server));
        // Reading id 1 relies on "first" getting id 1 after the reset.
        assertEquals(2, server.apply((ep, e) -> e.<User>selectById(ep, User.class, 1L)).age);
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void aCommitThatFailsIsReported(boolean pooled) {
        Db.resetUsers(Db.URL);
        JdbcServer server = server(pooled);
        // the call's own connection is killed after its insert, so the commit that ends the call fails
        assertThrows(PRException.class, () -> server.accept((ep, e) -> {
            e.insert(ep, new User("lost", 1));
            // Reads the id of the call's own connection, then kills it from a separate connection
            // through Db.run, so the commit that ends the call fails.
            Db.run(Db.URL, "kill " + e.<Map<String, Object>>selectList(ep, null, false, "select connection_id() id").get(0).get("id"));
        }));
        // A fresh pooled server confirms the insert was not saved.
        assertEquals(List.of(), names(Db.pooled(Db.URL)));
    }

    @Test
    void aPooledServerWithFewIdleConnectionsStillAnswersAfterThreadsShareIt() throws Exception {
        Db.resetUsers(Db.URL);
        JdbcServer server = JdbcServer.of(DBHelp.getDefaultJdbcExecutor(Db.URL), Db.URL, Db.props(), 10, 1);
        server.accept((ep, e) -> e.insert(ep, new User("a", 1)));
        // MariaDB's sleep returns 0, so the filter keeps every row while each read holds its
        // connection about 0.2 seconds, making the four reads overlap.
        Callable<Integer> slowRead = () -> server.apply((ep, e) -> e.selectList(ep, User.class, false, "select * from t_user where sleep(0.2) = 0").size());
        ExecutorService threads = Executors.newFixedThreadPool(4);
        // Each of the four reads sees the one row.
        for (Future<Integer> read : threads.invokeAll(Collections.nCopies(4, slowRead))) assertEquals(1, read.get());
        threads.shutdown();
        assertEquals(List.of("a"), names(server));
    }
}
