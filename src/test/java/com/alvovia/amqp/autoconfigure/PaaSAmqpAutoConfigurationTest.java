/*
 * Integration tests that start the auto-configuration against a RabbitMQ broker on localhost and
 * check which beans, queues, exchanges, bindings and listener settings each property combination
 * produces. Every context comes from the shared runner, which sets a run-unique prefix, one queue
 * named orders and a listener on it. Each test layers extra properties on top, and a later value
 * for the same key overrides the earlier one. Broker objects outlive the contexts that create
 * them, so the AfterAll hook removes them once all tests have run.
 */
package com.alvovia.amqp.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.alvovia.amqp.service.AmqpMessageDispatch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.QueueInformation;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;

class PaaSAmqpAutoConfigurationTest {

    /**
     * The nanosecond suffix keeps names from different runs apart on a shared broker.
     */
    private static final String PREFIX = "test" + System.nanoTime();

    private static final String EXCHANGE = PREFIX + "-exchange";

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(Application.class)
            .withPropertyValues("spring.amqp.queue-prefix=" + PREFIX, "spring.amqp.queue-names=orders",
                    "spring.amqp.listen-queue-names=orders");

    @EnableAutoConfiguration
    static class Application {
    }

    @AfterAll
    static void deleteDeclared() {
        // Opens its own connection because every test context is already closed by now.
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory("localhost");
        RabbitAdmin admin = new RabbitAdmin(connectionFactory);
        admin.deleteQueue(PREFIX + ".orders");
        admin.deleteQueue(PREFIX + "-plain");
        admin.deleteExchange(EXCHANGE);
        connectionFactory.destroy();
    }

    @Test
    void registersDispatcherAdminAndContainer() {
        runner.withPropertyValues("spring.amqp.listener.enable=true").run(context -> assertThat(context)
                .hasSingleBean(AmqpMessageDispatch.class).hasSingleBean(AmqpAdmin.class)
                .hasSingleBean(SimpleMessageListenerContainer.class));
    }

    @Test
    void declaresQueuesWithThePrefixUnlessTurnedOff() {
        runner.run(context -> assertThat(queue(context, PREFIX + ".orders")).isNotNull());
        // An empty prefix disables prefixing, so the queue is declared exactly as named; the name
        // still carries PREFIX to stay unique and to match the cleanup.
        runner.withPropertyValues("spring.amqp.queue-prefix=", "spring.amqp.queue-names=" + PREFIX + "-plain")
                .run(context -> assertThat(queue(context, PREFIX + "-plain")).isNotNull());
        // getQueueInfo returns null for a queue the broker does not have, which proves the
        // declaration was skipped.
        runner.withPropertyValues("spring.amqp.declare-queue=false", "spring.amqp.queue-names=skipped")
                .run(context -> assertThat(queue(context, PREFIX + ".skipped")).isNull());
    }

    @Test
    void declaresTopicExchangesWithoutThePrefix() {
        runner.withPropertyValues("spring.amqp.exchange-names=" + EXCHANGE).run(context -> context
                .getBean(RabbitTemplate.class).execute(channel -> {
                    // The passive declare throws if the exchange is missing; the redeclare then
                    // fails unless the existing exchange is a durable topic exchange under the
                    // unprefixed name.
                    channel.exchangeDeclarePassive(EXCHANGE);
                    return channel.exchangeDeclare(EXCHANGE, "topic", true);
                }));
    }

    @Test
    void bindsThePrefixedQueueUnderThePrefixedRoutingKey() {
        runner.withPropertyValues("spring.amqp.exchange-names=" + EXCHANGE,
                "spring.amqp.exchange-bindings[0].queue=orders", "spring.amqp.exchange-bindings[0].exchange=" + EXCHANGE,
                "spring.amqp.exchange-bindings[0].routing-key=orders.#").run(context -> {
                    RabbitTemplate template = context.getBean(RabbitTemplate.class);
                    // The binding becomes PREFIX.orders.# on queue PREFIX.orders, so the key
                    // PREFIX.orders.new matches through the # wildcard; receiveAndConvert returns
                    // null after 5000 ms if routing failed.
                    template.convertAndSend(EXCHANGE, PREFIX + ".orders.new", "order 1");
                    assertThat(template.receiveAndConvert(PREFIX + ".orders", 5000)).isEqualTo("order 1");
                });
    }

    @Test
    void listensOnThePrefixedQueuesWithTheListenerSettingsOnlyWhenEnabled() {
        runner.withPropertyValues("spring.amqp.listener.enable=true", "spring.rabbitmq.listener.simple.prefetch=7",
                "spring.rabbitmq.listener.simple.acknowledge-mode=none", "spring.rabbitmq.listener.simple.concurrency=2",
                "spring.rabbitmq.listener.simple.idle-event-interval=5s", "spring.rabbitmq.listener.simple.retry.enabled=true").run(context -> {
                    SimpleMessageListenerContainer container = context.getBean(SimpleMessageListenerContainer.class);
                    assertThat(container.getQueueNames()).containsExactly(PREFIX + ".orders");
                    // Fields are read by reflection: 5s becomes 5000 ms, and turning retry on is
                    // expected to give a 1000 ms declaration retry interval.
                    assertThat(container).extracting("prefetchCount", "acknowledgeMode", "concurrentConsumers", "idleEventInterval",
                            "retryDeclarationInterval").containsExactly(7, AcknowledgeMode.NONE, 2, 5000L, 1000L);
                });
        // Without listener settings the container is expected to acknowledge manually and to have
        // no declaration retry interval.
        runner.withPropertyValues("spring.amqp.listener.enable=true").run(context -> assertThat(context
                .getBean(SimpleMessageListenerContainer.class)).extracting("acknowledgeMode", "retryDeclarationInterval")
                .containsExactly(AcknowledgeMode.MANUAL, null));
        // The container must still be created when queues are neither declared by this starter nor
        // by the admin.
        runner.withPropertyValues("spring.amqp.listener.enable=true", "spring.amqp.declare-queue=false", "spring.rabbitmq.dynamic=false")
                .run(context -> assertThat(context).hasSingleBean(SimpleMessageListenerContainer.class));
        // Without spring.amqp.listener.enable neither the container nor the dispatcher is
        // registered.
        runner.run(context -> assertThat(context).doesNotHaveBean(SimpleMessageListenerContainer.class)
                .doesNotHaveBean(AmqpMessageDispatch.class));
    }

    @Test
    void handsMessagesToTheApplicationsOwnDispatcher() {
        AmqpMessageDispatch dispatch = mock(AmqpMessageDispatch.class);
        // The mock is registered as the dispatcher bean, so messages reach it instead of the
        // default implementation.
        runner.withPropertyValues("spring.amqp.listener.enable=true").withBean(AmqpMessageDispatch.class, () -> dispatch)
                .run(context -> {
                    // Sending to the default exchange with the queue name as routing key delivers
                    // straight to PREFIX.orders.
                    context.getBean(RabbitTemplate.class).convertAndSend(PREFIX + ".orders", "order 2");
                    // Delivery runs on a container thread, so the verify polls for up to 5000 ms.
                    verify(dispatch, timeout(5000)).doDispatch(argThat(message -> "order 2".equals(new String(message.getBody()))), any());
                });
    }

    private static QueueInformation queue(ApplicationContext context, String name) {
        return context.getBean(AmqpAdmin.class).getQueueInfo(name);
    }

}
