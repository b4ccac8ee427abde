/*
 * Records one mask that Redactor applied: the rule, the masked span [start, end), the replacement
 * text and the milliseconds the match took. The time is a measurement, not part of the result, so
 * equals and hashCode leave it out.
 */
package com.syratec.foundation.redaction;

public class Redaction {

	private final RedactionRule rule;
	private final int start;
	private final int end;
	private final String replacement;
	private final long elapsedMillis;

	public Redaction(RedactionRule rule, int start, int end, String replacement, long elapsedMillis) {
		this.rule = rule;
		this.start = start;
		this.end = end;
		this.replacement = replacement;
		this.elapsedMillis = elapsedMillis;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {

		final int prime = 233;
		int result = 1;

		result = prime * result + ((rule == null) ? 0 : rule.hashCode());
		result = prime * result + start;
		result = prime * result + end;
		result = prime * result + ((replacement == null) ? 0 : replacement.hashCode());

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
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		Redaction other = (Redaction) obj;
		if (rule == null ? other.rule != null : !rule.equals(other.rule)) {
			return false;
		}
		if (replacement == null ? other.replacement != null : !replacement.equals(other.replacement)) {
			return false;
		}

		return start == other.start && end == other.end;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		return "Redaction [rule=" + rule + ", start=" + start + ", end=" + end + ", replacement=" + replacement
				+ ", elapsedMillis=" + elapsedMillis + "]";
	}
}
