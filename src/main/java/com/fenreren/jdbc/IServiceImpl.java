/*
 * Implements IService by handing almost every call to a JdbcServer as a lambda over (ep, je),
 * either through apply, which returns a value, or through accept, which returns nothing. The
 * entity class is resolved once in the constructor from the subclass's type argument and passed
 * wherever no entity instance is available to carry the type. Insert, updateById(T) and deleteById
 * build their Response from whether exactly one row was affected. The other writes discard any
 * count and answer Response.ok() whenever no exception escapes. Reads pass whatever the executor
 * returned, including null, straight to Response.ok.
 */
package com.fenreren.jdbc;

import com.fenreren.jdbc.sql.WhereWrapper;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import shz.AccessibleHelp;
import shz.p.Response;

public class IServiceImpl<T> implements IService<T> {
	/**
	 * Protected so that subclasses can reach the server directly for operations this class does
	 * not wrap.
	 */
	protected final JdbcServer jdbcServer;
	/**
	 * Entity class used for calls that carry no T instance, such as deletes, where-based selects
	 * and predicate scans.
	 */
	private final Class<T> tCls;

	/**
	 * The constructor is protected, so a service is created through a subclass, and that subclass
	 * determines T.
	 */
	protected IServiceImpl(JdbcServer jdbcServer) {
		this.jdbcServer = jdbcServer;
		// Looked up through getClass() against IServiceImpl's type variable "T", so the result
		// depends on the concrete runtime subclass rather than on any argument.
		tCls = AccessibleHelp.getParameterizedType(getClass(),
				IServiceImpl.class, "T");
	}

	@Override
	public final Response<Void> insert(T value) {
		// Methods that take an entity value do not pass tCls, because the executor is given the
		// value itself.
		Integer i = jdbcServer
				.apply((ep, je) -> je.insert(ep, value));
		// The null check avoids unboxing a null result; a count of 0, 2 or null all yield
		// Response.of(false), and only exactly 1 yields success.
		return Response.of(i != null && i == 1);
	}

	@Override
	public final Response<Void> batchInsert(Collection<T> values, int batchSize) {
		// Any count produced by the executor is not captured here, so success only means the batch
		// ran without throwing.
		jdbcServer
				.accept((ep, je) -> je.batchInsert(ep, true, values, batchSize));
		return Response.ok();
	}

	@Override
	public final Response<Void> updateById(T value) {
		Integer i = jdbcServer
				.apply((ep, je) -> je.updateById(ep, value));
		// Same rule as insert: the response reports success only for exactly one updated row.
		return Response.of(i != null && i == 1);
	}

	@Override
	public final Response<Void> batchUpdateById(Collection<T> values, int batchSize) {
		jdbcServer.accept(
				(ep, je) -> je.batchUpdateById(ep, true, values, batchSize));
		return Response.ok();
	}

	@Override
	public final Response<Void> updateById(List<String> columns, Predicate<T> update, int batchSize,
			WhereWrapper where) {
		// This goes to JdbcServer.updateById directly rather than through accept, passing tCls
		// because there is no instance to infer the type from.
		jdbcServer.updateById(true, tCls, update, batchSize, columns, where);
		return Response.ok();
	}

	@Override
	public final Response<Void> updateById(Set<String> excludes, Predicate<T> update, int batchSize,
			WhereWrapper where) {
		jdbcServer.updateById(true, tCls, update, batchSize, excludes, where);
		return Response.ok();
	}

	@Override
	public final Response<Void> updateById(Predicate<T> update, int batchSize,
			WhereWrapper where) {
		// This overload is the same as the two above but passes no column argument.
		jdbcServer.updateById(true, tCls, update, batchSize, where);
		return Response.ok();
	}

	@Override
	public final Response<Void> insertOrUpdate(T value) {
		// The outcome is not inspected, so whether an insert or an update happened is not visible
		// to the caller.
		jdbcServer.accept(
				(ep, je) -> je.insertOrUpdate(ep, value));
		return Response.ok();
	}

	@Override
	public final Response<Void> batchInsertOrUpdate(Collection<T> values, int batchSize) {
		jdbcServer.accept(
				(ep, je) -> je.batchInsertOrUpdate(ep, true, values, batchSize));
		return Response.ok();
	}

	@Override
	public final Response<Void> deleteById(Object id) {
		// deleteById needs tCls because it receives only the id, and success again requires a
		// count of exactly 1.
		Integer i = jdbcServer
				.apply((ep, je) -> je.deleteById(ep, tCls, id));
		return Response.of(i != null && i == 1);
	}

	@Override
	public final Response<Void> batchDeleteById(Collection<?> ids, int batchSize) {
		// Like the other batch writes, it returns ok regardless of how many ids matched.
		jdbcServer.accept(
				(ep, je) -> je.batchDeleteById(ep, true, tCls, ids, batchSize));
		return Response.ok();
	}

	@Override
	public final Response<Void> update(List<String> columns, T value, WhereWrapper where) {
		jdbcServer.accept((ep, je) -> je.update(ep, columns, value, where));
		return Response.ok();
	}

	@Override
	public final Response<Void> update(Set<String> excludes, T value, WhereWrapper where) {
		jdbcServer.accept((ep, je) -> je.update(ep, excludes, value, where));
		return Response.ok();
	}

	@Override
	public final Response<Void> update(T value, WhereWrapper where) {
		jdbcServer.accept((ep, je) -> je.update(ep, value, where));
		return Response.ok();
	}

	@Override
	public final Response<Void> delete(WhereWrapper where) {
		// This is the only where-based write that passes tCls, because it has no entity value.
		jdbcServer.accept((ep, je) -> je.delete(ep, tCls, where));
		return Response.ok();
	}

	@Override
	public final Response<List<T>> selectList(List<String> columns, WhereWrapper where,
			List<String> orderBys) {
		// The executor's list is wrapped unchanged, so an empty or null result still gives an ok
		// Response.
		return Response.ok(jdbcServer
				.apply((ep, je) -> je.selectList(ep, tCls, columns, where, orderBys)));
	}

	@Override
	public final Response<List<T>> selectList(List<String> columns, T value) {
		// The sample-value form takes neither where nor ordering, and the executor gets the type
		// from the value.
		return Response.ok(jdbcServer
				.apply((ep, je) -> je.selectList(ep, columns, value)));
	}

	@Override
	public final Response<List<T>> selectList(Set<String> excludes, WhereWrapper where,
			List<String> orderBys) {
		return Response.ok(jdbcServer
				.apply((ep, je) -> je.selectList(ep, tCls, excludes, where, orderBys)));
	}

	@Override
	public final Response<List<T>> selectList(Set<String> excludes, T value) {
		return Response.ok(jdbcServer
				.apply((ep, je) -> je.selectList(ep, excludes, value)));
	}

	@Override
	public final Response<List<T>> selectList(WhereWrapper where, List<String> orderBys) {
		return Response
				.ok(jdbcServer.apply((ep, je) -> je.selectList(ep, tCls, where, orderBys)));
	}

	@Override
	public final Response<List<T>> selectList(T value) {
		return Response
				.ok(jdbcServer.apply((ep, je) -> je.selectList(ep, value)));
	}

	@Override
	public final Response<List<T>> selectList(List<String> columns, Predicate<T> filter,
			int fetchSize, WhereWrapper where, List<String> orderBys) {
		// The listing scans pass 0 in the position where selectOne passes 1, and the predicate
		// filtering happens inside je.filter.
		return Response.ok(jdbcServer.apply(
				(ep, je) -> je.filter(ep, tCls, 0, filter, fetchSize, columns, where, orderBys)));
	}

	@Override
	public final Response<List<T>> selectList(Set<String> excludes, Predicate<T> filter,
			int fetchSize, WhereWrapper where, List<String> orderBys) {
		return Response.ok(jdbcServer.apply((ep,
				je) -> je.filter(ep, tCls, 0, filter, fetchSize, excludes, where, orderBys)));
	}

	@Override
	public final Response<List<T>> selectList(Predicate<T> filter, int fetchSize,
			WhereWrapper where, List<String> orderBys) {
		return Response.ok(jdbcServer.apply((ep,
				je) -> je.filter(ep, tCls, 0, filter, fetchSize, where, orderBys)));
	}

	@Override
	public final Response<T> selectById(List<String> columns, Object id) {
		return Response
				.ok(jdbcServer.apply((ep, je) -> je.selectById(ep, tCls, columns, id)));
	}

	@Override
	public final Response<T> selectById(Set<String> excludes, Object id) {
		return Response
				.ok(jdbcServer.apply((ep, je) -> je.selectById(ep, tCls, excludes, id)));
	}

	@Override
	public final Response<T> selectById(Object id) {
		return Response
				.ok(jdbcServer.apply((ep, je) -> je.selectById(ep, tCls, id)));
	}

	@Override
	public final Response<T> selectOne(List<String> columns, WhereWrapper where) {
		// Every selectOne variant that reaches je.selectOne passes false for the same flag.
		return Response
				.ok(jdbcServer.apply((ep, je) -> je.selectOne(ep, tCls, false, columns, where)));
	}

	@Override
	public final Response<T> selectOne(List<String> columns, T value) {
		return Response
				.ok(jdbcServer.apply((ep, je) -> je.selectOne(ep, false, columns, value)));
	}

	@Override
	public final Response<T> selectOne(Set<String> excludes, WhereWrapper where) {
		return Response
				.ok(jdbcServer.apply((ep, je) -> je.selectOne(ep, tCls, false, excludes, where)));
	}

	@Override
	public final Response<T> selectOne(Set<String> excludes, T value) {
		return Response
				.ok(jdbcServer.apply((ep, je) -> je.selectOne(ep, false, excludes, value)));
	}

	@Override
	public final Response<T> selectOne(WhereWrapper where) {
		return Response.ok(jdbcServer.apply((ep, je) -> je.selectOne(ep, tCls, false, where)));
	}

	@Override
	public final Response<T> selectOne(T value) {
		return Response.ok(jdbcServer.apply((ep, je) -> je.selectOne(ep, false, value)));
	}

	@Override
	public final Response<T> selectOne(List<String> columns, Predicate<T> filter, int fetchSize,
			WhereWrapper where) {
		// The filtered selectOne reuses je.filter, passing 1 and no ordering, then unwraps the
		// list.
		return Response.ok(jdbcServer.apply((ep, je) -> {
			List<T> result = je.filter(ep, tCls, 1, filter, fetchSize, columns,
					where, null);
			// An empty list becomes null, so "no match" arrives as an ok Response carrying null
			// rather than as a failure.
			return result.isEmpty() ? null : result.get(0);
		}));
	}

	@Override
	public final Response<T> selectOne(Set<String> excludes, Predicate<T> filter, int fetchSize,
			WhereWrapper where) {
		// The exclude set is first turned into an explicit column list by the executor, then the
		// List overload above does the work, so the two stay in step.
		return selectOne(jdbcServer.executor.columns(tCls, excludes),
				filter, fetchSize, where);
	}

	@Override
	public final Response<T> selectOne(Predicate<T> filter, int fetchSize, WhereWrapper where) {
		// With no column argument, the full column list of tCls is fetched and the same List
		// overload is reused.
		return selectOne(jdbcServer.executor.columns(tCls), filter, fetchSize, where);
	}

	@Override
	public final Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, List<String> columns,
			WhereWrapper where, List<String> orderBys) {
		// Paging by where clause: the supplied PageInfo goes to je.page and the returned page is
		// wrapped.
		return Response.ok(jdbcServer.apply(
				(ep, je) -> je.page(ep, tCls, pageInfo, columns, where, orderBys)));
	}

	@Override
	public final Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, List<String> columns, T value) {
		return Response
				.ok(jdbcServer.apply((ep, je) -> je.page(ep, pageInfo, columns, value)));
	}

	@Override
	public final Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, Set<String> excludes,
			WhereWrapper where, List<String> orderBys) {
		return Response.ok(jdbcServer
				.apply((ep, je) -> je.page(ep, tCls, pageInfo, excludes, where, orderBys)));
	}

	@Override
	public final Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, Set<String> excludes, T value) {
		return Response
				.ok(jdbcServer.apply((ep, je) -> je.page(ep, pageInfo, excludes, value)));
	}

	@Override
	public final Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, WhereWrapper where,
			List<String> orderBys) {
		return Response.ok(jdbcServer.apply((ep, je) -> je.page(ep, tCls, pageInfo, where, orderBys)));
	}

	@Override
	public final Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, T value) {
		return Response.ok(jdbcServer.apply((ep, je) -> je.page(ep, pageInfo, value)));
	}

	@Override
	public final Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, List<String> columns,
			Predicate<T> filter, BiFunction<T, T, Integer> comparator, int fetchSize,
			WhereWrapper where) {
		// The predicate pages carry the filter, the comparator and the fetch size through to
		// je.page along with the column choice.
		return Response.ok(jdbcServer
				.apply((ep, je) -> je.page(ep, tCls, pageInfo, filter, comparator, fetchSize,
						columns, where)));
	}

	@Override
	public final Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, Set<String> excludes,
			Predicate<T> filter, BiFunction<T, T, Integer> comparator, int fetchSize,
			WhereWrapper where) {
		return Response.ok(jdbcServer
				.apply((ep, je) -> je.page(ep, tCls, pageInfo, filter, comparator, fetchSize,
						excludes, where)));
	}

	@Override
	public final Response<PageInfo<T>> selectPage(PageInfo<T> pageInfo, Predicate<T> filter,
			BiFunction<T, T, Integer> comparator, int fetchSize, WhereWrapper where) {
		return Response.ok(jdbcServer
				.apply((ep, je) -> je.page(ep, tCls, pageInfo, filter, comparator, fetchSize, where)));
	}

	@Override
	public final Response<Integer> selectCount(WhereWrapper where) {
		// The count is returned inside Response.ok.
		return Response.ok(jdbcServer
				.apply((ep, je) -> je.selectCount(ep, tCls, where)));
	}

	@Override
	public final Response<Integer> selectCount(T value) {
		return Response.ok(jdbcServer.apply((ep, je) -> je.selectCount(ep, value)));
	}

	@Override
	public final Response<Integer> selectCount(Predicate<T> filter, int fetchSize,
			List<String> columns, WhereWrapper where) {
		// Predicate counting goes through je.selectCount with the filter and fetch size, not
		// through je.filter.
		return Response.ok(jdbcServer.apply((ep,
				je) -> je.selectCount(ep, tCls, filter, fetchSize, columns, where)));
	}

	@Override
	public final Response<Integer> selectCount(Predicate<T> filter, int fetchSize, Set<String> excludes,
			WhereWrapper where) {
		return Response.ok(jdbcServer.apply((ep,
				je) -> je.selectCount(ep, tCls, filter, fetchSize, excludes, where)));
	}

	@Override
	public final Response<Integer> selectCount(Predicate<T> filter, int fetchSize, WhereWrapper where) {
		return Response.ok(jdbcServer.apply((ep,
				je) -> je.selectCount(ep, tCls, filter, fetchSize, where)));
	}
}
