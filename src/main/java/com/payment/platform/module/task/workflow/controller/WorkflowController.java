/*
 * Exposes workflow definitions and node types as HTTP endpoints under /task/workflow. Each method
 * delegates to WorkflowService and wraps the outcome in a Result. Both resources offer a paged
 * list (default page size 20), a detail view, create, update and batch delete. Definitions also
 * support publish, validate and execute. Entities are bound directly from the JSON request body.
 */
package com.payment.platform.module.task.workflow.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.module.task.workflow.dto.WorkflowNodeTypeVO;
import com.payment.platform.module.task.workflow.dto.WorkflowVO;
import com.payment.platform.module.task.workflow.entity.WorkflowEntity;
import com.payment.platform.module.task.workflow.entity.WorkflowNodeTypeEntity;
import com.payment.platform.module.task.workflow.service.WorkflowService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/task/workflow")
public class WorkflowController {

    private static final Logger log = LoggerFactory.getLogger(WorkflowController.class);

    private final WorkflowService workflowService;

    // ========== Workflow Definition ==========

    @GetMapping("/definition/list")
    public Result<PageResult<WorkflowVO>> definitions(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize) {
        return Result.ok(workflowService.getDefinitionPage(pageNo, pageSize));
    }

    @GetMapping("/definition/detail/{id}")
    public Result<WorkflowVO> getDefinition(@PathVariable("id") Long id) {
        return Result.ok(workflowService.getDefinitionDetail(id));
    }

    @PostMapping("/definition/create")
    public Result<WorkflowVO> createDefinition(@RequestBody WorkflowEntity entity) {
        // The entity is deserialized from the request body as it is and handed to the service
        // without bean validation.
        return Result.ok(workflowService.createDefinition(entity));
    }

    @PutMapping("/definition/update/{id}")
    public Result<WorkflowVO> updateDefinition(@PathVariable("id") Long id,
                                                @RequestBody WorkflowEntity entity) {
        // The path id is passed separately from the entity, so the service receives both.
        return Result.ok(workflowService.updateDefinition(id, entity));
    }

    @DeleteMapping("/definition/delete")
    public Result<Void> deleteDefinition(@RequestBody List<Long> ids) {
        workflowService.deleteDefinitions(ids);
        return Result.ok();
    }

    @PostMapping("/definition/publish/{id}")
    public Result<Void> publishDefinition(@PathVariable("id") Long id) {
        workflowService.publishDefinition(id);
        return Result.ok();
    }

    @PostMapping("/definition/execute")
    public Result<Map<String, Object>> executeDefinition(@RequestBody Map<String, Object> body) {
        // The id is read from the body rather than the path and goes through toString before
        // parsing. For example, {"id": 42} becomes 42L and {"id": "42"} also becomes 42L. A
        // missing id falls back to 0L. A value such as "abc" or 4.5 throws NumberFormatException.
        Long id = Long.valueOf(body.getOrDefault("id", "0").toString());
        // The whole body, including its id key, is forwarded as the execution input.
        return Result.ok(workflowService.executeDefinition(id, body));
    }

    @PostMapping("/definition/{id}/validate")
    public Result<Void> validateDefinition(@PathVariable("id") Long id) {
        // An ok Result means only that validation completed without throwing.
        workflowService.validateDefinition(id);
        return Result.ok();
    }

    // ========== Node Type ==========

    @GetMapping("/node-type/options")
    public Result<List<WorkflowNodeTypeVO>> nodeTypeOptions() {
        // Unlike nodeTypes, this returns the full option list with no paging.
        return Result.ok(workflowService.getNodeTypeOptions());
    }

    @GetMapping("/node-type/list")
    public Result<PageResult<WorkflowNodeTypeVO>> nodeTypes(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize) {
        return Result.ok(workflowService.getNodeTypePage(pageNo, pageSize));
    }

    @GetMapping("/node-type/detail/{id}")
    public Result<WorkflowNodeTypeVO> getNodeType(@PathVariable("id") Long id) {
        return Result.ok(workflowService.getNodeTypeDetail(id));
    }

    @PostMapping("/node-type/create")
    public Result<WorkflowNodeTypeVO> createNodeType(@RequestBody WorkflowNodeTypeEntity entity) {
        return Result.ok(workflowService.createNodeType(entity));
    }

    @PutMapping("/node-type/update/{id}")
    public Result<WorkflowNodeTypeVO> updateNodeType(@PathVariable("id") Long id,
                                                      @RequestBody WorkflowNodeTypeEntity entity) {
        return Result.ok(workflowService.updateNodeType(id, entity));
    }

    @DeleteMapping("/node-type/delete")
    public Result<Void> deleteNodeType(@RequestBody List<Long> ids) {
        workflowService.deleteNodeTypes(ids);
        return Result.ok();
    }

    public WorkflowController(final WorkflowService workflowService) {
        this.workflowService = workflowService;
    }
}
