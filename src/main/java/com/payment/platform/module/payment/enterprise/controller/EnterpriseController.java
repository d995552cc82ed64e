/*
 * Exposes REST endpoints under /payment/enterprise and wraps each result in a Result envelope.
 * Reads, creation, paging and updates go to EnterpriseService, while invitation, unsigning and
 * deletion go to AlipayEnterpriseService. Only the full list looks at the caller: it reads the
 * logged-in principal from the Spring Security context and passes tenant and superuser facts on,
 * so the service decides tenant scoping. Unsign and delete also require a named permission, which
 * is checked before the method runs.
 */
package com.payment.platform.module.payment.enterprise.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.core.security.LoginUser;
import com.payment.platform.module.payment.enterprise.dto.EnterpriseCreateDTO;
import com.payment.platform.module.payment.enterprise.dto.EnterpriseUpdateDTO;
import com.payment.platform.module.payment.enterprise.dto.EnterpriseVO;
import com.payment.platform.module.payment.enterprise.service.AlipayEnterpriseService;
import com.payment.platform.module.payment.enterprise.service.EnterpriseService;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/payment/enterprise")
@RequiredArgsConstructor
public class EnterpriseController {

    private final EnterpriseService enterpriseService;
    private final AlipayEnterpriseService alipayEnterpriseService;

    /**
     * Returns null both when no authentication is present and when the principal is not a
     * LoginUser, such as an anonymous principal, so callers must handle null.
     */
    private LoginUser currentUser() {
        Authentication a = SecurityContextHolder.getContext().getAuthentication();
        if (a != null && a.getPrincipal() instanceof LoginUser u) return u;
        return null;
    }

    /**
     * 全量企业列表（不分页）。超级用户可选传 tenant_id 指定租户；
     * 普通用户使用 JWT 中的 tenantId。
     */
    @GetMapping("/all")
    public Result<List<EnterpriseVO>> all(@RequestParam(value = "tenant_id", required = false) Long requestTenantId) {
        LoginUser u = currentUser();
        // The superuser flag is a wrapper Boolean, so null and false both count as non-admin; only
        // an explicit true grants admin handling.
        boolean isAdmin = u != null && u.getIsSuperuser() != null && u.getIsSuperuser();
        Long jwtTenantId = u != null ? u.getTenantId() : null;
        // All three values go to the service, and the requested tenant may be null when the
        // parameter is omitted.
        return Result.ok(enterpriseService.all(jwtTenantId, isAdmin, requestTenantId));
    }

    @PostMapping
    public Result<EnterpriseVO> create(@Valid @RequestBody EnterpriseCreateDTO body) {
        return Result.ok(enterpriseService.create(body));
    }

    /**
     * Omitting page_no and page_size gives page 1 with 20 rows, and the name and status filters
     * are null when absent.
     */
    @GetMapping
    public Result<PageResult<EnterpriseVO>> list(
            @RequestParam(value = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(value = "page_size", defaultValue = "20") int pageSize,
            @RequestParam(required = false) String name,
            @RequestParam(required = false) String status) {
        return Result.ok(enterpriseService.list(pageNo, pageSize, name, status));
    }

    @GetMapping("/{enterprise_id}")
    public Result<EnterpriseVO> detail(@PathVariable("enterprise_id") String enterpriseId) {
        return Result.ok(enterpriseService.detail(enterpriseId));
    }

    @PutMapping("/{enterprise_id}")
    public Result<EnterpriseVO> update(@PathVariable("enterprise_id") String enterpriseId,
                                        @Valid @RequestBody EnterpriseUpdateDTO body) {
        return Result.ok(enterpriseService.update(enterpriseId, body));
    }

    @PostMapping("/invite")
    public Result<Map<String, Object>> applyInvite(@RequestBody Map<String, Object> body) {
        return Result.ok(alipayEnterpriseService.applyInvite(body));
    }

    /**
     * The hasAny check on the perm bean runs before the method body, and a denied check stops the
     * call before the service is reached.
     */
    @PreAuthorize("@perm.hasAny('module_payment:enterprise:unsign')")
    @PostMapping("/{enterprise_id}/unsign")
    public Result<Map<String, String>> unsign(@PathVariable("enterprise_id") String enterpriseId) {
        // Map.of rejects null values, so a null id from the service throws here instead of being
        // returned.
        return Result.ok(Map.of("enterprise_id", alipayEnterpriseService.unsign(enterpriseId)));
    }

    @PreAuthorize("@perm.hasAny('module_payment:enterprise:delete')")
    @PostMapping("/{enterprise_id}/delete")
    public Result<Map<String, String>> delete(@PathVariable("enterprise_id") String enterpriseId) {
        return Result.ok(Map.of("enterprise_id", alipayEnterpriseService.delete(enterpriseId)));
    }
}
