package com.syratec.foundation.rmq.publisher;

import com.syratec.foundation.SccAppContextUtil;

import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;

/**
 * The publishing resources over the application's Spring AMQP connection factory; built on first
 * use, so the first getInstance must follow context setup.
 */
public final class RabbitMqPublisher {

	private final ConnectionFactory connectionFactory;
	private final RabbitAdmin publisherRmqAdmin;

	private RabbitMqPublisher(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
		this.publisherRmqAdmin = new RabbitAdmin(connectionFactory);
	}

	private static class SingletonHolder {
		public static final RabbitMqPublisher INSTANCE =
				new RabbitMqPublisher(SccAppContextUtil.getService(ConnectionFactory.class));
	}

	public static RabbitMqPublisher getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * @return the admin that declares queues; its RabbitTemplate publishes
	 */
	public RabbitAdmin getPublisherRmqAdmin() {
		return publisherRmqAdmin;
	}

	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}
}
