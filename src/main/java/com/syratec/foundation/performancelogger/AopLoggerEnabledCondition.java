/*
 * Spring evaluates it before registering the beans it guards.
 */
package com.syratec.foundation.performancelogger;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches when the setting performancelogger.enabled is true.
 */
public class AopLoggerEnabledCondition implements Condition {

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		// A missing property counts as false, so timing stays off unless performancelogger.enabled
		// is set to true.
		return context.getEnvironment().getProperty("performancelogger.enabled", Boolean.class, false);
	}
}
