/*
 * Publishes the Scheduler held by Spring's SchedulerFactoryBean as its own bean, so other beans
 * can inject Scheduler directly rather than going through the factory.
 */
package com.payment.platform.core.scheduler;

import org.quartz.Scheduler;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * Quartz配置类
 * <p>
 *     将SchedulerFactoryBean创建的Quartz Scheduler注册为Bean
 * </p>
 */
@Configuration
public class QuartzConfig {

    @Bean
    public Scheduler scheduler(SchedulerFactoryBean factory) {
        return factory.getScheduler();
    }
}
