/*
 * Registers task_node rows as Quartz jobs and runs them. schedule builds one job per node, keyed
 * by the node id in the cronjob group, with one trigger of the same name whose data carries
 * trigger_type. Each firing goes through NodeJob to run, which enforces a per-job instance limit
 * and then calls record as the node's tenant: record inserts a running task_job row, executes the
 * node's Groovy func and updates the row with the result or error. Quartz failures become
 * BusinessException through quartz, and each run outcome is also kept in an in-memory console
 * buffer.
 */
package com.payment.platform.module.task.cronjob.service;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.core.scheduler.GroovyScriptEngine;
import com.payment.platform.core.tenant.TenantRunner;
import com.payment.platform.module.task.cronjob.entity.JobEntity;
import com.payment.platform.module.task.cronjob.entity.NodeEntity;
import com.payment.platform.module.task.cronjob.mapper.JobMapper;
import com.payment.platform.module.task.cronjob.mapper.NodeMapper;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.stereotype.Service;

/**
 * 定时任务调度服务
 * <p>把 task_node 注册为 Quartz 任务（任务键 = 节点 id，即 job_id），每次运行写一条 task_job 记录，并提供调度器控制。</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SchedulerService {

    /** 节点任务与触发器所在分组 */
    public static final String GROUP = "cronjob";
    /**
     * Upper bound on console lines; print drops the oldest lines beyond it.
     */
    private static final int CONSOLE_LINES = 200;

    private final Scheduler scheduler;
    private final NodeMapper nodeMapper;
    private final JobMapper jobMapper;
    private final GroovyScriptEngine groovyScriptEngine;
    private final ObjectMapper objectMapper;
    /** 最近的运行输出（控制台） */
    private final Deque<String> console = new ConcurrentLinkedDeque<>();
    /** 各任务正在运行的实例数（max_instances） */
    private final Map<String, AtomicInteger> running = new ConcurrentHashMap<>();

    /**
     * Lets lambdas throw the checked SchedulerException so quartz can translate it.
     */
    private interface QuartzCall<T> {
        T call() throws SchedulerException;
    }

    /**
     * Only SchedulerException is turned into a 400; a BusinessException thrown inside the lambda,
     * such as the 404 from existing or the shutdown check in start, passes through unchanged.
     */
    private <T> T quartz(QuartzCall<T> call) {
        try {
            return call.call();
        } catch (SchedulerException e) {
            throw new BusinessException(400, "调度器操作失败: " + e.getMessage());
        }
    }

    /**
     * Jobs and their triggers share this name and group, so a node has a single trigger identity
     * and rescheduling with replace swaps it.
     */
    private static JobKey key(String jobId) {
        return JobKey.jobKey(jobId, GROUP);
    }

    /** 取已调度的任务键，不存在时 404 */
    private JobKey existing(String jobId) {
        JobKey key = key(jobId);
        // The 404 is raised inside nested quartz calls too, and reaches callers unchanged.
        if (!quartz(() -> scheduler.checkExists(key))) throw new BusinessException(404, "任务不存在: " + jobId);
        return key;
    }

    // ==================== 调度节点 ====================

    /**
     * 按触发方式调度节点：now 立即运行一次（已调度的节点追加一次运行），cron / interval / date 替换节点原有的调度
     */
    public Map<String, Object> schedule(NodeEntity node, String trigger, String triggerArgs) {
        String jobId = String.valueOf(node.getId());
        // A blank or null trigger is treated as an immediate one-off run.
        String type = StrUtil.blankToDefault(trigger, "now");
        quartz(() -> {
            // For an already scheduled node, "now" adds one extra firing with its own trigger_type
            // and leaves the existing trigger alone; every other case calls scheduleJob with
            // replace set, which overwrites the job detail and its trigger.
            if ("now".equals(type) && scheduler.checkExists(key(jobId))) {
                scheduler.triggerJob(key(jobId), new JobDataMap(Map.of("trigger_type", "now")));
            } else {
                // The node id is stored as a long under node_id, which NodeJob reads back with
                // getLong; the description holds the node name at scheduling time.
                scheduler.scheduleJob(JobBuilder.newJob(NodeJob.class).withIdentity(key(jobId))
                        .withDescription(node.getName()).usingJobData("node_id", node.getId()).build(),
                        Set.of(buildTrigger(node, jobId, type, triggerArgs)), true);
            }
            // QuartzCall needs a return value, so void-style blocks return null.
            return null;
        });
        // LinkedHashMap keeps the response keys in insertion order.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("job_id", jobId);
        map.put("job_name", node.getName());
        map.put("trigger", type);
        return map;
    }

    private Trigger buildTrigger(NodeEntity node, String jobId, String type, String args) {
        // A null coalesce setting counts as true; only an explicit false selects the catch-up
        // misfire behaviour.
        boolean coalesce = !Boolean.FALSE.equals(node.getCoalesce());
        // trigger_type is put on the trigger's own data, so NodeJob and jobs() read the type the
        // trigger was built with.
        TriggerBuilder<Trigger> b = TriggerBuilder.newTrigger().withIdentity(jobId, GROUP)
                .usingJobData("trigger_type", type);
        switch (type) {
            // startNow with no schedule fires exactly once.
            case "now" -> b.startNow();
            case "date" -> b.startAt(parseDate(args, "trigger_args"));
            case "cron" -> {
                // Quartz cron needs a leading seconds field, so a five-field expression fails here
                // with a 400.
                if (args == null || !CronExpression.isValidExpression(args)) {
                    throw new BusinessException(400, "cron 表达式无效（秒 分 时 日 月 周 [年]）: " + args);
                }
                CronScheduleBuilder c = CronScheduleBuilder.cronSchedule(args);
                // With coalesce, missed fire times collapse into one immediate firing; without it,
                // every missed firing is run.
                b.withSchedule(coalesce ? c.withMisfireHandlingInstructionFireAndProceed()
                        : c.withMisfireHandlingInstructionIgnoreMisfires());
            }
            case "interval" -> {
                SimpleScheduleBuilder s = SimpleScheduleBuilder.simpleSchedule()
                        .withIntervalInSeconds(intervalSeconds(args)).repeatForever();
                // With coalesce, missed intervals are skipped until the next scheduled time;
                // without it, the trigger fires once immediately.
                b.withSchedule(coalesce ? s.withMisfireHandlingInstructionNextWithRemainingCount()
                        : s.withMisfireHandlingInstructionNowWithExistingCount());
            }
            default -> throw new BusinessException(400, "不支持的触发方式: " + type);
        }
        // start_date and end_date only bound recurring triggers; "date" and "now" ignore them.
        if ("cron".equals(type) || "interval".equals(type)) {
            if (StrUtil.isNotBlank(node.getStartDate())) b.startAt(parseDate(node.getStartDate(), "start_date"));
            if (StrUtil.isNotBlank(node.getEndDate())) b.endAt(parseDate(node.getEndDate(), "end_date"));
        }
        return b.build();
    }

    /**
     * Any exception while parsing becomes a 400 naming the offending field.
     */
    private Date parseDate(String text, String field) {
        try {
            return DateUtil.parse(text);
        } catch (Exception e) {
            throw new BusinessException(400, field + " 不是有效时间: " + text);
        }
    }

    /** interval 参数：秒数，或 {"weeks","days","hours","minutes","seconds"} 组成的 JSON */
    private int intervalSeconds(String args) {
        long seconds = 0;
        try {
            if (StrUtil.isNumeric(StrUtil.trim(args))) {
                seconds = Long.parseLong(args.trim());
            } else if (StrUtil.isNotBlank(args)) {
                Map<String, Number> m = objectMapper.readValue(args, new TypeReference<Map<String, Number>>() {});
                Map<String, Integer> unit = Map.of("weeks", 604800, "days", 86400, "hours", 3600, "minutes", 60, "seconds", 1);
                for (var e : m.entrySet()) seconds += e.getValue().longValue() * unit.getOrDefault(e.getKey(), 0);
            }
        } catch (Exception ignored) {
            seconds = 0;
        }
        if (seconds <= 0 || seconds > Integer.MAX_VALUE) throw new BusinessException(400, "interval 参数无效: " + args);
        return (int) seconds;
    }

    /** 节点更新后，已调度的节点按新的触发设置重新调度 */
    public void reschedule(NodeEntity node) {
        // Only nodes already in the scheduler with a cron, interval or date trigger are
        // rescheduled; an unscheduled node stays unscheduled until sync or schedule picks it up.
        if (quartz(() -> scheduler.checkExists(key(String.valueOf(node.getId()))))
                && StrUtil.equalsAny(node.getTrigger(), "cron", "interval", "date")) {
            schedule(node, node.getTrigger(), node.getTriggerArgs());
        }
    }

    /** 从调度器移除这些节点的任务 */
    public void unschedule(List<Long> nodeIds) {
        // Deleting a job also removes its triggers.
        quartz(() -> scheduler.deleteJobs(nodeIds.stream().map(id -> key(String.valueOf(id))).toList()));
    }

    // ==================== 运行 ====================

    /** 由 NodeJob 调用：以节点所属租户身份运行节点的 handler，并记录 task_job */
    void run(String jobId, Long nodeId, String triggerType) {
        // The node is looked up with a null tenant passed to TenantRunner, since its tenant is
        // only known once the row is loaded.
        NodeEntity node = TenantRunner.callAs(null, () -> nodeMapper.selectById(nodeId));
        // A node deleted since scheduling has its job removed so it stops firing.
        if (node == null) {
            print(jobId + " 节点已不存在，移除任务");
            unschedule(List.of(nodeId));
            return;
        }
        // The counter is shared by all concurrent firings of the job; computeIfAbsent creates it
        // atomically.
        AtomicInteger count = running.computeIfAbsent(jobId, k -> new AtomicInteger());
        // Null or below-one limits become 1. Example: with a limit of 2, a third overlapping
        // firing raises the count to 3, which is above 2, so that firing is skipped.
        int max = node.getMaxInstances() == null || node.getMaxInstances() < 1 ? 1 : node.getMaxInstances();
        // The increment happens before the limit check, so the finally block must decrement on the
        // skip path as well, or the count would keep rising.
        try {
            if (count.incrementAndGet() > max) {
                print(jobId + " [" + node.getName() + "] 已达最大实例数 " + max + "，跳过本次运行");
                return;
            }
            TenantRunner.runAs(node.getTenantId(), () -> record(jobId, node, triggerType));
        } finally {
            count.decrementAndGet();
        }
    }

    /**
     * The row is inserted as running first so an in-progress run is visible, then updated once the
     * script ends; any exception, including bad args or kwargs JSON, marks it failed with the
     * exception message.
     */
    private void record(String jobId, NodeEntity node, String triggerType) {
        JobEntity job = new JobEntity();
        job.setTenantId(node.getTenantId());
        job.setJobId(jobId);
        job.setJobName(node.getName());
        job.setTriggerType(triggerType);
        job.setStatus("running");
        job.setStartTime(OffsetDateTime.now());
        jobMapper.insert(job);
        try {
            // A blank func is recorded as a failed run rather than being thrown out of run.
            if (StrUtil.isBlank(node.getFunc())) throw new IllegalArgumentException("节点未配置执行代码 func");
            Object result = groovyScriptEngine.execute(jobId, node.getFunc(), arguments(node));
            // Null and String results are stored as is; any other object is stored as its JSON
            // text, for example a map {a=1} becomes {"a":1}.
            job.setResult(result == null || result instanceof String ? (String) result : objectMapper.writeValueAsString(result));
            job.setStatus("success");
        } catch (Exception e) {
            job.setStatus("failed");
            job.setError(e.getMessage());
        }
        print(jobId + " [" + node.getName() + "] " + job.getStatus() + ": "
                + ("success".equals(job.getStatus()) ? job.getResult() : job.getError()));
        job.setEndTime(OffsetDateTime.now());
        job.setUpdatedTime(null);
        jobMapper.updateById(job);
    }

    /** handler 的参数：args（JSON 数组）依次传入；kwargs（JSON 对象）按 Groovy 命名参数惯例作为第一个 Map 参数 */
    private Object[] arguments(NodeEntity node) throws Exception {
        List<Object> args = StrUtil.isBlank(node.getArgs()) ? new ArrayList<>()
                : objectMapper.readValue(node.getArgs(), new TypeReference<ArrayList<Object>>() {});
        if (StrUtil.isNotBlank(node.getKwargs())) {
            Map<String, Object> kwargs = objectMapper.readValue(node.getKwargs(), new TypeReference<Map<String, Object>>() {});
            if (!kwargs.isEmpty()) args.add(0, kwargs);
        }
        return args.toArray();
    }

    /**
     * Each line is logged and appended with a timestamp; once the buffer exceeds CONSOLE_LINES,
     * the oldest lines are removed.
     */
    private void print(String line) {
        log.info("[定时任务] {}", line);
        console.addLast(DateUtil.now() + " " + line);
        while (console.size() > CONSOLE_LINES) console.pollFirst();
    }

    // ==================== 调度器控制 ====================

    public Map<String, Object> status() {
        return quartz(() -> {
            // A shut-down scheduler counts as not running as well, so the checks are ordered
            // shutdown, then standby, then a paused group.
            boolean standby = scheduler.isShutdown() || scheduler.isInStandbyMode();
            // "paused" comes from pause(), which marks the whole group as paused.
            String status = scheduler.isShutdown() ? "shutdown" : standby ? "stopped"
                    : scheduler.getPausedTriggerGroups().contains(GROUP) ? "paused" : "running";
            return Map.of("status", status, "is_running", !standby,
                    "job_count", scheduler.getJobKeys(GroupMatcher.jobGroupEquals(GROUP)).size());
        });
    }

    public List<Map<String, Object>> jobs() {
        return quartz(() -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (JobKey key : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(GROUP))) {
                List<? extends Trigger> triggers = scheduler.getTriggersOfJob(key);
                // Only the first trigger is reported; jobs built by schedule have a single trigger
                // identity.
                Trigger t = triggers.isEmpty() ? null : triggers.get(0);
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("job_id", key.getName());
                map.put("job_name", scheduler.getJobDetail(key).getDescription());
                map.put("trigger", t == null ? null : t.getJobDataMap().getString("trigger_type"));
                map.put("state", t == null ? null : scheduler.getTriggerState(t.getKey()).name());
                map.put("next_run_time", t == null ? null : t.getNextFireTime());
                map.put("previous_run_time", t == null ? null : t.getPreviousFireTime());
                list.add(map);
            }
            return list;
        });
    }

    public void start() {
        quartz(() -> {
            // The BusinessException is not a SchedulerException, so it reaches the caller as this
            // 400 rather than being rewrapped.
            if (scheduler.isShutdown()) throw new BusinessException(400, "调度器已关闭，需重启应用");
            scheduler.start();
            return null;
        });
    }

    /** 暂停调度：暂停本分组全部触发器（之后加入的任务同样暂停），任务保留 */
    public void pause() {
        // A paused trigger group is what status() reports as "paused".
        quartz(() -> { scheduler.pauseTriggers(GroupMatcher.triggerGroupEquals(GROUP)); return null; });
    }

    public void resume() {
        quartz(() -> { scheduler.resumeTriggers(GroupMatcher.triggerGroupEquals(GROUP)); return null; });
    }

    /** 关闭调度：进入待机，不再触发任务，任务保留；start 恢复（Quartz 调度器彻底关闭后无法再启动） */
    public void shutdown() {
        // standby keeps the scheduler restartable through start, unlike a real Quartz shutdown.
        quartz(() -> { scheduler.standby(); return null; });
    }

    public void clearJobs() {
        // The key set is copied into a list because deleteJobs takes a List.
        quartz(() -> scheduler.deleteJobs(new ArrayList<>(scheduler.getJobKeys(GroupMatcher.jobGroupEquals(GROUP)))));
    }

    /**
     * Lines are returned oldest first, one per line.
     */
    public String console() {
        return String.join("\n", console);
    }

    /** 调度所有尚未调度、触发方式为 cron / interval / date 的节点，返回调度数量 */
    public int sync() {
        // Nodes with a "now" or unsupported trigger, and nodes already scheduled, are skipped; a
        // node whose settings are rejected is reported to the console and not counted, so the rest
        // still get scheduled.
        int count = 0;
        for (NodeEntity node : nodeMapper.selectList(null)) {
            String jobId = String.valueOf(node.getId());
            if (!StrUtil.equalsAny(node.getTrigger(), "cron", "interval", "date")
                    || quartz(() -> scheduler.checkExists(key(jobId)))) continue;
            try {
                schedule(node, node.getTrigger(), node.getTriggerArgs());
                count++;
            } catch (BusinessException e) {
                print(jobId + " [" + node.getName() + "] 同步失败: " + e.getMessage());
            }
        }
        return count;
    }

    // ==================== 单个任务 ====================

    public void pauseJob(String jobId) {
        // existing gives a 404 for unknown job ids before Quartz is asked to pause.
        quartz(() -> { scheduler.pauseJob(existing(jobId)); return null; });
    }

    public void resumeJob(String jobId) {
        quartz(() -> { scheduler.resumeJob(existing(jobId)); return null; });
    }

    public void runJob(String jobId) {
        // The "manual" trigger_type overrides the trigger's value for this one firing and is
        // recorded in task_job.
        quartz(() -> { scheduler.triggerJob(existing(jobId), new JobDataMap(Map.of("trigger_type", "manual"))); return null; });
    }

    public void removeJob(String jobId) {
        quartz(() -> scheduler.deleteJob(existing(jobId)));
    }
}
