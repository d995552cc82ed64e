/*
 * REST endpoints under /system/tenant for tenant paging, detail, create, update, delete and status
 * changes. Each handler first calls TenantAccessUtil.ensurePlatformTenantManagement, then
 * delegates to TenantService and wraps the outcome in Result.ok. Because that call comes first,
 * the service is reached only after it returns normally.
 */
package com.payment.platform.module.system.tenant.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.module.system.tenant.dto.TenantCreateDTO;
import com.payment.platform.module.system.tenant.dto.TenantQueryDTO;
import com.payment.platform.module.system.tenant.dto.TenantUpdateDTO;
import com.payment.platform.module.system.tenant.dto.TenantVO;
import com.payment.platform.module.system.tenant.service.TenantService;
import com.payment.platform.module.system.tenant.tools.TenantAccessUtil;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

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
@RequestMapping("/system/tenant")
@RequiredArgsConstructor
public class TenantController {

    private final TenantService tenantService;

    @GetMapping("/list")
    public Result<PageResult<TenantVO>> list(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "10") int pageSize,
            TenantQueryDTO query) {
        TenantAccessUtil.ensurePlatformTenantManagement();
        return Result.ok(tenantService.getPage(pageNo, pageSize, query));
    }

    @GetMapping("/detail/{id}")
    public Result<TenantVO> detail(@PathVariable Long id) {
        TenantAccessUtil.ensurePlatformTenantManagement();
        return Result.ok(tenantService.getDetail(id));
    }

    @PostMapping("/create")
    public Result<TenantVO> create(@Valid @RequestBody TenantCreateDTO dto) {
        TenantAccessUtil.ensurePlatformTenantManagement();
        return Result.ok(tenantService.create(dto));
    }

    @PutMapping("/update/{id}")
    public Result<TenantVO> update(@PathVariable Long id, @RequestBody TenantUpdateDTO dto) {
        TenantAccessUtil.ensurePlatformTenantManagement();
        // The id from the path overwrites any id sent in the body, so the service updates the
        // tenant named in the URL.
        dto.setId(id);
        return Result.ok(tenantService.update(dto));
    }

    @DeleteMapping("/delete")
    public Result<Void> delete(@RequestBody List<Long> ids) {
        TenantAccessUtil.ensurePlatformTenantManagement();
        tenantService.delete(ids);
        return Result.ok();
    }

    @PatchMapping("/available/setting")
    public Result<Void> batchSetStatus(@RequestBody Map<String, Object> body) {
        TenantAccessUtil.ensurePlatformTenantManagement();
        // JSON may deserialize List<Long> as List<Integer>, convert to Long
        List<Integer> idList = (List<Integer>) body.get("ids");
        // Each element is converted with Long.valueOf, so [3, 7] becomes [3L, 7L]. The status
        // value is cast from the body and passed on unchanged.
        List<Long> ids = idList.stream().map(Long::valueOf).toList();
        tenantService.batchSetStatus(ids, (String) body.get("status"));
        return Result.ok();
    }
}
