/*
 * Looks up RedactionDataService from the application context when constructed and loads the
 * redaction rules for a tenant and profile through it, logging how many were found and their
 * names.
 */
package com.syratec.foundation.redaction;

import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.redaction.service.RedactionDataService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedactorFactory {

	protected final RedactionDataService redactionDataSvc;
	private static final Logger LOGGER = LoggerFactory.getLogger(RedactorFactory.class);

	public RedactorFactory() {
		// Resolved once per factory instance and reused by every getRules call.
		redactionDataSvc = SccAppContextUtil.getService(RedactionDataService.class);
	}

	public List<RedactionRule> getRules(Long tenantId, Long profileId) {
		LOGGER.trace("Retrieving redact rules...");
		List<RedactionRule> rules = redactionDataSvc
				.getRedactorRules(tenantId, profileId);
		// The service's list is returned unchanged; the names are joined only for the debug
		// message.
		if (!rules.isEmpty()) {
			LOGGER.debug("Found {} redact rules ({})", rules.size(), getRulesAsString(rules));
		} else {
			LOGGER.debug("No redact rules found");
		}
		return rules;
	}

	private String getRulesAsString(List<RedactionRule> rules) {
		if (rules == null || rules.isEmpty()) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (RedactionRule rule : rules) {
			sb.append(rule.getRuleName()).append(",");
		}

		if (sb.length() > 0) {
			// Drops the trailing comma, so rules named ssn and card give "ssn,card".
			return sb.substring(0, sb.length() - 1);
		}

		return "";
	}
}
