/*
 * Tests enterprise records per tenant against ALIPAY: invites stored as pending rows, create with
 * duplicates refused, filtered lists scoped to the owning tenant, activation that copies remote
 * enterprise info onto the row, and the unsign-before-delete order. Most tests start their own
 * tenant and a nanoTime enterprise id, so counts see only their rows. body adds the JSON content
 * type and payload to any request builder.
 */
package com.payment.platform.module.payment.enterprise;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * 企业：邀请注册、增改查、按租户列出、激活后回填支付宝信息、先解约后注销。
 */
class EnterpriseTest extends IntegrationTestBase {

    private MockHttpServletRequestBuilder body(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return request.contentType(MediaType.APPLICATION_JSON).content(json(body));
    }

    @Test
    void inviteStoresPendingRow() throws Exception {
        String tok = newTenant("e").token();
        String identity = "ent" + System.nanoTime() + "@example.com";
        // Invites by Alipay logon id. The response gives a PC invite URL and an out_biz_no, and
        // the remote registerinvite request carries the same out_biz_no.
        JsonNode data = as(tok, body(post("/payment/enterprise/invite"),
                Map.of("identity_type", "ALIPAY_LOGON_ID", "identity", identity, "scope_label", "B2B"))).path("data");
        assertThat(data.path("pc_invite_url").asText()).isNotBlank();
        String outBizNo = data.path("out_biz_no").asText();
        assertThat(ALIPAY.lastBizContent("alipay.commerce.ec.enterprise.registerinvite.create")).contains(outBizNo, identity);
        // The stored row is PENDING in INVITE mode, with the scope label and a tenant id.
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM pay_enterprise WHERE out_biz_no = ?", outBizNo);
        assertThat(row).containsEntry("status", "PENDING").containsEntry("register_mode", "INVITE")
                .containsEntry("scope_label", "B2B");
        assertThat(row.get("tenant_id")).isNotNull();
        // The tenant is new, so the PENDING filter finds exactly this invite.
        assertThat(as(tok, get("/payment/enterprise").param("status", "PENDING")).path("data").path("total").asInt())
                .isEqualTo(1);
    }

    @Test
    void createListDetailUpdateAndTenantScope() throws Exception {
        Tenant t = newTenant("e");
        long tenantId = t.id();
        String tok = t.token();
        String eid = "2088EN" + System.nanoTime();
        JsonNode created = as(tok, body(post("/payment/enterprise"), Map.of("enterprise_id", eid, "enterprise_name", "企业甲")));
        assertThat(created.path("data").path("name").asText()).isEqualTo("企业甲");
        // A second create with the same enterprise id is refused with 400.
        assertThat(as(tok, body(post("/payment/enterprise"), Map.of("enterprise_id", eid, "enterprise_name", "重复")))
                .path("code").asInt()).isEqualTo(400);

        assertThat(as(tok, get("/payment/enterprise").param("name", "企业甲")).path("data").path("total").asInt()).isEqualTo(1);
        // The tenant's all list holds just this enterprise, and the super admin gets the same list
        // by passing tenant_id.
        assertThat(as(tok, get("/payment/enterprise/all")).path("data").findValuesAsText("enterprise_id")).containsExactly(eid);
        assertThat(asAdmin(get("/payment/enterprise/all").param("tenant_id", String.valueOf(tenantId))).path("data")
                .findValuesAsText("enterprise_id")).containsExactly(eid);
        // 其他租户看不到
        String otherTok = newTenant("e").token();
        assertThat(as(otherTok, get("/payment/enterprise/" + eid)).path("code").asInt()).isEqualTo(404);

        // Sets the fields ALIPAY returns for the info query used by the activation below. The
        // finally block resets them to an empty object so that later tests see no leftover fields.
        ALIPAY.setFields("alipay.commerce.ec.enterprise.info.query", json(Map.of("enterprise_info",
                Map.of("enterprise_id", eid, "account_id", "2088ACC1", "enterprise_name", "支付宝企业名", "enterprise_alias", "简称"))));
        try {
            as(tok, body(put("/payment/enterprise/" + eid), Map.of("status", "ENTERPRISE_ACTIVATED")));
        } finally {
            ALIPAY.setFields("alipay.commerce.ec.enterprise.info.query", "{}");
        }
        JsonNode detail = as(tok, get("/payment/enterprise/" + eid)).path("data");
        // Activation copied the account id, the enterprise name and the alias (as short_name) from
        // the remote info.
        assertThat(detail.path("account_id").asText()).isEqualTo("2088ACC1");
        assertThat(detail.path("name").asText()).isEqualTo("支付宝企业名");
        assertThat(detail.path("short_name").asText()).isEqualTo("简称");
        assertThat(detail.path("status").asText()).isEqualTo("ENTERPRISE_ACTIVATED");
    }

    @Test
    void deleteOnlyAfterUnsign() throws Exception {
        String tok = newTenant("e").token();
        String eid = "2088UN" + System.nanoTime();
        // The enterprise is created already activated, so delete is refused until unsign
        // completes.
        as(tok, body(post("/payment/enterprise"), Map.of("enterprise_id", eid, "enterprise_name", "企业乙", "status", "ENTERPRISE_ACTIVATED")));

        JsonNode refused = as(tok, post("/payment/enterprise/" + eid + "/delete"));
        assertThat(refused.path("code").asInt()).isEqualTo(400);
        assertThat(refused.path("msg").asText()).contains("请先完成解约");

        // The first unsign returns the enterprise; repeating it gets an already-unsigned message.
        assertThat(as(tok, post("/payment/enterprise/" + eid + "/unsign")).path("data").path("enterprise_id").asText()).isEqualTo(eid);
        assertThat(as(tok, post("/payment/enterprise/" + eid + "/unsign")).path("msg").asText()).contains("已解约");
        assertThat(as(tok, post("/payment/enterprise/" + eid + "/delete")).path("code").asInt()).isEqualTo(200);
        // Delete keeps the record and marks it ENTERPRISE_WITHDRAW instead of removing it.
        assertThat(as(tok, get("/payment/enterprise/" + eid)).path("data").path("status").asText()).isEqualTo("ENTERPRISE_WITHDRAW");
    }

    @Test
    void alipayRefusalIsReported() throws Exception {
        String eid = "2088RF" + System.nanoTime();
        asAdmin(body(post("/payment/enterprise"), Map.of("enterprise_id", eid, "enterprise_name", "企业丙")));
        // The remote unsign fails once. The reply starts with the unsign-failed message, and the
        // status column, never set at create, stays null.
        ALIPAY.failNext("alipay.commerce.ec.enterprise.unsign", "ENTERPRISE_NOT_EXIST", "企业不存在");
        JsonNode r = asAdmin(post("/payment/enterprise/" + eid + "/unsign"));
        assertThat(r.path("code").asInt()).isEqualTo(400);
        assertThat(r.path("msg").asText()).startsWith("企业解约申请失败");
        assertThat(jdbc.queryForObject("SELECT status FROM pay_enterprise WHERE enterprise_id = ?", String.class, eid)).isNull();
    }
}
