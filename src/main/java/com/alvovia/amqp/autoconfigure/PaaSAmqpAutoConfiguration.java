/*
 * Declares the RabbitMQ queues, topic exchanges and bindings listed in AmqpProperties through a
 * RabbitAdmin. When the listener switch is on, it also builds a listener container that hands each
 * delivery from the listen queues to an AmqpMessageDispatch. Both beans work over the injected
 * RabbitTemplate. A non-empty queue prefix is joined with a dot onto queue names and binding
 * routing keys, never onto exchange names, so declared, bound and listened queue names agree.
 */
package com.alvovia.amqp.autoconfigure;

import com.alvovia.amqp.bean.props.AmqpExchangeBinding;
import com.alvovia.amqp.bean.props.AmqpProperties;
import com.alvovia.amqp.service.AmqpMessageDispatch;
import com.alvovia.amqp.service.impl.DefaultAmqpMessageDispatchImpl;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.amqp.RabbitProperties;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration
@EnableConfigurationProperties({AmqpProperties.class, RabbitProperties.class})
public class PaaSAmqpAutoConfiguration {
	
    // Template shared by both beans: its connection factory decides which broker the admin
    // declares on and the container consumes from.
    @Resource
    private RabbitTemplate rabbitTemplate;
	
    // Made only when spring.amqp.listener.enable is "true" and no other AmqpMessageDispatch bean
    // exists, so an application dispatcher replaces this default; the container bean below has the
    // same condition and takes whichever one is present.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(name = "spring.amqp.listener.enable", havingValue = "true")
	public AmqpMessageDispatch amqpMessageDispatch(){
		return new DefaultAmqpMessageDispatchImpl();
	}
	
	// Active unless spring.amqp.declare-queue is set to something other than "true"; a missing
	// property counts as "true". Declarations happen while this bean is built, not lazily.
	@Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(name = "spring.amqp.declare-queue", havingValue = "true", matchIfMissing=true)
	public AmqpAdmin amqpAdmin(AmqpProperties properties){
		
		RabbitAdmin rabbitAdmin = new RabbitAdmin(rabbitTemplate);
		
		List<String> queueNames = properties.getQueueNames();
		
		List<String> exchangeNames = properties.getExchangeNames();
		
		List<AmqpExchangeBinding> exchangeBindings = properties.getExchangeBindings();
		
		// A null or empty list declares no queues. With prefix "app", queue "orders" becomes
		// "app.orders"; a Queue built from just a name is durable, non-exclusive and not
		// auto-deleted.
		if(null != queueNames && queueNames.size() > 0){
			String[] names = new String[queueNames.size()];
			for(int i = 0; i < names.length; i++){
				String queueName = queueNames.get(i);
				if(!StringUtils.isEmpty(properties.getQueuePrefix())) {
					queueName = properties.getQueuePrefix() + "." + queueName;
				}
				names[i] = queueName;
			}
			for(String name : names){
				rabbitAdmin.declareQueue(new Queue(name));
			}
		}
		
		// Each listed name becomes a topic exchange, without the queue prefix; a null or empty
		// list declares none.
		if(null != exchangeNames && exchangeNames.size() > 0){
			String[] names = new String[exchangeNames.size()];
			for(int i = 0; i < names.length; i++){
				names[i] = exchangeNames.get(i);
			}
			for(String name : names){
				rabbitAdmin.declareExchange(new TopicExchange(name));
			}
		}
		
		if(null != exchangeBindings && exchangeBindings.size() > 0){
			for(int i = 0; i < exchangeBindings.size(); i++){
			    AmqpExchangeBinding exchangeBinding = exchangeBindings.get(i);
			    // The prefix goes on both queue and routing key but not the exchange: with prefix
			    // "app", queue "orders" on key "order.*" binds "app.orders" with "app.order.*",
			    // matching the prefixed queue declared above.
			    if(!StringUtils.isEmpty(properties.getQueuePrefix())) {
			        exchangeBinding.setQueue(properties.getQueuePrefix() + "." + exchangeBinding.getQueue());
			        exchangeBinding.setRoutingKey(properties.getQueuePrefix() + "." + exchangeBinding.getRoutingKey());
			    }
			    Binding binding = BindingBuilder.bind(new Queue(exchangeBinding.getQueue()))
                        .to(new TopicExchange(exchangeBinding.getExchange()))
                        .with(exchangeBinding.getRoutingKey());
			    rabbitAdmin.declareBinding(binding);
			}
		}
		
		// Returned as a bean, this admin is what the container below receives through its
		// ObjectProvider.
		return rabbitAdmin;
		
	}
	
	@Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(name = "spring.amqp.listener.enable", havingValue = "true")
	public SimpleMessageListenerContainer messageListenerContainer(AmqpProperties properties, 
			RabbitProperties rabbitProperties, 
			AmqpMessageDispatch amqpMessageDispatch, ObjectProvider<AmqpAdmin> amqpAdmin){
		
		RabbitProperties.SimpleContainer simpleContainer = rabbitProperties.getListener().getSimple();
		
		// Uses the template's connection factory, so the container listens on the broker the admin
		// declared on.
		SimpleMessageListenerContainer messageListenerContainer = new SimpleMessageListenerContainer(rabbitTemplate.getConnectionFactory());
		
		// The registered admin bean, whichever configuration made it; none when there is no single one.
		messageListenerContainer.setAmqpAdmin(amqpAdmin.getIfUnique());
		
		// Each setting is copied only when set under spring.rabbitmq.listener.simple; otherwise
		// the container default stays, save the acknowledge mode of the default dispatcher.
		if(null != simpleContainer.getPrefetch()) {
		    messageListenerContainer.setPrefetchCount(simpleContainer.getPrefetch());
		}
		
		if(null != simpleContainer.getConcurrency()) {
		    messageListenerContainer.setConcurrentConsumers(simpleContainer.getConcurrency());
		}
		
		if(null != simpleContainer.getMaxConcurrency()){
		    messageListenerContainer.setMaxConcurrentConsumers(simpleContainer.getMaxConcurrency());
		}
		
		if(null != simpleContainer.getBatchSize()){
		    messageListenerContainer.setBatchSize(simpleContainer.getBatchSize());
		}
		
		if(null != simpleContainer.getAcknowledgeMode()){
		    messageListenerContainer.setAcknowledgeMode(simpleContainer.getAcknowledgeMode());
		} else if(amqpMessageDispatch instanceof DefaultAmqpMessageDispatchImpl) {
		    // The default dispatcher acknowledges each message itself.
		    messageListenerContainer.setAcknowledgeMode(AcknowledgeMode.MANUAL);
		}
		
		if(null != simpleContainer.getIdleEventInterval()){
		    messageListenerContainer.setIdleEventInterval(simpleContainer.getIdleEventInterval().toMillis());
		}
		
		if(null != simpleContainer.getDefaultRequeueRejected()){
		    messageListenerContainer.setDefaultRequeueRejected(simpleContainer.getDefaultRequeueRejected());
		}
		
		// With listener retry enabled, its initial interval in milliseconds is reused as the pause
		// between the container's attempts to declare its queues.
		if(simpleContainer.getRetry().isEnabled()) {
		    messageListenerContainer.setRetryDeclarationInterval(simpleContainer.getRetry().getInitialInterval().toMillis());
		}
		
		// Listen queues get the same dot-joined prefix as declared queues, so "orders" is consumed
		// as "app.orders"; a null or empty list adds no names.
		List<String> queueNames = properties.getListenQueueNames();
		if(null != queueNames && queueNames.size() > 0){
			String[] names = new String[queueNames.size()];
			for(int i = 0; i < names.length; i++){
				String queueName = queueNames.get(i);
				if(!StringUtils.isEmpty(properties.getQueuePrefix())) {
					queueName = properties.getQueuePrefix() + "." + queueName;
				}
				names[i] = queueName;
			}
			messageListenerContainer.addQueueNames(names);
		}
		//自定义消息分发实现
		messageListenerContainer.setMessageListener((ChannelAwareMessageListener) amqpMessageDispatch::doDispatch);
		
		return messageListenerContainer;
	}
	
}
