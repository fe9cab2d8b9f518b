package com.alvovia.amqp.service;

import com.rabbitmq.client.Channel;

import org.springframework.amqp.core.Message;
import org.springframework.core.Ordered;

/**
 * Receives every message from the listener container, and its order value through Ordered.
 */
public interface AmqpMessageDispatch extends Ordered{
	
    /**
     * Handles a message received on the given channel.
     * @param message the received message
     * @param channel the channel the message arrived on
     */
    void doDispatch(Message message, Channel channel);
	
}
