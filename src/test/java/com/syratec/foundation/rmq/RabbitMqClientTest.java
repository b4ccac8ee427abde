/*
 * Runs RabbitMqClient against a live broker: the connection test, subscribing one queue or
 * several, unsubscribing, handing a message to the consumer named by its queue, and the settings
 * of queues built by newQueue. Queue names carry random UUIDs so that runs do not collide, and the
 * subscribe test deletes its queues in finally.
 */
package com.syratec.foundation.rmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.foundation.FoundationTest;
import com.syratec.foundation.rmq.publisher.RabbitMqPublisher;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;

class RabbitMqClientTest extends FoundationTest {

	private final String one = "foundation.test.one." + UUID.randomUUID();
	private final String two = "foundation.test.two." + UUID.randomUUID();
	private final String three = "foundation.test.three." + UUID.randomUUID();

	/**
	 * Publishes through the default exchange "", which routes by queue name.
	 */
	private static void send(String queue, String json) {
		RabbitMqClient.getRabbitTemplate().convertAndSend("", queue, json);
	}

	/**
	 * Waits up to 10 seconds; a null result means the message did not arrive, and the caller's
	 * getInt then fails.
	 */
	private static JSONObject next(BlockingQueue<JSONObject> received) throws InterruptedException {
		return received.poll(10, TimeUnit.SECONDS);
	}

	@Test
	void subscribedQueuesHandTheirMessagesToTheirConsumers() throws InterruptedException {
		assertTrue(RabbitMqClient.testConnection());
		CachingConnectionFactory factory = (CachingConnectionFactory) RabbitMqPublisher.getInstance().getConnectionFactory();
		// Port 1 points the factory at an address where connecting fails, so testConnection gives
		// false; finally restores the real port and resets the connection.
		factory.setAddresses(factory.getHost() + ":1");
		factory.resetConnection();
		try {
			assertFalse(RabbitMqClient.testConnection());
		} finally {
			factory.setAddresses(factory.getHost() + ":" + factory.getPort());
			factory.resetConnection();
		}
		BlockingQueue<JSONObject> fromOne = new LinkedBlockingQueue<>();
		BlockingQueue<JSONObject> fromTwo = new LinkedBlockingQueue<>();
		BlockingQueue<JSONObject> fromThree = new LinkedBlockingQueue<>();
		RabbitAdmin admin = RabbitMqClient.getRabbitAdmin();
		try {
			RabbitMqClient.subscribe(one, fromOne::add);
			RabbitMqClient.subscribeMultipleQueues(Map.of(two, fromTwo::add, three, fromThree::add));

			send(one, "{\"id\":1}");
			send(two, "{\"id\":2}");
			send(three, "{\"id\":3}");
			assertEquals(1, next(fromOne).getInt("id"));
			assertEquals(2, next(fromTwo).getInt("id"));
			assertEquals(3, next(fromThree).getInt("id"));

			// After unsubscribing, the message is not delivered to the consumer but stays in the
			// queue with a count of 1, so the queue outlives the subscription.
			RabbitMqClient.unusubscribe(one);
			send(one, "{\"id\":4}");
			assertNull(fromOne.poll(1, TimeUnit.SECONDS));
			Properties kept = admin.getQueueProperties(one);
			assertEquals(1, kept.get(RabbitAdmin.QUEUE_MESSAGE_COUNT));

			MessageProperties properties = new MessageProperties();
			properties.setConsumerQueue(two);
			// handleMessage is called directly, without the broker, and passes the message to the
			// consumer of the queue named in its properties.
			RabbitMqClient.handleMessage(new Message("{\"id\":5}".getBytes(StandardCharsets.UTF_8), properties));
			assertEquals(5, next(fromTwo).getInt("id"));
		} finally {
			RabbitMqClient.unusubscribe(two);
			RabbitMqClient.unusubscribe(three);
			admin.deleteQueue(one);
			admin.deleteQueue(two);
			admin.deleteQueue(three);
		}
	}

	@Test
	void newQueueIsNonDurableNonExclusiveAndKept() {
		// newQueue gives a queue that is not durable, exclusive or auto-deleted, and that ignores
		// declaration exceptions.
		Queue queue = RabbitMqClient.newQueue(one);
		assertEquals(one, queue.getName());
		assertFalse(queue.isDurable());
		assertFalse(queue.isExclusive());
		assertFalse(queue.isAutoDelete());
		assertTrue(queue.isIgnoreDeclarationExceptions());
	}
}
