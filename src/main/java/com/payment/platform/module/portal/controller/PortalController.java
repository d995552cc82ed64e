/*
 * Serves the application-portal API under /application/portal: paged listing, detail, create,
 * update, batch delete, a plugin list and batch availability setting. Every handler delegates to
 * PortalService and wraps the result in Result.ok. None of them carries a method-level permission
 * annotation. Create, update and availability bodies arrive as untyped maps, so deciding which
 * keys matter and converting their values is left to the service, except for the two keys unpacked
 * here.
 */
package com.payment.platform.module.portal.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.module.portal.dto.ApplicationVO;
import com.payment.platform.module.portal.service.PortalService;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/application/portal")
@AllArgsConstructor
public class PortalController {

    /**
     * Injected through the Lombok-generated constructor.
     */
    private final PortalService portalService;

    /** 应用门户-分页列表 GET /application/portal/list */
    @GetMapping("/list")
    public Result<PageResult<ApplicationVO>> list(
            @RequestParam(name = "page_no",   defaultValue = "1")  int pageNo,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize) {
        // Defaults are page 1 and 20 rows, using the snake_case names page_no and page_size.
        return Result.ok(portalService.getPage(pageNo, pageSize));
    }

    /** 应用门户-详情 GET /application/portal/detail/{id} */
    @GetMapping("/detail/{id}")
    public Result<ApplicationVO> detail(@PathVariable Long id) {
        return Result.ok(portalService.getDetail(id));
    }

    /** 应用门户-新增 POST /application/portal/create */
    @PostMapping("/create")
    public Result<ApplicationVO> create(@RequestBody Map<String, Object> body) {
        // The whole JSON object is passed on as a map without bean validation. Key names and types
        // are interpreted by PortalService.
        return Result.ok(portalService.create(body));
    }

    /** 应用门户-编辑 PUT /application/portal/update/{id} */
    @PutMapping("/update/{id}")
    public Result<ApplicationVO> update(@PathVariable Long id,
                                        @RequestBody Map<String, Object> body) {
        return Result.ok(portalService.update(id, body));
    }

    /** 应用门户-删除 DELETE /application/portal/delete */
    @DeleteMapping("/delete")
    public Result<Void> delete(@RequestBody List<Long> ids) {
        // The ids come from a JSON array in the DELETE request body.
        portalService.delete(ids);
        return Result.ok();
    }

    /** 插件查询 GET /application/portal/plugins */
    @GetMapping("/plugins")
    public Result<List<Map<String, Object>>> plugins() {
        return Result.ok(portalService.plugins());
    }

    /**
     * 分页列表 可用状态设置 PATCH /application/portal/available/setting
     * body 含 ids（id 列表）与 status（字符串）
     */
    @PatchMapping("/available/setting")
    public Result<Void> availableSetting(@RequestBody Map<String, Object> body) {
        @SuppressWarnings("unchecked")
        List<Long> ids = (List<Long>) body.get("ids");
        // A missing status key gives null. A non-string status, such as a number, throws
        // ClassCastException here before the service is called.
        String status = (String) body.get("status");
        portalService.batchSetStatus(ids, status);
        return Result.ok();
    }
}
