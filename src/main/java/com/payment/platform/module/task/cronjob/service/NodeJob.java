/*
 * Quartz job that forwards each firing to SchedulerService.run with the job key name, the node_id
 * and the trigger_type it fired under.
 */
package com.payment.platform.module.task.cronjob.service;

import lombok.RequiredArgsConstructor;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

/**
 * 运行一个 task_node 的 Quartz 任务（任务键为节点 id，数据中带 node_id 与触发方式 trigger_type）
 */
@RequiredArgsConstructor
public class NodeJob implements Job {

    private final SchedulerService schedulerService;

    @Override
    public void execute(JobExecutionContext context) {
        // The merged map combines job-detail data with trigger data, so it holds both node_id and
        // the trigger_type set on the trigger or passed to triggerJob.
        JobDataMap data = context.getMergedJobDataMap();
        schedulerService.run(context.getJobDetail().getKey().getName(), data.getLong("node_id"), data.getString("trigger_type"));
    }
}
