package com.payment.platform.module.task;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * 工作流：节点类型的 Groovy handler 按拓扑顺序运行并拿到上游输出；校验拒绝环路
 */
class WorkflowTest extends IntegrationTestBase {

    private static final String WF = "/task/workflow";

    private String nodeType(String func) throws Exception {
        String code = "t" + System.nanoTime();
        JsonNode r = asAdmin(post(WF + "/node-type/create").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("name", code, "code", code, "func", func))));
        assertThat(r.path("code").asInt()).isEqualTo(200);
        return code;
    }

    private long workflow(List<Map<String, String>> nodes, List<Map<String, String>> edges) throws Exception {
        JsonNode r = asAdmin(post(WF + "/definition/create").contentType(MediaType.APPLICATION_JSON).content(json(Map.of(
                "name", "wf" + System.nanoTime(), "nodes", json(nodes), "edges", json(edges)))));
        return r.path("data").path("id").asLong();
    }

    @Test
    void twoNodeWorkflowPassesValueDownstream() throws Exception {
        String src = nodeType("handler = { ctx -> ctx.variables.x * 10 }");
        String inc = nodeType("def handler(ctx) { \"got ${ctx.upstream.a + 1}\" }");
        long id = workflow(List.of(Map.of("id", "b", "type", inc), Map.of("id", "a", "type", src)),
                List.of(Map.of("source", "a", "target", "b")));

        assertThat(asAdmin(post(WF + "/definition/publish/" + id)).path("code").asInt()).isEqualTo(200);
        assertThat(asAdmin(get(WF + "/definition/detail/" + id)).path("data").path("workflow_status").asText())
                .isEqualTo("published");

        JsonNode r = asAdmin(post(WF + "/definition/execute").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("id", id, "x", 4)))).path("data");
        assertThat(r.path("status").asText()).isEqualTo("completed");
        assertThat(r.path("node_results").path("a").asInt()).isEqualTo(40);
        assertThat(r.path("node_results").path("b").asText()).isEqualTo("got 41");
    }

    @Test
    void validationRefusesCycle() throws Exception {
        String t = nodeType("handler = { ctx -> 1 }");
        long cyclic = workflow(List.of(Map.of("id", "a", "type", t), Map.of("id", "b", "type", t)),
                List.of(Map.of("source", "a", "target", "b"), Map.of("source", "b", "target", "a")));
        JsonNode r = asAdmin(post(WF + "/definition/" + cyclic + "/validate"));
        assertThat(r.path("code").asInt()).isEqualTo(400);
        assertThat(r.path("msg").asText()).contains("环路");
        assertThat(asAdmin(post(WF + "/definition/publish/" + cyclic)).path("code").asInt()).isEqualTo(400);

        long ok = workflow(List.of(Map.of("id", "a", "type", t)), List.of());
        assertThat(asAdmin(post(WF + "/definition/" + ok + "/validate")).path("code").asInt()).isEqualTo(200);
    }

    @Test
    void malformedEdgesRefusedByValidateAndPublish() throws Exception {
        String nodes = json(List.of(Map.of("id", "a", "type", nodeType("handler = { ctx -> 1 }"))));
        long id = asAdmin(post(WF + "/definition/create").contentType(MediaType.APPLICATION_JSON).content(json(Map.of(
                "name", "wf" + System.nanoTime(), "nodes", nodes, "edges", "[{")))).path("data").path("id").asLong();
        assertThat(asAdmin(post(WF + "/definition/" + id + "/validate")).path("code").asInt()).isEqualTo(400);
        assertThat(asAdmin(post(WF + "/definition/publish/" + id)).path("code").asInt()).isEqualTo(400);
    }
}
