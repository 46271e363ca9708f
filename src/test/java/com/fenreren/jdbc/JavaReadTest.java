/*
 * Checks reads whose filtering, limits, top-N ranking or paging happen on the Java side of one
 * static server, and the mapping of join rows into nested objects. The server's executor overrides
 * setPreparedStatement to record each statement's fetch size in a shared list, which one test
 * clears and then inspects. fill runs once: t_user gets 23 users aged 1 to 23, and t_customer and
 * t_order get four customers and seven orders, with Aa and BB each owning two interleaved orders.
 */
package com.fenreren.jdbc;

import com.fenreren.jdbc.Db.User;
import com.fenreren.jdbc.db.DefaultMysqlJdbcExecutor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import shz.p.PRException;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Reads that filter, rank and page on the Java side, and join mapping, on MariaDB.
 */
class JavaReadTest {
    /**
     * Shared by every test through the hook, so it has to be cleared right before any check of it.
     */
    private static final List<Integer> fetchSizes = new ArrayList<>();
    // records the fetch size that query set, through the hook every statement passes
    private static final JdbcServer server = JdbcServer.of(new DefaultMysqlJdbcExecutor() {
        @Override
        protected void setPreparedStatement(PreparedStatement pst) throws SQLException {
            fetchSizes.add(pst.getFetchSize());
        }
    }, Db.URL, Db.props());
    /**
     * Orders users by age; with it selectTopN and selectPage return the highest ages first.
     */
    private static final BiFunction<User, User, Integer> BY_AGE = (a, b) -> Integer.compare(a.age, b.age);

    @BeforeAll
    static void fill() {
        Db.resetUsers(Db.URL);
        List<User> users = new ArrayList<>();
        for (int i = 1; i <= 23; i++) users.add(new User("user" + i, i));
        server.accept((ep, e) -> e.batchInsert(ep, true, users, 0));
        Db.run(Db.URL, "drop table if exists t_order", "drop table if exists t_customer",
                "create table t_customer(id bigint primary key, name varchar(20))",
                "create table t_order(id bigint primary key, customer_id bigint, amount decimal(10,2))",
                "insert into t_customer values(1, 'ann'), (2, 'ben'), (3, 'Aa'), (4, 'BB')",
                "insert into t_order values(10, 1, 1.50), (11, 1, 2.50), (20, 2, 9.00), (30, 3, 1), (31, 4, 1), (32, 3, 1), (33, 4, 1)");
    }

    private static List<Integer> ages(List<User> users) {
        return users.stream().map(u -> u.age).toList();
    }

    @Test
    void filterStopsReadingAtTheLimit() {
        AtomicInteger tested = new AtomicInteger();
        // The counter never changes the outcome; rows come in age order and reading stops once two
        // matches are found, at age 4, so the predicate ran four times.
        List<User> even = server.apply((ep, e) -> e.filter(ep, User.class, 2, (User u) -> tested.incrementAndGet() > 0 && u.age % 2 == 0,
                10, null, List.of("age")));
        assertEquals(List.of(2, 4), ages(even));
        assertEquals(4, tested.get());
    }

    @Test
    void consumerCountsReturnedNumbersTowardTheLimitAndStreamsAtFetchSizeOne() {
        AtomicInteger seen = new AtomicInteger();
        String sql = "select * from t_user order by age";
        // Only non-null returns count toward the limit of 3: the even ages 2, 4 and 6 reach it, so
        // six rows were seen.
        server.accept((ep, e) -> e.<User>consumer(ep, User.class, 3, u -> {
            seen.incrementAndGet();
            return u.age % 2 == 0 ? 1 : null;
        }, 5, sql));
        assertEquals(6, seen.get());

        List<Integer> rows = new ArrayList<>();
        fetchSizes.clear();
        // Four rows reach the limit; exactly one statement ran, and fetch size 1 set it to
        // Integer.MIN_VALUE, which Connector/J takes as row-by-row streaming.
        server.accept((ep, e) -> e.<User>consumer(ep, User.class, 4, (User u) -> rows.add(u.age), 1, sql));
        assertEquals(List.of(1, 2, 3, 4), rows);
        assertEquals(List.of(Integer.MIN_VALUE), fetchSizes);
    }

    @Test
    void selectTopNKeepsTheBestInDescendingOrderAndTheEarlierRowOnTies() {
        // Filtered to ages 1 to 20, the three highest come back highest first.
        List<User> top = server.apply((ep, e) -> e.selectTopN(ep, User.class, 3, (User u) -> u.age <= 20,
                BY_AGE, 100, "select * from t_user order by age"));
        assertEquals(List.of(20, 19, 18), ages(top));

        // Ranks by tens only, so ages 10 to 19 all tie; of the tied rows the earliest read, 10 and
        // 11, are kept.
        BiFunction<User, User, Integer> byTens = (a, b) -> Integer.compare(a.age / 10, b.age / 10);
        List<User> ties = server.apply((ep, e) -> e.selectTopN(ep, User.class, 2, (User u) -> u.age < 20,
                byTens, 100, "select * from t_user order by age"));
        assertEquals(List.of(10, 11), ages(ties));

        // With a null class each row is a map keyed by column label, here holding only age.
        List<Map<String, Object>> maps = server.apply((ep, e) -> e.selectTopN(ep, null, 2, (Map<String, Object> m) -> true,
                (a, b) -> Integer.compare((Integer) a.get("age"), (Integer) b.get("age")), 100, "select age from t_user"));
        assertEquals(List.of(Map.of("age", 23), Map.of("age", 22)), maps);
    }

    @Test
    void keysetPagingMovesForwardBackAndPastTheEnd() {
        Db.UserService service = new Db.UserService(server);
        // 23 rows at 5 per page make 5 pages, the last holding 3.
        PageInfo<User> page = PageInfo.of(1, 5);
        assertEquals(List.of(23, 22, 21, 20, 19), ages(service.selectPage(page, u -> true, BY_AGE).getPayload().getData()));
        assertEquals(23, page.getTotal());
        assertEquals(5, page.getPages());

        page.setPage(2);
        assertEquals(List.of(18, 17, 16, 15, 14), ages(service.selectPage(page, u -> true, BY_AGE).getPayload().getData()));
        // Pages can be visited out of order: 4 after 2, then back to 3.
        page.setPage(4);
        assertEquals(List.of(8, 7, 6, 5, 4), ages(service.selectPage(page, u -> true, BY_AGE).getPayload().getData()));
        page.setPage(3);
        assertEquals(List.of(13, 12, 11, 10, 9), ages(service.selectPage(page, u -> true, BY_AGE).getPayload().getData()));
        page.setPage(5);
        assertEquals(List.of(3, 2, 1), ages(service.selectPage(page, u -> true, BY_AGE).getPayload().getData()));
        // A page past the end returns no rows instead of failing.
        page.setPage(6);
        assertTrue(service.selectPage(page, u -> true, BY_AGE).getPayload().getData().isEmpty());

        Long id19 = service.selectOne(new User("user19", null)).getPayload().id;
        // Given the id of user19, the last row of page 1, page 2 comes out the same as after
        // moving on from page 1.
        PageInfo<User> byId = new PageInfo<>(2, 5, 1, null, null, id19, null);
        assertEquals(List.of(18, 17, 16, 15, 14), ages(service.selectPage(byId, u -> true, BY_AGE).getPayload().getData()));

        // Page 0 and page size 0 are rejected.
        assertThrows(PRException.class, () -> service.selectPage(PageInfo.of(0, 5), u -> true, BY_AGE));
        assertThrows(PRException.class, () -> service.selectPage(PageInfo.of(1, 0), u -> true, BY_AGE));
    }

    @Test
    void selectCountWithAPredicate() {
        // The even ages 2 to 22 are 11 of the 23.
        assertEquals(11, new Db.UserService(server).selectCount(u -> u.age % 2 == 0).getPayload());
    }

    /**
     * equals and hashCode over id and amount let Customer.orderSet fold equal orders.
     */
    static class Order {
        Long id;
        BigDecimal amount;

        @Override
        public boolean equals(Object o) {
            return o instanceof Order && Objects.equals(id, ((Order) o).id) && Objects.equals(amount, ((Order) o).amount);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, amount);
        }
    }

    static class Customer {
        Long id;
        String name;
        List<Order> orders;
        Set<Order> orderSet;
        Order latest;
    }

    /**
     * Dotted labels address nested fields: orders.* fills list elements, orderSet.id set elements
     * and latest.* a single Order; unknown matches no Customer field.
     */
    private static final String JOIN = "select c.id, c.name, o.id as `orders.id`, o.amount as `orders.amount`,"
            + " o.id as `orderSet.id`, o.id as `latest.id`, o.amount as `latest.amount`, 'x' as unknown"
            + " from t_customer c join t_order o on o.customer_id = c.id where c.id = ? order by o.id";

    @Test
    void joinRowsMapToNestedObjectsAndMergeFoldsThem() {
        // Without merging each join row is its own Customer, so customer 1's two orders give two
        // objects with one order each.
        List<Customer> rows = server.apply((ep, e) -> e.selectList(ep, Customer.class, false, JOIN, 1));
        assertEquals(2, rows.size());
        assertEquals(1, rows.get(0).orders.size());
        // BigDecimal equals compares scale, and decimal(10,2) brings back 1.50, so 1.5 would not
        // match.
        assertEquals(new BigDecimal("1.50"), rows.get(0).orders.get(0).amount);
        assertEquals(10L, rows.get(0).orderSet.iterator().next().id);
        assertEquals(11L, rows.get(1).latest.id);

        // Merging folds the rows of one customer into one object in first-seen order; orderSet
        // keeps two orders whose equality here rests on id alone, since amount is null.
        List<Customer> merged = server.apply((ep, e) -> e.selectList(ep, Customer.class, true, "select c.id, c.name,"
                + " o.id as `orders.id`, o.amount as `orders.amount`, o.id as `orderSet.id`"
                + " from t_customer c join t_order o on o.customer_id = c.id order by c.id, o.id"));
        assertEquals(List.of("ann", "ben", "Aa", "BB"), merged.stream().map(c -> c.name).toList());
        assertEquals(List.of(10L, 11L), merged.get(0).orders.stream().map(o -> o.id).toList());
        assertEquals(2, merged.get(0).orderSet.size());
        assertEquals(1, merged.get(1).orders.size());
        // the rows of one parent are apart, and "Aa" and "BB" have the same hashCode
        List<Customer> apart = server.apply((ep, e) -> e.selectList(ep, Customer.class, true, "select c.name, o.id as `orders.id`"
                + " from t_customer c join t_order o on o.customer_id = c.id where c.id > 2 order by o.id"));
        // Without c.id, parents are told apart by name; equal hash codes still give two customers,
        // each with its own orders in row order.
        assertEquals(List.of("Aa[30, 32]", "BB[31, 33]"), apart.stream().map(c -> c.name + c.orders.stream().map(o -> o.id).toList()).toList());
        // a column that matches a nested field by its column name alone lands in the nested object
        List<Customer> byColumnName = server.apply((ep, e) -> e.selectList(ep, Customer.class, true, "select c.id, o.id as `orders.id`, o.amount"
                + " from t_customer c join t_order o on o.customer_id = c.id where c.id = 1 order by o.id"));
        assertEquals(List.of(new BigDecimal("1.50"), new BigDecimal("2.50")), byColumnName.get(0).orders.stream().map(o -> o.amount).toList());

        // As maps, every label stays a key, the dotted ones and unknown included; the id's Java
        // type comes from the driver, so it is read as a Number.
        List<Map> maps = server.apply((ep, e) -> e.selectList(ep, Map.class, false, JOIN, 2));
        assertEquals(20L, ((Number) maps.get(0).get("orders.id")).longValue());
        assertEquals("x", maps.get(0).get("unknown"));
    }
}
