package com.syratec.foundation.redaction.mapper;

import com.syratec.foundation.redaction.RedactionRule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps RS to a valid Redact rule instance for profile specific rules
 * Here, the profile-to-rule mapping table is left joined with the redaction rules table
 */
public class ProfileRedactionRuleRowMapper implements RowMapper<RedactionRule> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProfileRedactionRuleRowMapper.class);

    /**
     * Maps RS to a valid Redact rule instance for profile specific rules
     * Here, the profile-to-rule mapping table is left joined with the redaction rules table
     */
    @Override
    public RedactionRule mapRow(ResultSet rs, int rowNum) throws SQLException {
        RedactionRule redactionRule = null;
        try {
            long tenantId = rs.getLong(RedactionRule.Column.TENANT_ID.getName());
            // wasNull must be read right after getLong, since getLong returns 0 for SQL NULL; a
            // NULL tenantId means the left join found no row in redaction_rules for this mapping.
            boolean tenantIdIsNull = rs.wasNull();
            if (!tenantIdIsNull) {
                redactionRule = new RedactionRule(tenantId,
                    rs.getLong(RedactionRule.Column.RULE_ID.getName()),
                    rs.getString(RedactionRule.Column.MASKING_CHAR.getName()),
                    Pattern.compile(rs.getString(RedactionRule.Column.REG_EX.getName())),
                    rs.getString(RedactionRule.Column.RULE_NAME.getName()),
                    rs.getInt(RedactionRule.Column.IS_SYSTEM.getName()) == 1);
            } else {
                // An unmatched row becomes a system rule carrying only its ruleId, so the service
                // fills masking char, regex and name from the system rule cache.
                redactionRule = new RedactionRule(null,
                    rs.getLong(RedactionRule.Column.RULE_ID.getName()), null, null, null, true);
            }
        } catch (Exception e) {
            // Any failure, including a NULL or malformed regex in Pattern.compile, is logged and
            // this row maps to null instead of failing the whole query.
            LOGGER.error("Exception while processing result set", e);
        }
        return redactionRule;
    }

}
