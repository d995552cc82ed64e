/*
 * Serves HTTP endpoints for task execution records and the Quartz scheduler. Record queries go to
 * JobService, and scheduler and per-job control goes to SchedulerService. Every handler wraps the
 * service's return value in Result.ok. Each void action builds an empty Result.ok only after the
 * service call returns, so an exception from a service leaves the handler before any result is
 * built. The job listing and the log listing share one paged query and differ only in which
 * filters are passed through.
 */
package com.payment.platform.module.task.cronjob.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.module.task.cronjob.dto.JobVO;
import com.payment.platform.module.task.cronjob.service.JobService;
import com.payment.platform.module.task.cronjob.service.SchedulerService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 执行记录、调度器与任务接口（/task/cronjob/job）；jobId 为 Quartz 任务键，即节点 id
 */
@RestController
@RequestMapping("/task/cronjob/job")
@RequiredArgsConstructor
public class JobController {
    /**
     * Both the job endpoints and the log endpoints read execution records through this one
     * service.
     */
    private final JobService jobService;
    private final SchedulerService schedulerService;

    // Job CRUD
    @GetMapping("/list")
    public Result<PageResult<JobVO>> list(@RequestParam(name = "page_no", defaultValue = "1") int pageNo,
                                          @RequestParam(name = "page_size", defaultValue = "20") int pageSize,
                                          @RequestParam(name = "job_id", required = false) String jobId) {
        // Runs the same paged query as /log/list, but only job_id is forwarded; the name, status
        // and trigger type arguments are passed as null.
        return Result.ok(jobService.getPage(pageNo, pageSize, jobId, null, null, null));
    }

    @GetMapping("/detail/{id}")
    public Result<JobVO> detail(@PathVariable Long id) {
        // Resolves through the same getDetail call as /log/detail, so both paths return the same
        // record for a given id.
        return Result.ok(jobService.getDetail(id));
    }

    // Scheduler 管理
    @GetMapping("/scheduler/status")
    public Result<Map<String, Object>> schedulerStatus() {
        return Result.ok(schedulerService.status());
    }

    @GetMapping("/scheduler/jobs")
    public Result<List<Map<String, Object>>> schedulerJobs() {
        return Result.ok(schedulerService.jobs());
    }

    /**
     * The scheduler-wide actions map one to one onto SchedulerService, and none of them takes any
     * input.
     */
    @PostMapping("/scheduler/start")
    public Result<Void> schedulerStart() { schedulerService.start(); return Result.ok(); }
    @PostMapping("/scheduler/pause")
    public Result<Void> schedulerPause() { schedulerService.pause(); return Result.ok(); }
    @PostMapping("/scheduler/resume")
    public Result<Void> schedulerResume() { schedulerService.resume(); return Result.ok(); }
    @PostMapping("/scheduler/shutdown")
    public Result<Void> schedulerShutdown() { schedulerService.shutdown(); return Result.ok(); }
    /**
     * Clearing jobs is exposed as DELETE rather than POST, unlike the other scheduler actions.
     */
    @DeleteMapping("/scheduler/jobs/clear")
    public Result<Void> schedulerJobsClear() { schedulerService.clearJobs(); return Result.ok(); }

    /** Scheduler 控制台输出（最近的运行记录） */
    @GetMapping("/scheduler/console")
    public Result<String> schedulerConsole() {
        return Result.ok(schedulerService.console());
    }

    /** 同步：调度所有尚未调度的节点，返回数量 */
    @PostMapping("/scheduler/sync")
    public Result<Integer> schedulerSync() {
        return Result.ok(schedulerService.sync());
    }

    // Task 管理
    @PostMapping("/task/pause/{jobId}")
    public Result<Void> pauseJob(@PathVariable(name = "jobId") String jobId) { schedulerService.pauseJob(jobId); return Result.ok(); }

    /**
     * The per-task actions take the job key as a String path segment, unlike the Long record ids
     * used by the detail endpoints.
     */
    @PostMapping("/task/resume/{jobId}")
    public Result<Void> resumeJob(@PathVariable(name = "jobId") String jobId) { schedulerService.resumeJob(jobId); return Result.ok(); }

    @PostMapping("/task/run/{jobId}")
    public Result<Void> runJob(@PathVariable(name = "jobId") String jobId) { schedulerService.runJob(jobId); return Result.ok(); }

    @DeleteMapping("/task/remove/{jobId}")
    public Result<Void> removeJob(@PathVariable(name = "jobId") String jobId) { schedulerService.removeJob(jobId); return Result.ok(); }

    // Log 查询（task_job 执行记录）
    @GetMapping("/log/list")
    public Result<PageResult<JobVO>> logList(@RequestParam(name = "page_no", defaultValue = "1") int pageNo,
                                             @RequestParam(name = "page_size", defaultValue = "20") int pageSize,
                                             @RequestParam(name = "job_id", required = false) String jobId,
                                             @RequestParam(name = "job_name", required = false) String jobName,
                                             @RequestParam(name = "status", required = false) String status,
                                             @RequestParam(name = "trigger_type", required = false) String triggerType) {
        // With no query string this asks for page 1 of 20 rows and forwards null for every filter;
        // ?page_no=3&status=X would ask for page 3 with only the status filter set.
        return Result.ok(jobService.getPage(pageNo, pageSize, jobId, jobName, status, triggerType));
    }

    /** 日志详情 */
    @GetMapping("/log/detail/{id}")
    public Result<JobVO> logDetail(@PathVariable Long id) {
        return Result.ok(jobService.getDetail(id));
    }

    /** 日志删除 */
    @DeleteMapping("/log/delete")
    public Result<Void> logDelete(@RequestBody List<Long> ids) {
        // The ids arrive as a JSON array body such as [3, 7] and are passed to the service as one
        // list.
        jobService.delete(ids);
        return Result.ok();
    }
}
