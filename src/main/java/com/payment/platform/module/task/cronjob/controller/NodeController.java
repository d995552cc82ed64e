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
 * Node endpoints under /task/cronjob/node. List, detail, create, update and delete go to
 * NodeService; options, clear and execute return a "not implemented" failure.
 */
@RestController
@RequestMapping("/task/cronjob/node")
@RequiredArgsConstructor
public class NodeController {
    private final NodeService nodeService;

    /** 桩：节点下拉选项 */
    @GetMapping("/options")
    public Result<List<Map<String, Object>>> options() {
        return Result.fail("not implemented");
    }

    @GetMapping("/list")
    public Result<PageResult<NodeVO>> list(@RequestParam(name = "page_no", defaultValue = "1") int pageNo,
                                           @RequestParam(name = "page_size", defaultValue = "20") int pageSize) {
        return Result.ok(nodeService.getPage(pageNo, pageSize));
    }

    @GetMapping("/detail/{id}")
    public Result<NodeVO> detail(@PathVariable(name = "id") Long id) {
        return Result.ok(nodeService.getDetail(id));
    }

    @PostMapping("/create")
    public Result<NodeVO> create(@RequestBody NodeEntity entity) {
        // The request body binds straight to NodeEntity, so any field the client sends reaches the
        // service. The reply is the service's NodeVO.
        return Result.ok(nodeService.create(entity));
    }

    @PutMapping("/update/{id}")
    public Result<NodeVO> update(@PathVariable(name = "id") Long id, @RequestBody NodeEntity entity) {
        // The id comes from the path and is passed separately from the body.
        return Result.ok(nodeService.update(id, entity));
    }

    @DeleteMapping("/delete")
    public Result<Void> delete(@RequestBody List<Long> ids) {
        // Takes a JSON array of ids in the request body. Result.ok is returned only when the
        // service call does not throw.
        nodeService.delete(ids);
        return Result.ok();
    }

    /** 桩：清空节点 */
    @DeleteMapping("/clear")
    public Result<Void> clear() {
        return Result.fail("not implemented");
    }

    /** 桩：立即执行节点 */
    @PostMapping("/execute/{id}")
    public Result<Map<String, Object>> execute(@PathVariable(name = "id") Long id, @RequestBody Map<String, Object> params) {
        // Reads neither the id nor params; it always fails.
        return Result.fail("not implemented");
    }
}
