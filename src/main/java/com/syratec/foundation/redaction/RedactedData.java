/*
 * Holds masked text in a mutable StringBuilder together with the Redaction records produced while
 * masking it; Redactor fills the list and then sets the text.
 */
package com.syratec.foundation.redaction;

import java.util.ArrayList;
import java.util.List;

public class RedactedData {

	private StringBuilder text;

	/**
	 * Starts as an empty mutable list so callers can add through getRedactions() without a setter.
	 */
	private List<Redaction> redactions = new ArrayList<Redaction>();

	public RedactedData() {
	}

	public RedactedData(StringBuilder text) {
		this();

		this.text = text;
	}

	public RedactedData(String textString) {
		this(new StringBuilder(textString));
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {

		final int prime = 229;
		int result = 1;

		// StringBuilder keeps Object's identity-based hashCode and equals, so the text is hashed
		// and compared by its content.
		result = prime * result + ((text == null) ? 0 : text.toString().hashCode());
		result = prime * result + ((redactions == null) ? 0 : redactions.hashCode());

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

		RedactedData other = (RedactedData) obj;
		if (text == null) {
			if (other.text != null) {
				return false;
			}
		} else if (!text.toString().equals(other.getTextString())) {
			return false;
		}
		if (redactions == null) {
			if (other.redactions != null) {
				return false;
			}
		} else if (!redactions.equals(other.redactions)) {
			return false;
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		return "RedactedData [text=" + getTextString() + ", redactions=" + getRedactions() + "]";
	}

	public String getTextString() {
		// Returns null when no text is set, otherwise a snapshot string; getText returns the live
		// builder that later edits change.
		return text != null ? text.toString() : null;
	}

	public StringBuilder getText() {
		return text;
	}

	public void setTextString(String textString) {
		// A null argument throws NullPointerException from the StringBuilder constructor, as does
		// the String constructor above.
		this.text = new StringBuilder(textString);
	}

	public void setText(StringBuilder text) {
		this.text = text;
	}

	public List<Redaction> getRedactions() {
		return redactions;
	}

	public void setRedactions(List<Redaction> redactions) {
		this.redactions = redactions;
	}

}
