package com.syratec.foundation;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * A caller's application as the README describes it: a scan of com.syratec, a DataSource with
 * both schemas (application.properties), a MeterRegistry and the RabbitMQ settings.
 */
@SpringBootApplication(scanBasePackages = "com.syratec")
public class TestApplication {

	@Bean
	public MeterRegistry meterRegistry() {
		return new SimpleMeterRegistry();
	}
}
