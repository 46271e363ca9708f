/*
 * Checks DBHelp's helpers, executor choice and relation tags, then DefaultMysqlJdbcExecutor's
 * database statements through a pooled server. The database tests read catalog names over their
 * own connection, so they see what the executor actually did on the server.
 */
package com.fenreren.jdbc;

import com.fenreren.jdbc.db.DBHelp;
import com.fenreren.jdbc.db.DefaultMysqlJdbcExecutor;
import com.fenreren.jdbc.db.DefaultOracleJdbcExecutor;
import org.junit.jupiter.api.Test;
import shz.p.PRException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * DBHelp, and DefaultMysqlJdbcExecutor's database jobs on MariaDB.
 */
class DbHelpTest {
    @Test
    void theExecutorIsPickedByTypeAndByUrl() {
        assertInstanceOf(DefaultMysqlJdbcExecutor.class, DBHelp.getDefaultJdbcExecutor(DBHelp.DBType.MYSQL));
        assertInstanceOf(DefaultOracleJdbcExecutor.class, DBHelp.getDefaultJdbcExecutor(DBHelp.DBType.ORACLE));
        assertInstanceOf(DefaultMysqlJdbcExecutor.class, DBHelp.getDefaultJdbcExecutor("jdbc:mysql://h/db"));
        assertInstanceOf(DefaultOracleJdbcExecutor.class, DBHelp.getDefaultJdbcExecutor("jdbc:oracle:thin:@h:1521:x"));
        // A URL that is neither MySQL nor Oracle gets no executor.
        assertThrows(PRException.class, () -> DBHelp.getDefaultJdbcExecutor("jdbc:h2:mem:x"));
    }

    @Test
    void relationTags() {
        assertEquals("a.0", DBHelp.getRelationTag("a", null));
        assertEquals("0", DBHelp.getRelationTag(null, ""));
        assertEquals("1", DBHelp.getRelationTag(null, "0"));
        assertEquals("a.6", DBHelp.getRelationTag("a", "a.5"));
        // The last segment counts up: z is its top digit and rolls over to 0 with a carry, so a.z
        // becomes a.10 and 1Yz becomes 1Z0.
        assertEquals("a.10", DBHelp.getRelationTag("a", "a.z"));
        assertEquals("a.b.1Z0", DBHelp.getRelationTag("a.b", "a.b.1Yz"));
        // A last tag that does not start with the parent plus a dot is rejected.
        assertThrows(PRException.class, () -> DBHelp.getRelationTag("a", "a5"));
        // Parents are each proper dot prefix, shortest first; a one-segment tag has none, and a
        // blank tag is rejected.
        assertEquals(List.of("a", "a.b"), DBHelp.getDirectParentRelationTags("a.b.c"));
        assertEquals(List.of(), DBHelp.getDirectParentRelationTags("a"));
        assertThrows(PRException.class, () -> DBHelp.getDirectParentRelationTags(" "));
    }

    private static List<String> databases() throws Exception {
        List<String> names = new ArrayList<>();
        // Only names with the jdbc_db_ prefix are listed, which keeps the test's own jdbc_test
        // databases out.
        try (Connection conn = DriverManager.getConnection(Db.URL, Db.props()); ResultSet rs = conn.getMetaData().getCatalogs()) {
            while (rs.next()) if (rs.getString(1).startsWith("jdbc_db_")) names.add(rs.getString(1));
        }
        return names;
    }

    @Test
    void createsAndDropsDatabases() throws Exception {
        JdbcServer server = Db.pooled(Db.URL);
        DefaultMysqlJdbcExecutor executor = (DefaultMysqlJdbcExecutor) server.getExecutor();
        // Clears leftovers from an earlier run; dropping names that do not exist must not fail.
        server.accept((ep, e) -> executor.dropDatabases(ep, "jdbc_db_a", "jdbc_db_b", "jdbc_db_c"));
        // The blank name fails the call, and the empty list after it shows that jdbc_db_c was not
        // created either.
        assertThrows(PRException.class, () -> server.accept((ep, e) -> executor.createDatabases(ep, "jdbc_db_c", " ")));
        assertEquals(List.of(), databases());

        server.accept((ep, e) -> executor.createDatabases(ep, "jdbc_db_a", "jdbc_db_b"));
        assertEquals(List.of("jdbc_db_a", "jdbc_db_b"), databases());
        server.accept((ep, e) -> executor.dropDatabases(ep, "jdbc_db_a", "jdbc_db_b"));
        assertEquals(List.of(), databases());
    }

    @Test
    void backupAndRestoreNameTheDatabaseAndTheDiskInTheirPlaces() {
        JdbcServer server = Db.pooled(Db.URL);
        DefaultMysqlJdbcExecutor executor = (DefaultMysqlJdbcExecutor) server.getExecutor();
        // the statements are not MariaDB's own; its error quotes the text it was given
        PRException backup = assertThrows(PRException.class, () -> server.accept((ep, e) -> executor.backupDatabases(ep, "/tmp/bak", "jdbc_x")));
        // Both the database name and the path appear in backticks at the places the statement puts
        // them.
        assertTrue(backup.getMessage().contains("if exists `jdbc_x` to disk = `/tmp/bak`"), backup.getMessage());
        PRException restore = assertThrows(PRException.class, () -> server.accept((ep, e) -> executor.restoreDatabases(ep, "/tmp/bak", "jdbc_x")));
        assertTrue(restore.getMessage().contains("if exists `jdbc_x` from disk = `/tmp/bak`"), restore.getMessage());
    }
}
