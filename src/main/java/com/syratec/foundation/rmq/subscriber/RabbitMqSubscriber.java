package com.syratec.foundation.rmq.subscriber;

import com.syratec.foundation.rmq.RabbitMqClient;
import com.syratec.foundation.rmq.publisher.RabbitMqPublisher;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;

/**
 * Hands the JSON messages of subscribed queues to their consumers, through one listener container
 * per queue.
 */
public final class RabbitMqSubscriber {

	private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMqSubscriber.class);
	private static final RabbitMqSubscriber INSTANCE = new RabbitMqSubscriber();

	private final Map<String, Consumer<JSONObject>> consumers = new ConcurrentHashMap<>();
	private final Map<String, SimpleMessageListenerContainer> containers = new ConcurrentHashMap<>();

	private RabbitMqSubscriber() {
	}

	public static RabbitMqSubscriber getInstance() {
		return INSTANCE;
	}

	/**
	 * Declares the queue and starts handing its messages to the consumer; a queue subscribed
	 * again gets the new consumer.
	 */
	public synchronized void subscribe(String queueName, Consumer<JSONObject> consumer) {
		RabbitMqPublisher publisher = RabbitMqPublisher.getInstance();
		publisher.getPublisherRmqAdmin().declareQueue(RabbitMqClient.newQueue(queueName));
		consumers.put(queueName, consumer);
		containers.computeIfAbsent(queueName, name -> {
			SimpleMessageListenerContainer container = new SimpleMessageListenerContainer(publisher.getConnectionFactory());
			container.setQueueNames(name);
			container.setMessageListener(this::handleMessage);
			// A message that its consumer cannot take is dropped instead of redelivered forever.
			container.setDefaultRequeueRejected(false);
			container.start();
			return container;
		});
	}

	public void subscribeMultipleQueues(Map<String, Consumer<JSONObject>> listeners) {
		listeners.forEach(this::subscribe);
	}

	/**
	 * Stops the queue's listener.
	 *
	 * @param queueName name of the queue
	 * @param deleteQueue whether the queue is deleted from the broker too
	 */
	public synchronized void unsubscribe(String queueName, boolean deleteQueue) {
		SimpleMessageListenerContainer container = containers.remove(queueName);
		if (container != null) {
			container.stop();
		}
		consumers.remove(queueName);
		if (deleteQueue) {
			RabbitAdmin admin = RabbitMqPublisher.getInstance().getPublisherRmqAdmin();
			admin.deleteQueue(queueName);
		}
	}

	/**
	 * Gives the message's body, as a JSONObject, to the consumer of the queue it came from.
	 */
	public void handleMessage(Message message) {
		String queueName = message.getMessageProperties().getConsumerQueue();
		Consumer<JSONObject> consumer = consumers.get(queueName);
		if (consumer == null) {
			LOGGER.warn("No consumer subscribed to queue [{}]; message dropped", queueName);
			return;
		}
		consumer.accept(new JSONObject(new String(message.getBody(), StandardCharsets.UTF_8)));
	}
}
