/*
 * Default dispatcher: logs each delivery with its consumer queue and body, then acknowledges it on
 * the given channel. An IOException from the ack is logged, not rethrown, and the closing ack line
 * is logged even then.
 */
package com.alvovia.amqp.service.impl;

import com.alvovia.amqp.service.AmqpMessageDispatch;
import com.rabbitmq.client.Channel;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;

public class DefaultAmqpMessageDispatchImpl implements AmqpMessageDispatch{

	private Logger logger = LoggerFactory.getLogger(DefaultAmqpMessageDispatchImpl.class);
	
    @Override
    public void doDispatch(Message message, Channel channel) {
    	
    	MessageProperties properties = message.getMessageProperties();
    	String queueName = properties.getConsumerQueue();
    	long deliveryTag = properties.getDeliveryTag();
    	// Decoded with the platform default charset.
    	String body = new String(message.getBody());
		try {
			logger.info("QUEUE【"+ queueName +"】RECEIVE MESSAGE:【" + body + "】");
			// With multiple set to false, only this delivery tag is acknowledged, not earlier
			// unacknowledged ones.
			channel.basicAck(deliveryTag, false);
		} catch (IOException e) {
			logger.error("QUEUE【"+ queueName +"】 ACK MESSAGE:【" + body + "】EXCEPTION:",e);
		}finally {
			logger.info("QUEUE【"+ queueName +"】 ACK DELIVERY TAG【" + deliveryTag + "】MESSAGE:【" + body + "】");
		}
    }

	@Override
	public int getOrder() {
		return LOWEST_PRECEDENCE;
	}

}
