package com.syratec.foundation.redaction.service;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.cache.SystemRedactionRulesCache;
import com.syratec.foundation.redaction.RedactionRule;
import com.syratec.foundation.redaction.mapper.ProfileRedactionRuleRowMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RedactionDataService {
    /**
     * Left join from the mapping table: a row whose rule is missing from redaction_rules still
     * comes back, with NULL rule columns and the mapping's ruleId and is_system.
     */
    private static final String QRY_SCC_RULES_BY_PROFILE_ID = "SELECT r.tenantId, x.ruleId, r.maskingChar, " //
            + "r.regEx, r.ruleName, x.is_system " //
            + "FROM profiles_x_redaction_rules x " //
            + "LEFT JOIN redaction_rules r on x.tenantId = r.tenantId and r.ruleId = x.ruleId " //
            + "WHERE x.tenantId = ? and x.profileId = ?";

    private static final Logger LOGGER = LoggerFactory.getLogger(RedactionDataService.class);

    /**
     * Retrieves a profile's redaction rules from the {@link F9JdbcDao}
     *
     * @param tenantId
     * @param profileId
     * @return A list of redaction rules sorted by rule name
     */
    public List<RedactionRule> getRedactorRules(final Long tenantId, final Long profileId) {

        // note: OK if a profile does not have any regEx's defined for it.
        List<RedactionRule> redactionRules = new ArrayList<>();

        // The DAO is opened on a read connection and closed by try-with-resources; a failure is
        // thrown to the caller, so a profile is not left unredacted as if it had no rules.
        try (F9JdbcDao sccCustomerDao = SccAppContextUtil.getDBAccessService().getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            redactionRules = sccCustomerDao.query(QRY_SCC_RULES_BY_PROFILE_ID, new Object[] {tenantId, profileId},
                    new ProfileRedactionRuleRowMapper());
            LOGGER.trace("Successfully retrieved redact rules");
        } catch (Exception e) {
            LOGGER.error("Failed to retrieve redact rules", e);
            throw new IllegalStateException("Failed to retrieve redact rules", e);
        }

        /* Fetch pre-loaded system redact rule's configuration */
        for (int i = 0; i < redactionRules.size(); i++) {
            RedactionRule redactionRule = redactionRules.get(i);
            // Null entries come from rows the mapper could not build and are skipped here, and
            // removed before the sort below.
            if (redactionRule != null && redactionRule.isSystem()) {
                // System rules take their configuration from the cache keyed by ruleId; a ruleId
                // missing from the cache drops the mapping, as a row the mapper could not build.
                RedactionRule systemRule =
                    SystemRedactionRulesCache.getInstance().getRedactionRule(redactionRule.getRuleId());
                if (systemRule == null) {
                    LOGGER.error("No redact rule {} for profile {}", redactionRule.getRuleId(), profileId);
                    redactionRules.set(i, null);
                    continue;
                }
                redactionRule.setMaskingChar(systemRule.getMaskingChar());
                redactionRule.setRegEx(systemRule.getRegEx());
                redactionRule.setRuleName(systemRule.getRuleName());
                redactionRule.setTenantId(systemRule.getTenantId());
                // Also marks the rule as system when the row only had is_system = 1.
                redactionRule.setSystem(true);
            }
        }
        /* Sort based on rule names */
        redactionRules.removeIf(Objects::isNull);
        Collections.sort(redactionRules, Comparator.comparing(RedactionRule::getRuleName, String.CASE_INSENSITIVE_ORDER));
        // The list is sorted case-insensitively by rule name, so every rule must have a non-null
        // name by this point.
        return redactionRules;
    }


}
