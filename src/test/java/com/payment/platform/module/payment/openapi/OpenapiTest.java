/*
 * Runs the open API end to end through MockMvc: an admin manages open configurations, and
 * merchants, signed with a tenant API key, create transfers, query them and query balances, then
 * receive transfer callbacks. Every test but the first builds its own tenant, key and enterprise
 * account through OpenapiTestSupport. Callbacks arrive at a local receiver after a failed request,
 * a run of the retry job or a manual status sync. Values built from nanoTime keep rows from
 * different tests and runs apart, so the database and the callback receiver are the only shared
 * state.
 */
package com.payment.platform.module.payment.openapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.core.tenant.TenantRunner;
import com.payment.platform.module.payment.account.service.AlipayTransferService;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * 开放接口：开放配置、商户转账 / 查询 / 余额、商户回调、租户转账
 */
class OpenapiTest extends OpenapiTestSupport {

    /**
     * Base path for signed transfer calls; the query endpoint is this path plus "/query".
     */
    private static final String TRANSFER = "/payment/openapi/account/transfer";

    /**
     * Injected so the retry test can call retryDealingTransfers directly and then check the
     * callback it produces.
     */
    @Autowired
    private AlipayTransferService alipayTransferService;

    @Test
    void openConfJobs() throws Exception {
        // The nanoTime suffix keeps app_id unique, so the app_id filter at the list call only
        // counts rows made by this test.
        String appId = "app" + System.nanoTime();
        JsonNode saved = asAdmin(post("/payment/openapi/conf").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("app_id", appId, "private_key", "PRIV", "public_key", "PUB", "return_url", "http://127.0.0.1/a"))));
        assertThat(saved.path("code").asInt()).isEqualTo(200);
        // The save response must not carry the private key back to the caller.
        assertThat(saved.path("data").has("private_key")).isFalse();
        // 再次保存更新同一条（租户已有多条时取最新）
        JsonNode again = asAdmin(post("/payment/openapi/conf").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("app_id", appId, "private_key", "PRIV", "public_key", "PUB2"))));
        // The same id on the second save shows the row was updated rather than a second one
        // inserted; the GET below then reads the new public key.
        assertThat(again.path("data").path("id").asLong()).isEqualTo(saved.path("data").path("id").asLong());
        assertThat(asAdmin(get("/payment/openapi/conf")).path("data").path("public_key").asText()).isEqualTo("PUB2");

        JsonNode created = asAdmin(post("/payment/openapi").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("app_id", appId + "b", "private_key", "P", "public_key", "Q"))));
        long id = created.path("data").path("id").asLong();
        assertThat(asAdmin(get("/payment/openapi/" + id)).path("data").path("app_id").asText()).isEqualTo(appId + "b");
        // Both appId and appId+"b" are counted, so the app_id filter matches more than exact
        // values.
        assertThat(asAdmin(get("/payment/openapi").param("app_id", appId)).path("data").path("total").asInt()).isEqualTo(2);
        JsonNode updated = asAdmin(put("/payment/openapi/" + id).contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("return_url", "http://127.0.0.1/b"))));
        assertThat(updated.path("data").path("return_url").asText()).isEqualTo("http://127.0.0.1/b");
        assertThat(asAdmin(delete("/payment/openapi/" + id)).path("code").asInt()).isEqualTo(200);
        // After delete, the detail call reports 404 in the body's code field.
        assertThat(asAdmin(get("/payment/openapi/" + id)).path("code").asInt()).isEqualTo(404);
    }

    @Test
    void transferQueryAndOpenTransferList() throws Exception {
        // A null return URL means the key itself has no callback address.
        Key key = newKey(null);
        // acc[0] is the enterprise id and acc[1] the account book id, as newAccount returns them.
        String[] acc = newAccount(key.tenantId());
        String third = "T" + System.nanoTime();
        JsonNode res = signed(TRANSFER, key, transferBody(third, acc[1], "zs@example.com"));
        assertThat(res.path("code").asInt()).isEqualTo(200);
        // The transfer is answered at once with status DEALING, before any final result.
        assertThat(res.path("data").path("status").asText()).isEqualTo("DEALING");
        String outBizNo = res.path("data").path("out_biz_no").asText();
        // The stored row belongs to the API key's tenant.
        assertThat(jdbc.queryForObject("SELECT tenant_id FROM pay_transfer WHERE out_biz_no = ?", Long.class, outBizNo))
                .isEqualTo(key.tenantId());

        // 重复的三方订单号被拒绝
        JsonNode dup = signed(TRANSFER, key, transferBody(third, acc[1], "zs@example.com"));
        // The repeat with the same third_biz_no is refused with body code 400 and no second row is
        // expected.
        assertThat(dup.path("code").asInt()).isEqualTo(400);
        assertThat(dup.path("msg").asText()).contains("三方订单号已存在");

        // The query is signed like the transfer and finds the record by third_biz_no alone.
        JsonNode q = signed(TRANSFER + "/query", key, Map.of("third_biz_no", third));
        assertThat(q.path("data").path("out_biz_no").asText()).isEqualTo(outBizNo);
        assertThat(q.path("data").path("status").asText()).isEqualTo("DEALING");
        assertThat(q.path("data").path("enterprise_id").asText()).isEqualTo(acc[0]);

        JsonNode list = asAdmin(get("/payment/openapi/transfers").param("third_biz_no", third));
        assertThat(list.path("data").path("items").get(0).path("out_biz_no").asText()).isEqualTo(outBizNo);
        // The admin list shows which API key created each transfer.
        assertThat(list.path("data").path("items").get(0).path("api_key").asText()).isEqualTo(key.apiKey());
    }

    @Test
    void balanceQueryOnlyForOwnEnterprise() throws Exception {
        Key key = newKey(null);
        String[] acc = newAccount(key.tenantId());
        // The balance query answers with an array; a fresh account reports available_amount as
        // "0.00" with two decimals.
        JsonNode res = signed("/payment/openapi/account/balance/query", key, Map.of("enterprise_id", acc[0]));
        assertThat(res.path("data").get(0).path("available_amount").asText()).isEqualTo("0.00");
        // The enterprise id is forwarded in the biz content that ALIPAY records for the account
        // query method.
        assertThat(ALIPAY.lastBizContent("alipay.commerce.ec.trans.account.query")).contains(acc[0]);

        // An enterprise under another tenant; the same key asking for it gets 403.
        String[] other = newAccount(newTenantId());
        JsonNode refused = signed("/payment/openapi/account/balance/query", key, Map.of("enterprise_id", other[0]));
        assertThat(refused.path("code").asInt()).isEqualTo(403);
    }

    @Test
    void failedTransferSendsFailureToConfiguredUrl() throws Exception {
        String url = callbackUrl();
        // The key has no return URL, so the callback can only reach url through the open_conf row
        // inserted below.
        Key key = newKey(null);
        // 无 Key 回调地址时回退租户开放配置的 return_url
        jdbc.update("INSERT INTO open_conf (tenant_id, app_id, return_url, created_time, updated_time) VALUES (?,?,?,now(),now())",
                key.tenantId(), "app", url);
        String[] acc = newAccount(key.tenantId());
        String third = "F" + System.nanoTime();
        // An empty payee identity makes the request fail with 400, yet a FAIL callback is still
        // expected.
        JsonNode res = signed(TRANSFER, key, transferBody(third, acc[1], ""));
        assertThat(res.path("code").asInt()).isEqualTo(400);

        // Blocks up to 10 seconds for the callback sent to this url.
        JsonNode cb = awaitCallback(url, 10);
        assertThat(cb).isNotNull();
        assertThat(cb.path("status").asText()).isEqualTo("FAIL");
        assertThat(cb.path("third_biz_no").asText()).isEqualTo(third);
        // The amount comes back as the "12.30" that transferBody always sends.
        assertThat(cb.path("amount").asText()).isEqualTo("12.30");
        assertThat(cb.path("error_msg").asText()).contains("请求参数有误");
    }

    @Test
    void retryJobSendsFailAfterSavingIt() throws Exception {
        String url = callbackUrl();
        Key key = newKey(url);
        String[] acc = newAccount(key.tenantId());
        JsonNode data = signed(TRANSFER, key, transferBody("R" + System.nanoTime(), acc[1], "zs@example.com")).path("data");
        // Clearing order_no and moving next_retry_at into the past makes this transfer due for the
        // retry job while it can only be found by out_biz_no.
        String outBizNo = data.path("out_biz_no").asText();
        // 没有 order_no 的转账也按 out_biz_no 找到并回调
        jdbc.update("UPDATE pay_transfer SET order_no = NULL, next_retry_at = now() - interval '1 minute' WHERE out_biz_no = ?", outBizNo);

        JsonNode cb = null;
        // Up to 5 rounds, each running the retry job through TenantRunner.runAs with a null tenant
        // argument and then waiting 3 seconds, so about 15 seconds at most.
        for (int i = 0; i < 5 && cb == null; i++) {
            TenantRunner.runAs(null, alipayTransferService::retryDealingTransfers);
            cb = awaitCallback(url, 3);
        }
        assertThat(cb).isNotNull();
        assertThat(cb.path("status").asText()).isEqualTo("FAIL");
        assertThat(cb.path("out_biz_no").asText()).isEqualTo(outBizNo);
        // The FAIL status is also stored on the row, not only sent in the callback.
        assertThat(jdbc.queryForObject("SELECT status FROM pay_transfer WHERE out_biz_no = ?", String.class, outBizNo))
                .isEqualTo("FAIL");
    }

    @Test
    void manualSyncSendsCallback() throws Exception {
        String url = callbackUrl();
        Key key = newKey(url);
        String[] acc = newAccount(key.tenantId());
        String outBizNo = signed(TRANSFER, key, transferBody("M" + System.nanoTime(), acc[1], "zs@example.com"))
                .path("data").path("out_biz_no").asText();
        // The admin sync sets the transfer to SUCCESS, and the callback then goes to the key's
        // return URL.
        JsonNode res = asAdmin(post("/payment/account/transfer/sync-status").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("out_biz_no", outBizNo, "status", "SUCCESS"))));
        assertThat(res.path("code").asInt()).isEqualTo(200);
        JsonNode cb = awaitCallback(url, 10);
        assertThat(cb).isNotNull();
        assertThat(cb.path("status").asText()).isEqualTo("SUCCESS");
        assertThat(cb.path("out_biz_no").asText()).isEqualTo(outBizNo);
    }

    @Test
    void tenantTransferBySignedApiKey() throws Exception {
        Key key = newKey(null);
        String[] acc = newAccount(key.tenantId());
        // third_biz_no is null here; sign skips null values.
        Map<String, Object> body = transferBody(null, acc[1], "ww@example.com");
        // transferBody returns a mutable map, so a field can be added before signing.
        body.put("enterprise_id", acc[0]);
        JsonNode res = signed("/payment/account/tenant/transfer", key, body);
        assertThat(res.path("code").asInt()).isEqualTo(200);
        String outBizNo = res.path("data").path("out_biz_no").asText();
        assertThat(jdbc.queryForObject("SELECT tenant_id FROM pay_transfer WHERE out_biz_no = ?", Long.class, outBizNo))
                .isEqualTo(key.tenantId());

        // 不带 API Key 的调用被拒绝
        JsonNode refused = asAdmin(post("/payment/account/tenant/transfer").contentType(MediaType.APPLICATION_JSON).content(json(body)));
        // The same body sent with only an admin token is refused with body code 10401.
        assertThat(refused.path("code").asInt()).isEqualTo(10401);
    }
}
