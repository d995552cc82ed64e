/*
 * Exposes the service-provider admin API under /system/service-provider: paged list, detail,
 * create, update, batch delete, status toggle and a dropdown list. Each handler passes its request
 * values straight to ServiceProviderService and wraps the return value in Result.ok, keeping no
 * state of its own. Every endpoint except options carries a @PreAuthorize expression that calls a
 * bean named perm with a permission string. Toggle reuses the update permission rather than having
 * its own.
 */
package com.payment.platform.module.payment.serviceprovider.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.module.payment.serviceprovider.dto.ServiceProviderCreateDTO;
import com.payment.platform.module.payment.serviceprovider.dto.ServiceProviderUpdateDTO;
import com.payment.platform.module.payment.serviceprovider.dto.ServiceProviderVO;
import com.payment.platform.module.payment.serviceprovider.service.ServiceProviderService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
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

@Tag(name = "服务商管理")
@RestController
@RequestMapping("/system/service-provider")
@AllArgsConstructor
public class ServiceProviderController {

    /**
     * Injected through the Lombok-generated constructor and shared by every handler.
     */
    private final ServiceProviderService service;

    /**
     * Paging uses the snake_case parameter names page_no and page_size, defaulting to 1 and 20.
     * The three filters are optional, and the service ignores any that are null or blank.
     */
    @GetMapping("/list")
    @PreAuthorize("@perm.hasAny('module_system:service_provider:list')")
    @Operation(summary = "服务商分页列表")
    public Result<PageResult<ServiceProviderVO>> list(@RequestParam(name = "page_no", defaultValue = "1") int pageNo,
                                                       @RequestParam(name = "page_size", defaultValue = "20") int pageSize,
                                                       @RequestParam(required = false) String name,
                                                       @RequestParam(required = false) String scopeLabel,
                                                       @RequestParam(required = false) String status) {
        return Result.ok(service.page(pageNo, pageSize, name, scopeLabel, status));
    }

    @GetMapping("/detail/{id}")
    @PreAuthorize("@perm.hasAny('module_system:service_provider:detail')")
    @Operation(summary = "服务商详情")
    public Result<ServiceProviderVO> detail(@PathVariable Long id) {
        return Result.ok(service.detail(id));
    }

    @PostMapping("/create")
    @PreAuthorize("@perm.hasAny('module_system:service_provider:create')")
    @Operation(summary = "新增服务商")
    public Result<ServiceProviderVO> create(@Valid @RequestBody ServiceProviderCreateDTO dto) {
        return Result.ok(service.create(dto));
    }

    @PutMapping("/update/{id}")
    @PreAuthorize("@perm.hasAny('module_system:service_provider:update')")
    @Operation(summary = "修改服务商")
    public Result<ServiceProviderVO> update(@PathVariable Long id,
                                             @RequestBody ServiceProviderUpdateDTO dto) {
        return Result.ok(service.update(id, dto));
    }

    @DeleteMapping("/delete")
    @PreAuthorize("@perm.hasAny('module_system:service_provider:delete')")
    @Operation(summary = "删除服务商")
    public Result<Void> delete(@RequestBody List<Long> ids) {
        service.delete(ids);
        return Result.ok();
    }

    /**
     * A PATCH with no body flips the provider between ACTIVE and DISABLED and returns the updated
     * record.
     */
    @PatchMapping("/toggle/{id}")
    @PreAuthorize("@perm.hasAny('module_system:service_provider:update')")
    @Operation(summary = "启用/停用服务商")
    public Result<ServiceProviderVO> toggle(@PathVariable Long id) {
        return Result.ok(service.toggle(id));
    }

    @GetMapping("/options")
    @Operation(summary = "服务商下拉选项（仅 ACTIVE，无需登录权限）")
    public Result<List<ServiceProviderVO>> options() {
        return Result.ok(service.options());
    }
}
