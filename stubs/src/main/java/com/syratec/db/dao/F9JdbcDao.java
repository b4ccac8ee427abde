/*
 * Stand-in for the database access library's DAO: a small replacement written for this build,
 * since the maker's library is not served by any registry. It hands on to spring-jdbc's
 * JdbcTemplate and a TransactionTemplate over the application's DataSource.
 */
package com.syratec.db.dao;

import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.support.TransactionOperations;

/**
 * Runs SQL for one tenant; once closed it refuses further use.
 */
public class F9JdbcDao implements AutoCloseable {

	/**
	 * Tenant id passed when the caller does not act for a tenant.
	 */
	public static final long UNKNOWN_TENANT = -1L;

	private final JdbcTemplate jdbcTemplate;
	private final TransactionOperations transactionOperations;
	private volatile boolean closed;

	public F9JdbcDao(JdbcTemplate jdbcTemplate, TransactionOperations transactionOperations) {
		this.jdbcTemplate = jdbcTemplate;
		this.transactionOperations = transactionOperations;
	}

	/**
	 * @return the mapped row, or null when no row matches
	 */
	public <T> T queryForObject(String sql, Object[] args, RowMapper<T> rowMapper) {
		try {
			return template().queryForObject(sql, args, rowMapper);
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	public <T> List<T> query(String sql, Object[] args, RowMapper<T> rowMapper) {
		return template().query(sql, args, rowMapper);
	}

	public int update(String sql, Object[] args) {
		return template().update(sql, args);
	}

	/**
	 * Inside a transaction of {@link #getTransactionOperations()} the callback gets that
	 * transaction's connection.
	 */
	public <T> T execute(ConnectionCallback<T> action) {
		return template().execute(action);
	}

	public TransactionOperations getTransactionOperations() {
		template();
		return transactionOperations;
	}

	private JdbcTemplate template() {
		if (closed) {
			throw new IllegalStateException("DAO is closed");
		}
		return jdbcTemplate;
	}

	@Override
	public void close() {
		closed = true;
	}
}
