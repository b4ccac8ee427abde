/*
 * Tests MessagingExecutorService, built from a key function, a ring buffer size of 16 (the value
 * the maxcapacity gauge reports), a count and a handler. Values with the same key must be handled
 * in submission order, while a slow key must not hold up other keys. A handler that throws must
 * not stop later values of its key. The gauges registered at construction are also read before any
 * work runs.
 */
package com.syratec.foundation.rmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.foundation.FoundationTest;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class MessagingExecutorServiceTest extends FoundationTest {

	@Autowired
	private MeterRegistry meterRegistry;

	@Test
	void valuesOfAKeyArriveInOrderWhileOtherKeysRunOnOtherWorkers() throws InterruptedException {
		// the gauges keep the first executor that registered them, so those of earlier tests go
		meterRegistry.getMeters().stream().filter(m -> m.getId().getName().startsWith("queue.rmq.")).forEach(meterRegistry::remove);
		Map<String, List<Integer>> received = new ConcurrentHashMap<>();
		CountDownLatch otherKeyRan = new CountDownLatch(1);
		// A one-element array lets the handler lambda record the result.
		boolean[] otherKeyRanWhileBlocked = {false};
		MessagingExecutorService<String, String> executor = new MessagingExecutorService<>(v -> v.split(":")[0], 16, 3, value -> {
			String[] parts = value.split(":");
			// The first "a" value holds its worker for up to 5 s until a "b" value is handled;
			// true means "b" ran on another worker while "a" was held.
			if (value.equals("a:0")) {
				try {
					otherKeyRanWhileBlocked[0] = otherKeyRan.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			} else if (parts[0].equals("b")) {
				otherKeyRan.countDown();
			}
			received.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(Integer.valueOf(parts[1]));
		});
		assertEquals(16.0, meterRegistry.get("queue.rmq.ringbuffer.maxcapacity").gauge().value());
		assertEquals(16.0, meterRegistry.get("queue.rmq.ringbuffer.remainingcapacity").gauge().value());
		assertEquals(16.0, meterRegistry.get("queue.rmq.ringbuffer.computedremainingcapacity").gauge().value());
		// No worker is active before initialize.
		assertEquals(0.0, meterRegistry.get("queue.rmq.disruptor.activeWorkerCount").gauge().value());

		executor.initialize();
		for (int i = 0; i < 200; i++) {
			for (String key : new String[] {"a", "b", "c"}) {
				executor.submit(key + ":" + i);
			}
		}
		// destroy drains what is queued before it returns
		executor.destroy();
		// This value is submitted after destroy and is missing from the expected map, which holds
		// only 0 to 199.
		executor.submit("a:200");

		assertTrue(otherKeyRanWhileBlocked[0]);
		List<Integer> inOrder = IntStream.range(0, 200).boxed().collect(Collectors.toList());
		// Every key received all 200 values in the order they were submitted.
		assertEquals(Map.of("a", inOrder, "b", inOrder, "c", inOrder), received);
	}

	@Test
	void aFailingValueDoesNotStallItsKey() throws InterruptedException {
		List<String> processed = Collections.synchronizedList(new ArrayList<>());
		MessagingExecutorService<String, String> executor = new MessagingExecutorService<>(v -> v.split(":")[0], 16, 2, value -> {
			if (value.endsWith("boom")) {
				// The failing value throws, yet K:3 and K:4 are still handled after it.
				throw new IllegalStateException(value);
			}
			processed.add(value);
		});
		executor.initialize();
		for (String value : new String[] {"K:1", "K:boom", "K:3", "J:1"}) {
			executor.submit(value);
		}
		// The pause lets the first batch be handled, so K:4 arrives after the failure on the same
		// key.
		Thread.sleep(200);
		executor.submit("K:4");
		executor.submit("J:2");
		executor.destroy();

		assertEquals(List.of("K:1", "K:3", "K:4"), processed.stream().filter(v -> v.startsWith("K")).collect(Collectors.toList()));
		assertEquals(List.of("J:1", "J:2"), processed.stream().filter(v -> v.startsWith("J")).collect(Collectors.toList()));
	}
}
