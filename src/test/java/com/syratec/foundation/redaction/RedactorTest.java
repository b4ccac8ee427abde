/*
 * Unit tests for Redactor with two fixed rules and no database: how matches are masked and
 * recorded, that link and image addresses are left alone, that rules run one after another on the
 * masked text, and what blank or null input gives.
 */
package com.syratec.foundation.redaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RedactorTest {

	private static final RedactionRule DIGITS = new RedactionRule(-1L, 1L, "*", Pattern.compile("\\d{4}"), "digits", true);
	private static final RedactionRule STARS = new RedactionRule(7L, 2L, "#", Pattern.compile("\\*{8}"), "stars", false);

	@Test
	void masksMatchesAndRecordsEachMask() {
		RedactedData data = new Redactor(List.of(DIGITS)).redactData("pin 1234 and 5678");

		assertEquals("pin **** and ****", data.getTextString());
		// Each match is recorded with its rule, its start and end offsets (4 to 8 for "1234"), and
		// its mask.
		assertEquals(List.of(new Redaction(DIGITS, 4, 8, "****", 0), new Redaction(DIGITS, 13, 17, "****", 0)), data.getRedactions());
		assertEquals(data, new Redactor(List.of(DIGITS)).redactData("pin 1234 and 5678"));
		assertEquals(data.hashCode(), new Redactor(List.of(DIGITS)).redactData("pin 1234 and 5678").hashCode());
		// Rules that differ in id, mask, pattern and name are not equal.
		assertNotEquals(new RedactionRule(null, 1L, "*", Pattern.compile("\\d{4}"), "digits", true),
				new RedactionRule(null, 2L, "#", Pattern.compile("\\d{3}"), "pin", true));
	}

	@Test
	void linksAreLeftAlone() {
		Redactor redactor = new Redactor(List.of(DIGITS));

		// Digits inside the href and src values are kept; only the digits in the text are masked.
		assertEquals("<a href='http://x/1234'>**** <img src=\"/5678.png\"> ****",
				redactor.redactString("<a href='http://x/1234'>1234 <img src=\"/5678.png\"> 5678"));
	}

	@Test
	void rulesApplyInOrderOnTheMaskedText() {
		// DIGITS first turns the eight digits into eight '*', which STARS then matches and turns
		// into '#'; in the other order STARS finds no stars and DIGITS masks last.
		assertEquals("########", new Redactor(List.of(DIGITS, STARS)).redactString("12345678"));
		assertEquals("********", new Redactor(List.of(STARS, DIGITS)).redactString("12345678"));
	}

	@Test
	void blankInputGivesEmptyText() {
		Redactor redactor = new Redactor(List.of(DIGITS));

		// Whitespace-only input comes out as an empty string rather than kept, and null gives no
		// redactions.
		assertEquals("", redactor.redactString("   "));
		assertTrue(redactor.redactData(null).getRedactions().isEmpty());
		Map<String, RedactedData> map = redactor.redactMap(Map.of("card", "1234", "none", ""));
		assertEquals("****", map.get("card").getTextString());
		assertEquals("", map.get("none").getTextString());
	}
}
