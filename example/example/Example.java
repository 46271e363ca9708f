/*
 * Creates a book table on the configured database, inserts five books through a service built on
 * that server, then reads one by id, filters by year, reads one page and updates and deletes by
 * id, printing each result. Connection settings come from the environment, with a local default
 * for each.
 */
package example;

import com.fenreren.jdbc.IServiceImpl;
import com.fenreren.jdbc.JdbcServer;
import com.fenreren.jdbc.PageInfo;
import com.fenreren.jdbc.annotation.Id;
import com.fenreren.jdbc.annotation.Table;
import com.fenreren.jdbc.db.MysqlSqlBuilder;
import com.fenreren.jdbc.sql.WhereWrapper;

import java.util.List;
import java.util.Properties;

/**
 * The library's example: a table of books on the local MariaDB, written and read through an
 * IServiceImpl subclass. Settings as in the tests: JDBC_TEST_URL, JDBC_TEST_USER, JDBC_TEST_PASSWORD.
 */
public class Example {
    /**
     * The table name comes from the annotation; field names become columns in snake case, so
     * publishYear is stored in publish_year, as the create statement below expects.
     */
    @Table(name = "example_book")
    static class Book {
        @Id
        Long id;
        String title;
        Integer publishYear;

        Book() {
        }

        Book(String title, Integer publishYear) {
            this.title = title;
            this.publishYear = publishYear;
        }

        @Override
        public String toString() {
            return "Book{id=" + id + ", title=" + title + ", publishYear=" + publishYear + "}";
        }
    }

    static class BookService extends IServiceImpl<Book> {
        BookService(JdbcServer jdbcServer) {
            super(jdbcServer);
        }
    }

    /**
     * An unset or blank variable falls back to the default, so an empty JDBC_TEST_PASSWORD still
     * uses the default password.
     */
    private static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isBlank() ? defaultValue : value;
    }

    public static void main(String[] args) {
        Properties props = new Properties();
        props.setProperty("user", setting("JDBC_TEST_USER", "fenreren"));
        props.setProperty("password", setting("JDBC_TEST_PASSWORD", "fenreren"));
        // the executor is picked by the URL: jdbc:mysql: gives the MySQL dialect
        JdbcServer server = JdbcServer.of(setting("JDBC_TEST_URL", "jdbc:mysql://localhost:3306/jdbc_test"), props);
        // Dropping and recreating the table gives every run a fresh auto_increment counter, so the
        // five inserts get ids 1 to 5 in list order.
        server.accept((ep, executor) -> executor.executeBatch(ep, true, 0, "drop table if exists example_book",
                "create table example_book(id bigint auto_increment primary key, title varchar(100) not null, publish_year int)"));

        BookService books = new BookService(server);
        for (Book book : List.of(new Book("Dune", 1965), new Book("Neuromancer", 1984),
                new Book("Anathem", 2008), new Book("Piranesi", 2020), new Book("Klara and the Sun", 2021))) {
            books.insert(book);
            System.out.println("inserted " + book);
        }

        // On the fresh table, id 3 is the third insert, Anathem.
        System.out.println("by id 3: " + books.selectById(3L).getPayload());

        MysqlSqlBuilder sql = new MysqlSqlBuilder();
        // The condition is built by the MySQL dialect, and values supplies 2000 for its
        // placeholder, so it matches Anathem, Piranesi and Klara and the Sun.
        WhereWrapper since2000 = new WhereWrapper() {
            @Override
            public String sql() {
                return sql.ge("publish_year");
            }

            @Override
            public Object[] values() {
                return new Object[]{2000};
            }
        };
        System.out.println("since 2000, newest first: " + books.selectList(since2000, List.of("publish_year desc")).getPayload());

        // With a null condition all five rows are counted; ordered by id, page 2 of size 2 holds
        // ids 3 and 4.
        PageInfo<Book> page = books.selectPage(PageInfo.of(2, 2), null, List.of("id")).getPayload();
        System.out.println("page 2 of " + page.getPages() + " (size 2, " + page.getTotal() + " books): " + page.getData());

        Book change = new Book("Dune Messiah", 1969);
        // Setting the id by hand makes updateById write the new title and year into row 1.
        change.id = 1L;
        System.out.println("update id 1: " + books.updateById(change).isSuccess() + " -> " + books.selectById(1L).getPayload());
        // Deleting id 2 (1984) leaves the since-2000 count at 3 and four books in all.
        System.out.println("delete id 2: " + books.deleteById(2L).isSuccess() + ", books left: " + books.selectCount(since2000).getPayload() + " since 2000, "
                + books.selectList(null, List.of("id")).getPayload().size() + " in all");
    }
}
