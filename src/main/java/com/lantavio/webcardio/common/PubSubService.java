/*
 * Delivers published values to in-process subscribers, keyed by an event type that every
 * Subscriber and Publisher fixes at 113, so all subscribers share one set and are filtered only by
 * data type. A caller subscribes and may schedule a SubscriberTimeoutTask on the subscriber's own
 * timer. A publish that reaches the subscriber cancels that timer before onEvent runs; if the
 * timer fires first, the task unsubscribes and calls onTimeout. Delivery runs synchronously on the
 * publishing thread.
 */
package com.lantavio.webcardio.common;

import android.support.annotation.Nullable;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class PubSubService {

    /**
     * Maps event type to its subscriber set; the sets are CopyOnWriteArraySet so publish can
     * iterate without locking while subscribe and unsubscribe change them.
     */
    private static final Map<Integer, Set<Subscriber>> subscribers = new ConcurrentHashMap<>();

    public static <D> void publish(Publisher<D> publisher) {
        Set<Subscriber> publisherSubscribers = subscribers.get(publisher.type);
        if (publisherSubscribers != null) {
            for (Subscriber subscriber : publisherSubscribers) {
                // Delivered only when the subscriber's dataType is the publisher's dataType or a
                // supertype of it. A Publisher<Number> reaches Subscriber<Number> and
                // Subscriber<Object>, but not Subscriber<Integer>. A null value passes the cast,
                // which is why onEvent takes @Nullable.
                if (subscriber.dataType.isAssignableFrom(publisher.dataType)) {
                    // Cancelling before onEvent keeps a pending timeout from firing after
                    // delivery; the subscriber stays registered and receives later publishes too.
                    if (subscriber.timer != null) {
                        subscriber.timer.cancel();
                    }
                    subscriber.onEvent(subscriber.dataType.cast(publisher.value));
                }
            }
        }
    }

    /**
     * Synchronized so that two first subscribers cannot each create a set and overwrite one
     * another's put.
     */
    public static synchronized <D> void subscribe(Subscriber<D> subscriber) {
        Set<Subscriber> publisherSubscribers = subscribers.get(subscriber.type);
        if (publisherSubscribers == null) {
            publisherSubscribers = new CopyOnWriteArraySet<>();
        }
        publisherSubscribers.add(subscriber);
        subscribers.put(subscriber.type, publisherSubscribers);
    }

    /**
     * A null subscriber is ignored. The timer is cancelled even when the subscriber was never
     * registered, and a set left empty is dropped from the map.
     */
    public static synchronized <D> void unsubscribe(Subscriber<D> subscriber) {
        if (subscriber != null) {
            if (subscriber.timer != null) {
                subscriber.timer.cancel();
            }
            Set<Subscriber> publisherSubscribers = subscribers.get(subscriber.type);
            if (publisherSubscribers != null) {
                publisherSubscribers.remove(subscriber);
                if (publisherSubscribers.isEmpty()) {
                    subscribers.remove(subscriber.type);
                } else {
                    subscribers.put(subscriber.type, publisherSubscribers);
                }
            }
        }
    }


    public static abstract class Subscriber<T> {
        public Timer timer;
        // All publishers and subscribers share this event type
        private final int type = 113;
        private final Class<T> dataType;

        protected Subscriber(Class<T> dataType) {
            this.dataType = dataType;
        }

        public abstract <D extends T> void onEvent(@Nullable D data);

        public abstract void onTimeout();
    }

    public static class SubscriberTimeoutTask extends TimerTask
    {
        final PubSubService.Subscriber subscriber;

        public SubscriberTimeoutTask(PubSubService.Subscriber subscriber) {
            this.subscriber = subscriber;
        }

        @Override
        public void run() {
            PubSubService.unsubscribe(subscriber);
            subscriber.onTimeout();
        }
    }

    public static class Publisher<T> {
        private final int type = 113;
        private final Class<T> dataType;
        public T value;

        public Publisher(Class<T> dataType) {
            this.dataType = dataType;
        }
    }
}
