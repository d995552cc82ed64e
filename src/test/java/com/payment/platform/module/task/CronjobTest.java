package com.payment.platform.module.task;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * 定时任务：节点经 Quartz 调度运行并写入 task_job 执行记录；调度器与任务控制
 */
class CronjobTest extends IntegrationTestBase {

    private static final String JOB = "/task/cronjob/job";

    private String createNode(String func, String trigger, String triggerArgs, String args) throws Exception {
        Map<String, Object> body = new HashMap<>(Map.of("name", "节点" + System.nanoTime(), "func", func));
        if (trigger != null) body.put("trigger", trigger);
        if (triggerArgs != null) body.put("trigger_args", triggerArgs);
        if (args != null) body.put("args", args);
        JsonNode r = asAdmin(post("/task/cronjob/node/create").contentType(MediaType.APPLICATION_JSON).content(json(body)));
        assertThat(r.path("code").asInt()).isEqualTo(200);
        return r.path("data").path("id").asText();
    }

    private JsonNode execute(String nodeId, Map<String, Object> body) throws Exception {
        return asAdmin(post("/task/cronjob/node/execute/" + nodeId).contentType(MediaType.APPLICATION_JSON).content(json(body)));
    }

    /** 等待该任务出现一条已结束（非 running）的执行记录 */
    private JsonNode awaitRecord(String jobId, String triggerType) throws Exception {
        for (int i = 0; i < 100; i++) {
            JsonNode items = asAdmin(get(JOB + "/log/list").param("job_id", jobId).param("trigger_type", triggerType))
                    .path("data").path("items");
            if (items.size() > 0 && !"running".equals(items.get(0).path("status").asText())) return items.get(0);
            Thread.sleep(100);
        }
        throw new AssertionError("没有执行记录: " + jobId);
    }

    private JsonNode schedulerJob(String jobId) throws Exception {
        for (JsonNode j : asAdmin(get(JOB + "/scheduler/jobs")).path("data")) {
            if (jobId.equals(j.path("job_id").asText())) return j;
        }
        return null;
    }

    @Test
    void nodeRunsNowAndLeavesSuccessRecord() throws Exception {
        String id = createNode("def handler(a, b) { [sum: a + b, msg: [\"s${a}\"]] }", null, null, "[1, 2]");
        JsonNode r = execute(id, Map.of("trigger", "now"));
        assertThat(r.path("data").path("job_id").asText()).isEqualTo(id);

        JsonNode rec = awaitRecord(id, "now");
        assertThat(rec.path("status").asText()).isEqualTo("success");
        assertThat(rec.path("result").asText()).isEqualTo("{\"sum\":3,\"msg\":[\"s1\"]}");
        assertThat(rec.path("end_time").isNull()).isFalse();
        JsonNode detail = asAdmin(get(JOB + "/log/detail/" + rec.path("id").asLong())).path("data");
        assertThat(detail.path("job_id").asText()).isEqualTo(id);
        assertThat(jdbc.queryForObject("SELECT tenant_id FROM task_job WHERE id = ?", Long.class, rec.path("id").asLong()))
                .isEqualTo(1L);
        assertThat(asAdmin(get(JOB + "/scheduler/console")).path("data").asText()).contains(id + " [");

        assertThat(asAdmin(delete(JOB + "/log/delete").contentType(MediaType.APPLICATION_JSON)
                .content(json(List.of(rec.path("id").asLong())))).path("code").asInt()).isEqualTo(200);
        assertThat(asAdmin(get(JOB + "/detail/" + rec.path("id").asLong())).path("code").asInt()).isEqualTo(404);
    }

    @Test
    void failingHandlerLeavesFailedRecord() throws Exception {
        String id = createNode("handler = { -> throw new IllegalStateException('boom') }", "now", null, null);
        execute(id, Map.of());
        JsonNode rec = awaitRecord(id, "now");
        assertThat(rec.path("status").asText()).isEqualTo("failed");
        assertThat(rec.path("error").asText()).contains("boom");
        assertThat(asAdmin(get(JOB + "/log/list").param("job_id", id).param("status", "success"))
                .path("data").path("total").asInt()).isZero();
    }

    @Test
    void scriptWithoutHandlerFails() throws Exception {
        String id = createNode("def x = 1", "now", null, null);
        execute(id, Map.of());
        assertThat(awaitRecord(id, "now").path("error").asText()).contains("handler");
    }

    @Test
    void cronNodeIsScheduledPausedResumedRunAndRemoved() throws Exception {
        String id = createNode("handler = { -> 'ok' }", null, null, null);
        assertThat(execute(id, Map.of("trigger", "cron", "trigger_args", "0 0 3 * * ?")).path("code").asInt()).isEqualTo(200);
        JsonNode job = schedulerJob(id);
        assertThat(job.path("trigger").asText()).isEqualTo("cron");
        assertThat(job.path("state").asText()).isEqualTo("NORMAL");
        assertThat(job.path("next_run_time").isNull()).isFalse();

        asAdmin(post(JOB + "/task/pause/" + id));
        assertThat(schedulerJob(id).path("state").asText()).isEqualTo("PAUSED");
        asAdmin(post(JOB + "/task/resume/" + id));
        assertThat(schedulerJob(id).path("state").asText()).isEqualTo("NORMAL");

        asAdmin(post(JOB + "/task/run/" + id));
        assertThat(awaitRecord(id, "manual").path("result").asText()).isEqualTo("ok");

        assertThat(asAdmin(delete(JOB + "/task/remove/" + id)).path("code").asInt()).isEqualTo(200);
        assertThat(schedulerJob(id)).isNull();
        assertThat(asAdmin(delete(JOB + "/task/remove/" + id)).path("code").asInt()).isEqualTo(404);
    }

    @Test
    void syncSchedulesStoredTriggersAndDeleteUnschedules() throws Exception {
        String id = createNode("handler = { -> 1 }", "interval", "{\"hours\": 1}", null);
        assertThat(asAdmin(post(JOB + "/scheduler/sync")).path("data").asInt()).isGreaterThanOrEqualTo(1);
        assertThat(schedulerJob(id).path("trigger").asText()).isEqualTo("interval");
        assertThat(asAdmin(get(JOB + "/scheduler/status")).path("data").path("job_count").asInt()).isGreaterThanOrEqualTo(1);

        asAdmin(delete("/task/cronjob/node/delete").contentType(MediaType.APPLICATION_JSON).content(json(List.of(Long.valueOf(id)))));
        assertThat(schedulerJob(id)).isNull();
    }

    @Test
    void badTriggersAreRefused() throws Exception {
        String id = createNode("handler = { -> 1 }", null, null, null);
        assertThat(execute(id, Map.of("trigger", "cron", "trigger_args", "every day")).path("code").asInt()).isEqualTo(400);
        assertThat(execute(id, Map.of("trigger", "interval", "trigger_args", "0")).path("code").asInt()).isEqualTo(400);
        assertThat(execute(id, Map.of("trigger", "weekly")).path("code").asInt()).isEqualTo(400);
        assertThat(execute("0", Map.of()).path("code").asInt()).isEqualTo(404);
        assertThat(schedulerJob(id)).isNull();
    }

    @Test
    void schedulerPauseResumeShutdownStart() throws Exception {
        try {
            asAdmin(post(JOB + "/scheduler/pause"));
            assertThat(asAdmin(get(JOB + "/scheduler/status")).path("data").path("status").asText()).isEqualTo("paused");
            asAdmin(post(JOB + "/scheduler/resume"));
            asAdmin(post(JOB + "/scheduler/shutdown"));
            JsonNode st = asAdmin(get(JOB + "/scheduler/status")).path("data");
            assertThat(st.path("is_running").asBoolean()).isFalse();
        } finally {
            asAdmin(post(JOB + "/scheduler/resume"));
            asAdmin(post(JOB + "/scheduler/start"));
        }
        JsonNode st = asAdmin(get(JOB + "/scheduler/status")).path("data");
        assertThat(st.path("status").asText()).isEqualTo("running");
        assertThat(st.path("is_running").asBoolean()).isTrue();
    }
}
