/*
 * Covers API key management and API-key authentication on the open transfer-query endpoint.
 * keyLifecycle creates, lists, updates and deletes a key through the admin API.
 * signedCallIsLoggedAndSetsLastUsed makes a correctly signed call, then checks the call log and
 * last_used_at. refusals runs each rejection branch. Keys, signatures and signed calls come from
 * the inherited helpers newKey, sign, signed and signedCall.
 */
package com.payment.platform.module.payment.apikey;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.module.payment.openapi.OpenapiTestSupport;

import java.time.OffsetDateTime;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * API Key 管理、调用日志与 API Key 认证的拒绝分支
 */
class ApiKeyTest extends OpenapiTestSupport {

    private static final String QUERY = "/payment/openapi/account/transfer/query";

    @Test
    void keyLifecycle() throws Exception {
        String desc = "key" + System.nanoTime();
        JsonNode created = asAdmin(post("/payment/api-key").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("description", desc, "return_url", "http://127.0.0.1/cb", "expired_days", 7))));
        JsonNode data = created.path("data");
        String secret = data.path("api_secret").asText();
        // The full secret, 64 lowercase hex characters, is visible here on creation.
        assertThat(secret).matches("[0-9a-f]{64}");
        long id = data.path("id").asLong();
        // The masked form keeps the first and last four characters: a secret starting 1234 and
        // ending cdef shows as 1234****cdef.
        String masked = secret.substring(0, 4) + "****" + secret.substring(60);

        JsonNode list = asAdmin(get("/payment/api-key/list").param("api_key", data.path("api_key").asText()));
        assertThat(list.path("data").path("total").asInt()).isEqualTo(1);
        assertThat(list.path("data").path("items").get(0).path("api_secret").asText()).isEqualTo(masked);
        assertThat(asAdmin(get("/payment/api-key/" + id)).path("data").path("api_secret").asText()).isEqualTo(masked);

        // Updating status and description leaves api_key unchanged and the secret still masked.
        JsonNode updated = asAdmin(put("/payment/api-key/" + id).contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("status", "1", "description", desc + "x"))));
        assertThat(updated.path("data").path("status").asText()).isEqualTo("1");
        assertThat(updated.path("data").path("api_key").asText()).isEqualTo(data.path("api_key").asText());
        assertThat(updated.path("data").path("api_secret").asText()).isEqualTo(masked);

        assertThat(asAdmin(delete("/payment/api-key/" + id)).path("code").asInt()).isEqualTo(200);
        assertThat(asAdmin(get("/payment/api-key/" + id)).path("code").asInt()).isEqualTo(404);
    }

    @Test
    void signedCallIsLoggedAndSetsLastUsed() throws Exception {
        Key key = newKey(null);
        // The unique third_biz_no matches no order, so a 404 body proves that authentication
        // passed.
        JsonNode res = signed(QUERY, key, Map.of("third_biz_no", "none" + System.nanoTime()));
        // 认证通过后由接口答复：该租户无此三方订单号
        assertThat(res.path("code").asInt()).isEqualTo(404);
        assertThat(jdbc.queryForObject("SELECT last_used_at FROM pay_tenant_api_key WHERE id = ?", OffsetDateTime.class, key.id()))
                .isNotNull();

        // There is exactly one log row. Its response_code is 200 although the body code was 404,
        // and it records the endpoint and the key's tenant.
        JsonNode logs = asAdmin(get("/payment/api-key/logs").param("api_key_id", String.valueOf(key.id())));
        assertThat(logs.path("data").path("total").asInt()).isEqualTo(1);
        JsonNode row = logs.path("data").path("items").get(0);
        assertThat(row.path("endpoint").asText()).isEqualTo(QUERY);
        assertThat(row.path("response_code").asInt()).isEqualTo(200);
        assertThat(row.path("tenant_id").asLong()).isEqualTo(key.tenantId());
    }

    @Test
    void refusals() throws Exception {
        Map<String, Object> body = Map.of("third_biz_no", "x");
        Key key = newKey(null);
        // The signature is computed over third_biz_no y while the body sends x, which gives 401
        // Invalid Signature; the failed call is still logged with 401.
        Object[] bad = signedCall(QUERY, key, body, sign(key.secret(), Map.of("third_biz_no", "y")));
        assertThat(bad[0]).isEqualTo(401);
        assertThat(((JsonNode) bad[1]).path("msg").asText()).contains("Invalid Signature");
        assertThat(jdbc.queryForObject("SELECT response_code FROM pay_tenant_api_log WHERE api_key_id = ?", Integer.class, key.id()))
                .isEqualTo(401);

        // An API key string that was never stored is refused, even though it is signed correctly
        // with s.
        Key unknown = new Key(0, "nokey" + System.nanoTime(), "s", 0);
        assertThat(signedCall(QUERY, unknown, body, sign("s", body))[0]).isEqualTo(401);

        // Status 1 with a future expiry is refused. Status 0 with an expiry one minute past is
        // refused with an expired message.
        Key disabled = newKey(newTenantId(), null, "1", OffsetDateTime.now().plusDays(1));
        assertThat(signedCall(QUERY, disabled, body, sign(disabled.secret(), body))[0]).isEqualTo(401);

        Key expired = newKey(newTenantId(), null, "0", OffsetDateTime.now().minusMinutes(1));
        Object[] exp = signedCall(QUERY, expired, body, sign(expired.secret(), body));
        assertThat(exp[0]).isEqualTo(401);
        assertThat(((JsonNode) exp[1]).path("msg").asText()).contains("expired");

        // 无 API Key 的开放接口调用
        JsonNode noKey = asAdmin(post(QUERY).contentType(MediaType.APPLICATION_JSON).content(json(body)));
        // Calling the open endpoint without any API key gets code 10401, even as admin.
        assertThat(noKey.path("code").asInt()).isEqualTo(10401);
    }
}
