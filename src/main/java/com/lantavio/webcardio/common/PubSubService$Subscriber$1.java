package com.lantavio.webcardio.common;

import java.util.TimerTask;

/**
 * Timeout task for a subscriber.
 */
public class PubSubService$Subscriber$1 extends TimerTask
{
    final PubSubService.Subscriber subscriber;

    public PubSubService$Subscriber$1(PubSubService.Subscriber subscriber) {
        this.subscriber = subscriber;
    }
    
	@Override
    public void run() {
        // Unsubscribing before onTimeout means no publish can reach the subscriber once it has
        // timed out.
        PubSubService.unsubscribe(subscriber);
        subscriber.onTimeout();
    }
}
