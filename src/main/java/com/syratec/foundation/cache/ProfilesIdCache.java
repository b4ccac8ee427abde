/*
 * Resolves a campaign id to a profile row id within a tenant and keeps found ids in memory;
 * nothing in this class removes them. Misses return NULL_ID and are not kept, so they query the
 * tenant's customer database again on each call.
 */
package com.syratec.foundation.cache;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.MapUtilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

/**
 * Cached (campaign id -> SCC profile id) map per tenant.
 */
public class ProfilesIdCache {

	/**
	 * Sentinel returned when no profile matches; it is never stored as a map value.
	 */
	public static final Long NULL_ID = -1L;

	// tenantId -> (campaignId -> resolved SCC profileId)
	private final Map<Long, Map<Long, Long>> campaignId2SCCProfileId = new ConcurrentHashMap<>();

	private ProfilesIdCache() {
	}

	private static class SingletonHolder {
		public static final ProfilesIdCache INSTANCE = new ProfilesIdCache();
	}

	public static ProfilesIdCache getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public Long getSCCProfileId(Long tenantId, Long campaignId) {
		// Creates the tenant's inner map on first use. ConcurrentHashMap rejects a null tenantId
		// here with NullPointerException.
		Map<Long, Long> mapOfProfileIdsInTenant = campaignId2SCCProfileId.computeIfAbsent(tenantId, MapUtilities::createConcurrentHashMap);

		return compute(campaignId, mapOfProfileIdsInTenant, id -> getProfileByFive9ProfileId(tenantId, id));
	}

	private Long getProfileByFive9ProfileId(long tenantId, long five9ProfileId) {
		try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService()
				.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {

			Long id = dao.queryForObject("SELECT id FROM profiles WHERE tenantId = ? AND five9ProfileId = ?"
					, new Object[] {tenantId, five9ProfileId}
					, (rs, unused) -> rs.getLong("id"));

			if (id != null) {
				return id;
			}
		}

		return NULL_ID;
	}

	// NULL_ID results are not stored, so they are looked up again next time
	private static Long compute(Long key,
								Map<Long, Long> cacheMap,
								UnaryOperator<Long> function) {
		// Example: the query returns null, so the function yields NULL_ID, unmaskNull turns it
		// into null, computeIfAbsent records nothing and returns null, and maskNull gives back
		// NULL_ID. A query exception propagates and also stores nothing.
		return maskNull(
				cacheMap.computeIfAbsent(key, k -> unmaskNull(function.apply(k)))
		);
	}

	private static Long maskNull(Long id) {
		return id != null ? id : NULL_ID;
	}

	private static Long unmaskNull(Long id) {
		return NULL_ID.equals(id) ? null : id;
	}
}
