/*
 * Sends notifications through /payment/notify/alipay as form parameters built and signed by
 * AlipayGatewayStub.notifyParams. Each test checks the plain-text reply ("success" or "fail")
 * together with pay_alipay_notify_log and the business tables the handlers write. Business rows
 * are created under tenant 2, so each assertion on tenant_id shows that a handler takes the tenant
 * from the stored enterprise or order. Every id gets a nanoTime suffix through uid, so tests can
 * share the database without clearing it. Tests that change an ALIPAY reply set it back in a
 * finally block, and the one that starts an HTTP server stops it in a finally block.
 */
package com.payment.platform.module.payment.notification;

import alipay.AlipayGatewayStub;

import com.payment.platform.IntegrationTestBase;
import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * 支付宝通知：经 /payment/notify/alipay 投递与替身同样签名的通知，再读回数据库/接口。
 * 业务数据放在第二个租户（id 2）下，验证通知按企业所属租户处理。
 */
class AlipayNotifyTest extends IntegrationTestBase {

    /**
     * The msg_method values sent in notifications, one for each handler under test.
     */
    private static final String CONSUME = "alipay.commerce.ec.consume.change.notify";
    private static final String EMPLOYEE = "alipay.commerce.ec.employee.change.notify";
    private static final String ENTERPRISE = "alipay.commerce.ec.enterprise.change.notify";
    private static final String INSTITUTION = "alipay.commerce.ec.institution.operation.notify";
    private static final String ORDER = "alipay.ebpp.invoice.ecorder.order.changed";
    private static final String VOUCHER = "alipay.commerce.ec.voucher.change.notify";
    /**
     * An API method rather than a notification; its reply is configured with ALIPAY.setFields to
     * supply the vouchers for a consumption.
     */
    private static final String DETAIL = "alipay.commerce.ec.consume.detail.query";
    private static final long T2 = 2L;

    @Autowired
    StringRedisTemplate redis;

    @BeforeEach
    void secondTenant() {
        // Tenant id 2 is fixed, so ON CONFLICT DO NOTHING lets every test run this insert again
        // without error.
        jdbc.update("INSERT INTO sys_tenant (id, name, code) VALUES (2, '通知测试租户2', 'notify-t2') ON CONFLICT DO NOTHING");
    }

    // ==================== 工具 ====================

    private static String uid(String prefix) {
        return prefix + System.nanoTime();
    }

    /**
     * Formats the current time at UTC+8 as yyyy-MM-dd HH:mm:ss, the pattern used for the gmt
     * fields in notification content.
     */
    private static String now() {
        return LocalDateTime.now(ZoneOffset.ofHours(8)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Each parameter is added as its own form field on a URL-encoded POST.
     */
    private MockHttpServletRequestBuilder form(Map<String, String> params) {
        MockHttpServletRequestBuilder req = post("/payment/notify/alipay").contentType(MediaType.APPLICATION_FORM_URLENCODED);
        params.forEach((k, v) -> req.param(k, v));
        return req;
    }

    /** 投递一条签名正确的通知，返回应答原文 */
    private String notify(String msgMethod, String bizJson) throws Exception {
        // Returns the raw reply body, "success" or "fail", without parsing it.
        return mvc.perform(form(AlipayGatewayStub.notifyParams(msgMethod, bizJson))).andReturn().getResponse().getContentAsString();
    }

    /**
     * Creates an enterprise with status ENTERPRISE_ACTIVATED under the given tenant and returns
     * its generated enterprise_id.
     */
    private String enterprise(long tenantId) {
        String eid = uid("E");
        jdbc.update("INSERT INTO pay_enterprise (tenant_id, enterprise_id, name, status) VALUES (?, ?, ?, 'ENTERPRISE_ACTIVATED')",
                tenantId, eid, "企业" + eid);
        return eid;
    }

    private Map<String, Object> row(String sql, Object... args) {
        return jdbc.queryForMap(sql, args);
    }

    private long count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Long.class, args);
    }

    // ==================== 接入 ====================

    @Test
    void healthWithoutLogin() throws Exception {
        // Uses call rather than as, so the health endpoint must answer 200 without a login token.
        assertThat(call(get("/payment/notify/health")).path("code").asInt()).isEqualTo(200);
    }

    @Test
    void badSignatureIsRefusedAndLogged() throws Exception {
        Map<String, String> p = AlipayGatewayStub.notifyParams(ORDER, "{\"order_no\":\"" + uid("O") + "\"}");
        // biz_content is changed after signing, so the signature no longer matches; notify_id is
        // unchanged, so the log row can still be found.
        p.put("biz_content", p.get("biz_content").replace("}", ",\"x\":1}"));
        String body = mvc.perform(form(p)).andReturn().getResponse().getContentAsString();

        // A failed check answers fail, yet a log row is still written with both verification and
        // processing marked false.
        assertThat(body).isEqualTo("fail");
        Map<String, Object> log = row("SELECT * FROM pay_alipay_notify_log WHERE notify_id = ?", p.get("notify_id"));
        assertThat(log.get("verify_result")).isEqualTo(false);
        assertThat(log.get("process_result")).isEqualTo(false);
    }

    @Test
    void unknownMsgMethodIsAnsweredAndLogged() throws Exception {
        Map<String, String> p = AlipayGatewayStub.notifyParams("alipay.some.unknown.notify", "{\"a\":\"b\"}");
        String body = mvc.perform(form(p)).andReturn().getResponse().getContentAsString();

        // An unknown method is verified, answered success so it is not redelivered, and logged
        // with its method name.
        assertThat(body).isEqualTo("success");
        Map<String, Object> log = row("SELECT * FROM pay_alipay_notify_log WHERE notify_id = ?", p.get("notify_id"));
        assertThat(log.get("msg_method")).isEqualTo("alipay.some.unknown.notify");
        assertThat(log.get("verify_result")).isEqualTo(true);
        assertThat(log.get("process_result")).isEqualTo(true);
    }

    @Test
    void logIsWrittenAfterSqlErrorInHandler() throws Exception {
        // Six hundred characters are meant to exceed the order_title column, so the handler's
        // insert fails.
        String orderNo = uid("O");
        // order_title 超出列宽：处理器内的 SQL 出错，应答 fail 待重投，通知日志记为未处理
        Map<String, String> p = AlipayGatewayStub.notifyParams(ORDER,
                "{\"order_no\":\"" + orderNo + "\",\"order_title\":\"" + "长".repeat(600) + "\"}");
        String body = mvc.perform(form(p)).andReturn().getResponse().getContentAsString();

        assertThat(body).isEqualTo("fail");
        assertThat(row("SELECT verify_result, process_result FROM pay_alipay_notify_log WHERE notify_id = ?", p.get("notify_id")))
                .containsEntry("verify_result", true).containsEntry("process_result", false);
        // No bill order is left behind, so the partial write was not committed.
        assertThat(count("SELECT count(*) FROM pay_bill_order WHERE order_no = ?", orderNo)).isZero();
    }

    @Test
    void sqlErrorInOtherHandlersIsAnsweredFailAndRolledBack() throws Exception {
        String eid = enterprise(T2);
        // A hundred-digit value that the notify_reason, voucher_type and mobile columns are
        // expected to reject, making each of the three handlers fail.
        String tooLong = "9".repeat(100);
        assertThat(notify(CONSUME, "{\"pay_no\":\"" + uid("PAY") + "\",\"consume_type\":\"CONSUME\",\"enterprise_id\":\"" + eid
                + "\",\"notify_reason\":\"" + tooLong + "\"}")).isEqualTo("fail");
        assertThat(notify(VOUCHER, "{\"voucher_id\":\"" + uid("V") + "\",\"voucher_type\":\"" + tooLong + "\"}")).isEqualTo("fail");
        assertThat(notify(EMPLOYEE, "{\"enterprise_id\":\"" + eid + "\",\"employee_id\":\"" + uid("EMP")
                + "\",\"action\":\"EMPLOYEE_ADD\",\"mobile\":\"" + tooLong + "\"}")).isEqualTo("fail");

        // 接管待定企业时插入失败：已删除的待定记录随之回滚
        String outBizNo = uid("INV");
        // A pending enterprise known only by out_biz_no, which an ENTERPRISE_CREATE notification
        // with the same out_biz_no takes over.
        jdbc.update("INSERT INTO pay_enterprise (tenant_id, out_biz_no, name, status) VALUES (?, ?, '待邀请企业', 'PENDING')", T2, outBizNo);
        assertThat(notify(ENTERPRISE, "{\"enterprise_id\":\"" + uid("E") + "\",\"out_biz_no\":\"" + outBizNo
                + "\",\"action\":\"ENTERPRISE_CREATE\",\"account_id\":\"" + tooLong + "\"}")).isEqualTo("fail");
        // The pending row still has its original name and status, showing that the takeover was
        // rolled back as a whole.
        assertThat(row("SELECT name, status FROM pay_enterprise WHERE out_biz_no = ?", outBizNo))
                .containsEntry("name", "待邀请企业").containsEntry("status", "PENDING");
    }

    @Test
    void deliveryWhileSameNotificationIsInFlightIsNotAcknowledged() throws Exception {
        String orderNo = uid("O");
        Map<String, String> p = AlipayGatewayStub.notifyParams(ORDER, "{\"order_no\":\"" + orderNo + "\"}");
        // 第一次投递仍在处理（持有锁）时，同一通知应答 fail，由支付宝稍后重投
        redis.opsForValue().set("notify:" + p.get("notify_id"), "in-flight", Duration.ofSeconds(60));
        assertThat(mvc.perform(form(p)).andReturn().getResponse().getContentAsString()).isEqualTo("fail");
        // Once the key is removed, the same delivery is processed normally, and exactly one bill
        // order results.
        redis.delete("notify:" + p.get("notify_id"));
        assertThat(mvc.perform(form(p)).andReturn().getResponse().getContentAsString()).isEqualTo("success");
        assertThat(count("SELECT count(*) FROM pay_bill_order WHERE order_no = ?", orderNo)).isEqualTo(1);
    }

    // ==================== 账单 ====================

    @Test
    void transferBecomesSuccessAndMerchantIsCalledBack() throws Exception {
        // Collects the bodies of merchant callbacks so the test thread can wait for one.
        BlockingQueue<String> callbacks = new ArrayBlockingQueue<>(4);
        // Port 0 lets the OS pick a free port, which is then written into return_url.
        HttpServer merchant = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        merchant.createContext("/cb", ex -> {
            callbacks.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Answers 200 with length -1, meaning no response body, and closes the exchange.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        merchant.start();
        try {
            String eid = enterprise(T2);
            String orderNo = uid("ORD");
            String outBizNo = uid("OB");
            String apiKey = uid("ak");
            // A transfer still in DEALING with retry_count 0, keyed by order_no, which the
            // TRANSFER notification sends as pay_no.
            jdbc.update("INSERT INTO pay_transfer (tenant_id, enterprise_id, out_biz_no, order_no, amount, status, retry_count) "
                    + "VALUES (?, ?, ?, ?, 12.34, 'DEALING', 0)", T2, eid, outBizNo, orderNo);
            // open_transfer links the transfer's out_biz_no to the merchant's third_biz_no and api
            // key, and the api key row supplies the callback URL.
            jdbc.update("INSERT INTO open_transfer (tenant_id, enterprise_id, third_biz_no, out_biz_no, api_key) VALUES (?, ?, ?, ?, ?)",
                    T2, eid, "THIRD-" + outBizNo, outBizNo, apiKey);
            jdbc.update("INSERT INTO pay_tenant_api_key (tenant_id, api_key, return_url) VALUES (?, ?, ?)",
                    T2, apiKey, "http://127.0.0.1:" + merchant.getAddress().getPort() + "/cb");

            assertThat(notify(CONSUME, "{\"pay_no\":\"" + orderNo + "\",\"consume_type\":\"TRANSFER\",\"enterprise_id\":\"" + eid + "\"}"))
                    .isEqualTo("success");

            Map<String, Object> t = row("SELECT status, retry_count FROM pay_transfer WHERE order_no = ?", orderNo);
            assertThat(t.get("status")).isEqualTo("SUCCESS");
            // The test expects retry_count to be 4 after the successful notification.
            assertThat(t.get("retry_count")).isEqualTo(4);
            // Waits up to 10 seconds for the callback, then URL-decodes the body before checking
            // the third-party number and status.
            String cb = java.net.URLDecoder.decode(callbacks.poll(10, TimeUnit.SECONDS), StandardCharsets.UTF_8);
            assertThat(cb).contains("THIRD-" + outBizNo).contains("SUCCESS");
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            merchant.stop(0);
        }
    }

    @Test
    void consumeAndRefundStoreBillOrderVoucherAndSyncQuota() throws Exception {
        String eid = enterprise(T2);
        String emp = uid("EMP");
        String inst = uid("INST");
        String rule = uid("RULE");
        String payNo = uid("PAY");
        String voucherId = uid("V");
        // The rule links the rule group named in the notification to the institution whose quota,
        // starting at 100 available, is charged.
        jdbc.update("INSERT INTO pay_expense_rule (tenant_id, enterprise_id, institution_id, rule_id) VALUES (?, ?, ?, ?)", T2, eid, inst, rule);
        jdbc.update("INSERT INTO pay_expense_quota (tenant_id, enterprise_id, employee_id, institution_id, total_amount, available_amount, status) "
                + "VALUES (?, ?, ?, ?, 100, 100, 'QUOTA_ACTIVE')", T2, eid, emp, inst);
        // The consume detail query will return one INVOICE voucher, which the handler is expected
        // to store against this pay_no.
        ALIPAY.setFields(DETAIL, "{\"related_voucher_list\":[{\"voucher_id\":\"" + voucherId
                + "\",\"voucher_type\":\"INVOICE\",\"voucher_content\":\"内容\",\"voucher_date\":\"2026-01-02 10:00:00\"}]}");
        try {
            // A template whose %s slots are pay_no, consume_type and consume_amount, reused for
            // the redelivery.
            String biz = "{\"pay_no\":\"%s\",\"consume_type\":\"%s\",\"enterprise_id\":\"" + eid + "\",\"employee_id\":\"" + emp
                    + "\",\"consume_amount\":\"%s\",\"gmt_biz_create\":\"" + now() + "\",\"gmt_recieve_pay\":\"" + now()
                    + "\",\"expense_rule_group_id\":\"" + rule + "\"}";
            assertThat(notify(CONSUME, biz.formatted(payNo, "CONSUME", "30.00"))).isEqualTo("success");
            // 同一消费通知重投：账单行已存在，额度只扣一次
            assertThat(notify(CONSUME, biz.formatted(payNo, "CONSUME", "30.00"))).isEqualTo("success");
        } finally {
            // Resets the detail reply so later tests get no vouchers.
            ALIPAY.setFields(DETAIL, "{}");
        }

        Map<String, Object> bill = row("SELECT * FROM pay_bill WHERE pay_no = ?", payNo);
        assertThat(bill.get("status")).isEqualTo("PROCESSED");
        assertThat(bill.get("tenant_id")).isEqualTo(T2);
        assertThat(bill.get("gmt_recieve_pay")).isNotNull();
        // The bill order is stored under order_no "O" followed by the pay_no.
        Map<String, Object> order = row("SELECT * FROM pay_bill_order WHERE order_no = ?", "O" + payNo);
        assertThat(order.get("tenant_id")).isEqualTo(T2);
        assertThat(order.get("gmt_payment")).isNotNull();
        assertThat(row("SELECT tenant_id, pay_no FROM pay_bill_voucher WHERE voucher_id = ?", voucherId))
                .containsEntry("tenant_id", T2).containsEntry("pay_no", payNo);
        // Only one deduction took effect: 100 - 30 = 70, even though the notification arrived
        // twice.
        assertThat((BigDecimal) row("SELECT available_amount FROM pay_expense_quota WHERE employee_id = ?", emp).get("available_amount"))
                .isEqualByComparingTo("70");

        // The admin stat query names tenant 2 explicitly and groups by employee through
        // payee_type; today's and 7-day totals are both the single 30.
        var stat = asAdmin(get("/payment/account/stat/consume/amount")
                .param("tenant_id", "2").param("enterprise_id", eid).param("payee_type", emp)).path("data");
        assertThat(new BigDecimal(stat.path("amount_of_today").asText())).isEqualByComparingTo("30");
        assertThat(new BigDecimal(stat.path("amount_of_7days").asText())).isEqualByComparingTo("30");

        // A refund under a new pay_no returns 10 to the quota, 70 + 10 = 80, and the quota stays
        // QUOTA_ACTIVE.
        String refund = "{\"pay_no\":\"" + uid("PAY") + "\",\"consume_type\":\"REFUND\",\"enterprise_id\":\"" + eid
                + "\",\"employee_id\":\"" + emp + "\",\"consume_amount\":\"10.00\",\"expense_rule_group_id\":\"" + rule + "\"}";
        assertThat(notify(CONSUME, refund)).isEqualTo("success");
        Map<String, Object> quota = row("SELECT available_amount, status FROM pay_expense_quota WHERE employee_id = ?", emp);
        assertThat((BigDecimal) quota.get("available_amount")).isEqualByComparingTo("80");
        assertThat(quota.get("status")).isEqualTo("QUOTA_ACTIVE");
    }

    // ==================== 员工 ====================

    @Test
    void employeeLifecycleUnderSecondTenant() throws Exception {
        String eid = enterprise(T2);
        String emp = uid("EMP");
        String inst = uid("INST");
        // A valid institution with scope all and period grants of 200, so activating an employee
        // of this enterprise creates a quota row for them.
        jdbc.update("INSERT INTO pay_expense_institution (tenant_id, enterprise_id, institution_id, institution_name, applicable_scope, "
                + "grant_mode, amount, status) VALUES (?, ?, ?, '全员制度', 'all', 'period', 200, 'INSTITUTION_VALID')", T2, eid, inst);
        String base = "\"enterprise_id\":\"" + eid + "\",\"employee_id\":\"" + emp + "\"";

        // department_list objects are reduced to a JSON array of their ids, stored in
        // department_ids.
        assertThat(notify(EMPLOYEE, "{" + base + ",\"action\":\"EMPLOYEE_ADD\",\"employee_name\":\"张三\",\"mobile\":\"13800000000\","
                + "\"department_list\":[{\"department_id\":\"D1\"}]}")).isEqualTo("success");
        Map<String, Object> e = row("SELECT * FROM pay_employee WHERE employee_id = ?", emp);
        assertThat(e.get("tenant_id")).isEqualTo(T2);
        assertThat(e.get("employee_name")).isEqualTo("张三");
        assertThat(e.get("department_ids")).isEqualTo("[\"D1\"]");

        notify(EMPLOYEE, "{" + base + ",\"action\":\"EMPLOYEE_ACTIVATE\",\"activate\":\"ACTIVATED\"}");
        assertThat(row("SELECT status FROM pay_employee WHERE employee_id = ?", emp).get("status")).isEqualTo("ACTIVATED");
        // The quota row created on activation carries tenant 2, the enterprise's tenant.
        Map<String, Object> quota = row("SELECT * FROM pay_expense_quota WHERE employee_id = ? AND institution_id = ?", emp, inst);
        assertThat(quota.get("tenant_id")).isEqualTo(T2);

        notify(EMPLOYEE, "{" + base + ",\"action\":\"EMPLOYEE_UPDATE\",\"employee_name\":\"李四\"}");
        // A department change replaces the stored list rather than appending to it: D1 becomes D2
        // and D3.
        notify(EMPLOYEE, "{" + base + ",\"action\":\"EMPLOYEE_DEPARTMENT_CHANGE\",\"department_list\":[{\"department_id\":\"D2\"},{\"department_id\":\"D3\"}]}");
        e = row("SELECT * FROM pay_employee WHERE employee_id = ?", emp);
        assertThat(e.get("employee_name")).isEqualTo("李四");
        assertThat(e.get("department_ids")).isEqualTo("[\"D2\",\"D3\"]");

        // Leaving deletes all of the employee's quota rows.
        notify(EMPLOYEE, "{" + base + ",\"action\":\"EMPLOYEE_LEAVE\"}");
        assertThat(count("SELECT count(*) FROM pay_expense_quota WHERE employee_id = ?", emp)).isZero();
    }

    @Test
    void activateOrDepartmentChangeSavesNewEmployeeAndLeaveIsStored() throws Exception {
        String eid = enterprise(T2);
        String emp = uid("EMP");
        String emp2 = uid("EMP");
        // The third %s holds extra JSON members including their leading comma, and is empty for
        // the leave action.
        String biz = "{\"enterprise_id\":\"" + eid + "\",\"employee_id\":\"%s\",\"action\":\"%s\"%s}";
        // Activation for an employee that was never added creates the employee row, with the
        // tenant taken from the enterprise.
        notify(EMPLOYEE, biz.formatted(emp, "EMPLOYEE_ACTIVATE", ",\"activate\":\"ACTIVATED\""));
        assertThat(row("SELECT * FROM pay_employee WHERE employee_id = ?", emp)).containsEntry("status", "ACTIVATED").containsEntry("tenant_id", T2);
        notify(EMPLOYEE, biz.formatted(emp2, "EMPLOYEE_DEPARTMENT_CHANGE", ",\"department_list\":[{\"department_id\":\"D1\"}]"));
        assertThat(row("SELECT * FROM pay_employee WHERE employee_id = ?", emp2)).containsEntry("department_ids", "[\"D1\"]");

        // Unlike in employeeLifecycleUnderSecondTenant, this test checks the leave notification's
        // effect on the employee row: its status becomes EMPLOYEE_LEAVE.
        notify(EMPLOYEE, biz.formatted(emp, "EMPLOYEE_LEAVE", ""));
        assertThat(row("SELECT status FROM pay_employee WHERE employee_id = ?", emp).get("status")).isEqualTo("EMPLOYEE_LEAVE");
    }

    // ==================== 企业 ====================

    @Test
    void invitedEnterpriseIsTakenOverThenActivatedAndUnsigned() throws Exception {
        String outBizNo = uid("INV");
        String eid = uid("E");
        // The pending row holds local-only values (service_provider_id and scope_label) that the
        // takeover must keep.
        jdbc.update("INSERT INTO pay_enterprise (tenant_id, out_biz_no, name, service_provider_id, scope_label, status) "
                + "VALUES (?, ?, '待邀请企业', -7, 'L1', 'PENDING')", T2, outBizNo);

        assertThat(notify(ENTERPRISE, "{\"enterprise_id\":\"" + eid + "\",\"out_biz_no\":\"" + outBizNo
                + "\",\"action\":\"ENTERPRISE_CREATE\"}")).isEqualTo("success");
        // The takeover updates the pending row in place rather than adding a second one:
        // enterprise_id is filled, the name and provider are kept, and status is set to the action
        // name.
        assertThat(count("SELECT count(*) FROM pay_enterprise WHERE out_biz_no = ?", outBizNo)).isEqualTo(1);
        Map<String, Object> ent = row("SELECT * FROM pay_enterprise WHERE out_biz_no = ?", outBizNo);
        assertThat(ent).containsEntry("enterprise_id", eid).containsEntry("tenant_id", T2)
                .containsEntry("name", "待邀请企业").containsEntry("service_provider_id", -7L).containsEntry("status", "ENTERPRISE_CREATE");

        // On activation the handler is expected to query enterprise info and copy the name, alias
        // and account_id into the row; the reply is reset afterwards.
        ALIPAY.setFields("alipay.commerce.ec.enterprise.info.query",
                "{\"enterprise_info\":{\"account_id\":\"2088000000000012\",\"enterprise_name\":\"正式名称\",\"enterprise_alias\":\"简称\"}}");
        try {
            notify(ENTERPRISE, "{\"enterprise_id\":\"" + eid + "\",\"action\":\"ENTERPRISE_ACTIVATED\"}");
        } finally {
            ALIPAY.setFields("alipay.commerce.ec.enterprise.info.query", "{}");
        }
        ent = row("SELECT * FROM pay_enterprise WHERE enterprise_id = ?", eid);
        assertThat(ent).containsEntry("status", "ENTERPRISE_ACTIVATED").containsEntry("name", "正式名称").containsEntry("short_name", "简称");
        assertThat(ent.get("account_id")).isEqualTo("2088000000000012");

        // Unsigning only changes the status.
        notify(ENTERPRISE, "{\"enterprise_id\":\"" + eid + "\",\"action\":\"ENTERPRISE_UNSIGN\"}");
        assertThat(row("SELECT status FROM pay_enterprise WHERE enterprise_id = ?", eid).get("status")).isEqualTo("ENTERPRISE_UNSIGN");
    }

    // ==================== 制度 ====================

    @Test
    void institutionDeleteRemovesRulesAndQuotas() throws Exception {
        String eid = enterprise(T2);
        String inst = uid("INST");
        jdbc.update("INSERT INTO pay_expense_institution (tenant_id, enterprise_id, institution_id, institution_name) VALUES (?, ?, ?, '制度')", T2, eid, inst);
        jdbc.update("INSERT INTO pay_expense_rule (tenant_id, enterprise_id, institution_id, rule_id) VALUES (?, ?, ?, ?)", T2, eid, inst, uid("R"));
        jdbc.update("INSERT INTO pay_expense_quota (tenant_id, enterprise_id, employee_id, institution_id) VALUES (?, ?, ?, ?)", T2, eid, uid("EMP"), inst);

        // Deleting an institution also removes its rules and quotas for the enterprise.
        assertThat(notify(INSTITUTION, "{\"operation_type\":\"DELETE\",\"institution_id\":\"" + inst + "\",\"enterprise_id\":\"" + eid + "\"}"))
                .isEqualTo("success");
        assertThat(count("SELECT count(*) FROM pay_expense_institution WHERE institution_id = ?", inst)).isZero();
        assertThat(count("SELECT count(*) FROM pay_expense_rule WHERE institution_id = ?", inst)).isZero();
        assertThat(count("SELECT count(*) FROM pay_expense_quota WHERE institution_id = ?", inst)).isZero();
    }

    // ==================== 订单、凭证 ====================

    @Test
    void orderChangedIsStoredThenUpdated() throws Exception {
        String eid = enterprise(T2);
        String orderNo = uid("O");
        // The first notification creates the order with amount, merchant and gmt_create; the
        // second sends only the new status and pay_no.
        notify(ORDER, "{\"order_no\":\"" + orderNo + "\",\"enterprise_id\":\"" + eid + "\",\"order_status\":\"WAIT_PAY\","
                + "\"order_amount\":\"18.80\",\"merchant_name\":\"餐厅\",\"gmt_create\":\"2026-03-05 12:30:00\"}");
        notify(ORDER, "{\"order_no\":\"" + orderNo + "\",\"enterprise_id\":\"" + eid + "\",\"order_status\":\"PAID\",\"pay_no\":\"P1\"}");

        Map<String, Object> o = row("SELECT * FROM pay_bill_order WHERE order_no = ?", orderNo);
        // Fields absent from the second notification keep their earlier values.
        assertThat(o).containsEntry("order_status", "PAID").containsEntry("merchant_name", "餐厅")
                .containsEntry("pay_no", "P1").containsEntry("tenant_id", T2);
        assertThat((BigDecimal) o.get("order_amount")).isEqualByComparingTo("18.80");
        // The test expects gmt_payment to fall on the day given as gmt_create in the first
        // notification.
        assertThat(o.get("gmt_payment").toString()).startsWith("2026-03-05");
    }

    @Test
    void voucherChangeIsStoredThenUpdated() throws Exception {
        String eid = enterprise(T2);
        String voucherId = uid("V");
        // Like the order test: the second notification sets ISSUED and the invoice fields, while
        // voucher_type and issue_date from the first are kept.
        notify(VOUCHER, "{\"voucher_id\":\"" + voucherId + "\",\"enterprise_id\":\"" + eid + "\",\"status\":\"ISSUING\","
                + "\"voucher_type\":\"INVOICE\",\"issue_date\":\"2026-03-05 12:30:00\"}");
        notify(VOUCHER, "{\"voucher_id\":\"" + voucherId + "\",\"enterprise_id\":\"" + eid + "\",\"status\":\"ISSUED\","
                + "\"invoice_no\":\"No1\",\"invoice_amount\":\"18.80\"}");

        Map<String, Object> v = row("SELECT * FROM pay_bill_voucher WHERE voucher_id = ?", voucherId);
        assertThat(v).containsEntry("voucher_status", "ISSUED").containsEntry("invoice_no", "No1")
                .containsEntry("voucher_type", "INVOICE").containsEntry("tenant_id", T2);
        assertThat(v.get("issue_date")).isNotNull();
    }
}
