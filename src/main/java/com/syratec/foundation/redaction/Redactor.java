/*
 * Masks matches of a list of RedactionRule expressions in text, returning the masked text with one
 * Redaction record per masked match. Before any rule runs, redactData locates quoted href= and
 * src= attribute values once, and redact skips each match that starts in or overlaps one of those
 * spans. Rules run in list order on the same builder, so later rules see text already masked by
 * earlier ones. redactString and redactMap are thin wrappers over redactData.
 */
package com.syratec.foundation.redaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;

public class Redactor {

	/**
	 * Holds the caller's list itself, not a copy, and iterates it on every call.
	 */
	protected final List<RedactionRule> rules;

	public Redactor(List<RedactionRule> rules) {
		this.rules = rules;
	}

	public RedactedData redactData(String dirty) {
		// result (the return value)
		RedactedData redactedData = new RedactedData();

		// textual representation of the data
		StringBuilder text;

		// Null, empty or whitespace-only input yields empty text and no redactions; the whitespace
		// is not kept.
		if (dirty == null || dirty.trim().isEmpty()){
			text = new StringBuilder();
		} else {
			text = new StringBuilder(dirty);
			TreeMap<Integer, Integer> linkInd;

			// The cast holds because getLinkPlacement returns the TreeMap built by
			// getLinkPlacementForPrefix; positions come from the unmasked text.
			linkInd = (TreeMap<Integer, Integer>) getLinkPlacement(text);

			for (RedactionRule rule : rules) {
				redactedData.getRedactions().addAll(redact(text, rule, linkInd));
			}
		}

		redactedData.setText(text);

		return redactedData;
	}

	public String redactString(String dirty) {
		StringBuilder text = redactData(dirty).getText();

		// Discards the redaction records; null or blank input gives an empty string.
		return text.toString();
	}

	public Map<String, RedactedData> redactMap(Map<String, String> dirty) {

		// result (the return value)
		Map<String, RedactedData> redacted = new HashMap<>();

		for (Map.Entry<String, String> entry : dirty.entrySet()) {
			// Each value is redacted on its own with the same rules; a null value yields empty
			// text.
			redacted.put(entry.getKey(), redactData(entry.getValue()));
		}

		return redacted;
	}

	// Masks every match of the rule in the text, except matches inside links
	private List<Redaction> redact(StringBuilder text, RedactionRule rule, TreeMap<Integer,Integer> linkInd) {
		List<Redaction> redactions = new ArrayList<>();
		// With a one-character mask the replacement has the match's length, so offsets of later
		// matches and of the link map stay aligned with the text.
		Matcher matcher = rule.getRegEx().matcher(text);
		long startTime = System.currentTimeMillis();
		while (matcher.find()) {
			String match = matcher.group();
			String replacement = repeat(match.length(), rule.getMaskingChar());
			int start = matcher.start();
			int end = matcher.end();

			boolean insideLink = false;
			// With the map {3=11} from "<a href='x1'>", a match at 9..11 has no key at 9, the
			// lower key 3 maps to 11 and 11 >= 9, so it is skipped; a match starting at 20 finds
			// link 3 ending at 11 < 20 and is masked.
			if (linkInd != null && !linkInd.isEmpty()) { // check there is a data
				if (linkInd.get(start) != null) { // check number starts a link
					insideLink = true;
				} else if (linkInd.lowerEntry(start) != null) { // check number is inside a link
					int linkStart = linkInd.lowerKey(start).intValue(); // find the link start
					int linkEnd = linkInd.get(linkStart).intValue(); // find the link end
					if (linkEnd >= start) {
						insideLink = true;
					} else if (linkInd.higherKey(start) != null && linkInd.higherKey(start) <= end) {
						// The link before the match is closed; the next link may still start
						// within the match.
						insideLink = true;
					}
				} else {
					// No link starts at or before the match, so the next link start is compared
					// with the match end: a link starting at or before end overlaps the match.
					int linkStart = linkInd.higherKey(start).intValue(); // find the link start
					if (linkStart <= end) {
						insideLink = true;
					}
				}
			}

			if (insideLink) { // the pattern is found inside the link --> skip replacement the pattern in the text
				continue;
			} else {
				text.replace(start, end, replacement);
			}

			long endTime = System.currentTimeMillis();
			// The elapsed time is the milliseconds since the previous recorded redaction of this
			// rule, or since matching began for the first one.
			redactions.add(new Redaction(rule, start, end, replacement, endTime - startTime));
			startTime = System.currentTimeMillis();
		}

		return redactions;
	}

	// This method finds commands inside the text which start linkPrefix parameter
	private SortedMap<Integer, Integer> getLinkPlacementForPrefix(final StringBuilder text, final String linkPrefix) {

		// Maps the index where linkPrefix starts to the index of the quote closing its value; "<a
		// href='x1'>" gives {3=11}, with the opening quote at 8 and the closing one at 11.
		int prefixLength = linkPrefix.length();
		int textLength = text.length();
		TreeMap<Integer, Integer> linkInd = new TreeMap<>();
		int hrefInd = 0;
		int endOfLink = 0;
		int txtInd = 0;

		// This loop continues until all commands with the link prefix found inside the text
		while(txtInd < text.length()){
			hrefInd = text.indexOf(linkPrefix,txtInd); // Look for the first link in the text
			// A prefix with nothing after it ends the scan.
			if ( hrefInd < 0 || hrefInd + prefixLength>= textLength ) { // Check if we get to the end already and jump out
				break;
			} else if (text.charAt(hrefInd+prefixLength) == '\'' ){ // Find the quote closing a single-quoted link
				endOfLink = text.indexOf("'", hrefInd+prefixLength+1);
			} else if (text.charAt(hrefInd+prefixLength) == '"'){ // Find the quote closing a double-quoted link
				endOfLink = text.indexOf("\"", hrefInd+prefixLength+1);
			}

			// indexOf returns -1 when no closing quote exists, which fails this test, so scanning
			// resumes just past the prefix.
			if(hrefInd < endOfLink){ // Check that links are opened and closed properly.
				linkInd.put(hrefInd, endOfLink); // Put the link instance into the map
				txtInd = endOfLink + 1; // Get index to the next search
			} else { // The link was not closed properly: move on past the prefix
				txtInd = hrefInd+prefixLength;
			}

		}
		return linkInd;
	}

	// This function looks for links starting with href= and src=
	public SortedMap<Integer, Integer> getLinkPlacement(StringBuilder text){
		SortedMap<Integer, Integer> linkIndHref = getLinkPlacementForPrefix(text, "href=");
		SortedMap<Integer, Integer> linkIndSrc = getLinkPlacementForPrefix(text, "src=");
		// The two prefixes begin with different characters and so never start at the same index,
		// so merging loses no entry.
		linkIndHref.putAll(linkIndSrc);

		return linkIndHref;
	}

	/**
	 * For example 4 and "*" give "****"; zero times gives an empty string.
	 */
	private String repeat(int times, String repeatMe) {
		final StringBuilder s = new StringBuilder();

		for (int i = 0; i < times; i++) {
			s.append(repeatMe);
		}

		return s.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;
		// Hash and equality depend only on the rule list, compared element by element through
		// RedactionRule.equals.
		result = prime * result + ((rules == null) ? 0 : rules.hashCode());

		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		Redactor other = (Redactor) obj;
		if (rules == null) {
			if (other.rules != null) {
				return false;
			}
		} else if (!rules.equals(other.rules)) {
			return false;
		}

		return true;
	}
}
