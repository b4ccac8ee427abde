package com.syratec.foundation.performancelogger;

import com.syratec.foundation.SccAppContextUtil;

import org.springframework.stereotype.Component;

/**
 * A bean whose public methods the performance logger times.
 */
@PerformanceLogger
@Component
public class TimedService {
	public void fast() {
	}

	public void slow() throws InterruptedException {
		Thread.sleep(60);
	}

	public void outer() {
		SccAppContextUtil.getService(TimedService.class).fast();
	}
}
