package com.fenreren.jdbc;

import com.fenreren.jdbc.db.DBHelp;
import com.fenreren.jdbc.model.Table;
import com.fenreren.jdbc.sql.WhereWrapper;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.sql.DataSource;

import shz.AccessibleHelp;
import shz.FileHelp;
import shz.Help;
import shz.IOHelp;
import shz.ToList;
import shz.ToMap;
import shz.p.PRException;
import shz.p.Validator;
import shz.s.cache.ObjectPool;
import shz.s.cache.RefType;
import shz.s.tuple.Tuple2;

public class JdbcServer {
    protected JdbcExecutor executor;
    protected DataSource dataSource;
    protected final ThreadLocal<EP> threadLocal;
    protected ObjectPool<EP> pool;
    // In pooled mode, the wrapper the current thread has borrowed for the call it is in.
    private final ThreadLocal<EP> borrowed = new ThreadLocal<>();

    protected JdbcServer(JdbcExecutor executor, DataSource dataSource) {
        this.executor = executor;
        this.dataSource = dataSource;
        // Each thread lazily takes its own connection from the data source. A failure surfaces as
        // a wrapped exception on the first get.
        threadLocal = ThreadLocal.withInitial(() -> {
            try {
                return new EP(this.dataSource.getConnection());
            }
            catch (SQLException e) {
                throw PRException.of(e);
            }
        });
    }

    protected JdbcServer(JdbcExecutor executor, String url, Properties prop, int capacity, int maxIdle) {
        this.executor = executor;
        threadLocal = null;
        setPool(url, prop, capacity, maxIdle);
    }

    public final void setPool(String url, Properties prop, int capacity, int maxIdle) {
        pool = getPool(() -> DriverManager.getConnection(url, prop), capacity, maxIdle);
    }

    private ObjectPool<EP> getPool(Callable<Connection> conn, int capacity, int maxIdle) {
        // Each pooled wrapper opens a connection of its own when the pool creates it; a failure to
        // open surfaces on that call. Destroying a wrapper closes only its own connection.
        return new ObjectPool<>(() -> {
            try {
                return new EP(conn.call());
            }
            catch (Exception e) {
                throw PRException.of(e);
            }
        }, ep -> {
            if (ep.conn != null) {
                try {
                    ep.conn.close();
                }
                catch (SQLException ignored) {
                }
            }
        }, capacity, maxIdle, RefType.SOFT, null);
    }

    protected JdbcServer(JdbcExecutor executor, String driverClassName, String url, String username, String password, int capacity, int maxIdle) {
        this.executor = executor;
        threadLocal = null;
        setPool(driverClassName, url, username, password, capacity, maxIdle);
    }

    public final void setPool(String driverClassName, String url, String username, String password, int capacity, int maxIdle) {
        try {
            Class.forName(driverClassName);
        }
        catch (ClassNotFoundException e) {
            throw PRException.of(e);
        }
        pool = getPool(() -> DriverManager.getConnection(url, username, password), capacity, maxIdle);
    }

    public final JdbcExecutor getExecutor() {
        return executor;
    }

    public final void setExecutor(JdbcExecutor executor) {
        this.executor = executor;
    }

    public final DataSource getDataSource() {
        return dataSource;
    }

    public final void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static JdbcServer of(JdbcExecutor executor, DataSource dataSource) {
        return new JdbcServer(executor, dataSource);
    }

    public static JdbcServer of(DataSource dataSource) {
        return of(DBHelp.getDefaultJdbcExecutor(), dataSource);
    }

    public static JdbcServer of(JdbcExecutor executor, String url, Properties prop, int capacity, int maxIdle) {
        return new JdbcServer(executor, url, prop, capacity, maxIdle);
    }

    public static JdbcServer of(JdbcExecutor executor, String url, Properties prop) {
        // Defaults: capacity 2000 and maxIdle 64.
        return of(executor, url, prop, 2_000, 64);
    }

    public static JdbcServer of(String url, Properties prop) {
        return of(DBHelp.getDefaultJdbcExecutor(url), url, prop);
    }

    public static JdbcServer of(JdbcExecutor executor, String driverClassName, String url, String username, String password, int capacity, int maxIdle) {
        return new JdbcServer(executor, driverClassName, url, username, password, capacity, maxIdle);
    }

    public static JdbcServer of(JdbcExecutor executor, String driverClassName, String url, String username, String password) {
        return of(executor, driverClassName, url, username, password, 2_000, 64);
    }

    public static JdbcServer of(String driverClassName, String url, String username, String password) {
        return of(DBHelp.getDefaultJdbcExecutor(url), driverClassName, url, username, password);
    }

    /**
     * Runs func with a connection wrapper and this server's executor. In pooled mode, each thread
     * borrows a wrapper with a connection of its own, and close commits pending work when
     * autocommit is off. In thread-local mode, close is passed to the
     * executor's close and also drops the thread's wrapper, so the next call on this thread opens
     * a new connection. Any failure goes through catchThrow first and is rethrown wrapped.
     */
    public final <T> T apply(BiFunction<EP, JdbcExecutor, T> func, boolean close) {
        if (threadLocal == null) {
            Function<EP, T> call = ep -> {
                try {
                    return func.apply(ep, executor);
                }
                catch (Throwable t) {
                    executor.catchThrow(ep);
                    throw PRException.of(t);
                }
                finally {
                    if (close) try {
                        if (!ep.conn.getAutoCommit()) ep.conn.commit();
                    }
                    catch (SQLException ex) {
                        throw PRException.of(ex);
                    }
                }
            };
            // A call made inside another call on this thread runs on the wrapper it already holds.
            EP held = borrowed.get();
            return held != null ? call.apply(held) : pool.apply(ep -> {
                borrowed.set(ep);
                try {
                    return call.apply(ep);
                }
                finally {
                    borrowed.remove();
                }
            });
        }
        else {
            var ep = threadLocal.get();
            try {
                return func.apply(ep, executor);
            }
            catch (Throwable t) {
                executor.catchThrow(ep);
                throw PRException.of(t);
            }
            finally {
                ep.close = close;
                // dropped first, so that a failed commit in close does not leave its closed connection to the next call
                if (close) threadLocal.remove();
                executor.close(null, null, ep);
            }
        }
    }

    public final <T> T apply(BiFunction<EP, JdbcExecutor, T> func) {
        return apply(func, true);
    }

    public final void accept(BiConsumer<EP, JdbcExecutor> consumer, boolean close) {
        apply((t, u) -> {
            consumer.accept(t, u);
            return null;
        }, close);
    }

    public final void accept(BiConsumer<EP, JdbcExecutor> consumer) {
        accept(consumer, true);
    }

    /**
     * Streams the rows of sql from this server to the consumer, running on the "to" server's
     * connection, in lists of at most fetchSize. Rows rejected by filter are dropped before they
     * are queued. The producer and consumer share one latch, which either side replaces on each
     * wait.
     */
    public final <T> void consumer(JdbcServer to, boolean close, Consumer<List<T>> consumer, Class<? extends T> cls, int limit, Predicate<T> filter, int fetchSize, String sql, Object... params) {
        // Permits is twice fetchSize, so the producer may run up to two batches ahead. Example:
        // fetchSize 2000 gives permits 4000. A non-positive fetchSize, or one at or above half of
        // Integer.MAX_VALUE, removes the bound; doubling that large a value would overflow.
        int permits = fetchSize > 0 && fetchSize < Integer.MAX_VALUE >> 1 ? fetchSize << 1 : Integer.MAX_VALUE;
        Queue<T> queue = new ConcurrentLinkedQueue<>();
        AtomicReference<CountDownLatch> latch = new AtomicReference<>();
        AtomicBoolean waitFrom = new AtomicBoolean();
        AtomicBoolean waitTo = new AtomicBoolean();
        AtomicBoolean stop = new AtomicBoolean();
        // The producer reads on a pool thread with its own connection, which is committed (and in
        // thread-local mode closed) when reading ends. Once the consumer side fails, the producer
        // stops reading by throwing, and its connection is released the same way.
        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> accept((ep, e) -> {
            e.consumer(ep, cls, limit, t -> {
                if (stop.get()) throw new CancellationException();
                if (filter != null && !filter.test(t)) return;
                queue.offer(t);
                // Once the queue reaches half of permits (2000 of 4000), a waiting consumer is
                // woken so that it starts draining before the producer stalls.
                if (waitTo.get() && queue.size() >= permits >>> 1) latch.get().countDown();
                while (queue.size() >= permits && !stop.get()) wait0(latch, waitFrom, waitTo);
            }, fetchSize, sql, params);
            // The consumer may be waiting on an empty queue when reading finishes, so it is
            // released here. Otherwise it would only notice the end of the future after some other
            // wake-up.
            if (waitTo.get()) latch.get().countDown();
        }));
        //先等待生产者填充队列
        wait0(latch, waitTo, waitFrom);
        try {
            to.accept((ep, e) -> {
                List<T> values = new LinkedList<>();
                while (!future.isDone() && !future.isCancelled()) {
                    // Mirrors the producer check. Once the queue falls to half of permits, a producer
                    // blocked on a full queue is released.
                    if (waitFrom.get() && queue.size() <= permits >>> 1) latch.get().countDown();
                    while (queue.size() > 0 && values.size() < fetchSize) {
                        values.add(queue.remove());
                    }
                    if (values.size() > 0) {
                        consumer.accept(values);
                        values.clear();
                    }
                    else {
                        wait0(latch, waitTo, waitFrom);
                    }
                }
                while (queue.size() > 0) values.add(queue.remove());
                if (values.size() > 0) consumer.accept(values);
                // A failure of the producer, such as a bad query, is thrown here rather than lost.
                future.join();
            }, close);
        }
        finally {
            stop.set(true);
        }
    }

    /**
     * Counts down the current latch first if the other side is marked as waiting. Then it installs a
     * fresh single-count latch and waits on it, with the wait flag set only for the duration of the
     * await. The other side may check the flag just before it is set and so miss it, which would
     * leave both sides asleep; the wait therefore lasts at most 100 milliseconds. Interruption is
     * absorbed with a short pause, so callers re-check their loop condition and never see the
     * exception.
     */
    private void wait0(AtomicReference<CountDownLatch> latch, AtomicBoolean wait, AtomicBoolean down) {
        if (down.get()) latch.get().countDown();
        latch.set(new CountDownLatch(1));
        try {
            wait.set(true);
            latch.get().await(100, TimeUnit.MILLISECONDS);
            wait.set(false);
        }
        catch (InterruptedException e) {
            try {
                TimeUnit.MICROSECONDS.sleep(500);
            }
            catch (InterruptedException ex) {
            }
        }
    }

    public final <T> void consumer(JdbcServer to, boolean close, Consumer<List<T>> consumer, Class<? extends T> cls, int limit, Predicate<T> filter, int fetchSize, TNP tnp, List<String> columns, WhereWrapper where, List<String> orderBys) {
        var tuple2 = executor.selectSql(tnp, columns, where, orderBys);
        consumer(to, close, consumer, cls, limit, filter, fetchSize, tuple2._1, tuple2._2);
    }

    public final <T> void consumer(JdbcServer to, boolean close, Consumer<List<T>> consumer, Class<? extends T> cls, int limit, Predicate<T> filter, int fetchSize, Class<?> fromCls, List<String> columns, WhereWrapper where, List<String> orderBys) {
        consumer(to, close, consumer, cls, limit, filter, fetchSize, executor.tnp(fromCls), columns, where, orderBys);
    }

    public final <T> void copyTo(JdbcServer to, boolean close, boolean commit, Class<? extends T> cls, int limit, Predicate<T> filter, int fetchSize, String sql, Object... params) {
        // Each batch is inserted through the target with close set to false, so the target
        // connection stays open between batches. Only the outer consumer call decides whether to
        // close it.
        consumer(to, close, values -> {//这里不关闭to
            to.accept((ep, e) -> e.batchInsert(ep, commit, to.executor.columns(cls), values, 0), false);
        }, cls, limit, filter, fetchSize, sql, params);
    }

    public final <T> void copyTo(JdbcServer to, boolean close, boolean commit, Class<? extends T> cls, int limit, Predicate<T> filter, int fetchSize, TNP tnp, List<String> columns, WhereWrapper where, List<String> orderBys) {
        var tuple2 = executor.selectSql(tnp, columns, where, orderBys);
        copyTo(to, close, commit, cls, limit, filter, fetchSize, tuple2._1, tuple2._2);
    }

    public final <T> void copyTo(JdbcServer to, boolean close, boolean commit, Class<? extends T> cls, int limit, Predicate<T> filter, int fetchSize, TNP tnp) {
        copyTo(to, close, commit, cls, limit, filter, fetchSize, tnp, null, null, null);
    }

    public final <T> void copyTo(JdbcServer to, boolean close, boolean commit, Class<? extends T> cls, Predicate<T> filter, TNP tnp) {
        copyTo(to, close, commit, cls, 0, filter, 2_000, tnp, null, null, null);
    }

    public final <T> void copyTo(JdbcServer to, boolean close, boolean commit, Class<? extends T> cls, int limit, Predicate<T> filter, int fetchSize, Class<?> fromCls, List<String> columns, WhereWrapper where, List<String> orderBys) {
        copyTo(to, close, commit, cls, limit, filter, fetchSize, executor.tnp(fromCls), columns, where, orderBys);
    }

    public final <T> void copyTo(JdbcServer to, boolean close, boolean commit, Class<? extends T> cls, int limit, Predicate<T> filter, int fetchSize, Class<?> fromCls) {
        copyTo(to, close, commit, cls, limit, filter, fetchSize, executor.tnp(fromCls), null, null, null);
    }

    public final <T> void copyTo(JdbcServer to, boolean close, boolean commit, Class<? extends T> cls, Predicate<T> filter, Class<?> fromCls) {
        copyTo(to, close, commit, cls, 0, filter, 2_000, executor.tnp(fromCls), null, null, null);
    }

    public final <T> void updateById(boolean close, Class<? extends T> cls, Predicate<T> update, int fetchSize, List<String> columns, String sql, Object... params) {
        consumer(this, close, values -> {
            // With this server as both source and target, updates run on the consumer-side
            // connection, and only rows that pass the update predicate are written. The predicate
            // can also modify a row before it is kept.
            accept((ep, e) -> e.batchUpdateById(ep, close, columns, values, 0), false);
        }, cls, 0, update, fetchSize, sql, params);
    }

    public final <T> void updateById(boolean close, Class<? extends T> cls, Predicate<T> update, int fetchSize, List<String> columns, WhereWrapper where) {
        Tuple2<String, Object[]> tuple2 = executor.selectSql(executor.tnp(cls), executor.columns(cls), where, null);
        updateById(close, cls, update, fetchSize, columns, tuple2._1, tuple2._2);
    }

    public final <T> void updateById(boolean close, Class<? extends T> cls, Predicate<T> update, int fetchSize, Set<String> excludes, WhereWrapper where) {
        List<String> columns = executor.columns(cls);
        Tuple2<String, Object[]> tuple2 = executor.selectSql(executor.tnp(cls), columns, where, null);
        // Excluded columns are removed only after the select SQL is built. The row is still read
        // in full, but those columns are left out of the update.
        columns.removeAll(excludes);
        updateById(close, cls, update, fetchSize, columns, tuple2._1, tuple2._2);
    }

    public final <T> void updateById(boolean close, Class<? extends T> cls, Predicate<T> update, int fetchSize, WhereWrapper where) {
        List<String> columns = executor.columns(cls);
        Tuple2<String, Object[]> tuple2 = executor.selectSql(executor.tnp(cls), columns, where, null);
        updateById(close, cls, update, fetchSize, columns, tuple2._1, tuple2._2);
    }

    public final <T> void updateById(boolean close, Class<? extends T> cls, Predicate<T> update) {
        updateById(close, cls, update, 2_000, null);
    }

    public final <T> void updateNonBlankById(boolean close, Class<? extends T> cls, Predicate<T> update, int fetchSize, WhereWrapper where) {
        Tuple2<String, Object[]> tuple2 = executor.selectSql(executor.tnp(cls), executor.columns(cls), where, null);
        consumer(this, close, values -> {
            accept((ep, e) -> e.batchUpdateById(ep, close, values, 0), false);
        }, cls, 0, update, fetchSize, tuple2._1, tuple2._2);
    }

    public final <T> void updateNonBlankById(boolean close, Class<? extends T> cls, Predicate<T> update) {
        updateNonBlankById(close, cls, update, 2_000, null);
    }

    public final <T> void deleteById(boolean close, Class<? extends T> cls, Predicate<T> filter, int fetchSize, String sql, Object... params) {
        consumer(this, close, values -> {
            accept((ep, e) -> {
                var field = e.idField(cls);
                // A class without an id field makes every batch a no-op.
                if (field == null) return;
                e.batchDeleteById(ep, close, cls, ToList.collect(values.stream().map(v -> AccessibleHelp.getField(field, v))), 0);
            }, false);
        }, cls, 0, filter, fetchSize, sql, params);
    }

    public final <T> void deleteById(boolean close, Class<? extends T> cls, Predicate<T> filter, int fetchSize, List<String> columns, WhereWrapper where) {
        Tuple2<String, Object[]> tuple2 = executor.selectSql(executor.tnp(cls), columns, where, null);
        deleteById(close, cls, filter, fetchSize, tuple2._1, tuple2._2);
    }

    public final <T> void deleteById(boolean close, Class<? extends T> cls, Predicate<T> filter, int fetchSize, Set<String> excludes, WhereWrapper where) {
        deleteById(close, cls, filter, fetchSize, executor.columns(cls, excludes), where);
    }

    public final <T> void deleteById(boolean close, Class<? extends T> cls, Predicate<T> filter, int fetchSize, WhereWrapper where) {
        deleteById(close, cls, filter, fetchSize, executor.columns(cls), where);
    }

    public final <T> void deleteById(boolean close, Class<? extends T> cls, Predicate<T> filter) {
        deleteById(close, cls, filter, 2_000, executor.columns(cls), null);
    }

    public static final class MatchInfo {
        private final String tag;
        private final List<String> data;
        private final int len;
        /**
         * Tracks, per table and per column, which entries of data have already matched. A value is
         * matched at most once per column. The info completes when every entry has matched in some
         * column of one table, and that table's entry is then discarded.
         */
        private final Map<String/*tableName*/, Map<String/*columnName*/, boolean[]>> booksMap;
        // len once the info has completed in some table, else 0
        private final AtomicInteger completedCount;
        private final String uuid;

        public MatchInfo(String tag, List<String> data) {
            this.tag = tag;
            this.data = data;
            this.len = data.size();
            booksMap = ToMap.get(Runtime.getRuntime().availableProcessors() << 1).build();
            completedCount = new AtomicInteger();
            uuid = Help.uuid();
        }

        /**
         * Marks the first entry unmatched in this column that equals columnValue under matchFunc,
         * where a null result counts as no match. When every entry has then matched in some column
         * of the table, the info completes once only, and bookFunc decides whether this completion
         * is reported and counted against limit.
         */
        private void match(String tableName, String columnName, Object columnValue, AtomicInteger limit, Function<String, Boolean> bookFunc, BiFunction<Object/*数据库取出的数据*/, Object/*原数据*/, Boolean> matchFunc, Consumer<String> result) {
            if (completedCount.get() >= len) return;
            var books = booksMap.get(tableName);
            if (books == null) return;
            var book = books.computeIfAbsent(columnName, v -> new boolean[len]);
            for (int i = 0; i < len; i++) {
                if (book[i]) continue;
                Boolean m = matchFunc.apply(columnValue, data.get(i));
                if (m != null && m) {
                    book[i] = true;
                    if (IntStream.range(0, len).allMatch(j -> books.values().stream().anyMatch(b -> b[j])) && completedCount.getAndSet(len) < len) {
                        var flag = bookFunc.apply(uuid);
                        if (flag != null && flag) {
                            limit.decrementAndGet();
                            result.accept('[' + tag + "],tableName=" + tableName + ",columnName=" + columnName);
                        }
                        booksMap.remove(tableName);
                    }
                    return;
                }
            }
        }

        public static List<MatchInfo> fromInputStream(InputStream is) {
            byte[] bytes = IOHelp.read(is);
            if (bytes.length == 0) return Collections.emptyList();
            // Splits on either line-ending character, so CRLF input produces empty lines.
            // fromString discards those because they contain no space.
            return ToList.collect(Arrays.stream(new String(bytes).split("\n|\r"))
                                 .map(MatchInfo::fromString).filter(Objects::nonNull)
            );
        }

        /**
         * Two line formats are accepted. If the line starts with a space, the rest is split on
         * runs of digits. Otherwise the text before the first space, extended up to the next
         * occurrence of the line's first character, is used as the separator regex. The first
         * field becomes the tag and the rest become the data, and fewer than two fields yields
         * null, as does a line that fits neither format, so it is skipped.
         */
        private static MatchInfo fromString(String s) {
            int idx = s.indexOf(" ");
            if (idx == -1) return null;
            String[] data;
            if (idx == 0) {
                ++idx;
                while (idx < s.length() && Character.isWhitespace(s.charAt(idx))) {
                    ++idx;
                }
                data = s.substring(idx).split("\\d+");
            }
            else {
                char c = s.charAt(0);
                StringBuilder sb = new StringBuilder().append(s, 0, idx);
                while (true) {
                    ++idx;
                    // no second separator after the space: not a line of this format
                    if (idx == s.length()) return null;
                    if (s.charAt(idx) == c) {
                        break;
                    }
                    sb.append(s.charAt(idx - 1));
                }
                data = s.substring(idx + 1).split(sb.toString());
            }
            if (data.length < 2) return null;
            if (data.length == 2) {
                return new MatchInfo(data[0], Collections.singletonList(data[1]));
            }
            return new MatchInfo(data[0], ToList.collect(Arrays.stream(data).skip(1)));
        }

        public static List<MatchInfo> fromFile(File file) {
            List<String> strings = new LinkedList<>();
            FileHelp.readString(file.getAbsolutePath(), strings);
            if (strings.isEmpty()) return Collections.emptyList();
            return ToList.collect(strings.stream().map(MatchInfo::fromString).filter(Objects::nonNull));
        }
    }

    public final void match(List<TNP> tnps, int fetchSize, int maxRow, Function<String/*tableName*/, Boolean> bookFunc, BiFunction<Object/*数据库取出的数据*/, Object/*原数据*/, Boolean> matchFunc, List<MatchInfo> matchInfoList, Consumer<String> result, Consumer<String> process, ExecutorService es) {
        if (Validator.isAnyEmpty(tnps, matchInfoList)) return;
        accept((ep, e) -> {
            AtomicInteger limit = new AtomicInteger(matchInfoList.size());
            // Placeholders, in order: the table name, elapsed milliseconds, remaining tables, and
            // remaining unmatched infos.
            String format = process == null ? null : "tableName:%s已查询完成,耗时:%d毫秒,剩余表数:%d/" + tnps.size() + ",剩余匹配数:%d/" + matchInfoList.size();
            long startTime = System.currentTimeMillis();
            if (es == null) {
                int unCompleted = tnps.size();
                for (TNP tnp : tnps) {
                    if (limit.get() <= 0) break;
                    long l = System.currentTimeMillis();
                    match0(ep, e, tnp, fetchSize, maxRow, limit, bookFunc, matchFunc, matchInfoList, result);
                    if (process != null)
                        process.accept(String.format(format, tnp.tableName, System.currentTimeMillis() - l, --unCompleted, limit.get()));
                }
            }
            else {
                AtomicInteger unCompleted = new AtomicInteger(tnps.size());
                // The latch is released by the first task that sees all tables done or limit
                // exhausted, or by the first failing task, whose failure match then throws.
                // Remaining tasks are then interrupted through shutdownNow, which also shuts down
                // the caller's executor, including the common pool in the short overloads.
                CountDownLatch latch = new CountDownLatch(1);
                AtomicReference<Throwable> error = new AtomicReference<>();
                for (TNP tnp : tnps) {
                    if (limit.get() <= 0) {
                        if (latch.getCount() == 1) latch.countDown();
                        break;
                    }
                    es.execute(() -> {
                        long l = System.currentTimeMillis();
                        try {
                            // Each table runs through its own accept call, so in thread-local mode
                            // every worker thread uses its own connection.
                            accept((ep0, e0) -> match0(ep0, e0, tnp, fetchSize, maxRow, limit, bookFunc, matchFunc, matchInfoList, result));
                            // counted whether or not process messages are asked for, as the latch waits on it
                            int left = unCompleted.decrementAndGet();
                            if (process != null)
                                process.accept(String.format(format, tnp.tableName, System.currentTimeMillis() - l, left, limit.get()));
                            if (limit.get() <= 0 || left <= 0) {
                                if (latch.getCount() == 1) latch.countDown();
                                if (!es.isShutdown()) es.shutdownNow();
                            }
                        }
                        catch (Throwable t) {
                            if (latch.getCount() == 1 && error.compareAndSet(null, t)) latch.countDown();
                            es.shutdownNow();
                            throw PRException.of(t);
                        }
                    });
                }
                try {
                    latch.await();
                }
                catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw PRException.of(ex);
                }
                if (error.get() != null) throw PRException.of(error.get());
            }
            if (process != null) process.accept("总耗时:" + (System.currentTimeMillis() - startTime) + "毫秒");
            // Lists at most limit unmatched infos, which is the number still outstanding.
            if (limit.get() > 0) {
                result.accept("\n\n");
                result.accept("未匹配信息:");
                matchInfoList.stream().filter(o -> o.completedCount.get() < o.len).limit(limit.get()).forEach(o -> result.accept('[' + o.tag + "],data=" + String.join(",", o.data)));
            }
        });
    }

    private void match0(EP ep, JdbcExecutor e, TNP tnp, int fetchSize, int maxRow, AtomicInteger limit, Function<String/*tableName*/, Boolean> bookFunc, BiFunction<Object/*数据库取出的数据*/, Object/*原数据*/, Boolean> matchFunc, List<MatchInfo> matchInfoList, Consumer<String> result) {
        AtomicInteger cur = new AtomicInteger();
        e.consumer(ep, tnp, limit.get(), map -> {
            cur.incrementAndGet();
            int old = limit.get();
            for (MatchInfo matchInfo : matchInfoList) {
                if (matchInfo.completedCount.get() >= matchInfo.len) continue;
                matchInfo.booksMap.computeIfAbsent(tnp.tableName, v -> ToMap.get(map.size()).build());
                for (Map.Entry<String, Object> kv : map.entrySet()) {
                    matchInfo.match(tnp.tableName, kv.getKey(), kv.getValue(), limit, bookFunc, matchFunc, result);
                    if (matchInfo.completedCount.get() >= matchInfo.len) break;
                }
                if (limit.get() <= 0) break;
            }
            // The value returned to the executor's consumer is the number of infos completed by
            // this row. Once maxRow rows have been read, the old limit is returned instead, which
            // presumably lets the executor end the scan of this table.
            return cur.get() >= maxRow ? old : old - limit.get();
        }, fetchSize, null, null);
        // Partial matches never carry over between tables. An info only completes when all of its
        // data is found within a single table.
        for (MatchInfo matchInfo : matchInfoList) {
            matchInfo.booksMap.remove(tnp.tableName);
        }
    }

    public final void match(List<TNP> tnps, List<MatchInfo> matchInfoList, Consumer<String> result, Consumer<String> process) {
        match(tnps, 2_000, Integer.MAX_VALUE, s -> Boolean.TRUE, Objects::equals, matchInfoList, result, process, ForkJoinPool.commonPool());
    }

    public final void match(String catalog, String schemaPattern, String tableNamePattern, String[] types, int fetchSize, int maxRow, Function<String/*tableName*/, Boolean> bookFunc, BiFunction<Object/*数据库取出的数据*/, Object/*原数据*/, Boolean> matchFunc, List<MatchInfo> matchInfoList, Consumer<String> result, Consumer<String> process, ExecutorService es) {
        Validator.requireNonAnyNull(bookFunc, matchFunc, result);
        if (Validator.isEmpty(matchInfoList)) return;
        accept((ep, e) -> {
            List<Table> tables = e.getTables(ep, catalog, schemaPattern, tableNamePattern, types);
            if (tables.isEmpty()) return;
            match(ToList.collect(tables.stream().map(o -> TNP.of().tableSchem(o.getTableSchem()).tableName(o.getTableName()))), fetchSize, maxRow, bookFunc, matchFunc, matchInfoList, result, process, es);
        });
    }

    public final void match(String schemaPattern, String tableNamePattern, int fetchSize, List<MatchInfo> matchInfoList, Consumer<String> result, Consumer<String> process) {
        match(null, schemaPattern, tableNamePattern, null, fetchSize, Integer.MAX_VALUE, s -> Boolean.TRUE, Objects::equals, matchInfoList, result, process, ForkJoinPool.commonPool());
    }
}
