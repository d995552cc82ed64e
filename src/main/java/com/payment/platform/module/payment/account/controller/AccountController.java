/*
 * Exposes the payment account REST API under /payment/account, turning query parameters, path
 * segments or JSON bodies into calls on two services and wrapping each return value in Result.ok.
 * Read-side work (statistics, account and transfer lookups, consumption lists, receipts, export)
 * goes to accountService, while account creation, authorization, deposit, transfer, withdrawal and
 * status syncing go to alipayTransferService. Each handler is guarded by a @PreAuthorize
 * expression that asks the perm bean for one permission code before the method body runs. The
 * controller keeps no state of its own beyond the two injected services.
 */
package com.payment.platform.module.payment.account.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.module.payment.account.dto.AccountVO;
import com.payment.platform.module.payment.account.dto.ConsumeVO;
import com.payment.platform.module.payment.account.dto.TransferCreateDTO;
import com.payment.platform.module.payment.account.dto.TransferVO;
import com.payment.platform.module.payment.account.service.AccountService;
import com.payment.platform.module.payment.account.service.AlipayTransferService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lombok's RequiredArgsConstructor builds a constructor over the final fields, so Spring injects
 * both services through it.
 */
@RestController
@RequestMapping("/payment/account")
@RequiredArgsConstructor
public class AccountController {

    private final AccountService accountService;
    private final AlipayTransferService alipayTransferService;

    /**
     * All three filters are optional, and any that are absent reach the service as null. The
     * service's map of string keys to string values is returned unchanged.
     */
    @PreAuthorize("@perm.hasAny('module_payment:account:transfer')")
    @GetMapping("/stat/transfer/amount")
    public Result<Map<String, String>> statTransferAmount(
            @RequestParam(name = "tenant_id", required = false) Long tenantId,
            @RequestParam(name = "enterprise_id", required = false) String enterpriseId,
            @RequestParam(name = "payee_type", required = false) String payeeType
    ) {
        return Result.ok(accountService.statTransferAmount(tenantId, enterpriseId, payeeType));
    }

    /**
     * Uses the same transfer permission code as the transfer statistics endpoint, not a
     * consume-specific one.
     */
    @PreAuthorize("@perm.hasAny('module_payment:account:transfer')")
    @GetMapping("/stat/consume/amount")
    public Result<Map<String, String>> statConsumeAmount(
            @RequestParam(name = "tenant_id", required = false) Long tenantId,
            @RequestParam(name = "enterprise_id", required = false) String enterpriseId,
            @RequestParam(name = "payee_type", required = false) String payeeType
    ) {
        return Result.ok(accountService.statConsumeAmount(tenantId, enterpriseId, payeeType));
    }

    @PreAuthorize("@perm.hasAny('module_payment:account:transfer')")
    @GetMapping("/stat/summary/amount")
    public Result<Map<String, String>> statSummaryAmount(
            @RequestParam(name = "tenant_id", required = false) Long tenantId,
            @RequestParam(name = "enterprise_id", required = false) String enterpriseId,
            @RequestParam(name = "payee_type", required = false) String payeeType
    ) {
        return Result.ok(accountService.statSummaryAmount(tenantId, enterpriseId, payeeType));
    }

    /**
     * The enterprise ID is taken from the path, so this route only matches when a non-empty
     * segment follows /query/.
     */
    @PreAuthorize("@perm.hasAny('module_payment:account:detail')")
    @GetMapping("/query/{enterprise_id}")
    public Result<List<AccountVO>> query(
            @PathVariable(name = "enterprise_id") String enterpriseId
    ) {
        return Result.ok(accountService.queryAccounts(enterpriseId));
    }

    /**
     * Paging falls back to page 1 with 20 rows when page_no or page_size is absent. The status
     * parameter has no explicit name, so it binds from the Java parameter name "status".
     */
    @PreAuthorize("@perm.hasAny('module_payment:account:transfer:list')")
    @GetMapping("/transfer")
    public Result<PageResult<TransferVO>> transferList(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize,
            @RequestParam(name = "out_biz_no", required = false) String outBizNo,
            @RequestParam(required = false) String status,
            @RequestParam(name = "tenant_id", required = false) Long tenantId,
            @RequestParam(name = "enterprise_id", required = false) String enterpriseId
    ) {
        return Result.ok(accountService.transferList(pageNo, pageSize, outBizNo, status, tenantId, enterpriseId));
    }

    /**
     * The start and end times stay raw strings here. Any parsing or range checking happens in
     * accountService.
     */
    @PreAuthorize("@perm.hasAny('module_payment:account:transfer:list')")
    @GetMapping("/consume-list")
    public Result<PageResult<ConsumeVO>> consumeList(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize,
            @RequestParam(name = "tenant_id", required = false) Long tenantId,
            @RequestParam(name = "enterprise_id", required = false) String enterpriseId,
            @RequestParam(name = "employee_id", required = false) String employeeId,
            @RequestParam(name = "consume_type", required = false) String consumeType,
            @RequestParam(name = "status", required = false) String status,
            @RequestParam(name = "start_time", required = false) String startTime,
            @RequestParam(name = "end_time", required = false) String endTime
    ) {
        return Result.ok(accountService.consumeList(pageNo, pageSize, tenantId, enterpriseId,
                employeeId, consumeType, status, startTime, endTime));
    }

    @PreAuthorize("@perm.hasAny('module_payment:account:transfer:detail')")
    @GetMapping("/transfer/{out_biz_no}")
    public Result<TransferVO> transferDetail(
            @PathVariable(name = "out_biz_no") String outBizNo
    ) {
        return Result.ok(accountService.transferDetail(outBizNo));
    }

    /**
     * The body is an untyped map, so enterprise_id is cast to String: a missing key passes null,
     * and a non-string value such as a JSON number fails the cast with ClassCastException.
     */
    @PreAuthorize("@perm.hasAny('module_payment:account:authorize')")
    @PostMapping("/authorize/apply")
    public Result<Map<String, String>> authorizeApply(@RequestBody Map<String, Object> body) {
        return Result.ok(alipayTransferService.authorizeApply(
                (String) body.get("enterprise_id")
        ));
    }

    @PreAuthorize("@perm.hasAny('module_payment:account:create')")
    @PostMapping
    public Result<Map<String, String>> create(@RequestBody Map<String, Object> body) {
        return Result.ok(alipayTransferService.createAccount(
                (String) body.get("enterprise_id")
        ));
    }

    /**
     * The amount goes through toString before new BigDecimal, so the body may hold a JSON number
     * or a numeric string. For example, the number 150 and the string "150" both become BigDecimal
     * 150. A missing amount throws NullPointerException, and a non-numeric string throws
     * NumberFormatException. getOrDefault with a null default behaves like get, so an absent
     * remark passes null.
     */
    @PreAuthorize("@perm.hasAny('module_payment:account:deposit')")
    @PostMapping("/deposit")
    public Result<Map<String, String>> deposit(@RequestBody Map<String, Object> body) {
        return Result.ok(alipayTransferService.deposit(
                (String) body.get("enterprise_id"),
                (String) body.get("account_book_id"),
                new BigDecimal(body.get("amount").toString()),
                (String) body.getOrDefault("remark", null)
        ));
    }

    @PreAuthorize("@perm.hasAny('module_payment:account:transfer')")
    @PostMapping("/transfer")
    public Result<Map<String, Object>> transfer(@Valid @RequestBody TransferCreateDTO body) {
        return Result.ok(alipayTransferService.transfer(body));
    }

    /**
     * Only pay_no is required. query_options binds to an array from either repeated parameters or
     * a single comma-separated value, for example query_options=A,B becomes two elements.
     */
    @PreAuthorize("@perm.hasAny('module_payment:account:consume:detail')")
    @GetMapping("/consume-detail")
    public Result<?> consumeDetail(
            @RequestParam(name = "pay_no") String payNo,
            @RequestParam(name = "enterprise_id", required = false) String enterpriseId,
            @RequestParam(name = "ant_shop_id", required = false) String antShopId,
            @RequestParam(name = "query_options", required = false) String[] queryOptions
    ) {
        return Result.ok(accountService.consumeDetail(payNo, enterpriseId, antShopId, queryOptions));
    }

    @PreAuthorize("@perm.hasAny('module_payment:account:transfer:list')")
    @GetMapping("/transfer/export")
    public void transferExport(
            @RequestParam(name = "start_time") String startTime,
            @RequestParam(name = "end_time") String endTime,
            @RequestParam(name = "enterprise_id", required = false) String enterpriseId,
            HttpServletResponse response
    ) throws IOException {
        // The report is built in memory as one byte array and written straight to the servlet
        // response, so this endpoint returns the raw file instead of a Result wrapper.
        byte[] bytes = accountService.transferExport(startTime, endTime, enterpriseId);
        // The content type and headers must be set before writing the bytes, because writing can
        // commit the response, after which header changes are ignored.
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // The download file name is built from the raw start_time and end_time values, for example
        // start 2024-01 and end 2024-02 give transfer_report_2024-01_2024-02.xlsx.
        response.setHeader("Content-Disposition",
                "attachment; filename=transfer_report_" + startTime + "_" + endTime + ".xlsx");
        response.getOutputStream().write(bytes);
    }

    @PreAuthorize("@perm.hasAny('module_payment:account:receipt')")
    @GetMapping("/receipt/download")
    public Result<?> downloadReceipt(
            @RequestParam(name = "enterprise_id", required = false) String enterpriseId,
            @RequestParam(name = "order_no", required = false) String orderNo
    ) {
        // order_no is required in every successful branch, and enterprise_id only chooses the
        // lookup. Enterprise null with order A1 looks up by order number alone. Enterprise E1 with
        // order A1 uses the enterprise-scoped download. A null order_no falls through to the 400
        // result whatever enterprise_id is.
        if (enterpriseId == null && orderNo != null) {
            return Result.ok(accountService.downloadReceiptByOrderNo(orderNo));
        }
        if (enterpriseId != null && orderNo != null) {
            return Result.ok(accountService.downloadReceipt(enterpriseId, orderNo));
        }
        return Result.fail(400, "order_no 不能为空");
    }

    @PreAuthorize("@perm.hasAny('module_payment:account:receipt')")
    @GetMapping("/receipt/{enterprise_id}/{file_id}")
    public Result<?> queryReceipt(
            @PathVariable(name = "enterprise_id") String enterpriseId,
            @PathVariable(name = "file_id") String fileId
    ) {
        return Result.ok(accountService.queryReceipt(enterpriseId, fileId));
    }

    @PreAuthorize("@perm.hasAny('module_payment:account:withdraw')")
    @PostMapping("/withdraw")
    public Result<Map<String, String>> withdraw(@RequestBody Map<String, Object> body) {
        return Result.ok(alipayTransferService.withdraw(
                (String) body.get("enterprise_id"),
                (String) body.get("account_book_id"),
                new BigDecimal(body.get("amount").toString()),
                (String) body.getOrDefault("remark", null)
        ));
    }

    @PreAuthorize("@perm.hasAny('module_payment:account:receipt')")
    @PostMapping("/receipt/apply")
    public Result<?> receiptApply(@RequestBody Map<String, Object> body) {
        // The whole body map is passed through unchanged, so field names and validation are
        // decided by accountService.
        return Result.ok(accountService.receiptApply(body));
    }

    @PreAuthorize("@perm.hasAny('module_payment:account:transfer:update')")
    @PostMapping("/transfer/sync-status")
    public Result<Map<String, Object>> syncStatus(@RequestBody Map<String, String> body) {
        return Result.ok(alipayTransferService.syncStatus(
                body.get("out_biz_no"),
                body.get("status"),
                body.get("error_code"),
                body.get("error_msg")
        ));
    }

    @PreAuthorize("@perm.hasAny('module_payment:account:transfer:update')")
    @PostMapping("/transfer/sync-all")
    public Result<Map<String, Object>> syncAll() {
        return Result.ok(alipayTransferService.transferSyncAllService());
    }

    /**
     * 租户转账：从请求属性 openapi.tenantId 取 tenantId，缺失时返回未授权
     */
    @PreAuthorize("@perm.hasAny('module_payment:account:transfer')")
    @PostMapping("/tenant/transfer")
    public Result<Map<String, Object>> tenantTransfer(
            @RequestBody Map<String, Object> body,
            HttpServletRequest request
    ) {
        // The cast expects a Long. An attribute of another type throws ClassCastException instead
        // of reaching the 401 branch.
        Long tenantId = (Long) request.getAttribute("openapi.tenantId");
        if (tenantId == null) {
            return Result.fail(401, "未授权");
        }
        // The body map reaches tenantTransfer unchanged alongside the tenant ID taken from the
        // request.
        Map<String, Object> result = accountService.tenantTransfer(tenantId, body);
        return Result.ok(result);
    }
}
