/*
 * Builds one system redaction rule from a result set row, compiling its regular expression and
 * always flagging it as a system rule; any failure while reading or compiling is logged and yields
 * null rather than an exception.
 */
package com.syratec.foundation.redaction.mapper;

import com.syratec.foundation.redaction.RedactionRule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps RS to a valid Redact rule instance for system rules
 */
public class SystemRedactionRuleMapper implements RowMapper<RedactionRule> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemRedactionRuleMapper.class);

    /**
     * Maps RS to a valid Redact rule instance for system rules
     */
    @Override
    public RedactionRule mapRow(ResultSet rs, int rowNum) throws SQLException {
        RedactionRule redactionRule = null;
        try {
            // A SQL NULL tenant id reads as 0 here, since unlike the profile mapper this code
            // never checks wasNull; a null or invalid regex makes Pattern.compile throw.
            redactionRule = new RedactionRule(rs.getLong(RedactionRule.Column.TENANT_ID.getName()),
                rs.getLong(RedactionRule.Column.RULE_ID.getName()),
                rs.getString(RedactionRule.Column.MASKING_CHAR.getName()), Pattern.compile(rs.getString(RedactionRule.Column.REG_EX.getName())),
                rs.getString(RedactionRule.Column.RULE_NAME.getName()), true);
        } catch (Exception e) {
            // The exception is swallowed, so callers receive null for this row and must skip it.
            LOGGER.error("Exception while processing result set", e);
        }
        return redactionRule;
    }

}
