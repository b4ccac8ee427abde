package com.syratec.foundation.rmq;

import com.syratec.foundation.rmq.publisher.RabbitMqPublisher;
import com.syratec.foundation.rmq.subscriber.RabbitMqSubscriber;

import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.Connection;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * This class provides access to the RabbitMQ publishing resources and the APIs for subscribing to queues
 * @see RabbitMqPublisher
 * @see RabbitMqSubscriber
 */
public final class RabbitMqClient {

	//Exists to defeat instantiation.
    private RabbitMqClient(){
    }

	/**
	 * Returns an instance of {@link RabbitAdmin}
	 * @return {@link RabbitAdmin} instance
	 */
	protected static RabbitAdmin getRabbitAdmin(){
		return RabbitMqPublisher.getInstance().getPublisherRmqAdmin();
	}

	/**
	 * Returns an instance of {@link RabbitTemplate}
	 * @return {@link RabbitTemplate} instance
	 */
	protected static RabbitTemplate getRabbitTemplate(){
		return RabbitMqPublisher.getInstance().getPublisherRmqAdmin().getRabbitTemplate();
	}

	/**
	 * Subscribe to a RabbitMqueue given the {name} of the queue as a string.
	 * @param queueName {@link String}
	 * @param consumerQueue consumer of the received messages
	 */
    public static void subscribe(final String queueName, Consumer<JSONObject> consumerQueue) {
        RabbitMqSubscriber.getInstance().subscribe(queueName, consumerQueue);
    }

	/**
	 * Subscribe to several RabbitMqueues at once.
	 * @param listeners (Map<String, Consumer<JSONObject>>) {@link Map} of {@link String} to be subscribed and corresponding Consumer 
	 */
    public static void subscribeMultipleQueues(Map<String, Consumer<JSONObject>> listeners) {
        RabbitMqSubscriber.getInstance().subscribeMultipleQueues(listeners);
    }
    
  
    /**
     * Unsubscribe the message listener of the given queue
     * @param queueName {@link String}, name of the queue
     */
    public static void unusubscribe(final String queueName){
        // Passes false as the second argument to RabbitMqSubscriber.unsubscribe.
        RabbitMqSubscriber.getInstance().unsubscribe(queueName, false);
    }
    
    /**
     * Passes the message to the subscriber for handling
     * @param message {@link Message}
     */
	public static void handleMessage(Message message){
		RabbitMqSubscriber.getInstance().handleMessage(message);
	}
	
	/**
	 * Factory method which returns a non-durable, non-exclusive, non-auto-delete {@link Queue}
	 * that ignores declaration exceptions
	 * @param queueName {@link String} to be subscribed
	 * @return queue {@link Queue}
	 */
    public static Queue newQueue(final String queueName){
        // The flags are durable=false, exclusive=false, autoDelete=false, so the queue does not
        // survive a broker restart and is not tied to one connection.
        Queue queue = new Queue(queueName, false, false, false);
        // Declaration errors, such as an existing queue with different arguments, are ignored
        // instead of failing the admin's declare.
        queue.setIgnoreDeclarationExceptions(true);
        return queue;
    }

	/**
	 * Utility method to test the RabbitMQ connection.
	 * @return boolean returns {@code true} if connection is successful. {@code false} otherwise.
	 */
	public static boolean testConnection(){
        // The connection is only opened to check isOpen and is closed right after by
        // try-with-resources; a connection failure returns false.
        try (Connection conn = RabbitMqPublisher.getInstance().getConnectionFactory().createConnection()){
            return conn.isOpen();
        } catch (AmqpException e) {
            return false;
        }
    }
}
