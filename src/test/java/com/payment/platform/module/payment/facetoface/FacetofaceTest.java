/*
 * Exercises the face-to-face (当面付) agent application API end to end over MockMvc, acting as the
 * admin of a tenant created fresh for each test. setUpTenant inserts an activated enterprise for
 * that tenant, and form() builds a valid application for it. apply and queryNow post that form or
 * trigger an immediate status query, and both read back only the response JSON. The tests cover
 * listing and filtering, reuse of a closed order on reapplication, mapping of Alipay order states,
 * and a direct run of the poll scheduler. They also check form validation, asserting database rows
 * through jdbc where the API does not expose them.
 */
package com.payment.platform.module.payment.facetoface;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;
import com.payment.platform.module.payment.facetoface.scheduler.FacetofacePollScheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * 当面付代开通：以新建租户的租户管理员身份申请、查询，并由定时轮询推进申请单状态。
 */
class FacetofaceTest extends IntegrationTestBase {

    /**
     * The poll job is called directly in scheduledPollMovesEveryTenantsPendingOrder rather than
     * waiting for its schedule.
     */
    @Autowired
    private FacetofacePollScheduler scheduler;

    private long tenantId;
    private String tenantToken;
    private String enterpriseId;

    @BeforeEach
    void setUpTenant() throws Exception {
        // The nanoTime suffix keeps the enterprise id and name distinct across tests that share
        // one database; for example n = 123 gives enterprise id E123.
        long n = System.nanoTime();
        Tenant t = newTenant("ff");
        tenantId = t.id();
        tenantToken = t.token();
        enterpriseId = "E" + n;
        // The enterprise row is inserted directly with status ACTIVATED, because every application
        // form refers to this enterprise_id.
        jdbc.update("INSERT INTO pay_enterprise (tenant_id, enterprise_id, name, status) VALUES (?, ?, ?, 'ACTIVATED')",
                tenantId, enterpriseId, "当面付企业" + n);
    }

    /**
     * Sends the request with the current tenant's token and returns the parsed response body, so
     * every call in this class acts as that tenant.
     */
    private JsonNode asTenant(MockHttpServletRequestBuilder request) throws Exception {
        return as(tenantToken, request);
    }

    /**
     * Returns a new mutable map on each call, so a test can remove or change fields without
     * affecting other tests. All fields are valid, and sign_and_auth is true with rate "0.38".
     */
    private Map<String, Object> form() {
        Map<String, Object> f = new HashMap<>();
        f.put("enterprise_id", enterpriseId);
        f.put("contact_name", "张小明");
        f.put("contact_mobile", "13800138000");
        f.put("contact_email", "zhang@example.com");
        f.put("account", "shop@example.com");
        f.put("sign_and_auth", true);
        f.put("rate", "0.38");
        return f;
    }

    private JsonNode apply(Map<String, Object> form) throws Exception {
        return asTenant(post("/payment/facetoface/apply").contentType(MediaType.APPLICATION_JSON).content(json(form)));
    }

    /**
     * On failure the whole response is used as the assertion description, which shows the server's
     * message; on success only the data node is returned.
     */
    private JsonNode applyOk() throws Exception {
        JsonNode r = apply(form());
        assertThat(r.path("code").asInt()).as(r.toString()).isEqualTo(200);
        return r.path("data");
    }

    /**
     * Triggers a synchronous status query for order id and returns the order_status stored after
     * it.
     */
    private String queryNow(long id) throws Exception {
        return asTenant(post("/payment/facetoface/" + id + "/query")).path("data").path("order_status").asText();
    }

    @Test
    void applyThenListDetailByEnterpriseAndBatchStatus() throws Exception {
        JsonNode order = applyOk();
        long id = order.path("id").asLong();
        String batchNo = order.path("batch_no").asText();
        assertThat(order.path("order_status").asText()).isEqualTo("SUBMITTED");
        assertThat(batchNo).isNotBlank();
        assertThat(order.path("order_no").asText()).isNotBlank();
        assertThat(order.path("app_auth_token").asText()).isNotBlank();
        // The sign request sent to Alipay must carry the new batch number, the rate and the sign
        // flag from the form.
        assertThat(ALIPAY.lastBizContent("alipay.open.agent.facetoface.sign"))
                .contains(batchNo).contains("0.38").contains("true");
        assertThat(jdbc.queryForObject("SELECT tenant_id FROM pay_facetoface_order WHERE id = ?", Long.class, id))
                .isEqualTo(tenantId);

        // The contact_name filter is given only part of the form's contact name, so this total of
        // 1 shows it matches a substring.
        JsonNode page = asTenant(get("/payment/facetoface").param("enterprise_id", enterpriseId)
                .param("order_status", "SUBMITTED").param("contact_name", "小明")).path("data");
        assertThat(page.path("total").asLong()).isEqualTo(1);
        assertThat(asTenant(get("/payment/facetoface").param("enterprise_id", enterpriseId)
                .param("order_status", "SUCCESS")).path("data").path("total").asLong()).isZero();
        assertThat(asTenant(get("/payment/facetoface/" + id)).path("data").path("batch_no").asText()).isEqualTo(batchNo);
        assertThat(asTenant(get("/payment/facetoface/enterprise/" + enterpriseId)).path("data").path("id").asLong())
                .isEqualTo(id);
        // ids is a comma-separated list; the second id has no order and must come back as JSON
        // null rather than be left out.
        JsonNode status = asTenant(get("/payment/facetoface/enterprises/status")
                .param("ids", enterpriseId + "," + enterpriseId + "x")).path("data");
        assertThat(status.path(enterpriseId).asText()).isEqualTo("SUBMITTED");
        assertThat(status.path(enterpriseId + "x").isNull()).isTrue();

        // While the enterprise already has a SUBMITTED order, a second application is refused with
        // code 400.
        JsonNode again = apply(form());
        assertThat(again.path("code").asInt()).isEqualTo(400);
    }

    @Test
    void closedOrderIsReusedByTheNextApplication() throws Exception {
        JsonNode first = applyOk();
        long id = first.path("id").asLong();
        // A cancelled Alipay order maps to CLOSED after the query.
        ALIPAY.setOrderStatus(first.path("batch_no").asText(), "MERCHANT_APPLY_ORDER_CANCELED");
        assertThat(queryNow(id)).isEqualTo("CLOSED");
        // Stale values are seeded so the next application can be shown to clear them.
        jdbc.update("UPDATE pay_facetoface_order SET reject_reason = '资料不全', confirm_url = 'http://old', "
                + "merchant_pid = '2088old' WHERE id = ?", id);

        // 新申请不带邮箱与费率：旧值与旧确认页一并清空
        Map<String, Object> f = form();
        // Without a rate, sign_and_auth has to be false, or validation rejects the form (see
        // applyFormIsValidated).
        f.remove("contact_email");
        f.remove("rate");
        f.put("sign_and_auth", false);
        JsonNode second = apply(f).path("data");
        for (String k : List.of("contact_email", "rate", "confirm_url", "merchant_pid")) {
            assertThat(second.path(k).isNull()).as(k).isTrue();
        }
        // The closed row is reused under the same id but reset: a new batch number, query_count 0,
        // and the reason and last-query fields cleared.
        assertThat(second.path("id").asLong()).isEqualTo(id);
        assertThat(second.path("order_status").asText()).isEqualTo("SUBMITTED");
        assertThat(second.path("batch_no").asText()).isNotEqualTo(first.path("batch_no").asText());
        assertThat(second.path("query_count").asInt()).isZero();
        assertThat(second.path("reject_reason").isNull()).isTrue();
        assertThat(second.path("last_query_time").isNull()).isTrue();
    }

    @Test
    void queryStatusMapsAlipayOrderStatus() throws Exception {
        // Keys are Alipay order statuses and values the expected local order_status;
        // MERCHANT_INFO_HOLD leaves the order SUBMITTED. Each entry uses its own row, so the
        // unordered iteration of Map.of does not matter.
        Map<String, String> mapping = Map.of(
                "MERCHANT_CONFIRM", "MERCHANT_CONFIRM",
                "MERCHANT_AUDITING", "MERCHANT_AUDITING",
                "MERCHANT_CONFIRM_SUCCESS", "SUCCESS",
                "MERCHANT_APPLY_ORDER_CANCELED", "CLOSED",
                "MERCHANT_CONFIRM_TIME_OUT", "CLOSED",
                "MERCHANT_INFO_HOLD", "SUBMITTED");
        for (Map.Entry<String, String> m : mapping.entrySet()) {
            String batchNo = "B" + System.nanoTime();
            long id = insertSubmitted(batchNo);
            ALIPAY.setOrderStatus(batchNo, m.getKey());
            assertThat(queryNow(id)).as(m.getKey()).isEqualTo(m.getValue());
            // next_query_time stays set only for non-final states; for example MERCHANT_CONFIRM
            // expects true, while SUCCESS and CLOSED expect false.
            Boolean polledLater = jdbc.queryForObject("SELECT next_query_time IS NOT NULL FROM pay_facetoface_order "
                    + "WHERE id = ?", Boolean.class, id);
            assertThat(polledLater).as(m.getKey()).isEqualTo(!m.getValue().equals("SUCCESS")
                    && !m.getValue().equals("CLOSED"));
        }

        // 支付宝返回失败：申请单保持不变
        long id = insertSubmitted("B" + System.nanoTime());
        // The next order query call fails, so the order must keep SUBMITTED and query_count must
        // not be incremented.
        ALIPAY.failNext("alipay.open.agent.order.query", "SYSTEM_ERROR", "系统繁忙");
        JsonNode r = asTenant(post("/payment/facetoface/" + id + "/query")).path("data");
        assertThat(r.path("order_status").asText()).isEqualTo("SUBMITTED");
        assertThat(r.path("query_count").asInt()).isZero();
    }

    /**
     * Inserts a SUBMITTED order straight into the table, skipping apply, and returns its id
     * through PostgreSQL's RETURNING.
     */
    private long insertSubmitted(String batchNo) {
        return jdbc.queryForObject("INSERT INTO pay_facetoface_order (tenant_id, enterprise_id, batch_no, order_status, "
                + "query_count) VALUES (?, ?, ?, 'SUBMITTED', 0) RETURNING id", Long.class, tenantId, enterpriseId, batchNo);
    }

    @Test
    void scheduledPollMovesEveryTenantsPendingOrder() throws Exception {
        JsonNode order = applyOk();
        long id = order.path("id").asLong();
        // Moving next_query_time a minute into the past makes the order due for the poll.
        jdbc.update("UPDATE pay_facetoface_order SET next_query_time = now() - interval '1 minute' WHERE id = ?", id);
        ALIPAY.setOrderStatus(order.path("batch_no").asText(), "MERCHANT_CONFIRM");

        // The poll runs with no tenant token in the request, yet it must still update this
        // tenant's row.
        scheduler.pollPendingOrders();

        // A single poll gives MERCHANT_CONFIRM, query_count 1, an unchanged tenant_id and a
        // next_query_time in the future.
        Map<String, Object> row = jdbc.queryForMap("SELECT order_status, query_count, tenant_id, "
                + "next_query_time > now() AS later FROM pay_facetoface_order WHERE id = ?", id);
        assertThat(row.get("order_status")).isEqualTo("MERCHANT_CONFIRM");
        assertThat(row.get("query_count")).isEqualTo(1);
        assertThat(row.get("tenant_id")).isEqualTo(tenantId);
        assertThat(row.get("later")).isEqualTo(true);
    }

    @Test
    void applyFormIsValidated() throws Exception {
        // Each of the three forms breaks exactly one rule, so each expected message can be checked
        // on its own.
        Map<String, Object> badPhone = form();
        badPhone.put("contact_mobile", "12345678901");
        Map<String, Object> badEmail = form();
        badEmail.put("contact_email", "zhang@");
        Map<String, Object> noRate = form();
        noRate.remove("rate");
        for (Map<String, Object> f : List.of(badPhone, badEmail, noRate)) {
            JsonNode r = apply(f);
            assertThat(r.path("code").asInt()).as(f.toString()).isEqualTo(400);
        }
        assertThat(apply(badPhone).path("msg").asText()).contains("手机号格式不正确");
        assertThat(apply(badEmail).path("msg").asText()).contains("邮箱格式不正确");
        assertThat(apply(noRate).path("msg").asText()).contains("费率不能为空");
        // With sign_and_auth false, the same form without a rate is accepted.
        noRate.put("sign_and_auth", false);
        assertThat(apply(noRate).path("code").asInt()).isEqualTo(200);
        // Exactly one order exists for the enterprise, so none of the rejected attempts stored a
        // row.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM pay_facetoface_order WHERE enterprise_id = ?",
                Long.class, enterpriseId)).isEqualTo(1);
    }
}
