package com.payment.platform.module.payment.facetoface.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.module.payment.facetoface.dto.F2fOrderCreateDTO;
import com.payment.platform.module.payment.facetoface.dto.F2fOrderQueryDTO;
import com.payment.platform.module.payment.facetoface.dto.F2fOrderVO;
import com.payment.platform.module.payment.facetoface.service.FacetofaceService;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 当面付入驻接口。
 *
 * <p>路由前缀: /payment/facetoface
 *
 * <p>端点说明:
 * <ul>
 *   <li>GET  /                              — 分页列表 (支持按企业ID/状态/联系人查询)</li>
 *   <li>GET  /{order_id}                    — 订单详情</li>
 *   <li>GET  /enterprise/{enterprise_id}    — 按企业 ID 查询订单</li>
 *   <li>GET  /enterprises/status            — 批量查询企业当面付入驻状态</li>
 *   <li>POST /apply                         — 申请入驻</li>
 *   <li>POST /{order_id}/query              — 查询订单状态</li>
 * </ul>
 */
@RestController
@RequestMapping("/payment/facetoface")
public class FacetofaceController {

    /**
     * Set once by the constructor; every endpoint delegates to this service and wraps its return
     * value in Result.ok, so errors surface only as exceptions thrown from the service.
     */
    private final FacetofaceService service;

    /**
     * 分页列表 (支持按企业ID/状态/联系人查询)。
     *
     * @param pageNo       页码
     * @param pageSize     每页大小
     * @param enterpriseId 企业 ID (精确匹配)
     * @param orderStatus  订单状态 (精确匹配)
     * @param contactName  联系人姓名 (模糊匹配)
     * @return 分页结果
     */
    @GetMapping
    public Result<PageResult<F2fOrderVO>> list(
        @RequestParam(name = "page_no", defaultValue = "1") final int pageNo,
        @RequestParam(name = "page_size", defaultValue = "20") final int pageSize,
        @RequestParam(name = "enterprise_id", required = false) final String enterpriseId,
        @RequestParam(name = "order_status", required = false) final String orderStatus,
        @RequestParam(name = "contact_name", required = false) final String contactName
    ) {
        // Omitted request params stay null on the query object, and the service decides how nulls
        // are filtered. Paging values are passed through unchecked, defaulting to page 1 with 20
        // rows.
        final F2fOrderQueryDTO query = new F2fOrderQueryDTO();
        query.setEnterpriseId(enterpriseId);
        query.setOrderStatus(orderStatus);
        query.setContactName(contactName);
        return Result.ok(service.list(pageNo, pageSize, query));
    }

    /**
     * 订单详情。
     *
     * @param orderId 订单 ID
     * @return 订单视图
     */
    @GetMapping("/{order_id}")
    public Result<F2fOrderVO> detail(@PathVariable("order_id") final Long orderId) {
        // The path segment must parse as a Long; a non-numeric order_id fails in Spring binding
        // before this method runs.
        return Result.ok(service.detail(orderId));
    }

    /**
     * 按企业 ID 查询订单。
     *
     * @param enterpriseId 企业 ID
     * @return 订单视图
     */
    @GetMapping("/enterprise/{enterprise_id}")
    public Result<F2fOrderVO> getByEnterprise(
        @PathVariable("enterprise_id") final String enterpriseId
    ) {
        // Returns a single order view per enterprise, not a list, so the service picks one order
        // when several exist.
        return Result.ok(service.getByEnterpriseId(enterpriseId));
    }

    /**
     * 批量查询企业当面付入驻状态。
     *
     * @param ids 企业 ID 列表（逗号分隔）
     * @return 企业 ID → 状态 映射
     */
    @GetMapping("/enterprises/status")
    public Result<Map<String, String>> batchStatus(
        @RequestParam final List<String> ids
    ) {
        // The ids param is required; Spring splits a comma-separated value such as "a,b" into two
        // elements. The map is keyed by enterprise ID.
        return Result.ok(service.batchStatus(ids));
    }

    /**
     * 申请入驻。
     *
     * @param dto 创建入驻订单的 DTO
     * @return 创建后的订单视图
     */
    @PostMapping("/apply")
    public Result<F2fOrderVO> apply(
        @Valid @RequestBody final F2fOrderCreateDTO dto
    ) {
        // @Valid runs the field and class-level constraints on the DTO before the service is
        // called.
        return Result.ok(service.apply(dto));
    }

    /**
     * 查询订单状态。
     *
     * @param orderId 订单 ID
     * @return 订单视图
     */
    @PostMapping("/{order_id}/query")
    public Result<F2fOrderVO> queryStatus(
        @PathVariable("order_id") final Long orderId
    ) {
        // Mapped as POST rather than GET, though it takes only the path ID and no body.
        return Result.ok(service.queryStatus(orderId));
    }

    /**
     * Constructor injection keeps the service field final.
     */
    public FacetofaceController(final FacetofaceService service) {
        this.service = service;
    }
}
