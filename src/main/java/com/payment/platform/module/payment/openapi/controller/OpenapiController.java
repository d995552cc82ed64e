/*
 * REST controller with two groups of endpoints. Open-config CRUD takes the tenant from the Spring
 * Security LoginUser. The open transfer, query, balance and transfer-list endpoints read the
 * tenant and API key from request attributes "openapi.tenantId" and "openapi.apiKey", which must
 * be set before the controller runs. The tenant-scoped open endpoints get a 401 from
 * getOpenapiTenantId when the tenant attribute is missing. A transfer runs in this order: check
 * the third-party order number, stamp tenant and key on the DTO, call the Alipay transfer service,
 * then save the mapping. On a BusinessException, a failure notification is sent and the exception
 * is rethrown.
 */
package com.payment.platform.module.payment.openapi.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;
import com.payment.platform.common.base.PaymentTenantBaseEntity;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.core.security.LoginUser;
import com.payment.platform.module.payment.account.dto.TransferCreateDTO;
import com.payment.platform.module.payment.account.entity.AccountEntity;
import com.payment.platform.module.payment.account.mapper.AccountMapper;
import com.payment.platform.module.payment.account.service.AlipayTransferService;
import com.payment.platform.module.payment.openapi.dto.OpenConfCreateDTO;
import com.payment.platform.module.payment.openapi.dto.OpenConfQueryDTO;
import com.payment.platform.module.payment.openapi.dto.OpenConfUpdateDTO;
import com.payment.platform.module.payment.openapi.dto.OpenConfVO;
import com.payment.platform.module.payment.openapi.dto.OpenTransferQueryDTO;
import com.payment.platform.module.payment.openapi.dto.OpenTransferVO;
import com.payment.platform.module.payment.openapi.service.OpenapiService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
@RequestMapping("/payment/openapi")
@Tag(name = "开放API配置管理")
@RequiredArgsConstructor
public class OpenapiController {

    private static final Logger log = LoggerFactory.getLogger(OpenapiController.class);

    private final OpenapiService openapiService;
    private final AlipayTransferService alipayTransferService;
    private final AccountMapper accountMapper;
    /**
     * Spring injects a proxy for the current request here, so each call reads the attributes of
     * the request it is serving.
     */
    private final HttpServletRequest request;

    @GetMapping("/conf")
    @Operation(summary = "获取当前租户的开放配置")
    public Result<OpenConfVO> getConf() {
        // Null when the caller is not an authenticated LoginUser. The null is passed to the
        // service unchanged.
        Long tenantId = getCurrentTenantId();
        return Result.ok(openapiService.getConfByTenant(tenantId));
    }

    @PostMapping("/conf")
    @Operation(summary = "保存开放配置（创建或更新）")
    public Result<OpenConfVO> saveConf(@Valid @RequestBody OpenConfCreateDTO dto) {
        Long tenantId = getCurrentTenantId();
        return Result.ok(openapiService.saveOrUpdateConf(dto, tenantId));
    }

    @GetMapping
    @Operation(summary = "开放配置分页列表")
    public Result<PageResult<OpenConfVO>> list(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "10") int pageSize,
            OpenConfQueryDTO query) {
        // page_no defaults to 1 and page_size to 10. OpenConfQueryDTO is bound from query
        // parameters, not from a body.
        return Result.ok(openapiService.getConfPage(pageNo, pageSize, query));
    }

    @GetMapping("/{id}")
    @Operation(summary = "开放配置详情")
    public Result<OpenConfVO> detail(@PathVariable Long id) {
        return Result.ok(openapiService.getConfDetail(id));
    }

    @PostMapping
    @Operation(summary = "创建开放配置")
    public Result<OpenConfVO> create(@Valid @RequestBody OpenConfCreateDTO dto) {
        Long tenantId = getCurrentTenantId();
        return Result.ok(openapiService.createConf(dto, tenantId));
    }

    @PutMapping("/{id}")
    @Operation(summary = "更新开放配置")
    public Result<OpenConfVO> update(@PathVariable Long id, @RequestBody OpenConfUpdateDTO dto) {
        // The path id overwrites any id in the body, so the update targets the row named in the
        // URL.
        dto.setId(id);
        return Result.ok(openapiService.updateConf(dto));
    }

    @DeleteMapping("/{id}")
    @Operation(summary = "删除开放配置")
    public Result<Void> delete(@PathVariable Long id) {
        openapiService.deleteConf(id);
        return Result.ok();
    }

    // ==================== OpenAPI 转账接口（API Key 认证） ====================

    /**
     * 资金专户转账
     * <p>
     * 通过 API Key 认证，租户ID从请求属性解析。
     */
    @PostMapping("/account/transfer")
    @Operation(summary = "资金专户转账（开放接口，API Key 认证）")
    public Result<Map<String, Object>> openTransfer(@Valid @RequestBody TransferCreateDTO dto) {
        // Throws 401 before anything else when API Key authentication did not set a Long tenant
        // id.
        Long tenantId = getOpenapiTenantId();
        String apiKey = getOpenapiApiKey();

        // 检查三方单号唯一性
        if (dto.getThirdBizNo() == null || dto.getThirdBizNo().isBlank()) {
            // The blank check runs first, so a null or whitespace-only number never reaches the
            // existence lookup.
            throw new BusinessException(400, "三方订单号不能为空");
        }
        if (openapiService.existsByThirdBizNo(dto.getThirdBizNo())) {
            throw new BusinessException(400, "三方订单号已存在");
        }

        // 注入租户信息并执行转账
        dto.setTenantId(tenantId);
        // This may be null if the key attribute was not set. It is also passed on to the mapping
        // save and the failure notification.
        dto.setApiKey(apiKey);

        try {
            // The transfer result map is both stored with the biz_no mapping and returned as the
            // response body.
            Map<String, Object> result = alipayTransferService.transfer(dto);
            // 保存 biz_no 映射
            openapiService.saveTransferMapping(dto.getThirdBizNo(), dto.getApiKey(), tenantId, dto.getEnterpriseId(), result);
            return Result.ok(result);
        } catch (BusinessException e) {
            // Only a BusinessException leads to a failure notification. Any other exception
            // propagates with none.
            log.warn("租户资金专户转账失败: third_biz_no={}, error={}", dto.getThirdBizNo(), e.getMessage());
            // 发送失败通知
            try {
                // Errors from sending the notification are logged and swallowed, so they cannot
                // replace the original business error.
                openapiService.notifyTransferFailure(dto.getThirdBizNo(), tenantId, dto.getApiKey(), dto.getAmount(), e.getMessage());
            } catch (Exception notifyErr) {
                log.warn("发送失败通知异常: {}", notifyErr.getMessage());
            }
            // Rethrowing keeps the original error code and message for the API caller.
            throw e;
        }
    }

    /**
     * 查询转账详情（开放接口）
     */
    @PostMapping("/account/transfer/query")
    @Operation(summary = "查询转账详情（开放接口，API Key 认证）")
    public Result<Map<String, Object>> openTransferQuery(@RequestBody OpenTransferQueryDTO query) {
        Long tenantId = getOpenapiTenantId();
        return Result.ok(openapiService.getTransferByThirdBizNo(query, tenantId));
    }

    /**
     * 查询资金专户余额（开放接口）
     */
    @PostMapping("/account/balance/query")
    @Operation(summary = "查询资金专户余额（开放接口，API Key 认证）")
    public Result<?> openBalanceQuery(@RequestBody Map<String, Object> body) {
        Long tenantId = getOpenapiTenantId();
        // The cast needs a JSON string. A numeric enterprise_id throws ClassCastException instead
        // of the 400 below.
        String enterpriseId = (String) body.get("enterprise_id");
        if (enterpriseId == null || enterpriseId.isBlank()) {
            throw new BusinessException(400, "企业ID不能为空");
        }
        // 校验租户是否有权限查询该资金专户
        AccountEntity account = accountMapper.selectOne(
                new LambdaQueryWrapper<AccountEntity>()
                        .eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId)
                        .eq(PaymentTenantBaseEntity::getTenantId, tenantId)
                        .last("LIMIT 1")
        );
        // An account row matching both the enterprise and the tenant proves ownership. LIMIT 1
        // lets an enterprise with several accounts pass without selectOne failing on multiple
        // rows.
        if (account == null) {
            throw new BusinessException(403, "无权限查询该企业的资金专户");
        }
        // Ownership was checked above, so the account lookup itself is keyed only by enterpriseId.
        return Result.ok(alipayTransferService.queryAccounts(enterpriseId));
    }

    /**
     * 开放转账分页列表
     */
    @GetMapping("/transfers")
    @Operation(summary = "开放转账记录分页")
    public Result<PageResult<OpenTransferVO>> transfers(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "10") int pageSize,
            OpenTransferQueryDTO query) {
        // Same paging defaults as the config list. The query DTO is bound from request parameters.
        return Result.ok(openapiService.getTransferPage(pageNo, pageSize, query));
    }

    /**
     * 从请求属性中获取 API Key 认证后的租户ID
     */
    private Long getOpenapiTenantId() {
        Object tid = request.getAttribute("openapi.tenantId");
        // Only a Long attribute counts. An absent value or one of another type gives the 401.
        if (tid instanceof Long) return (Long) tid;
        throw new BusinessException(401, "未通过 API Key 认证");
    }

    private String getOpenapiApiKey() {
        Object key = request.getAttribute("openapi.apiKey");
        // Null when absent. Any other object is converted with toString.
        return key != null ? key.toString() : null;
    }

    @SuppressWarnings("unused")
    private Long getOpenapiApiKeyId() {
        Object id = request.getAttribute("openapi.apiKeyId");
        // Null unless the attribute is a Long.
        return id instanceof Long ? (Long) id : null;
    }

    private Long getCurrentTenantId() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // The pattern binding both type-checks the principal and names it. Anonymous or
        // non-LoginUser principals fall through to null.
        if (auth != null && auth.getPrincipal() instanceof LoginUser loginUser) {
            return loginUser.getTenantId();
        }
        return null;
    }
}
