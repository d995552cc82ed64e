/*
 * Runs workflow definitions whose nodes and edges are stored as JSON text. execute parses both
 * into lists of maps. validateGraph rejects an empty node list, edges that point to unknown ids,
 * and cycles. topologicalSort orders the nodes with Kahn's algorithm, and executeNode runs each
 * node's Groovy code, looked up by type code. Each node receives the results of its already-run
 * direct predecessors as "upstream". Validation must come before sorting, because the sort assumes
 * every edge endpoint exists and quietly leaves out nodes that lie on a cycle.
 */
package com.payment.platform.module.task.workflow.engine;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.payment.platform.core.scheduler.GroovyScriptEngine;
import com.payment.platform.module.task.workflow.entity.WorkflowEntity;
import com.payment.platform.module.task.workflow.entity.WorkflowNodeTypeEntity;
import com.payment.platform.module.task.workflow.mapper.WorkflowNodeTypeMapper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 工作流执行引擎。
 * 负责图校验、拓扑排序、按节点类型执行各节点业务。
 */
@Component
public class WorkflowEngine {

    private static final Logger log = LoggerFactory.getLogger(WorkflowEngine.class);

    private final WorkflowNodeTypeMapper nodeTypeMapper;
    private final GroovyScriptEngine groovyScriptEngine;
    private final ObjectMapper objectMapper;

    /**
     * 校验工作流图结构有效性：节点非空、连线引用有效、无环。
     */
    public void validateGraph(List<Map<String, Object>> nodes, List<Map<String, Object>> edges) {
        if (nodes == null || nodes.isEmpty()) {
            throw new IllegalArgumentException("工作流至少需要一个节点");
        }
        Set<String> ids = nodes.stream().map(n -> (String) n.get("id")).collect(Collectors.toSet());
        for (Map<String, Object> e : edges) {
            String source = (String) e.get("source");
            String target = (String) e.get("target");
            // Checking both ends up front guarantees that adj.get(s) below is never null.
            if (!ids.contains(source) || !ids.contains(target)) {
                throw new IllegalArgumentException("连线引用了不存在的节点: " + source + " -> " + target);
            }
        }
        // 检测环
        Map<String, Integer> inDegree = new LinkedHashMap<>();
        Map<String, List<String>> adj = new LinkedHashMap<>();
        for (String id : ids) {
            inDegree.put(id, 0);
            adj.put(id, new ArrayList<>());
        }
        for (Map<String, Object> e : edges) {
            String s = (String) e.get("source");
            String t = (String) e.get("target");
            adj.get(s).add(t);
            inDegree.merge(t, 1, Integer::sum);
        }
        // This is Kahn's algorithm. For example, with A→B, B→C and C→B the in-degrees are A0, B2,
        // C1. Only A is queued, and popping it lowers B to 1. The queue then empties with visited
        // = 1, which is not 3, so a cycle is reported.
        Deque<String> q = new ArrayDeque<>();
        for (var entry : inDegree.entrySet()) {
            if (entry.getValue() == 0) q.add(entry.getKey());
        }
        int visited = 0;
        while (!q.isEmpty()) {
            String u = q.poll();
            visited++;
            for (String v : adj.get(u)) {
                inDegree.merge(v, -1, Integer::sum);
                if (inDegree.get(v) == 0) q.add(v);
            }
        }
        if (visited != ids.size()) {
            throw new IllegalArgumentException("工作流图存在环路，无法执行");
        }
    }

    /**
     * 拓扑排序，返回节点执行顺序列表（每个 Map 含 id、type 等字段）。
     */
    public List<Map<String, Object>> topologicalSort(List<Map<String, Object>> nodes,
                                                      List<Map<String, Object>> edges) {
        // Because the map keeps node-list order, zero in-degree nodes are queued in declaration
        // order. If two nodes share an id, the later one wins.
        Map<String, Map<String, Object>> idToNode = new LinkedHashMap<>();
        for (Map<String, Object> n : nodes) {
            idToNode.put((String) n.get("id"), n);
        }
        Map<String, Integer> inDegree = new LinkedHashMap<>();
        Map<String, List<String>> adj = new LinkedHashMap<>();
        for (String id : idToNode.keySet()) {
            inDegree.put(id, 0);
            adj.put(id, new ArrayList<>());
        }
        for (Map<String, Object> e : edges) {
            // There are no membership checks here, since validateGraph is relied on. An edge whose
            // source is unknown would make adj.get return null.
            adj.get((String) e.get("source")).add((String) e.get("target"));
            inDegree.merge((String) e.get("target"), 1, Integer::sum);
        }
        Deque<String> q = new ArrayDeque<>();
        for (var entry : inDegree.entrySet()) {
            if (entry.getValue() == 0) q.add(entry.getKey());
        }
        List<Map<String, Object>> result = new ArrayList<>();
        // The deque is polled FIFO, so the order is breadth-first. For nodes A, B, C with edges
        // A→C and B→C, the result is A, B, C.
        while (!q.isEmpty()) {
            String u = q.poll();
            result.add(idToNode.get(u));
            for (String v : adj.get(u)) {
                inDegree.merge(v, -1, Integer::sum);
                if (inDegree.get(v) == 0) q.add(v);
            }
        }
        return result;
    }

    /**
     * 执行单个节点。根据节点类型调用对应处理逻辑。
     *
     * @return 节点执行输出（可作为下游输入）
     */
    public Object executeNode(String nodeId, String nodeTypeCode, Map<String, Object> upstream,
                              Map<String, Object> flowVariables) {
        List<WorkflowNodeTypeEntity> types = nodeTypeMapper.selectList(
                new LambdaQueryWrapper<WorkflowNodeTypeEntity>()
                        .eq(WorkflowNodeTypeEntity::getCode, nodeTypeCode));
        if (types.isEmpty()) {
            throw new IllegalArgumentException("未知的节点类型: " + nodeTypeCode);
        }
        // If several rows share the code, the first returned is used, and the query specifies no
        // ordering.
        WorkflowNodeTypeEntity tpl = types.get(0);

        String codeBlock = tpl.getFunc();
        if (codeBlock == null || codeBlock.isBlank()) {
            throw new IllegalArgumentException("节点类型未配置执行代码: " + nodeTypeCode);
        }

        Map<String, Object> context = new LinkedHashMap<>();
        // A null map is replaced by an empty immutable map, so the script always sees both keys.
        context.put("upstream", upstream != null ? upstream : Map.of());
        context.put("variables", flowVariables != null ? flowVariables : Map.of());
        context.put("node_id", nodeId);

        // The job id is derived only from the node id. For example, node n1 gives wfnode-n1.
        String jobId = "wfnode-" + nodeId;
        log.info("执行工作流节点: jobId={}, nodeType={}", jobId, nodeTypeCode);
        // Whatever the script returns becomes this node's output and its upstream value for
        // successors.
        return groovyScriptEngine.execute(jobId, codeBlock, context);
    }

    /**
     * 执行完整工作流。
     */
    public Map<String, Object> execute(WorkflowEntity workflow, Map<String, Object> flowVariables) {
        List<Map<String, Object>> nodes;
        List<Map<String, Object>> edges;
        try {
            nodes = objectMapper.readValue(workflow.getNodes(),
                    new TypeReference<List<Map<String, Object>>>() {});
            // When edges are null or blank, the list is empty, so every node has in-degree 0 and
            // runs in declaration order.
            edges = workflow.getEdges() != null && !workflow.getEdges().isBlank()
                    ? objectMapper.readValue(workflow.getEdges(),
                    new TypeReference<List<Map<String, Object>>>() {})
                    : List.of();
        } catch (Exception e) {
            throw new IllegalArgumentException("工作流定义 JSON 解析失败: " + e.getMessage());
        }

        validateGraph(nodes, edges);
        List<Map<String, Object>> ordered = topologicalSort(nodes, edges);

        // 按顺序执行节点
        Map<String, Object> nodeResults = new LinkedHashMap<>();
        for (Map<String, Object> node : ordered) {
            String nid = (String) node.get("id");
            // A node without a type is looked up under the code "".
            String ntype = (String) node.getOrDefault("type", "");
            // 收集上游输出
            Map<String, Object> upstream = new LinkedHashMap<>();
            // Every edge is scanned for every node. Results are keyed by source id. For example,
            // with A→C and B→C, node C receives {A: resultA, B: resultB}.
            for (Map<String, Object> e : edges) {
                if (nid.equals(e.get("target")) && nodeResults.containsKey(e.get("source"))) {
                    upstream.put((String) e.get("source"), nodeResults.get(e.get("source")));
                }
            }
            // An exception from any node propagates out of execute, so no summary is returned for
            // a partial run.
            Object result = executeNode(nid, ntype, upstream, flowVariables);
            nodeResults.put(nid, result);
        }

        log.info("工作流执行完成: workflowId={}, nodes={}", workflow.getId(), nodeResults.keySet());
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("node_results", nodeResults);
        // The status is fixed, because reaching this line means every node ran without throwing.
        summary.put("status", "completed");
        return summary;
    }

    public WorkflowEngine(final WorkflowNodeTypeMapper nodeTypeMapper,
                          final GroovyScriptEngine groovyScriptEngine, final ObjectMapper objectMapper) {
        this.nodeTypeMapper = nodeTypeMapper;
        this.groovyScriptEngine = groovyScriptEngine;
        this.objectMapper = objectMapper;
    }
}
