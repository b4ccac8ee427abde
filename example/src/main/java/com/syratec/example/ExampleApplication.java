/*
 * Boots a Spring context over every com.syratec package, adds the MeterRegistry bean, and runs one
 * CommandLineRunner whose three lookups share tenant 1 and the profile id found for campaign 1001.
 * Main then closes the context, so the program exits once the runner has printed.
 */
package com.syratec.example;

import com.syratec.foundation.cache.ProfilesIdCache;
import com.syratec.foundation.cache.ProfilesNameCache;
import com.syratec.foundation.discovery.SccServiceDiscoveryManager;
import com.syratec.foundation.discovery.info.SccDiscoveryConstants;
import com.syratec.foundation.redaction.Redactor;
import com.syratec.foundation.redaction.RedactorFactory;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * A caller of the foundation library: redacts a text with a profile's rules, finds a tenant's
 * cluster endpoint and names the profile behind a campaign, from the rows of example-data.sql.
 */
@SpringBootApplication(scanBasePackages = "com.syratec")
public class ExampleApplication {

	public static void main(String[] args) {
		// SpringApplication.run calls the runners before it returns, so closing here comes after
		// the output.
		SpringApplication.run(ExampleApplication.class, args).close();
	}

	@Bean
	public MeterRegistry meterRegistry() {
		return new SimpleMeterRegistry();
	}

	@Bean
	public CommandLineRunner printExamples(SccServiceDiscoveryManager discovery) {
		return args -> {
			long tenantId = 1;
			// This profile id feeds both the redaction rules and the name lookup below.
			Long profileId = ProfilesIdCache.getInstance().getSCCProfileId(tenantId, 1001L);
			Redactor redactor = new Redactor(new RedactorFactory().getRules(tenantId, profileId));
			System.out.println("Redacted: " + redactor.redactString("Card 1234-5678-9012-3456, mail jo@example.com"));
			// The endpoint comes from the discovery manager bean injected into the runner, not
			// from a static instance.
			System.out.println("Cluster endpoint of " + SccDiscoveryConstants.RESVC_NAME + " for tenant 1: "
					+ discovery.getClusterEndpointUrlByTenantId(tenantId, SccDiscoveryConstants.RESVC_NAME));
			System.out.println("Profile of campaign 1001: " + ProfilesNameCache.getInstance().getProfileName(tenantId, profileId));
		};
	}
}
