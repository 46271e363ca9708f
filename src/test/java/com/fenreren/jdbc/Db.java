/*
 * Shared test fixtures: connection settings, two ways to build a JdbcServer, a helper that runs
 * raw SQL, the t_user table with its mapped User entity, and a service over it. Each run call
 * opens and closes its own JDBC connection, so tables can be reset apart from any server under
 * test.
 */
package com.fenreren.jdbc;

import com.fenreren.jdbc.annotation.Column;
import com.fenreren.jdbc.annotation.Id;
import com.fenreren.jdbc.annotation.Table;
import com.fenreren.jdbc.db.MysqlSqlBuilder;
import com.fenreren.jdbc.sql.SqlBuilder;
import com.fenreren.jdbc.sql.WhereWrapper;
import com.mysql.cj.jdbc.MysqlDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.Properties;

/**
 * Test settings (system properties or environment, localhost defaults), the test table and entity,
 * and a WhereWrapper built with the SqlBuilder's placeholder conditions.
 */
final class Db {
    static final String URL = setting("jdbc.test.url", "JDBC_TEST_URL", "jdbc:mysql://localhost:3306/jdbc_test");
    static final String URL2 = setting("jdbc.test.url2", "JDBC_TEST_URL2", "jdbc:mysql://localhost:3306/jdbc_test2");
    static final String USER = setting("jdbc.test.user", "JDBC_TEST_USER", "fenreren");
    static final String PASSWORD = setting("jdbc.test.password", "JDBC_TEST_PASSWORD", "fenreren");
    static final SqlBuilder MYSQL = new MysqlSqlBuilder();

    private Db() {
    }

    /**
     * A set system property wins, otherwise the environment variable is used; a property set to
     * blank falls straight to the default without the environment being consulted.
     */
    static String setting(String property, String env, String defaultValue) {
        String value = System.getProperty(property, System.getenv(env));
        return value == null || value.isBlank() ? defaultValue : value;
    }

    static Properties props() {
        Properties props = new Properties();
        props.setProperty("user", USER);
        props.setProperty("password", PASSWORD);
        // Connector/J reads table comments (the REMARKS of getTables) only from information_schema
        props.setProperty("useInformationSchema", "true");
        return props;
    }

    /**
     * Built from the URL and props, so its connections carry useInformationSchema.
     */
    static JdbcServer pooled(String url) {
        return JdbcServer.of(url, props());
    }

    /**
     * The DataSource gets only URL, user and password, so these connections lack
     * useInformationSchema.
     */
    static JdbcServer threadLocal(String url) {
        MysqlDataSource dataSource = new MysqlDataSource();
        dataSource.setUrl(url);
        dataSource.setUser(USER);
        dataSource.setPassword(PASSWORD);
        return JdbcServer.of(dataSource);
    }

    /**
     * Statements run in order and stop at the first failure, which surfaces as an
     * IllegalStateException wrapping the SQLException.
     */
    static void run(String url, String... sqls) {
        try (Connection conn = DriverManager.getConnection(url, props()); Statement st = conn.createStatement()) {
            for (String sql : sqls) st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Column names are User's field names in underscore form, except email_addr, which User maps
     * explicitly.
     */
    static final String USER_TABLE = "create table t_user(id bigint auto_increment primary key, user_name varchar(50) not null,"
            + " age int, email_addr varchar(100), create_time datetime)";

    static void resetUsers(String url) {
        run(url, "drop table if exists t_user", USER_TABLE);
    }

    /** WHERE conditions made of the builder's placeholder conditions, joined with and. */
    static WhereWrapper where(String sql, Object... values) {
        // Returns the given SQL and the varargs array as they are, with nothing copied or checked.
        return new WhereWrapper() {
            @Override
            public String sql() {
                return sql;
            }

            @Override
            public Object[] values() {
                return values;
            }
        };
    }

    @Table(name = "t_user")
    static class User {
        @Id
        Long id;
        String userName;
        Integer age;
        @Column(name = "email_addr")
        String email;
        LocalDateTime createTime;
        /**
         * Left out of mapping, since t_user has no note column.
         */
        @Column(exist = false)
        String note;

        User() {
        }

        User(String userName, Integer age) {
            this.userName = userName;
            this.age = age;
        }

        @Override
        public String toString() {
            return id + ":" + userName + ":" + age;
        }
    }

    /**
     * Binds the generic service to a given server, for JavaReadTest's page, select-one and count
     * calls.
     */
    static class UserService extends IServiceImpl<User> {
        UserService(JdbcServer jdbcServer) {
            super(jdbcServer);
        }
    }
}
