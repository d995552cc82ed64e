package com.payment.platform.module.task.cronjob.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.module.task.cronjob.dto.JobVO;
import com.payment.platform.module.task.cronjob.service.JobService;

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
 * Job endpoints under /task/cronjob/job. Only list and detail reach JobService; the scheduler,
 * task and log endpoints return fixed values or a "not implemented" failure.
 */
@RestController
@RequestMapping("/task/cronjob/job")
@RequiredArgsConstructor
public class JobController {
    private final JobService jobService;

    // Job CRUD
    @GetMapping("/list")
    public Result<PageResult<JobVO>> list(@RequestParam(name = "page_no", defaultValue = "1") int pageNo,
                                          @RequestParam(name = "page_size", defaultValue = "20") int pageSize,
                                          @RequestParam(name = "job_id", required = false) String jobId) {
        // page_no defaults to 1 and page_size to 20. job_id is optional and is passed to the
        // service as null when it is absent.
        return Result.ok(jobService.getPage(pageNo, pageSize, jobId));
    }

    @GetMapping("/detail/{id}")
    public Result<JobVO> detail(@PathVariable Long id) {
        return Result.ok(jobService.getDetail(id));
    }

    // Scheduler管理
    @GetMapping("/scheduler/status")
    public Result<Map<String, Object>> schedulerStatus() {
        // Fixed reply that does not query the Quartz Scheduler, so it always reports
        // not_initialized, not running and zero jobs.
        return Result.ok(Map.of("status", "not_initialized", "is_running", false, "job_count", 0));
    }

    @GetMapping("/scheduler/jobs")
    public Result<List<Map<String, Object>>> schedulerJobs() {
        // Always an empty list, whatever the scheduler holds.
        return Result.ok(List.of());
    }

    /**
     * Every scheduler control endpoint below answers with Result.fail and changes nothing.
     */
    @PostMapping("/scheduler/start")
    public Result<Void> schedulerStart() { return Result.fail("not implemented"); }
    @PostMapping("/scheduler/pause")
    public Result<Void> schedulerPause() { return Result.fail("not implemented"); }
    @PostMapping("/scheduler/resume")
    public Result<Void> schedulerResume() { return Result.fail("not implemented"); }
    @PostMapping("/scheduler/shutdown")
    public Result<Void> schedulerShutdown() { return Result.fail("not implemented"); }
    @DeleteMapping("/scheduler/jobs/clear")
    public Result<Void> schedulerJobsClear() { return Result.fail("not implemented"); }

    /** 桩：Scheduler 控制台输出 */
    @GetMapping("/scheduler/console")
    public Result<String> schedulerConsole() {
        return Result.fail("not implemented");
    }

    /** 桩：同步 Scheduler 状态 */
    @PostMapping("/scheduler/sync")
    public Result<Integer> schedulerSync() {
        return Result.fail("not implemented");
    }

    // Task 管理
    @PostMapping("/task/pause/{jobId}")
    public Result<Void> pauseJob(@PathVariable(name = "jobId") String jobId) { return Result.fail("not implemented"); }

    @PostMapping("/task/resume/{jobId}")
    public Result<Void> resumeJob(@PathVariable(name = "jobId") String jobId) { return Result.fail("not implemented"); }

    @PostMapping("/task/run/{jobId}")
    public Result<Void> runJob(@PathVariable(name = "jobId") String jobId) { return Result.fail("not implemented"); }

    @DeleteMapping("/task/remove/{jobId}")
    public Result<Void> removeJob(@PathVariable(name = "jobId") String jobId) { return Result.fail("not implemented"); }

    // Log 查询
    @GetMapping("/log/list")
    public Result<PageResult<Map<String, Object>>> logList(@RequestParam(name = "page_no", defaultValue = "1") int pageNo,
                                                           @RequestParam(name = "page_size", defaultValue = "20") int pageSize,
                                                           @RequestParam(name = "job_id", required = false) String jobId,
                                                           @RequestParam(name = "job_name", required = false) String jobName,
                                                           @RequestParam(name = "status", required = false) String status,
                                                           @RequestParam(name = "trigger_type", required = false) String triggerType) {
        // The filters are accepted but not used, so this always returns total 0 and no rows for
        // the requested page number and size.
        return Result.ok(PageResult.of(pageNo, pageSize, 0L, List.of()));
    }

    /** 桩：日志详情 */
    @GetMapping("/log/detail/{id}")
    public Result<Map<String, Object>> logDetail(@PathVariable Long id) {
        return Result.fail("not implemented");
    }

    /** 桩：日志删除 */
    @DeleteMapping("/log/delete")
    public Result<Void> logDelete(@RequestBody List<Long> ids) {
        return Result.fail("not implemented");
    }
}
