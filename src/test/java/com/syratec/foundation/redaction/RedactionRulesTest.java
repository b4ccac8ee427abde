/*
 * RedactorFactory.getRules builds a profile's redaction rules from profiles_x_redaction_rules,
 * using the tenant's own rules and the tenant -1 system rules flagged by is_system.
 */
package com.syratec.foundation.redaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.foundation.FoundationTest;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RedactionRulesTest extends FoundationTest {

	@Test
	void profileRulesWithSystemRulesFilledInSortedByNameAndUnknownRulesDropped() {
		jdbc.update("INSERT INTO redaction_rules (tenantId, ruleId, maskingChar, regEx, ruleName) VALUES (-1, 80, '*', '\\d{16}', 'card')");
		// Rule 2's pattern "(" does not compile, rule 99 has no row, and profile 6's link shows
		// that only profile 5's links are used.
		jdbc.update("INSERT INTO redaction_rules (tenantId, ruleId, maskingChar, regEx, ruleName) VALUES (20, 1, 'X', 'secret', 'Zip')");
		jdbc.update("INSERT INTO redaction_rules (tenantId, ruleId, maskingChar, regEx, ruleName) VALUES (20, 2, 'X', '(', 'broken')");
		jdbc.update("INSERT INTO profiles_x_redaction_rules (tenantId, profileId, ruleId, is_system) VALUES (20, 5, 1, 0)");
		jdbc.update("INSERT INTO profiles_x_redaction_rules (tenantId, profileId, ruleId, is_system) VALUES (20, 5, 2, 0)");
		jdbc.update("INSERT INTO profiles_x_redaction_rules (tenantId, profileId, ruleId, is_system) VALUES (20, 5, 80, 1)");
		jdbc.update("INSERT INTO profiles_x_redaction_rules (tenantId, profileId, ruleId, is_system) VALUES (20, 5, 99, 0)");
		jdbc.update("INSERT INTO profiles_x_redaction_rules (tenantId, profileId, ruleId, is_system) VALUES (20, 6, 1, 0)");

		List<RedactionRule> rules = new RedactorFactory().getRules(20L, 5L);

		// Only card and Zip remain, and "card" comes before "Zip", which holds only if names are
		// compared ignoring case, since 'Z' sorts before 'c' by code.
		assertEquals(List.of("card", "Zip"), rules.stream().map(RedactionRule::getRuleName).collect(Collectors.toList()));
		RedactionRule card = rules.get(0);
		assertTrue(card.isSystem());
		assertEquals(Long.valueOf(-1L), card.getTenantId());
		// The 16 card digits become 16 '*' and "secret" becomes six 'X', one mask character per
		// matched character.
		assertEquals("card ****************, XXXXXX", new Redactor(rules).redactString("card 1234567812345678, secret"));
		assertEquals(List.of(), new RedactorFactory().getRules(20L, 7L));
		// Redactors built from two separate loads compare equal.
		assertEquals(new Redactor(rules), new Redactor(new RedactorFactory().getRules(20L, 5L)));

		// With the link table renamed the query fails, and getRules reports it as
		// IllegalStateException; finally restores the name.
		jdbc.execute("ALTER TABLE profiles_x_redaction_rules RENAME TO profiles_x_redaction_rules_away");
		try {
			assertThrows(IllegalStateException.class, () -> new RedactorFactory().getRules(20L, 5L));
		} finally {
			jdbc.execute("ALTER TABLE profiles_x_redaction_rules_away RENAME TO profiles_x_redaction_rules");
		}
	}
}
