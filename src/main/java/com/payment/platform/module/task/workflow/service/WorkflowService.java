/*
 * Serves create, read, update, delete and paging for workflow definitions and node types through
 * two MyBatis-Plus mappers, turning each entity into its view object by copying same-named
 * properties. Lookups by id throw a 404 BusinessException when no row exists, and the create and
 * update methods re-read the row after saving so callers get the stored state. Running and
 * checking a definition are handed to WorkflowEngine. Before a check, the definition's nodes and
 * edges JSON strings are parsed into lists of maps, and publishing changes the status only after
 * that check passes.
 */
package com.payment.platform.module.task.workflow.service;

import cn.hutool.core.bean.BeanUtil;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.module.task.workflow.dto.WorkflowNodeTypeVO;
import com.payment.platform.module.task.workflow.dto.WorkflowVO;
import com.payment.platform.module.task.workflow.engine.WorkflowEngine;
import com.payment.platform.module.task.workflow.entity.WorkflowEntity;
import com.payment.platform.module.task.workflow.entity.WorkflowNodeTypeEntity;
import com.payment.platform.module.task.workflow.mapper.WorkflowMapper;
import com.payment.platform.module.task.workflow.mapper.WorkflowNodeTypeMapper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class WorkflowService {

    /**
     * All three collaborators are injected through the Lombok-generated constructor over the final
     * fields.
     */
    private final WorkflowMapper         workflowMapper;
    private final WorkflowNodeTypeMapper nodeTypeMapper;
    private final WorkflowEngine         workflowEngine;

    // ==================== 工作流定义 ====================

    public WorkflowVO getDefinitionDetail(Long id) {
        WorkflowEntity e = workflowMapper.selectById(id);
        // A missing definition surfaces as a 404 business error rather than as a null view.
        if (e == null) throw new BusinessException(404, "工作流定义不存在");
        return toWorkflowVO(e);
    }

    public PageResult<WorkflowVO> getDefinitionPage(int pageNo, int pageSize) {
        // pageNo and pageSize go straight to the Page, and the null wrapper means no filter, so
        // for example pageNo 2 with pageSize 10 returns rows 11 to 20 of all definitions.
        Page<WorkflowEntity> page = new Page<>(pageNo, pageSize);
        Page<WorkflowEntity> result = workflowMapper.selectPage(page, null);
        // The result echoes the caller's paging arguments together with the total row count from
        // the query.
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream().map(this::toWorkflowVO).collect(Collectors.toList()));
    }

    @Transactional
    public WorkflowVO createDefinition(WorkflowEntity entity) {
        // MyBatis-Plus writes the generated id back into the entity, and the re-read below depends
        // on that id.
        workflowMapper.insert(entity);
        return toWorkflowVO(workflowMapper.selectById(entity.getId()));
    }

    @Transactional
    public WorkflowVO updateDefinition(Long id, WorkflowEntity entity) {
        WorkflowEntity exist = workflowMapper.selectById(id);
        if (exist == null) throw new BusinessException(404, "工作流定义不存在");
        // The path id overrides any id in the body, so the row updated is the one checked above.
        entity.setId(id);
        workflowMapper.updateById(entity);
        return toWorkflowVO(workflowMapper.selectById(id));
    }

    @Transactional
    public void deleteDefinition(Long id) {
        WorkflowEntity exist = workflowMapper.selectById(id);
        if (exist == null) throw new BusinessException(404, "工作流定义不存在");
        workflowMapper.deleteById(id);
    }

    @Transactional
    public void deleteDefinitions(List<Long> ids) {
        // Null or empty input returns at once without touching the mapper, and ids that match no
        // row simply delete nothing.
        if (ids == null || ids.isEmpty()) return;
        workflowMapper.deleteBatchIds(ids);
    }

    /**
     * 执行工作流定义，交给 WorkflowEngine 执行
     *
     * @param id        工作流 ID
     * @param variables 初始变量
     * @return 引擎返回的执行结果
     */
    public Map<String, Object> executeDefinition(Long id, Map<String, Object> variables) {
        WorkflowEntity wf = workflowMapper.selectById(id);
        if (wf == null) throw new BusinessException(404, "工作流定义不存在");
        // The caller's variables are passed to the engine as they are, and the engine's result is
        // returned unchanged.
        return workflowEngine.execute(wf, variables);
    }

    @Transactional
    public void publishDefinition(Long id) {
        WorkflowEntity wf = workflowMapper.selectById(id);
        if (wf == null) throw new BusinessException(404, "工作流定义不存在");
        // 发布前先验证图结构合法性
        workflowEngine.validateGraph(parseNodes(wf.getNodes()), parseEdges(wf.getEdges()));
        // This line is reached only when validateGraph returns normally; if it throws, the status
        // is never changed.
        wf.setWorkflowStatus("published");
        // Writes back the loaded entity with its new status.
        workflowMapper.updateById(wf);
    }

    /**
     * 验证工作流图结构（不发布，只做校验）
     */
    public void validateDefinition(Long id) {
        WorkflowEntity wf = workflowMapper.selectById(id);
        if (wf == null) throw new BusinessException(404, "工作流定义不存在");
        // Runs the same check as publishing, but nothing is written.
        workflowEngine.validateGraph(parseNodes(wf.getNodes()), parseEdges(wf.getEdges()));
    }

    // ==================== 节点类型 ====================

    public PageResult<WorkflowNodeTypeVO> getNodeTypePage(int pageNo, int pageSize) {
        Page<WorkflowNodeTypeEntity> page = new Page<>(pageNo, pageSize);
        // Unfiltered paging over all node types, in the same way as the definition page.
        Page<WorkflowNodeTypeEntity> result = nodeTypeMapper.selectPage(page, null);
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream().map(this::toNodeTypeVO).collect(Collectors.toList()));
    }

    public List<WorkflowNodeTypeVO> getNodeTypeOptions() {
        // A null wrapper selects every node type with no paging, for use in option lists.
        List<WorkflowNodeTypeEntity> entities = nodeTypeMapper.selectList(null);
        return entities.stream().map(this::toNodeTypeVO).collect(Collectors.toList());
    }

    public WorkflowNodeTypeVO getNodeTypeDetail(Long id) {
        WorkflowNodeTypeEntity e = nodeTypeMapper.selectById(id);
        if (e == null) throw new BusinessException(404, "节点类型不存在");
        return toNodeTypeVO(e);
    }

    @Transactional
    public WorkflowNodeTypeVO createNodeType(WorkflowNodeTypeEntity entity) {
        nodeTypeMapper.insert(entity);
        return toNodeTypeVO(nodeTypeMapper.selectById(entity.getId()));
    }

    @Transactional
    public WorkflowNodeTypeVO updateNodeType(Long id, WorkflowNodeTypeEntity entity) {
        WorkflowNodeTypeEntity exist = nodeTypeMapper.selectById(id);
        if (exist == null) throw new BusinessException(404, "节点类型不存在");
        entity.setId(id);
        nodeTypeMapper.updateById(entity);
        return toNodeTypeVO(nodeTypeMapper.selectById(id));
    }

    @Transactional
    public void deleteNodeTypes(List<Long> ids) {
        // Null or empty input is a no-op, as in deleteDefinitions.
        if (ids == null || ids.isEmpty()) return;
        nodeTypeMapper.deleteBatchIds(ids);
    }

    // ==================== 内部工具 ====================

    private WorkflowVO toWorkflowVO(WorkflowEntity e) {
        // Copies same-named properties into a new WorkflowVO.
        return BeanUtil.copyProperties(e, WorkflowVO.class);
    }

    private WorkflowNodeTypeVO toNodeTypeVO(WorkflowNodeTypeEntity e) {
        return BeanUtil.copyProperties(e, WorkflowNodeTypeVO.class);
    }

    private List<Map<String, Object>> parseNodes(String json) {
        // Null or blank nodes mean an empty graph; malformed JSON is refused as execute does.
        if (json == null || json.isBlank()) return List.of();
        try {
            // Jackson reads the array with a raw List type, so each JSON object element becomes a
            // Map, and a fresh ObjectMapper is built on each call.
            return new ObjectMapper()
                    .readValue(json, List.class);
        } catch (Exception e) {
            // Any parse failure becomes a 400 error carrying the parser's message.
            throw new BusinessException(400, "工作流定义 JSON 解析失败: " + e.getMessage());
        }
    }

    private List<Map<String, Object>> parseEdges(String json) {
        // Null or blank edges mean a graph with no edges; malformed JSON is refused as execute
        // does.
        if (json == null || json.isBlank()) return List.of();
        try {
            // Edges are read the same way as nodes, into a list of maps.
            return new ObjectMapper()
                    .readValue(json, List.class);
        } catch (Exception e) {
            throw new BusinessException(400, "工作流定义 JSON 解析失败: " + e.getMessage());
        }
    }
}
