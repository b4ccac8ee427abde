/*
 * Answers the three discovery lookups with one parameterized query each against the main database.
 * All of them go through queryMain, which opens a read DAO, maps the single expected row with the
 * given RowMapper and closes the DAO. No state is kept between calls, so every lookup reads the
 * tables afresh.
 */
package com.syratec.foundation.discovery.impl;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.discovery.ISccDiscoveryService;
import com.syratec.foundation.discovery.info.CloudConnectionConfiguration;
import com.syratec.foundation.discovery.info.VirtualEndpoint;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.jdbc.core.RowMapper;

/**
 * Reads the discovery tables of the main database.
 */
public class SccServiceDiscoveryClient implements ISccDiscoveryService {

	/**
	 * Joins the domain's link row to its environment to get the environment id and version in one
	 * query.
	 */
	private static final String QRY_ENVIRONMENT_BY_DOMAIN = "SELECT e.id, e.version FROM domain_cloud_environments d "
			+ "JOIN cloud_environments e ON e.id = d.environment_id WHERE d.domain_id = ?";
	private static final String QRY_CONNECTION_CONFIGURATION = "SELECT id, service_base_url, auth_base_url, "
			+ "authentication_method, client_id, client_secret FROM cloud_environments WHERE id = ?";
	private static final String QRY_CLUSTER_ENDPOINT = "SELECT base_url FROM cluster_endpoints WHERE domain_id = ? AND service_key = ?";

	@Override
	public ImmutablePair<Long, String> getCloudEnvironmentById(Long domainId) {
		return queryMain(QRY_ENVIRONMENT_BY_DOMAIN, new Object[] {domainId},
				(rs, unused) -> ImmutablePair.of(rs.getLong("id"), rs.getString("version")));
	}

	@Override
	public CloudConnectionConfiguration getCloudConnectionConfiguration(Long environmentId) {
		// Copies each selected column into a fresh configuration, while authProvider stays null
		// and serviceCache stays empty.
		return queryMain(QRY_CONNECTION_CONFIGURATION, new Object[] {environmentId}, (rs, unused) -> {
			CloudConnectionConfiguration configuration = new CloudConnectionConfiguration();
			configuration.setId(rs.getLong("id"));
			configuration.setServiceBaseURL(rs.getString("service_base_url"));
			configuration.setAuthBaseURL(rs.getString("auth_base_url"));
			configuration.setAuthenticationMethod(rs.getString("authentication_method"));
			configuration.setClientId(rs.getString("client_id"));
			configuration.setClientSecret(rs.getString("client_secret"));
			return configuration;
		});
	}

	@Override
	public VirtualEndpoint getClusterEndpointByDomainId(Long domainId, String serviceKey) {
		// Only base_url is read, so the endpoint carries nothing else.
		return queryMain(QRY_CLUSTER_ENDPOINT, new Object[] {domainId, serviceKey},
				(rs, unused) -> new VirtualEndpoint(rs.getString("base_url")));
	}

	private static <T> T queryMain(String sql, Object[] args, RowMapper<T> rowMapper) {
		// Try-with-resources closes the DAO even when the query throws. The tenant is
		// UNKNOWN_TENANT because these lookups are keyed by domain or environment, not by tenant.
		try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
			return dao.queryForObject(sql, args, rowMapper);
		}
	}
}
