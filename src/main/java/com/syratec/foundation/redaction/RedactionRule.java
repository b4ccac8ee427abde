/*
 * Describes one masking rule for a tenant: a compiled regular expression whose matches Redactor
 * replaces with repetitions of maskingChar, plus ids, a name and a system flag. The Column enum
 * pairs each field with a name string, in field order. The class is mutable, and hashCode and
 * toString cover all six fields.
 */
package com.syratec.foundation.redaction;

import java.util.regex.Pattern;

public class RedactionRule {

	public enum Column {
		TENANT_ID("tenantId"),
		RULE_ID("ruleId"),
		MASKING_CHAR("maskingChar"),
		REG_EX("regEx"),
		RULE_NAME("ruleName"),
		/**
		 * Unlike the camel-case names above, this one uses an underscore form.
		 */
		IS_SYSTEM("is_system");

		private final String name;

		Column(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}
	};

	private Long tenantId;
	private Long ruleId;
	/**
	 * Kept as a String; Redactor appends it once per matched character, so a multi-character value
	 * makes the replacement longer than the match.
	 */
	private String maskingChar;
	private Pattern regEx;
	private String ruleName;
	private boolean isSystem;

	public RedactionRule(Long tenantId, Long ruleId, String maskingChar, Pattern regEx, String ruleName, boolean isSystem){
		this.tenantId = tenantId;
		this.ruleId = ruleId;
		this.maskingChar = maskingChar;
		this.regEx = regEx;
		this.ruleName = ruleName;
		this.isSystem = isSystem;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {

		final int prime = 199;
		int result = 1;

		result = prime * result + ((tenantId == null) ? 0 : tenantId.hashCode());
		result = prime * result + ((ruleId == null) ? 0 : ruleId.hashCode());
		result = prime * result + ((maskingChar == null) ? 0 : maskingChar.hashCode());
		// Pattern does not override hashCode or equals, so the expression is hashed and compared
		// instead, and rules compiled separately from the same expression are equal.
		result = prime * result + ((regEx == null) ? 0 : regEx.pattern().hashCode());
		result = prime * result + ((ruleName == null) ? 0 : ruleName.hashCode());
		// The system flag adds 1 or 0 as the last term.
		result = prime * result + (isSystem ? 1:0 ); 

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

		RedactionRule other = (RedactionRule) obj;

		if (tenantId == null) {
			if (other.tenantId != null) {
				return false;
			}
		} else {
			if (!tenantId.equals(other.tenantId)) {
				return false;
			}
		}

		if (ruleId == null) {
			if (other.ruleId != null) {
				return false;
			}
		} else {
			if (!ruleId.equals(other.ruleId)) {
				return false;
			}
		}

		if (maskingChar == null) {
			if (other.maskingChar != null) {
				return false;
			}
		} else {
			if (!maskingChar.equals(other.maskingChar)) {
				return false;
			}
		}

		if (regEx == null) {
			if (other.regEx != null) {
				return false;
			}
		} else {
			if (other.regEx == null || !regEx.pattern().equals(other.regEx.pattern())) {
				return false;
			}
		}

		if (ruleName == null) {
			if (other.ruleName != null) {
				return false;
			}
		} else {
			if (!ruleName.equals(other.ruleName)) {
				return false;
			}
		}

		// Every reference field is equal here, so the system flags decide the result.
		return(isSystem == other.isSystem);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		return "RedactionRule [tenantId=" + tenantId + ", ruleId=" + ruleId + ", maskingChar=" + maskingChar + ", regEx="
				+ regEx + ", ruleName=" + ruleName + ", isSystem=" + isSystem + "]";
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Long getRuleId() {
		return ruleId;
	}

	public void setRuleId(Long ruleId) {
		this.ruleId = ruleId;
	}

	public String getMaskingChar() {
		return maskingChar;
	}

	public void setMaskingChar(String maskingChar) {
		this.maskingChar = maskingChar;
	}

	public Pattern getRegEx() {
		return regEx;
	}

	public String getRegExString() {
		// Returns the source expression that was compiled, or null when no pattern is set.
		return regEx == null ? null : regEx.pattern();
	}

	public void setRegEx(Pattern regEx) {
		this.regEx = regEx;
	}

	public void setRegExString(String regEx) {
		// Compiles at once, so an invalid expression throws PatternSyntaxException here and a null
		// argument throws NullPointerException.
		this.regEx = Pattern.compile(regEx);
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public boolean isSystem() {
		return isSystem;
	}

	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

}
