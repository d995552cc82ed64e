package com.payment.platform.module.payment.account;

import com.alibaba.excel.EasyExcel;
import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;
import com.payment.platform.core.tenant.TenantRunner;
import com.payment.platform.module.payment.account.service.AlipayTransferService;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * 资金专户：授权、开户、充值、提现、转账（含失败记录、脱敏、导出、人工/批量/定时同步）、消费、统计、回单。
 */
class AccountTest extends IntegrationTestBase {

    /**
     * Method names the fake ALIPAY records requests under, and can be told to fail.
     */
    private static final String TRANSFER = "alipay.commerce.ec.trans.account.transfer";
    private static final String QUERY = "alipay.commerce.ec.trans.order.query";

    @Autowired
    private AlipayTransferService alipayTransferService;

    private String tok;
    private long tenantId;
    private String eid;
    private String book;

    /**
     * Calls with this test's tenant token, not the shared admin token.
     */
    private JsonNode as(MockHttpServletRequestBuilder request) throws Exception {
        return call(request.header("Authorization", "Bearer " + tok));
    }

    private JsonNode postJson(String url, Object body) throws Exception {
        return as(post(url).contentType(MediaType.APPLICATION_JSON).content(json(body)));
    }

    /** 新租户管理员 + 企业 + 资金专户 */
    private void setUp() throws Exception {
        Tenant t = newTenant("a");
        tenantId = t.id();
        tok = t.token();
        eid = "2088AC" + System.nanoTime();
        postJson("/payment/enterprise", Map.of("enterprise_id", eid, "enterprise_name", "甲公司"));
        book = postJson("/payment/account", Map.of("enterprise_id", eid)).path("data").path("account_book_id").asText();
    }

    private JsonNode transfer(Map<String, Object> payee) throws Exception {
        // Every transfer in these tests sends 12.50, which the amount checks rely on.
        return postJson("/payment/account/transfer", Map.of("account_book_id", book, "amount", "12.50", "payee_info", payee));
    }

    private static Map<String, Object> alipayPayee() {
        return Map.of("identity_type", "ALIPAY_LOGON_ID", "name", "张小明", "identity", "13812345678");
    }

    @Test
    void authorizeOpenDepositWithdrawAndList() throws Exception {
        setUp();
        assertThat(postJson("/payment/account/authorize/apply", Map.of("enterprise_id", eid)).path("data")
                .path("sign_url").asText()).isNotBlank();
        assertThat(book).isNotBlank();
        JsonNode accounts = as(get("/payment/account/query/" + eid)).path("data");
        assertThat(accounts.findValuesAsText("account_book_id")).containsExactly(book);
        // A newly opened account starts with sign status PENDING.
        assertThat(accounts.get(0).path("sign_status").asText()).isEqualTo("PENDING");

        String url = postJson("/payment/account/deposit", Map.of("enterprise_id", eid, "account_book_id", book, "amount", 100))
                .path("data").path("url").asText();
        assertThat(url).isNotBlank();
        // The deposit row is stamped with the tenant of the calling token.
        assertThat(jdbc.queryForMap("SELECT status, url, tenant_id FROM pay_deposit WHERE enterprise_id = ?", eid))
                .containsEntry("status", "DEALING").containsEntry("url", url).containsEntry("tenant_id", tenantId);

        JsonNode w = postJson("/payment/account/withdraw", Map.of("enterprise_id", eid, "account_book_id", book, "amount", "30.00"));
        assertThat(w.path("data").path("account_book_id").asText()).isEqualTo(book);
        assertThat(jdbc.queryForObject("SELECT status FROM pay_withdraw WHERE enterprise_id = ?", String.class, eid))
                .isEqualTo("SUCCESS");
        assertThat(postJson("/payment/account/withdraw", Map.of("enterprise_id", "2088NONE", "account_book_id", book, "amount", 1))
                .path("msg").asText()).isEqualTo("企业不存在");

        // 余额查询（开放接口用）读支付宝的 enable_status
        List<Map<String, Object>> remote = TenantRunner.callAs(tenantId, () -> alipayTransferService.queryAccounts(eid));
        assertThat(remote).singleElement().satisfies(m -> assertThat(m).containsEntry("account_book_id", book)
                .containsEntry("status", "ENABLE"));
    }

    @Test
    void transferListAndDetailMasked() throws Exception {
        setUp();
        JsonNode r = transfer(alipayPayee()).path("data");
        assertThat(r.path("status").asText()).isEqualTo("DEALING");
        String outBizNo = r.path("out_biz_no").asText();
        // The outgoing request carries a remark built from the enterprise name and the unmasked
        // payee identity.
        assertThat(ALIPAY.lastBizContent(TRANSFER)).contains("来自甲公司转账", "13812345678");

        JsonNode list = as(get("/payment/account/transfer").param("enterprise_id", eid)).path("data");
        assertThat(list.path("total").asInt()).isEqualTo(1);
        JsonNode detail = as(get("/payment/account/transfer/" + outBizNo)).path("data");
        // The name keeps only its first character: "张小明" becomes "张**".
        assertThat(detail.path("payee_info").path("name").asText()).isEqualTo("张**");
        // The phone number keeps the first 3 and last 4 digits: 13812345678 becomes 138****5678.
        assertThat(detail.path("payee_info").path("identity").asText()).isEqualTo("138****5678");
        assertThat(detail.path("order_no").asText()).isEqualTo(r.path("order_no").asText());
        // A transfer still DEALING carries a next retry time.
        assertThat(detail.path("next_retry_at").isTextual()).isTrue();
    }

    @Test
    void bankCardDetailsAreSent() throws Exception {
        setUp();
        transfer(Map.of("identity_type", "BANKCARD_ACCOUNT", "name", "李四", "identity", "6222020202020202",
                "bankcard_ext_info", Map.of("account_type", "1", "inst_name", "招商银行", "bank_code", "CMB")));
        assertThat(ALIPAY.lastBizContent(TRANSFER)).contains("\"bankcard_ext_info\"", "招商银行", "CMB");
    }

    @Test
    void refusedTransferIsStoredAsFailWithHint() throws Exception {
        setUp();
        // Only the next TRANSFER call fails. The reply to the caller is a friendlier hint, while
        // the stored record keeps Alipay's raw code and message.
        ALIPAY.failNext(TRANSFER, "PAYEE_NOT_EXIST", "收款账号不存在");
        JsonNode r = transfer(alipayPayee());
        assertThat(r.path("code").asInt()).isEqualTo(400);
        assertThat(r.path("msg").asText()).isEqualTo("转账失败: 收款账号不存在或姓名有误");
        JsonNode fail = as(get("/payment/account/transfer").param("enterprise_id", eid).param("status", "FAIL"))
                .path("data").path("items").get(0);
        assertThat(fail.path("error_code").asText()).isEqualTo("PAYEE_NOT_EXIST");
        assertThat(fail.path("error_msg").asText()).isEqualTo("收款账号不存在");
    }

    @Test
    void oneDayExportSwapsOrderNumbersAndLeavesNullNameEmpty() throws Exception {
        setUp();
        Map<String, Object> payee = new HashMap<>(alipayPayee());
        // A HashMap is needed because Map.of does not accept null values.
        payee.put("name", null);
        JsonNode r = transfer(payee).path("data");
        // Export dates are days in UTC+8.
        String day = LocalDate.now(ZoneOffset.ofHours(8)).toString();
        byte[] xlsx = mvc.perform(get("/payment/account/transfer/export").header("Authorization", "Bearer " + tok)
                        .param("start_time", day).param("end_time", day).param("enterprise_id", eid))
                .andReturn().getResponse().getContentAsByteArray();
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(xlsx)).sheet().doReadSync();
        assertThat(rows).singleElement().satisfies(row -> {
            // Column 1 holds order_no and column 2 holds out_biz_no. Column 4 stays empty when the
            // payee name is null.
            assertThat(row).containsEntry(1, r.path("order_no").asText()).containsEntry(2, r.path("out_biz_no").asText());
            assertThat(row.get(4)).isNullOrEmpty();
        });
        // 结束时间为空：到当前时刻
        byte[] open = mvc.perform(get("/payment/account/transfer/export").header("Authorization", "Bearer " + tok)
                        .param("start_time", day).param("end_time", "").param("enterprise_id", eid))
                .andReturn().getResponse().getContentAsByteArray();
        assertThat(EasyExcel.read(new ByteArrayInputStream(open)).sheet().doReadSync()).hasSize(1);
    }

    @Test
    void todayIsTheDayInUtc8() throws Exception {
        setUp();
        // The 2.00 row is now. The 1.00 row is one minute before midnight UTC+8, so only 2.00
        // counts as today.
        jdbc.update("INSERT INTO pay_transfer (tenant_id, enterprise_id, out_biz_no, amount, status, created_time) VALUES "
                + "(?, ?, ?, 2, 'SUCCESS', now()), (?, ?, ?, 1, 'SUCCESS', date_trunc('day', now(), 'Asia/Shanghai') - interval '1 minute')",
                tenantId, eid, "T" + System.nanoTime(), tenantId, eid, "Y" + System.nanoTime());
        TimeZone jvm = TimeZone.getDefault();
        // JVM 时区取与 UTC+8 不同的日期
        TimeZone.setDefault(TimeZone.getTimeZone(LocalTime.now(ZoneOffset.ofHours(8)).getHour() < 20 ? "GMT-12:00" : "GMT+14:00"));
        try {
            assertThat(as(get("/payment/account/stat/transfer/amount").param("enterprise_id", eid)).path("data")
                    .path("amount_of_today").asText()).isEqualTo("2.00");
        } finally {
            // Restored so later tests in the same JVM keep the original zone.
            TimeZone.setDefault(jvm);
        }
    }

    @Test
    void dealingBankCardIsRequeriedAtTheNextInterval() throws Exception {
        setUp();
        String out = transfer(alipayPayee()).path("data").path("out_biz_no").asText();
        // Moving next_retry_at into the past makes the transfer due for the retry job.
        jdbc.update("UPDATE pay_transfer SET payee_type = 'BANK_CARD', next_retry_at = now() - interval '1 minute' WHERE out_biz_no = ?", out);
        alipayTransferService.retryDealingTransfers();
        // Postgres renders the interval as text. A bank-card transfer still DEALING is next due 15
        // minutes after creation.
        assertThat(jdbc.queryForObject("SELECT next_retry_at - created_time FROM pay_transfer WHERE out_biz_no = ?", String.class, out))
                .isEqualTo("00:15:00");
    }

    @Test
    void failedRequeryLeavesTransferDealing() throws Exception {
        setUp();
        String out = transfer(alipayPayee()).path("data").path("out_biz_no").asText();
        ALIPAY.failNext(QUERY, "SYSTEM_ERROR", "系统繁忙");
        // A failed query is counted under errors, not synced.
        assertThat(postJson("/payment/account/transfer/sync-all", Map.of()).path("data").path("errors").asInt()).isEqualTo(1);
        jdbc.update("UPDATE pay_transfer SET next_retry_at = now() - interval '1 minute' WHERE out_biz_no = ?", out);
        ALIPAY.failNext(QUERY, "SYSTEM_ERROR", "系统繁忙");
        // When the requery fails again, the transfer stays DEALING.
        TenantRunner.runAs(tenantId, alipayTransferService::retryDealingTransfers);
        assertThat(status(out)).isEqualTo("DEALING");
    }

    @Test
    void dealingTransfersAreSettledByHandSyncAllAndRetryJob() throws Exception {
        setUp();
        String byHand = transfer(alipayPayee()).path("data").path("out_biz_no").asText();
        JsonNode s = postJson("/payment/account/transfer/sync-status", Map.of("out_biz_no", byHand, "status", "SUCCESS"));
        assertThat(s.path("data").path("status").asText()).isEqualTo("SUCCESS");
        // Once SUCCESS, a later manual sync to FAIL is refused with 400.
        assertThat(postJson("/payment/account/transfer/sync-status", Map.of("out_biz_no", byHand, "status", "FAIL"))
                .path("code").asInt()).isEqualTo(400);

        String bySync = transfer(alipayPayee()).path("data").path("out_biz_no").asText();
        // Sets the status the fake returns for this order's next query.
        ALIPAY.setOrderStatus(bySync, "SUCCESS");
        JsonNode all = postJson("/payment/account/transfer/sync-all", Map.of()).path("data");
        assertThat(all.path("synced").asInt()).isEqualTo(1);
        assertThat(status(bySync)).isEqualTo("SUCCESS");

        String byJob = transfer(alipayPayee()).path("data").path("out_biz_no").asText();
        ALIPAY.setOrderStatus(byJob, "SUCCESS");
        jdbc.update("UPDATE pay_transfer SET next_retry_at = now() - interval '1 minute' WHERE out_biz_no = ?", byJob);
        alipayTransferService.retryDealingTransfers();
        assertThat(status(byJob)).isEqualTo("SUCCESS");
        assertThat(jdbc.queryForObject("SELECT retry_count FROM pay_transfer WHERE out_biz_no = ?", Integer.class, byJob)).isEqualTo(4);
    }

    private String status(String outBizNo) {
        return jdbc.queryForObject("SELECT status FROM pay_transfer WHERE out_biz_no = ?", String.class, outBizNo);
    }

    @Test
    void consumeStatisticsAndReceipts() throws Exception {
        setUp();
        String payNo = "PAY" + System.nanoTime();
        // The bill is inserted directly with 8.50, which is part of the 7-day total below.
        jdbc.update("INSERT INTO pay_bill (tenant_id, enterprise_id, pay_no, employee_id, consume_type, consume_amount, "
                + "status, gmt_biz_create, gmt_recieve_pay, created_time) VALUES (?, ?, ?, 'ALIPAY_LOGON_ID', 'CONSUME', 8.50, 'PROCESSED', now(), now(), now())",
                tenantId, eid, payNo);
        String day = LocalDate.now(ZoneOffset.ofHours(8)).toString();
        JsonNode consumes = as(get("/payment/account/consume-list").param("enterprise_id", eid)
                .param("start_time", day).param("end_time", day)).path("data");
        assertThat(consumes.findValuesAsText("pay_no")).containsExactly(payNo);
        assertThat(as(get("/payment/account/consume-detail").param("pay_no", payNo).param("enterprise_id", eid)
                .param("ant_shop_id", "SHOP1")).path("data").path("pay_no").asText()).isEqualTo(payNo);
        // ant_shop_id is passed through to Alipay's consume detail query.
        assertThat(ALIPAY.lastBizContent("alipay.commerce.ec.consume.detail.query")).contains("\"ant_shop_id\":\"SHOP1\"");

        String out = transfer(alipayPayee()).path("data").path("out_biz_no").asText();
        // Marked SUCCESS by hand, so the 12.50 counts in the transfer statistics.
        postJson("/payment/account/transfer/sync-status", Map.of("out_biz_no", out, "status", "SUCCESS"));
        JsonNode t = as(get("/payment/account/stat/transfer/amount").param("enterprise_id", eid)).path("data");
        assertThat(t.path("amount_of_today").asText()).isEqualTo("12.50");
        assertThat(t.path("amount_of_all").asText()).isEqualTo("12.50");
        JsonNode sum = as(get("/payment/account/stat/summary/amount").param("tenant_id", String.valueOf(tenantId))
                .param("enterprise_id", eid).param("payee_type", "ALIPAY_LOGON_ID")).path("data");
        // 21.00 is the 12.50 transfer plus the 8.50 bill.
        assertThat(sum.path("amount_of_7days").asText()).isEqualTo("21.00");

        String orderNo = jdbc.queryForObject("SELECT order_no FROM pay_transfer WHERE out_biz_no = ?", String.class, out);
        String fileId = postJson("/payment/account/receipt/apply", Map.of("enterprise_id", eid, "order_no", orderNo))
                .path("data").path("file_id").asText();
        assertThat(fileId).isNotBlank();
        // Applying twice for the same order returns the same file id.
        assertThat(postJson("/payment/account/receipt/apply", Map.of("enterprise_id", eid, "order_no", orderNo))
                .path("data").path("file_id").asText()).isEqualTo(fileId);
        assertThat(as(get("/payment/account/receipt/" + eid + "/" + fileId)).path("data").path("download_url").asText()).isNotBlank();
        JsonNode dl = as(get("/payment/account/receipt/download").param("order_no", orderNo)).path("data");
        assertThat(dl.path("file_id").asText()).isEqualTo(fileId);
        assertThat(dl.path("status").asText()).isEqualTo("SUCCESS");
    }
}
