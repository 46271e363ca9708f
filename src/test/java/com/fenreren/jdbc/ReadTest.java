/*
 * Reads through UserService on MariaDB. One @BeforeAll insert fills the table, and the tests only
 * read, so they do not depend on each other's order. Each service call returns a wrapper whose
 * getPayload holds the result. Where clauses join Db.MYSQL fragments; one-argument fragments take
 * the values passed after them to Db.where, in order.
 */
package com.fenreren.jdbc;

import com.fenreren.jdbc.Db.User;
import com.fenreren.jdbc.Db.UserService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import shz.p.PRException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SQL reads on MariaDB through IServiceImpl: 23 users, user01..user23, ages 1..23 (age % 3 == 0 has an email).
 */
class ReadTest {
    /**
     * Static and shared by all tests, pooled over Db.URL.
     */
    private static final UserService service = new UserService(Db.pooled(Db.URL));

    @BeforeAll
    static void fill() {
        // The counts below assume t_user holds just these 23 rows after the reset.
        Db.resetUsers(Db.URL);
        List<User> users = new ArrayList<>();
        for (int i = 1; i <= 23; i++) {
            // %02d zero-pads the names, so name order matches age order.
            User user = new User(String.format("user%02d", i), i);
            // Ages 3, 6, …, 21 get an email: seven users.
            if (i % 3 == 0) user.email = i + "@x.org";
            users.add(user);
        }
        service.batchInsert(users);
    }

    private static List<String> names(List<User> users) {
        return users.stream().map(u -> u.userName).toList();
    }

    @Test
    void selectListByWhereWithOrderBysAndColumns() {
        // Ages 2..10 and one of three names match user03 and user05 (user20 is aged 20).
        // in("user_name", 3) takes three values.
        var where = Db.where(Db.MYSQL.between("age") + " and" + Db.MYSQL.in("user_name", 3), 2, 10, "user03", "user05", "user20");
        assertEquals(List.of("user05", "user03"), names(service.selectList(where, List.of("age desc")).getPayload()));
        assertEquals(List.of("user03", "user05"), names(service.selectList(where, List.of("user_name ASC")).getPayload()));
        // An order-by with a ";" is rejected with PRException.
        assertThrows(PRException.class, () -> service.selectList(where, List.of("age; drop table t_user")));

        // The list form reads only the named columns, so age is null.
        User only = service.selectList(List.of("user_name"), Db.where(Db.MYSQL.eq("age"), 3), null).getPayload().get(0);
        assertEquals("user03", only.userName);
        assertNull(only.age);
        // The Set form leaves the named column out: email_addr is the column behind the email
        // field.
        User without = service.selectList(Set.of("email_addr"), Db.where(Db.MYSQL.eq("age"), 3), null).getPayload().get(0);
        assertEquals(3, without.age);
        assertNull(without.email);

        // No match gives an empty list, not null.
        assertTrue(service.selectList(Db.where(Db.MYSQL.gt("age"), 100), null).getPayload().isEmpty());
    }

    @Test
    void likeFormsAndExists() {
        assertEquals(List.of("user03", "user13", "user23"), names(service.selectList(Db.where(Db.MYSQL.likeLeft("user_name"), "3"), List.of("age")).getPayload()));
        assertEquals(List.of("user20", "user21", "user22", "user23"), names(service.selectList(Db.where(Db.MYSQL.likeRight("user_name"), "user2"), List.of("age")).getPayload()));
        assertEquals(List.of("user21"), names(service.selectList(Db.where(Db.MYSQL.like("email_addr"), "1@"), null).getPayload()));
        // "r0" occurs in user01..user09, so the count is 9.
        assertEquals(9, service.selectCount(Db.where(Db.MYSQL.like("user_name", "r0"))).getPayload());
        TNP users = TNP.of().tableName("t_user");
        // The EXISTS does not refer to the outer row, so it counts all 23 while "user05" exists
        // and 0 for "nobody".
        assertEquals(23, service.selectCount(Db.where(Db.MYSQL.exists(users, Db.MYSQL.eq("user_name")), "user05")).getPayload());
        assertEquals(0, service.selectCount(Db.where(Db.MYSQL.exists(users, Db.MYSQL.eq("user_name")), "nobody")).getPayload());
    }

    @Test
    void readsByExampleValue() {
        // The non-null fields of the example act as conditions; here age 6 alone matches user06.
        User example = new User(null, 6);
        assertEquals(List.of("user06"), names(service.selectList(example).getPayload()));
        assertEquals("6@x.org", service.selectOne(example).getPayload().email);
        // Reading only user_name leaves email null.
        assertNull(service.selectOne(List.of("user_name"), example).getPayload().email);
        assertEquals(1, service.selectCount(example).getPayload());
        // No match gives a null payload rather than an exception.
        assertNull(service.selectOne(new User("nobody", null)).getPayload());
        assertEquals(0, service.selectCount(new User("nobody", null)).getPayload());
    }

    @Test
    void selectOneByIdAndCount() {
        User first = service.selectOne(Db.where(Db.MYSQL.eq("user_name"), "user01")).getPayload();
        assertEquals(1, first.age);
        assertEquals("user01", service.selectById(first.id).getPayload().userName);
        // The Set form excludes age, so it is read back as null.
        assertNull(service.selectById(Set.of("age"), first.id).getPayload().age);
        assertNull(service.selectById(-1L).getPayload());
        // Ages 14..23 give 10 rows.
        assertEquals(10, service.selectCount(Db.where(Db.MYSQL.ge("age", 14))).getPayload());
        // The values bind in order, so age < 15 and age > 5 gives ages 6..14, which is 9 rows.
        assertEquals(9, service.selectCount(Db.where(Db.MYSQL.lt("age") + " and" + Db.MYSQL.gt("age"), 15, 5)).getPayload());

        JdbcServer server = service.jdbcServer;
        // merge folds equal rows into one, so the same row read twice comes back once
        String twice = "select user_name, age from t_user where age = 1 union all select user_name, age from t_user where age = 1";
        assertEquals(2, server.apply((ep, e) -> e.<User>selectList(ep, User.class, false, twice)).size());
        // With the merge flag true, the two equal rows fold into one.
        assertEquals(1, server.apply((ep, e) -> e.<User>selectList(ep, User.class, true, twice)).size());
    }

    @Test
    void sqlPagingGivesTotalPagesAndRows() {
        var where = Db.where(Db.MYSQL.ge("age"), 1);
        PageInfo<User> page = service.selectPage(PageInfo.of(1, 10), where, List.of("age")).getPayload();
        assertEquals(23, page.getTotal());
        // 23 rows at 10 per page give 3 pages, the last one partial.
        assertEquals(3, page.getPages());
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), page.getData().stream().map(u -> u.age).toList());
        assertEquals(List.of(11, 12, 13, 14, 15, 16, 17, 18, 19, 20), service.selectPage(PageInfo.of(2, 10), where, List.of("age")).getPayload().getData().stream().map(u -> u.age).toList());
        assertEquals(List.of(21, 22, 23), service.selectPage(PageInfo.of(3, 10), where, List.of("age")).getPayload().getData().stream().map(u -> u.age).toList());
        // A page past the end has empty data.
        assertTrue(service.selectPage(PageInfo.of(4, 10), where, List.of("age")).getPayload().getData().isEmpty());

        PageInfo<User> byExample = service.selectPage(PageInfo.of(1, 10), new User("user07", null)).getPayload();
        assertEquals(1, byExample.getTotal());
        assertEquals(7, byExample.getData().get(0).age);
    }
}
