/*
 * Holds the spring.amqp settings that Spring Boot binds through the setters, matching kebab-case
 * keys such as queue-names or exchange-bindings[0].queue. Every field stays null until its key is
 * given, so callers must treat a missing list as null rather than empty.
 */
package com.alvovia.amqp.bean.props;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The queues, exchanges and bindings to declare and the queues to listen on, bound from spring.amqp.
 */
@ConfigurationProperties(prefix = "spring.amqp")
public class AmqpProperties {

    /**
     * Joined with a dot in front of queue names and routing keys, so prefix test and queue orders
     * give test.orders; an empty value leaves names unchanged.
     */
    private String queuePrefix;

    private List<String> queueNames;

    private List<String> exchangeNames;

    /**
     * Each entry's queue and routing key go through the same prefixing as queue names, while the
     * exchange name is used as given.
     */
    private List<AmqpExchangeBinding> exchangeBindings;

    private List<String> listenQueueNames;

    public String getQueuePrefix() {
        return queuePrefix;
    }

    public void setQueuePrefix(String queuePrefix) {
        this.queuePrefix = queuePrefix;
    }

    public List<String> getQueueNames() {
        return queueNames;
    }

    public void setQueueNames(List<String> queueNames) {
        this.queueNames = queueNames;
    }

    public List<String> getExchangeNames() {
        return exchangeNames;
    }

    public void setExchangeNames(List<String> exchangeNames) {
        this.exchangeNames = exchangeNames;
    }

    public List<AmqpExchangeBinding> getExchangeBindings() {
        return exchangeBindings;
    }

    public void setExchangeBindings(List<AmqpExchangeBinding> exchangeBindings) {
        this.exchangeBindings = exchangeBindings;
    }

    public List<String> getListenQueueNames() {
        return listenQueueNames;
    }

    public void setListenQueueNames(List<String> listenQueueNames) {
        this.listenQueueNames = listenQueueNames;
    }

}
