/*
 * Checks that the default dispatcher acknowledges exactly the delivery it was handed, and that a
 * failed acknowledgement does not escape doDispatch.
 */
package com.alvovia.amqp.service.impl;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.rabbitmq.client.Channel;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;

class DefaultAmqpMessageDispatchImplTest {

    @Test
    void acknowledgesItsOwnDeliveryAndKeepsAckFailuresInTheLog() throws IOException {
        MessageProperties properties = new MessageProperties();
        properties.setDeliveryTag(42);
        Message message = new Message("order".getBytes(), properties);
        Channel channel = mock(Channel.class);
        // The stub makes only basicAck for tag 42 with multiple false throw, so the test passes
        // only if that exact acknowledgement is attempted.
        doThrow(new IOException("channel closed")).when(channel).basicAck(42, false);

        assertThatCode(() -> new DefaultAmqpMessageDispatchImpl().doDispatch(message, channel)).doesNotThrowAnyException();
        verify(channel).basicAck(42, false);
    }

}
