/*
 * Maps system disposition ids to their names, loading from the main database with no tenant and
 * caching results in a Guava LoadingCache. Ids outside the system range are rejected before any
 * lookup. A missing or deleted row, or a failed load, returns null. The single instance is built
 * at class initialisation, which reads app config, so the Spring context must already be set.
 */
package com.syratec.foundation.cache;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.SccAppConfig;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemDispositionsCache {

	private static final int DEFAULT_EXPIRATION_INTERVAL = 900; // sec
	private static final Logger LOGGER = LoggerFactory.getLogger(SystemDispositionsCache.class);
	private static final SystemDispositionsCache INSTANCE = new SystemDispositionsCache();
	private final LoadingCache<Long, String> systemDispositions;

	private SystemDispositionsCache() {
		CacheLoader<Long, String> dispositionCacheLoader = new CacheLoader<Long, String>() {
			@Override
			public String load(Long dispositionId) throws Exception {
				try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService()
						.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {

					// Matches only tenant -1 rows whose deletionTime is 0. A row with a nonzero
					// deletionTime yields no name, and the loader throws below.
					String name = dao.queryForObject(
							"SELECT disposition FROM dispositions WHERE id = ? AND tenantId = -1 AND deletionTime = 0"
							, new Object[] {dispositionId}
							, (rs, unused) -> rs.getString("disposition"));

					if (name != null) {
						return name;
					}
				}

				// A failed load is not cached, so the same unknown id queries the database again
				// on each call.
				throw new NoSuchElementException(String.valueOf(dispositionId));
			}
		};

		// Interval comes from "system_disposition_cache", defaulting to 900 seconds; an expired
		// entry is loaded again, so a deleted disposition is no longer served.
		systemDispositions = CacheBuilder.newBuilder()
				.expireAfterWrite(getCacheExpirationInterval(), TimeUnit.SECONDS)
				.build(dispositionCacheLoader);
	}

	private static int getCacheExpirationInterval() {
		SccAppConfigService sccAppCfgSvc = SccAppContextUtil.getAppConfigService();
		SccAppConfig svcConfig = sccAppCfgSvc.getAppSettings();
		SccAppConfig systemDispositionCacheCfg = svcConfig.getHMObject("system_disposition_cache");
		return systemDispositionCacheCfg != null ? systemDispositionCacheCfg.getInt("expiration_interval", DEFAULT_EXPIRATION_INTERVAL) : DEFAULT_EXPIRATION_INTERVAL;
	}

	public static SystemDispositionsCache getInstance() {
		return INSTANCE;
	}

	public String getDispositionName(Long dispositionId) {
		if (dispositionId == null) {
			LOGGER.debug("Disposition id is null");
			return null;
		}
		// system dispositions use ids in the range [-2000, -1000]
		if (dispositionId < -2000 || dispositionId > -1000) {
			LOGGER.debug("Not a system disposition");
			return null;
		}
		try {
			// Guava wraps the loader's exception. The catch logs it, and null is returned.
			return systemDispositions.get(dispositionId);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return null;
	}
}
