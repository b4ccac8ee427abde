/*
 * Caches system-wide redaction rules by rule id, reading the tenant -1 row from the main database
 * through a Guava LoadingCache with a configured expiry. Callers get the cached RedactionRule
 * object itself, shared by every caller until the entry expires. A null id, an unknown rule or a
 * failed load gives null. The single instance is built at class initialisation, so the Spring
 * context must be set first.
 */
package com.syratec.foundation.cache;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.SccAppConfig;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.redaction.RedactionRule;
import com.syratec.foundation.redaction.mapper.SystemRedactionRuleMapper;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemRedactionRulesCache {

	/**
	 * Filters on tenantId -1, so a row owned by any other tenant is never returned, even with a
	 * matching ruleId.
	 */
	private static final String READ_RULE_QUERY = "SELECT tenantId, ruleId, maskingChar, regEx, ruleName FROM redaction_rules WHERE ruleId = ? AND tenantId = -1";
	private static final int DEFAULT_EXPIRATION_INTERVAL = 900; // sec
	private static final Logger LOGGER = LoggerFactory.getLogger(SystemRedactionRulesCache.class);
	private static final SystemRedactionRulesCache INSTANCE = new SystemRedactionRulesCache();
	private final LoadingCache<Long, RedactionRule> systemRedactionRules;

	private SystemRedactionRulesCache() {
		CacheLoader<Long, RedactionRule> systemRedactionRuleCacheLoader = new CacheLoader<Long, RedactionRule>() {
			@Override
			public RedactionRule load(Long ruleId) throws Exception {
				try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService()
						.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {

					RedactionRule rule = dao.queryForObject(READ_RULE_QUERY
							, new Object[] {ruleId}
							, new SystemRedactionRuleMapper());

					if (rule != null) {
						return rule;
					}
				}

				// Not cached by Guava, so an unknown id reaches the database on every call.
				throw new NoSuchElementException(String.valueOf(ruleId));
			}
		};


		// Expiration interval comes from "global_redactionrule_cache", defaulting to 900 seconds;
		// an expired entry is loaded again, so a rule removed from the database is dropped.
		systemRedactionRules = CacheBuilder.newBuilder()
				.expireAfterWrite(getCacheExpirationInterval(), TimeUnit.SECONDS)
				.build(systemRedactionRuleCacheLoader);
	}

	private static int getCacheExpirationInterval() {
		SccAppConfigService sccAppCfgSvc = SccAppContextUtil.getAppConfigService();
		SccAppConfig svcConfig = sccAppCfgSvc.getAppSettings();
		SccAppConfig redactionRuleCacheCfg = svcConfig.getHMObject("global_redactionrule_cache");
		// Example: a global_redactionrule_cache section with expiration_interval 60 reloads each
		// rule a minute after it was loaded.
		return redactionRuleCacheCfg != null ? redactionRuleCacheCfg.getInt("expiration_interval", DEFAULT_EXPIRATION_INTERVAL) : DEFAULT_EXPIRATION_INTERVAL;
	}

	public static SystemRedactionRulesCache getInstance() {
		return INSTANCE;
	}

	public RedactionRule getRedactionRule(Long ruleId) {
		// Unlike the disposition cache, no range check follows, so any non-null id is sent to the
		// loader.
		if (ruleId == null) {
			LOGGER.debug("Rule id is null");
			return null;
		}
		try {
			return systemRedactionRules.get(ruleId);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return null;
	}
}
