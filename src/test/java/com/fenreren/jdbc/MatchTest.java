/*
 * Checks JdbcServer.match, which looks up each info's data values in table columns and reports
 * through a string consumer: matched infos first with table and column, then a blank separator, a
 * header and the unmatched infos with their data. Infos are parsed from a stream or a file; tables
 * come as a TNP list or from getTables with a name pattern, and a null ExecutorService scans them
 * in turn while a pool scans them in parallel.
 */
package com.fenreren.jdbc;

import com.fenreren.jdbc.JdbcServer.MatchInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import shz.p.PRException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The value search across tables, JdbcServer.match, on MariaDB.
 */
class MatchTest {
    // person is all in m_person, i1 in m_item, none nowhere; the first format splits on digits
    private static final String INFOS = " person1alice2paris\n, ,i1,X-9\r\nnot a line\n   \n, ,none,zzz\n";

    @BeforeAll
    static void tables() {
        Db.run(Db.URL, "drop table if exists m_person", "drop table if exists m_item",
                "create table m_person(id int primary key, name varchar(20), city varchar(20))",
                "create table m_item(id int primary key, code varchar(20))",
                "insert into m_person values(1, 'alice', 'rome'), (2, 'bob', 'paris'), (3, 'carol', 'oslo')",
                "insert into m_item values(1, 'X-9')");
    }

    /**
     * Parses INFOS into its three readable infos.
     */
    private static List<MatchInfo> infos() {
        return MatchInfo.fromInputStream(new ByteArrayInputStream(INFOS.getBytes(StandardCharsets.UTF_8)));
    }

    private static List<TNP> tnps() {
        return List.of(TNP.of().tableName("m_person"), TNP.of().tableName("m_item"));
    }

    @Test
    void infosAreReadFromAStreamAndAFileAndUnreadableLinesAreSkipped(@TempDir Path dir) throws Exception {
        assertEquals(3, infos().size());
        File file = dir.resolve("infos.txt").toFile();
        Files.writeString(file.toPath(), INFOS);
        List<String> result = new ArrayList<>();
        Db.pooled(Db.URL).match(tnps(), 10, Integer.MAX_VALUE, s -> true, Objects::equals, MatchInfo.fromFile(file), result::add, null, null);
        // person and i1 match, then come the separator and header, then none, whose zzz is in no
        // table.
        assertEquals(List.of("[i1],tableName=m_item,columnName=code", "\n\n", "未匹配信息:", "[none],data=zzz"), result.subList(1, 5));
        // Only the prefix is checked for person, since its values lie in different columns.
        assertTrue(result.get(0).startsWith("[person],tableName=m_person,columnName="));
    }

    @Test
    void matchSequentialReportsEachTableAndMaxRowStopsAScan() {
        List<String> result = new ArrayList<>();
        List<String> process = new ArrayList<>();
        List<MatchInfo> infos = MatchInfo.fromInputStream(new ByteArrayInputStream(", ,late,oslo\n".getBytes()));
        // The 2 caps the rows scanned per table, so oslo in m_person's third row is never reached
        // and late stays unmatched.
        Db.threadLocal(Db.URL).match(tnps(), 10, 2, s -> true, Objects::equals, infos, result::add, process::add, null);
        assertEquals(List.of("\n\n", "未匹配信息:", "[late],data=oslo"), result);
        // One progress message for each table plus a third one, not inspected.
        assertEquals(3, process.size());
        assertTrue(process.get(0).startsWith("tableName:m_person已查询完成"));
        assertTrue(process.get(1).startsWith("tableName:m_item已查询完成"));
    }

    @Test
    void matchInParallelOverTheTablesThatGetTablesFinds() {
        List<String> result = new ArrayList<>();
        ExecutorService es = Executors.newFixedThreadPool(2);
        // Tables come from getTables with a LIKE pattern whose escaped underscore is literal, so
        // only names starting with m_ qualify; the result list is guarded because pool threads
        // report into it.
        Db.pooled(Db.URL).match(null, null, "m\\_%", null, 10, Integer.MAX_VALUE, s -> true, Objects::equals, infos(),
                s -> {
                    synchronized (result) {
                        result.add(s);
                    }
                }, null, es);
        assertTrue(result.contains("[i1],tableName=m_item,columnName=code"));
        assertTrue(result.stream().anyMatch(s -> s.startsWith("[person],tableName=m_person")));
        // Unmatched infos still come last, after the parallel matches.
        assertEquals("[none],data=zzz", result.get(result.size() - 1));

        // a table that fails to scan fails the whole match instead of a report as if all were scanned
        List<TNP> withAMissingTable = List.of(TNP.of().tableName("m_none"), TNP.of().tableName("m_item"));
        assertThrows(PRException.class, () -> Db.pooled(Db.URL).match(withAMissingTable, 10, Integer.MAX_VALUE, s -> true, Objects::equals,
                infos(), s -> {}, null, Executors.newFixedThreadPool(2)));
    }

    @Test
    void anInfoCompletesOnlyWhenOneTableHoldsAllItsData() {
        // split's data stands in two tables, whole's in one; dave stands in two columns of one row
        Db.run(Db.URL, "drop table if exists n_a", "drop table if exists n_b", "drop table if exists n_c", "drop table if exists n_two",
                "create table n_a(id int primary key, name varchar(20), phone varchar(20))", "create table n_b like n_a", "create table n_c like n_a",
                "create table n_two(id int primary key, name varchar(20), nick varchar(20))",
                "insert into n_a values(1, 'Ann', '111'), (2, 'Bob', '222')", "insert into n_b values(1, 'Cid', '333'), (2, 'Dee', '444')",
                "insert into n_c values(1, 'Eve', '555'), (2, 'Ann', '999')", "insert into n_two values(1, 'dave', 'dave')");
        List<TNP> tnps = Stream.of("n_a", "n_b", "n_c", "n_two").map(t -> TNP.of().tableName(t)).toList();
        // Runs once in turn and once on a three-thread pool, and both runs must report in the same
        // order.
        for (ExecutorService es : Arrays.asList(null, Executors.newFixedThreadPool(3))) {
            List<String> result = Collections.synchronizedList(new ArrayList<>());
            List<MatchInfo> infos = MatchInfo.fromInputStream(new ByteArrayInputStream(", ,split,Ann,444\n, ,whole,Cid,333\n, ,dave,dave,nowhere\n".getBytes()));
            Db.pooled(Db.URL).match(tnps, 100, Integer.MAX_VALUE, s -> true, Objects::equals, infos, result::add, null, es);
            // Only whole is reported matched; finding dave twice in one row does not cover the
            // missing nowhere, and split's values, spread over two tables, never complete it.
            assertEquals(List.of("[whole],tableName=n_b,columnName=phone", "\n\n", "未匹配信息:", "[split],data=Ann,444", "[dave],data=dave,nowhere"), result);
        }
    }

    @Test
    void anEmptyTableOrInfoListDoesNothing() {
        List<String> result = new ArrayList<>();
        JdbcServer server = Db.pooled(Db.URL);
        // Neither an empty table list nor an empty info list reports anything, not even the
        // header, and no progress either, since process also feeds result.
        server.match(List.of(), infos(), result::add, result::add);
        server.match(tnps(), List.of(), result::add, result::add);
        // The same holds for tables found by pattern when there are no infos.
        server.match(null, "m\\_%", 10, List.of(), result::add, result::add);
        assertTrue(result.isEmpty());
    }
}
