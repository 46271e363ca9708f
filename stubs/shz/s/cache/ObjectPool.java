// Stand-in for the shz library's ObjectPool, which no registry serves: a bounded pool of reusable
// objects, written from its caller JdbcServer.
package shz.s.cache;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import shz.p.PRException;

public class ObjectPool<T> {
    private final Supplier<T> create;
    private final Consumer<T> destroy;
    private final int capacity;
    private final int maxIdle;
    private final Predicate<T> valid;
    private final Deque<SoftReference<T>> idle = new ArrayDeque<>();
    // objects created and not destroyed, idle or borrowed
    private int total;

    /**
     * refType says how idle objects are held; SOFT is the only kind. valid, when given, is asked of
     * an idle object before it is handed out again, and one it refuses is destroyed.
     */
    public ObjectPool(Supplier<T> create, Consumer<T> destroy, int capacity, int maxIdle, RefType refType, Predicate<T> valid) {
        this.create = create;
        this.destroy = destroy;
        this.capacity = capacity;
        this.maxIdle = maxIdle;
        this.valid = valid;
    }

    /**
     * Borrows an idle object or creates one (waiting while capacity is reached), runs func with it
     * and gives it back.
     */
    public <R> R apply(Function<T, R> func) {
        T t = borrow();
        try {
            return func.apply(t);
        } finally {
            giveBack(t);
        }
    }

    private synchronized T borrow() {
        while (true) {
            SoftReference<T> ref = idle.pollLast();
            if (ref != null) {
                T t = ref.get();
                if (t != null && (valid == null || valid.test(t))) return t;
                --total;
                if (t != null) destroy.accept(t);
            } else if (total < capacity) {
                T t = create.get();
                ++total;
                return t;
            } else {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw PRException.of(e);
                }
            }
        }
    }

    private synchronized void giveBack(T t) {
        if (idle.size() < maxIdle) idle.addLast(new SoftReference<>(t));
        else {
            --total;
            destroy.accept(t);
        }
        notifyAll();
    }
}
