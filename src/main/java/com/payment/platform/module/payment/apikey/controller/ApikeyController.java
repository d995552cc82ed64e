/*
 * Exposes HTTP endpoints under /payment/api-key for listing, reading, creating, updating and
 * deleting tenant API keys, and for paging API call logs. Each handler passes its inputs straight
 * to ApikeyService and wraps the return value in Result.ok. The only logic here is taking the
 * tenant for a new key from the Spring Security context and putting the path id onto the update
 * body.
 */
package com.payment.platform.module.payment.apikey.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.core.security.LoginUser;
import com.payment.platform.module.payment.apikey.dto.ApiKeyCreateDTO;
import com.payment.platform.module.payment.apikey.dto.ApiKeyQueryDTO;
import com.payment.platform.module.payment.apikey.dto.ApiKeyUpdateDTO;
import com.payment.platform.module.payment.apikey.dto.ApiKeyVO;
import com.payment.platform.module.payment.apikey.dto.ApiLogQueryDTO;
import com.payment.platform.module.payment.apikey.dto.ApiLogVO;
import com.payment.platform.module.payment.apikey.service.ApikeyService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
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
@RequestMapping("/payment/api-key")
@Tag(name = "API Key管理")
public class ApikeyController {

    private final ApikeyService apikeyService;

    /**
    * API Key列表分页
    */
    @GetMapping("/list")
    @Operation(summary = "API Key分页列表")
    public Result<PageResult<ApiKeyVO>> list(@RequestParam(name = "page_no", defaultValue = "1") int pageNo,
                                              @RequestParam(name = "page_size", defaultValue = "10") int pageSize,
                                              ApiKeyQueryDTO query) {
        // Query filters bind from request parameters other than page_no and page_size, which
        // default to page 1 with 10 rows; secrets in the returned items come back masked by the
        // service.
        return Result.ok(apikeyService.getPage(pageNo, pageSize, query));
    }

    @GetMapping("/{id}")
    @Operation(summary = "API Key详情")
    public Result<ApiKeyVO> detail(@PathVariable Long id) {
        return Result.ok(apikeyService.getDetail(id));
    }

    @PostMapping
    @Operation(summary = "创建API Key")
    public Result<ApiKeyVO> create(@Valid @RequestBody ApiKeyCreateDTO dto) {
        // 从当前登录用户获取租户ID
        Long tenantId = getCurrentTenantId();
        // A null tenant id from the helper below is passed to the service unchanged; this response
        // carries the full secret, unlike the list, detail and update responses.
        return Result.ok(apikeyService.create(dto, tenantId));
    }

    @PutMapping("/{id}")
    @Operation(summary = "更新API Key")
    public Result<ApiKeyVO> update(@PathVariable Long id, @RequestBody ApiKeyUpdateDTO dto) {
        // The path id overwrites any id sent in the body, so the service always loads and updates
        // the key named in the URL.
        dto.setId(id);
        return Result.ok(apikeyService.update(dto));
    }

    @DeleteMapping("/{id}")
    @Operation(summary = "删除API Key")
    public Result<Void> delete(@PathVariable Long id) {
        // An unknown id makes the service throw a BusinessException with code 404 before anything
        // is deleted.
        apikeyService.delete(id);
        return Result.ok();
    }

    @GetMapping("/logs")
    @Operation(summary = "API调用日志分页")
    public Result<PageResult<ApiLogVO>> logs(@RequestParam(name = "page_no", defaultValue = "1") int pageNo,
                                              @RequestParam(name = "page_size", defaultValue = "10") int pageSize,
                                              ApiLogQueryDTO query) {
        return Result.ok(apikeyService.getLogPage(pageNo, pageSize, query));
    }

    /**
     * 从当前登录用户获取租户ID
     */
    private Long getCurrentTenantId() {
        // Returns the tenant of the authenticated LoginUser, or null when there is no
        // authentication or the principal is of another type.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.getPrincipal() instanceof LoginUser loginUser) {
            return loginUser.getTenantId();
        }
        return null;
    }

    public ApikeyController(final ApikeyService apikeyService) {
        this.apikeyService = apikeyService;
    }
}
