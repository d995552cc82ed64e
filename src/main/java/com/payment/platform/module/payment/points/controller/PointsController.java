/*
 * Exposes the points-account HTTP endpoints under /payment/points, turning request parameters and
 * bodies into PointsService calls and wrapping each result in Result. Every request reads the
 * Spring Security context through currentUser, so nothing about the user is held between requests.
 * When a LoginUser is present, list and create are pinned to that user's tenant. Update, delete,
 * add and deduct first load the account by id and stop with a 403 BusinessException if its tenant
 * differs. With no LoginUser these tenant steps are skipped and the request goes through as given.
 */
package com.payment.platform.module.payment.points.controller;

import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.Result;
import com.payment.platform.core.security.LoginUser;
import com.payment.platform.module.payment.points.dto.PointsChangeDTO;
import com.payment.platform.module.payment.points.dto.PointsCreateDTO;
import com.payment.platform.module.payment.points.dto.PointsQueryDTO;
import com.payment.platform.module.payment.points.dto.PointsRecordQueryDTO;
import com.payment.platform.module.payment.points.dto.PointsUpdateDTO;
import com.payment.platform.module.payment.points.dto.PointsVO;
import com.payment.platform.module.payment.points.service.PointsService;

import jakarta.validation.Valid;

import java.util.Map;

import lombok.RequiredArgsConstructor;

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

/**
 * 积分账户Controller
 */
@RestController
@RequestMapping("/payment/points")
@RequiredArgsConstructor
public class PointsController {

    /**
     * Filled by the Lombok-generated constructor; every read and write in this controller goes
     * through this one service.
     */
    private final PointsService pointsService;

    /**
     * Paged account list where page_no defaults to 1 and page_size to 20; for example, GET
     * /payment/points?enterprise_id=E1 asks for page 1 with 20 rows, filtered by E1.
     */
    @GetMapping
    public Result<?> list(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize,
            @RequestParam(name = "enterprise_id", required = false) String enterpriseId,
            @RequestParam(required = false) String status) {
        PointsQueryDTO query = new PointsQueryDTO();
        query.setEnterpriseId(enterpriseId);
        query.setStatus(status);
        // 从当前登录用户获取tenantId
        LoginUser loginUser = currentUser();
        // With no logged-in user the query's tenantId stays unset, so only enterprise_id and
        // status are applied here.
        if (loginUser != null) {
            query.setTenantId(loginUser.getTenantId());
        }
        return Result.ok(pointsService.getPage(pageNo, pageSize, query));
    }

    /**
     * The path segment is named tenant_id, so the mapping gives that name explicitly instead of
     * relying on the Java parameter name.
     */
    @GetMapping("/tenant/{tenant_id}")
    public Result<?> getByTenant(@PathVariable(name = "tenant_id") Long tenantId) {
        return Result.ok(pointsService.getByTenantId(tenantId));
    }

    @GetMapping("/{id}")
    public Result<?> detail(@PathVariable Long id) {
        return Result.ok(pointsService.getById(id));
    }

    @PostMapping
    public Result<?> create(@Valid @RequestBody PointsCreateDTO dto) {
        // 已登录时账户只能建在当前登录用户所属租户下，请求体中的 tenant_id 不采用
        LoginUser loginUser = currentUser();
        // Without a logged-in user the tenantId from the request body is passed to the service
        // unchanged.
        if (loginUser != null) {
            dto.setTenantId(loginUser.getTenantId());
        }
        return Result.ok(pointsService.create(dto));
    }

    @PutMapping("/{id}")
    public Result<?> update(@PathVariable Long id, @Valid @RequestBody PointsUpdateDTO dto) {
        // The ownership check runs before the service call, so an account in another tenant is
        // rejected before anything is written.
        ensureOwnTenant(id);
        return Result.ok(pointsService.update(id, dto));
    }

    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        ensureOwnTenant(id);
        pointsService.delete(id);
        return Result.ok();
    }

    /**
     * 增加积分（充值）。businessType 缺省为 RECHARGE。
     * <p>
     * 安全约束：已登录时积分账户必须属于当前登录用户所属租户（tenantId 校验），
     * 防止跨租户操作他人账户。
     */
    @PostMapping("/{id}/add")
    public Result<?> addPoints(@PathVariable Long id, @Valid @RequestBody PointsChangeDTO dto) {
        LoginUser loginUser = currentUser();
        if (loginUser != null) {
            // The account is loaded only to compare tenants; the change itself is then applied by
            // id in the service.
            PointsVO account = pointsService.getById(id);
            if (!loginUser.getTenantId().equals(account.getTenantId())) {
                throw new BusinessException(403, "无权操作其他租户的积分账户");
            }
        }
        // Optional fields get defaults here: a body holding only points=10 becomes addPoints(id,
        // 10, enterpriseId, employeeId, "RECHARGE", businessId, "") with the other values as sent.
        return Result.ok(pointsService.addPoints(id, dto.getPoints(), dto.getEnterpriseId(), dto.getEmployeeId(),
                dto.getBusinessType() != null ? dto.getBusinessType() : "RECHARGE", dto.getBusinessId(), dto.getRemark() != null ? dto.getRemark() : ""));
    }

    /**
     * 扣减积分（转账）。businessType 缺省为 TRANSFER。
     * <p>
     * 安全约束：已登录时积分账户必须属于当前登录用户所属租户（tenantId 校验），
     * 防止跨租户操作他人账户。
     */
    @PostMapping("/{id}/deduct")
    public Result<?> deductPoints(@PathVariable Long id, @Valid @RequestBody PointsChangeDTO dto) {
        LoginUser loginUser = currentUser();
        if (loginUser != null) {
            PointsVO account = pointsService.getById(id);
            if (!loginUser.getTenantId().equals(account.getTenantId())) {
                throw new BusinessException(403, "无权操作其他租户的积分账户");
            }
        }
        // Same defaulting as addPoints, except that a missing businessType becomes "TRANSFER"; a
        // null remark again becomes an empty string.
        return Result.ok(pointsService.deductPoints(id, dto.getPoints(), dto.getEnterpriseId(), dto.getEmployeeId(),
                dto.getBusinessType() != null ? dto.getBusinessType() : "TRANSFER", dto.getBusinessId(), dto.getRemark() != null ? dto.getRemark() : ""));
    }

    /**
     * This reuses PointsChangeDTO but reads only points from it, and answers with a one-key map
     * such as {"sufficient": false}.
     */
    @PostMapping("/{id}/check")
    public Result<?> checkBalance(@PathVariable Long id, @Valid @RequestBody PointsChangeDTO dto) {
        boolean sufficient = pointsService.checkBalance(id, dto.getPoints());
        return Result.ok(Map.of("sufficient", sufficient));
    }

    /**
     * 积分记录分页
     */
    @GetMapping("/records")
    public Result<?> records(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize,
            @RequestParam(name = "enterprise_id", required = false) String enterpriseId,
            @RequestParam(name = "employee_id", required = false) String employeeId,
            @RequestParam(required = false) String type,
            @RequestParam(name = "business_type", required = false) String businessType) {
        // Each filter is copied as received, so an omitted request parameter leaves that field
        // null in the query.
        PointsRecordQueryDTO query = new PointsRecordQueryDTO();
        query.setEnterpriseId(enterpriseId);
        query.setEmployeeId(employeeId);
        query.setType(type);
        query.setBusinessType(businessType);
        return Result.ok(pointsService.getRecordPage(pageNo, pageSize, query));
    }

    /**
     * 已登录时积分账户必须属于当前登录用户所属租户（同增减积分的校验）
     */
    private void ensureOwnTenant(Long id) {
        LoginUser loginUser = currentUser();
        // Because && short-circuits, the account is loaded only when someone is logged in; an
        // anonymous call skips both the lookup and the check.
        if (loginUser != null && !loginUser.getTenantId().equals(pointsService.getById(id).getTenantId())) {
            throw new BusinessException(403, "无权操作其他租户的积分账户");
        }
    }

    /**
     * 从 SecurityContextHolder 获取当前登录用户信息，未登录返回 null
     */
    private LoginUser currentUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The pattern match returns the principal only when it is a LoginUser; any other
        // principal, such as a plain string name, gives null, just as if nobody were logged in.
        if (authentication != null && authentication.getPrincipal() instanceof LoginUser user) {
            return user;
        }
        return null;
    }
}
