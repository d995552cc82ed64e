/*
 * Logs a debug heartbeat every 60 seconds, measured from each run's start. @EnableScheduling here
 * switches on scheduled-method processing for the whole context.
 */
package com.payment.platform.core.scheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class ScheduledTasks {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTasks.class);

    @Scheduled(fixedRate = 60000)
    public void heartbeat() {
        log.debug("[定时任务] heartbeat");
    }
}
