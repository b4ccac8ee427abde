package com.syratec.foundation.performancelogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An operation and the timed calls (sub-operations) made within it.
 */
public class TimedOperation {

	private static final Logger LOGGER = LoggerFactory.getLogger(TimedOperation.class);

	private final String name;
	private final long startTime = System.currentTimeMillis();
	private final List<SubOperation> subOperations = new ArrayList<>();

	public TimedOperation(String name) {
		this.name = name;
	}

	/**
	 * @param subOperationName trace name of the call
	 * @param elapsedMillis time the call took
	 * @param occursOnce false when the call is nested in another call into the same class
	 */
	public void addNewSubOperation(String subOperationName, long elapsedMillis, boolean occursOnce) {
		subOperations.add(new SubOperation(subOperationName, elapsedMillis, occursOnce));
	}

	/**
	 * Logs the sub-operations at or over reportSlowOperationThreshold ms, the names seen at least
	 * reportDuplicateOperationThreshold times, and the nested sub-operations.
	 *
	 * @return the report that was logged
	 */
	public String report() {
		AopLoggerConfiguration configuration = AopLoggerConfiguration.getInstance();
		Map<String, Long> counts = subOperations.stream()
				.collect(Collectors.groupingBy(s -> s.name, LinkedHashMap::new, Collectors.counting()));
		String report = "Operation '" + name + "' took " + (System.currentTimeMillis() - startTime) + " ms"
				+ " in " + subOperations.size() + " sub-operations; slow: "
				+ subOperations.stream().filter(s -> s.elapsedMillis >= configuration.getReportSlowOperationThreshold())
						.map(s -> s.name + " (" + s.elapsedMillis + " ms)").collect(Collectors.toList())
				+ "; repeated: "
				+ counts.entrySet().stream().filter(e -> e.getValue() >= configuration.getReportDuplicateOperationThreshold())
						.map(e -> e.getKey() + " x" + e.getValue()).collect(Collectors.toList())
				+ "; nested: "
				+ subOperations.stream().filter(s -> !s.occursOnce).map(s -> s.name).collect(Collectors.toList());
		LOGGER.info(report);
		return report;
	}

	private static final class SubOperation {
		private final String name;
		private final long elapsedMillis;
		private final boolean occursOnce;

		private SubOperation(String name, long elapsedMillis, boolean occursOnce) {
			this.name = name;
			this.elapsedMillis = elapsedMillis;
			this.occursOnce = occursOnce;
		}
	}
}
