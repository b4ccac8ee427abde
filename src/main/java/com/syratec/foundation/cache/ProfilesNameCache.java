/*
 * Looks up a profile's name by profile id and tenant, loading from the tenant's customer database
 * through a Guava LoadingCache whose entries expire a configured time after loading. The single
 * instance is built when the class initialises, and that reads app config through
 * SccAppContextUtil, so the Spring context must be set before this class is first used. Invalid
 * ids, missing rows and load failures all come back as null.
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

public class ProfilesNameCache {

	private static final int DEFAULT_EXPIRATION_INTERVAL = 900; // sec
	private static final Logger LOGGER = LoggerFactory.getLogger(ProfilesNameCache.class);
	/**
	 * Built eagerly at class load, so the expiration interval is read once and later config
	 * changes do not apply.
	 */
	private static final ProfilesNameCache INSTANCE = new ProfilesNameCache();
	private final LoadingCache<ProfileKey, String> profileName;

	private ProfilesNameCache() {
		CacheLoader<ProfileKey, String> profilesCacheLoader = new CacheLoader<ProfileKey, String>() {
			@Override
			public String load(ProfileKey key) throws Exception {
				try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService()
						.getSccCustomerDao(key.getTenantId(), DBConnType.READ_CONN)) {

					String name = dao.queryForObject("SELECT name FROM profiles WHERE id = ? and tenantId = ?"
							, new Object[] {key.getProfileId(), key.getTenantId()}
							, (rs, unused) -> rs.getString("name"));

					if (name != null) {
						return name;
					}
				}

				// Guava does not cache a failed load, so an unknown profile is queried again on
				// every request.
				throw new NoSuchElementException(String.valueOf(key.getProfileId()));
			}
		};

		// expireAfterWrite loads again on the next access after the interval, so a renamed profile
		// gets its new name and a deleted one is no longer served.
		profileName = CacheBuilder.newBuilder()
				.expireAfterWrite(getCacheExpirationInterval(), TimeUnit.SECONDS)
				.build(profilesCacheLoader);
	}

	private static int getCacheExpirationInterval() {
		SccAppConfigService sccAppCfgSvc = SccAppContextUtil.getAppConfigService();
		SccAppConfig svcConfig = sccAppCfgSvc.getAppSettings();
		// Example: a profile_cache section with expiration_interval 300 gives 300-second entries.
		// With no such section the interval is 900.
		SccAppConfig profileCacheCfg = svcConfig.getHMObject("profile_cache");
		return profileCacheCfg != null ? profileCacheCfg.getInt("expiration_interval", DEFAULT_EXPIRATION_INTERVAL) : DEFAULT_EXPIRATION_INTERVAL;
	}

	public static ProfilesNameCache getInstance() {
		return INSTANCE;
	}

	public String getProfileName(Long tenantId, Long sccProfileId) {
		if (sccProfileId == null) {
			LOGGER.debug("sccProfileId id is null");
			return null;
		}
		if (sccProfileId <= 0) {
			LOGGER.debug("Not a sccProfileId");
			return null;
		}
		try {
			// The loader's unchecked exception arrives wrapped by Guava. It is caught below,
			// logged and turned into null.
			return profileName.get(new ProfileKey(sccProfileId, tenantId));
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return null;
	}
}
