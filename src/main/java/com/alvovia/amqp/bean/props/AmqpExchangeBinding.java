package com.alvovia.amqp.bean.props;

/**
 * One binding of a queue to a topic exchange under a routing key, as listed under
 * spring.amqp.exchange-bindings.
 */
public class AmqpExchangeBinding {

    private String queue;

    private String exchange;

    private String routingKey;

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

}
