/*
 * Tests entity writes by resetting the users table before each test, writing through UserService
 * or straight through the server's executor, and reading every row back to check what was stored.
 * Each test uses its own server and service fields, and every check compares the rows in the order
 * all() returns them.
 */
package com.fenreren.jdbc;

import com.fenreren.jdbc.Db.User;
import com.fenreren.jdbc.Db.UserService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import shz.p.PRException;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Entity writes on MariaDB, through JdbcServer and IServiceImpl.
 */
class WriteTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own pooled
     * server and service.
     */
    private final JdbcServer server = Db.pooled(Db.URL);
    private final UserService service = new UserService(server);

    @BeforeEach
    void reset() {
        // Later checks such as all().isEmpty() assume the reset leaves no rows.
        Db.resetUsers(Db.URL);
    }

    private List<User> all() {
        // The tests compare lists in insertion order, so they rely on this read returning rows in
        // id order.
        return service.selectList(null, List.of("id")).getPayload();
    }

    private User user(String name, Integer age) {
        return new User(name, age);
    }

    @Test
    void insertKeepsAGivenId() {
        User user = user("bob", 1);
        user.id = 100L;
        service.insert(user);
        assertEquals(100L, user.id);
        assertEquals("bob", service.selectById(100L).getPayload().userName);
    }

    @Test
    void batchInsertCutsByBatchSizeAndCommitsEachCutWhenAsked() {
        List<String> columns = List.of("user_name", "age");
        // The last user has a null name, so its row fails. With a batch size of 2, the rows are
        // cut into {a,b}, {c,d} and {null}.
        List<User> users = Arrays.asList(user("a", 1), user("b", 2), user("c", 3), user("d", 4), user(null, 5));
        // With the flag true, each cut is committed, so the two good cuts stay even though the
        // third throws.
        assertThrows(PRException.class, () -> server.accept((ep, e) -> e.batchInsert(ep, true, columns, users, 2)));
        assertEquals(List.of("a", "b", "c", "d"), all().stream().map(u -> u.userName).toList());

        Db.resetUsers(Db.URL);
        // With the flag false, the failure leaves no rows, so all four good rows are gone as well.
        assertThrows(PRException.class, () -> server.accept((ep, e) -> e.batchInsert(ep, false, columns, users, 2)));
        assertTrue(all().isEmpty());
    }

    @Test
    void batchInsertWithoutColumnsWritesEachRowsNonBlankFields() {
        User withEmail = user("a", null);
        withEmail.email = "a@x.org";
        // With no column list, each row writes only its own non-blank fields: row a writes email
        // and leaves age out, while rows b and c write age.
        service.batchInsert(List.of(withEmail, user("b", 2), user("c", 3)), 2);
        List<User> users = all();
        assertEquals(3, users.size());
        assertEquals("a@x.org", users.get(0).email);
        assertNull(users.get(0).age);
        assertEquals(2, users.get(1).age);
    }

    @Test
    void updateByIdWritesNonBlankFieldsAndRefusesAValueWithoutId() {
        User user = user("a", 1);
        user.email = "a@x.org";
        service.insert(user);
        // Only age is non-blank here, so the update must leave the stored name and email as they
        // are.
        User change = new User(null, 2);
        change.id = user.id;
        assertTrue(service.updateById(change).isSuccess());
        User read = service.selectById(user.id).getPayload();
        assertEquals("a", read.userName);
        assertEquals(2, read.age);
        assertEquals("a@x.org", read.email);

        change.id = 999L;
        // An id that matches no row gives a failed response, not an exception. A value with no id
        // throws instead.
        assertFalse(service.updateById(change).isSuccess());
        assertThrows(PRException.class, () -> service.updateById(user("x", 1)));
    }

    @Test
    void batchUpdateByIdWithAndWithoutColumns() {
        service.batchInsert(List.of(user("a", 1), user("b", 2)));
        List<User> users = all();
        users.forEach(u -> {
            u.userName = u.userName + "2";
            // A null age is blank, so the update without columns leaves the stored ages 1 and 2
            // unchanged.
            u.age = null;
        });
        service.batchUpdateById(users);
        assertEquals(List.of("a2:1", "b2:2"), all().stream().map(u -> u.userName + ":" + u.age).toList());

        // An explicit column list writes age even when it is null, one row per batch.
        server.accept((ep, e) -> e.batchUpdateById(ep, true, List.of("age"), users, 1));
        assertEquals(List.of("a2:null", "b2:null"), all().stream().map(u -> u.userName + ":" + u.age).toList());
    }

    @Test
    void insertOrUpdateUpdatesAnExistingIdAndInsertsTheRest() {
        User a = user("a", 1);
        service.insert(a);
        a.userName = "a2";
        User unknownId = user("u", 5);
        unknownId.id = 50L;
        // The insert above filled in a's id, so this call updates that row. Id 50 matches no row,
        // so the next call inserts it and keeps 50 as its id.
        service.insertOrUpdate(a);
        service.insertOrUpdate(unknownId);
        assertEquals(List.of("a2", "u"), all().stream().map(u -> u.userName).toList());

        a.userName = "a3";
        unknownId.userName = "u2";
        // Two of these values match existing ids and are updated; b has no id and is inserted,
        // which makes three rows.
        service.batchInsertOrUpdate(List.of(a, user("b", 2), unknownId));
        assertEquals(List.of(a.id + ":a3", "50:u2"), all().stream().filter(u -> u.id.equals(a.id) || u.id == 50L).map(u -> u.id + ":" + u.userName).toList());
        assertEquals(3, all().size());
    }

    @Test
    void deletesByIdAndByWhere() {
        service.batchInsert(List.of(user("a", 1), user("b", 2), user("c", 3), user("d", 4)));
        List<User> users = all();
        assertTrue(service.deleteById(users.get(0).id).isSuccess());
        // Deleting an id a second time fails because the row is already gone.
        assertFalse(service.deleteById(users.get(0).id).isSuccess());
        service.batchDeleteById(List.of(users.get(1).id, users.get(2).id));
        assertEquals(List.of("d"), all().stream().map(u -> u.userName).toList());
        service.delete(Db.where(Db.MYSQL.eq("user_name"), "d"));
        assertTrue(all().isEmpty());
    }

    @Test
    void updatesByWhere() {
        User a = user("a", 1);
        a.email = "a@x.org";
        service.batchInsert(List.of(a, user("b", 2), user("c", 3)));
        User change = user("z", 9);
        // Only age is written, so the name "z" is ignored. Rows a (age 1) and b (age 2) match age
        // <= 2 and become 9, while c keeps 3.
        service.update(List.of("age"), change, Db.where(Db.MYSQL.le("age"), 2));
        assertEquals(List.of("a:9", "b:9", "c:3"), all().stream().map(u -> u.userName + ":" + u.age).toList());

        // The name stays "a", although user_name is in this set, and the email becomes null,
        // although email is not. So the test treats a Set as the columns to leave out.
        service.update(Set.of("id", "user_name", "create_time"), change, Db.where(Db.MYSQL.eq("user_name"), "a"));
        User read = service.selectOne(Db.where(Db.MYSQL.eq("user_name"), "a")).getPayload();
        assertNull(read.email);

        // With no condition, every row takes the non-blank name and keeps its age, because the
        // null age is skipped.
        service.update(user("same", null));
        assertEquals(List.of("same:9", "same:9", "same:3"), all().stream().map(u -> u.userName + ":" + u.age).toList());
    }
}
