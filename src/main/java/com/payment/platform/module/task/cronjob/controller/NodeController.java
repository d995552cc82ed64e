/*
 * Serves HTTP endpoints for cron job nodes, forwarding each request to NodeService and wrapping
 * the result in Result.ok. Create and update take a NodeEntity as the JSON body and return the
 * service's NodeVO. Execute passes an optional body map through to the service and returns the
 * service's map.
 */
package com.payment.platform.module.task.cronjob.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.module.task.cronjob.dto.NodeVO;
import com.payment.platform.module.task.cronjob.entity.NodeEntity;
import com.payment.platform.module.task.cronjob.service.NodeService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 定时任务节点接口（/task/cronjob/node），执行接口把节点交给 Quartz 调度器
 */
@RestController
@RequestMapping("/task/cronjob/node")
@RequiredArgsConstructor
public class NodeController {
    /**
     * Every endpoint delegates to this service; the controller keeps no state of its own.
     */
    private final NodeService nodeService;

    /** 节点下拉选项 */
    @GetMapping("/options")
    public Result<List<Map<String, Object>>> options() {
        return Result.ok(nodeService.options());
    }

    @GetMapping("/list")
    public Result<PageResult<NodeVO>> list(@RequestParam(name = "page_no", defaultValue = "1") int pageNo,
                                           @RequestParam(name = "page_size", defaultValue = "20") int pageSize) {
        // Paging defaults to page 1 with 20 rows when the query parameters are omitted.
        return Result.ok(nodeService.getPage(pageNo, pageSize));
    }

    @GetMapping("/detail/{id}")
    public Result<NodeVO> detail(@PathVariable(name = "id") Long id) {
        return Result.ok(nodeService.getDetail(id));
    }

    @PostMapping("/create")
    public Result<NodeVO> create(@RequestBody NodeEntity entity) {
        // The request body binds straight to the entity type, while the response is the view
        // object.
        return Result.ok(nodeService.create(entity));
    }

    @PutMapping("/update/{id}")
    public Result<NodeVO> update(@PathVariable(name = "id") Long id, @RequestBody NodeEntity entity) {
        // The path id selects the node and the body carries the new field values; both go to the
        // service unchanged.
        return Result.ok(nodeService.update(id, entity));
    }

    @DeleteMapping("/delete")
    public Result<Void> delete(@RequestBody List<Long> ids) {
        // Takes a JSON array of ids in the request body; their scheduled jobs are removed too.
        nodeService.delete(ids);
        return Result.ok();
    }

    /** 清空节点（同时移除其调度任务） */
    @DeleteMapping("/clear")
    public Result<Void> clear() {
        // Unlike delete, this takes no ids and acts on all nodes.
        nodeService.clear();
        return Result.ok();
    }

    /** 执行节点：按请求体的 trigger（now/cron/interval/date）与 trigger_args 调度或立即运行 */
    @PostMapping("/execute/{id}")
    public Result<Map<String, Object>> execute(@PathVariable(name = "id") Long id,
                                               @RequestBody(required = false) Map<String, Object> params) {
        // Because the body is optional, params is null when the request has no body, and the
        // service receives that null.
        return Result.ok(nodeService.execute(id, params));
    }
}
