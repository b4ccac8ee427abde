package com.syratec.foundation.performancelogger;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Holds the operation being timed on the current thread.
 */
public final class StopWatchThreadLocal {

	private static final ThreadLocal<TimedOperation> TIMED_OPERATION = new ThreadLocal<>();

	private StopWatchThreadLocal() {
	}

	public static TimedOperation getTimedOperation() {
		return TIMED_OPERATION.get();
	}

	public static void setTimedOperation(TimedOperation timedOperation) {
		TIMED_OPERATION.set(timedOperation);
	}

	/**
	 * Starts timing an operation on the current thread, while the performance logger is enabled
	 * and for flowPercentage per cent of the operations.
	 *
	 * @param operationName name of the operation in its report
	 */
	public static void startOperation(String operationName) {
		if (AopLoggerConfiguration.isEnabled()
				&& ThreadLocalRandom.current().nextInt(100) < AopLoggerConfiguration.getInstance().getFlowPercentage()) {
			TIMED_OPERATION.set(new TimedOperation(operationName));
		}
	}

	/**
	 * Ends the current thread's operation and has it report.
	 *
	 * @return the report, or null when no operation was being timed
	 */
	public static String endOperation() {
		TimedOperation timedOperation = TIMED_OPERATION.get();
		TIMED_OPERATION.remove();
		return timedOperation != null ? timedOperation.report() : null;
	}
}
