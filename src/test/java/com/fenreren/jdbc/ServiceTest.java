/*
 * Inserts one user through UserService on a reset t_user and reads it back by the id that insert
 * writes into the entity. The check covers each field, including a LocalDateTime.
 */
package com.fenreren.jdbc;

import com.fenreren.jdbc.Db.User;
import com.fenreren.jdbc.Db.UserService;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;

import static org.junit.jupiter.api.Assertions.*;

class ServiceTest {
    @Test
    void insertSetsIdAndSelectByIdReadsItBack() {
        Db.resetUsers(Db.URL);
        UserService service = new UserService(Db.pooled(Db.URL));
        User user = new User("alice", 30);
        user.email = "a@x.org";
        user.createTime = LocalDateTime.of(2024, 5, 6, 7, 8, 9);
        assertTrue(service.insert(user).isSuccess());
        // insert fills user.id, which selectById below needs.
        assertNotNull(user.id);

        User read = service.selectById(user.id).getPayload();
        assertEquals(user.id, read.id);
        assertEquals("alice", read.userName);
        assertEquals(30, read.age);
        assertEquals("a@x.org", read.email);
        assertEquals(user.createTime, read.createTime);
    }
}
