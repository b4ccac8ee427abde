package com.syratec.foundation.rmq;

import com.syratec.foundation.SccAppContextUtil;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MessagingExecutorService is similar to a ring buffer.
 * The Messages are assigned a key and the order of processing these messages is maintained by the Key.
 * The Key can be anything. This is how the messages are queued.
 * New incoming messages are stored in a LinkedList which are identified by the key.
 * This identifier is added to the ConcurrentMap of messageQueues.
 * This way instead of the message being enqueued, only the "identifier" for the location of the Linked List
 * is added.
 *
 *
 * @param <K> Key - This is for creating UNIQUE combination for the key column. This combination when attached to the payload helps processing the incoming data.
 * @param <V> Value - This is the actual Payload that is being consumed via the consumer
 */
public class MessagingExecutorService<K, V>  {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessagingExecutorService.class);

    private final Function<V, K> keyMapper;

    /**
     * One FIFO per key holds that key's pending values; a key is in this map exactly while a
     * worker is due to drain it or is draining it.
     */
    private final Map<K, Queue<V>> messageQueues;


    /**
     * Holds keys, not values: a key is put here once when its queue is created, so at most one
     * worker drains a given key at a time and per-key order is kept.
     */
    private final BlockingQueue<K> blockingQueue;

    private final int workerCount;
    private final Consumer<V> consumer;
    private final MeterRegistry meterRegistry;

    /**
     * Metrics
     */
    private final AtomicLong activeWorkerCount = new AtomicLong(0);

    /**
     * Tracked by hand: decremented after put and incremented after poll, so it can briefly differ
     * from blockingQueue.remainingCapacity().
     */
    private final AtomicLong computedRemainingCapacity;


    private final ExecutorService executorService;

    private volatile boolean shutdown = false;


    public MessagingExecutorService(Function<V, K> keyMapper,
                                    final int bufferSize,
                                    final int workerCount,
                                    final Consumer<V> consumer) {
        this.keyMapper = keyMapper;
        this.workerCount = workerCount;
        this.blockingQueue = new LinkedBlockingQueue<>(bufferSize);
        this.executorService = Executors.newFixedThreadPool(workerCount);
        this.computedRemainingCapacity = new AtomicLong(bufferSize);

        this.meterRegistry = SccAppContextUtil.getService(MeterRegistry.class);
        initBlockingQueueMetric();


        // Concurrency level equals workerCount so the map is sized for that many threads writing
        // at once.
        this.messageQueues = new ConcurrentHashMap<>(workerCount, 0.75f, workerCount);

        this.consumer = consumer;
    }

        private void initBlockingQueueMetric() {

        // Metric registration failures are only logged, so the executor still works without
        // gauges.
        try {
            Gauge.builder("queue.rmq.ringbuffer.remainingcapacity",
                    this.blockingQueue, BlockingQueue::remainingCapacity)
                    .description("The current available buffer size of the disruptor Buffer ring")
                    .register(meterRegistry);
            Gauge.builder("queue.rmq.ringbuffer.maxcapacity",
                    this.blockingQueue, queue -> queue.size() + queue.remainingCapacity())
                    .description("The max buffer size of the disruptor Buffer ring")
                    .register(meterRegistry);

            Gauge.builder("queue.rmq.disruptor.activeWorkerCount",
                    this.activeWorkerCount,
                    AtomicLong::get)
                .description("The number of worker threads actively processing messages in the ringbuffer.")
                    .register(meterRegistry);
            Gauge.builder("queue.rmq.ringbuffer.computedremainingcapacity",
                    this.computedRemainingCapacity,
                    AtomicLong::get)
                    .description("True remaining ringbuffer capacity; potentially more accurate than 'remainingcapacity' metric")
                    .register(meterRegistry);
        } catch (Exception e) {
            LOGGER.error("Foundation blocking queue initialization exception", e);
        }
    }
    /**
     * This is used to pull data from the Queue and process the consumer.
     *
     * This is the thread that runs the "accept" action of the consumer via processMessages.
     *
     */
    private final class QueueRunnable implements Runnable {


        QueueRunnable() {}

        @Override
        public void run() {
            try {

                K key;

                while (true) {
                	// The 250 ms timed poll lets workers check the shutdown flag; they exit only
                	// when the queue is empty and shutdown is set, so keys already queued are
                	// still drained.
                	key = blockingQueue.poll(250, TimeUnit.MILLISECONDS);
                    if (key != null) {
                    	computedRemainingCapacity.incrementAndGet();
                        processMessages(key);
                    } else {
                        if (shutdown) {
                            break;
                        }
                    }
                }
            } catch (InterruptedException e) {
                LOGGER.error("Executor thread processing error : ", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Used to initialize the ExecutorService with the number of threads defined.
     * Initialize multiple thread along with the buffer.
     * The threads when submitted are picked up by a worker thread and processed in the order of the key.
     */
    public void initialize() {
        for(int i=0; i<this.workerCount; i++) {
        	this.executorService.submit(new QueueRunnable());
        }
    }

    /**
     * The are 2 things that need to be done here.
     * 1. Change the Shutdown state of the ExecutorService.
     * 2. Shutdown the ExecutorService so that blockingQueuePoll call for the key stops waiting
     *    and also gives a chance to the blocking queue to wakeup and move ahead.
     *    If this is not called the blockingQueuePoll will wait for a key. Ideal case would be to block this waiting.
     *    Regardless this is an extra sanity check.
     */
    public void destroy() {
        // Set before executorService.shutdown() so submit stops accepting new values while workers
        // finish the keys already queued.
        this.shutdown = true;
        this.executorService.shutdown();
        try {
            // Wait a while for existing tasks to terminate
            if (!this.executorService.awaitTermination(10, TimeUnit.MINUTES)) {
                this.executorService.shutdownNow();
            }

        } catch (Exception e) {
            LOGGER.debug("Executor shutdown failure" , e);
            this.executorService.shutdownNow();
        }
    }

    /**
     * This is used to publish the Key to the Blocking Queue.
     *
     * The Key is then identified by an entry in the ConcurrentHashMap that defines the location for all the values
     * that fall under that Key.
     *
     *
     * @param key is only used when the first value comes in event for the Key.
     *            For the next values - the existing key is used.
     */
    private void enqueue(K key) {
        try {
        	// put blocks while the buffer holds bufferSize keys, which applies backpressure to
        	// submit.
        	blockingQueue.put(key);
        	computedRemainingCapacity.decrementAndGet();
        } catch (InterruptedException e) {
            LOGGER.error("Blocking Queue publish failure error {}: ", key , e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * This method is used to initiate the processing of the Queue using the Consumer.
     * The method looks up the local queue for the key and passes each polled value to the consumer.
     * Once the queue is empty, the key is removed from the map.
     *
     * @param key
     */
    void processMessages(final K key) {
        LOGGER.debug("Executor thread processing begins {}" , key);

        this.activeWorkerCount.incrementAndGet();
        try {
            Queue<V> queue = messageQueues.get(key);
            if (queue != null) {
                do {
                    V value = null;
                    // Both the emptiness check and the removal happen under the queue lock, the
                    // same lock submit takes, so a value added concurrently is either polled here
                    // or makes submit re-register and enqueue the key.
                    synchronized (queue) {
                        if (queue.isEmpty()) {
                            messageQueues.remove(key);
                            break;
                        } else {
                            value = queue.poll();
                        }
                    }
                    // The consumer runs outside the lock so submit for this key is not blocked
                    // while a value is handled; a failing value is logged and the key's later
                    // values are still processed.
                    try {
                        consumer.accept(value);
                    } catch (Throwable e) {
                        LOGGER.error("Executor thread processing error {}: " , key, e);
                    }
                } while (true);
            }
            LOGGER.debug("Executor thread processing ends {}" , key);
        } catch (Throwable e) {
            LOGGER.error("Executor thread processing error {}: " , key, e);
        }

        this.activeWorkerCount.decrementAndGet();
    }





    /**
     * This is the method used to submit the messages to the queue.
     * the Function defined by the consumer is used to fetch the key.
     *
     * @param value
     */
    public void submit(V value) {

        K key = keyMapper.apply(value);
        boolean hasToEnqueue;

        if (!shutdown) {

            hasToEnqueue = false;

            Queue<V> queue = this.messageQueues.get(key);
            if (queue == null) {
                queue = new LinkedList<>();
                // putIfAbsent settles a race between two submitters creating the same key: only
                // the one that installs the queue enqueues the key.
                Queue<V> existingQueue = this.messageQueues.putIfAbsent(key, queue);
                if (existingQueue != null) {
                    queue = existingQueue;
                } else {
                    hasToEnqueue = true;
                }
            }

            while (true) {
                synchronized (queue) {
                    // If a worker emptied and removed this queue between the get and the lock, the
                    // value is re-registered with this queue and the key enqueued again; if
                    // another submitter installed a newer queue meanwhile, the value goes there.
                    Queue<V> current = this.messageQueues.putIfAbsent(key, queue);
                    if (current == null || current == queue) {
                        queue.add(value);
                        hasToEnqueue = hasToEnqueue || current == null;
                        break;
                    }
                    queue = current;
                }
            }

            // enqueue runs outside the lock because put may block when the buffer is full.
            if (hasToEnqueue) {
                enqueue(key);
                LOGGER.debug("Executor publish to queue successful {}" , key);
            } else {
                LOGGER.debug("Executor publish to collection successful {}" , key);
            }

        } else {
            LOGGER.debug("Executor shutdown in progress - publish to queue not successful {}" , key);
        }
    }

}
