/*
 * Exercises the performance logger's AOP timing of TimedService and the settings held by
 * AopLoggerConfiguration. StopWatchThreadLocal.startOperation and endOperation open and close an
 * operation on the current thread, and proxied TimedService calls between them become
 * sub-operations in the returned report. Several tests change properties and call
 * ContextRefresher.refresh to show that new values reach the configuration and the interceptor.
 * They restore the old values in finally because the context and the configuration instance are
 * shared with later tests.
 */
package com.syratec.foundation.performancelogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.foundation.FoundationTest;
import com.syratec.foundation.SccAppContextUtil;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.context.ConfigurableApplicationContext;

class PerformanceLoggerTest extends FoundationTest {

	@Autowired
	private TimedService service;

	@Autowired
	private ConfigurableApplicationContext context;

	@Autowired
	private ContextRefresher contextRefresher;

	@Test
	void publicMethodsAreTimedWithinAnOperation() throws InterruptedException {
		// The timing assertions depend on the injected bean being a proxy.
		assertTrue(AopUtils.isAopProxy(service));
		StopWatchThreadLocal.startOperation("checkout");
		service.slow();
		service.fast();
		// outer calls fast through the bean from the context, so that call is timed too: slow,
		// fast, outer and the nested fast make four sub-operations, with fast counted twice.
		service.outer();
		String report = StopWatchThreadLocal.endOperation();

		String name = TimedService.class.getName();
		assertTrue(report.startsWith("Operation 'checkout' took "), report);
		// slow sleeps 60 ms, above the 50 ms reporting threshold that
		// refreshedSettingsReachTheReport restores, so it is listed as slow.
		assertTrue(report.contains(" in 4 sub-operations; slow: [" + name + ".slow ("), report);
		assertTrue(report.contains("; repeated: [" + name + ".fast x2]; nested: [" + name + ".fast]"), report);
		// endOperation clears the thread's operation, so a second call returns null.
		assertNull(StopWatchThreadLocal.getTimedOperation());
		assertNull(StopWatchThreadLocal.endOperation());
	}

	@Test
	void flowPercentageZeroStartsNoOperation() {
		AopLoggerConfiguration configuration = AopLoggerConfiguration.getInstance();
		// With a flow percentage of 0 no operation is started; finally resets it to 100 so later
		// tests time every flow.
		configuration.setFlowPercentage(0);
		try {
			StopWatchThreadLocal.startOperation("skipped");
			assertNull(StopWatchThreadLocal.getTimedOperation());
		} finally {
			configuration.setFlowPercentage(100);
		}
	}

	@Test
	void refreshedSettingsReachTheReport() {
		// A threshold of 0 makes even the empty fast() call appear in the slow list.
		TestPropertyValues.of("performancelogger.reportSlowOperationThreshold=0").applyTo(context);
		try {
			contextRefresher.refresh();
			assertEquals(0, AopLoggerConfiguration.getInstance().getReportSlowOperationThreshold());
			StopWatchThreadLocal.startOperation("refreshed");
			service.fast();
			assertTrue(StopWatchThreadLocal.endOperation().contains("slow: [" + TimedService.class.getName() + ".fast ("));
		} finally {
			TestPropertyValues.of("performancelogger.reportSlowOperationThreshold=50").applyTo(context);
			contextRefresher.refresh();
		}
	}

	@Test
	void refreshedSettingsReachTheInterceptor() {
		// A ListAppender on the configuration's logger, set to DEBUG, captures the interceptor's
		// messages; the old level is put back in finally.
		Logger logger = (Logger) LoggerFactory.getLogger(AopLoggerConfiguration.class);
		Level level = logger.getLevel();
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		logger.addAppender(appender);
		logger.setLevel(Level.DEBUG);
		try {
			service.fast();
			// Before the refresh, a call outside any operation logs nothing.
			assertTrue(appender.list.isEmpty());
			// showNonFlow=true with a log threshold of 0 makes a call outside an operation log an
			// "ET: " line.
			TestPropertyValues.of("performancelogger.showNonFlow=true", "performancelogger.logSlowOperationThreshold=0").applyTo(context);
			contextRefresher.refresh();
			service.fast();
			assertTrue(appender.list.stream().anyMatch(e -> e.getFormattedMessage().startsWith("ET: ")));
		} finally {
			TestPropertyValues.of("performancelogger.showNonFlow=false", "performancelogger.logSlowOperationThreshold=1000").applyTo(context);
			contextRefresher.refresh();
			logger.detachAppender(appender);
			logger.setLevel(level);
		}
	}

	@Test
	void disabledWithoutTheProperty() {
		try {
			// A fresh context without the enabling property creates no aopLoggerConfiguration bean
			// and isEnabled gives false; finally registers the test context again, after which
			// isEnabled gives true.
			new ApplicationContextRunner()
					.withUserConfiguration(SccAppContextUtil.class, AopLoggerConfiguration.class)
					.run(disabled -> {
						assertFalse(disabled.containsBean("aopLoggerConfiguration"));
						assertFalse(AopLoggerConfiguration.isEnabled());
					});
		} finally {
			new SccAppContextUtil().setApplicationContext(context);
		}
		assertTrue(AopLoggerConfiguration.isEnabled());
	}
}
