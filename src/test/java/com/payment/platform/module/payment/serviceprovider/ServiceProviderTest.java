/*
 * Tests admin management of service providers and which gateway a provider sends an enterprise's
 * calls to. createProvider posts the app key from AlipayGatewayStub and the public key from ALIPAY
 * with a chosen server_url. The first test covers CRUD, masked key hints, toggling and the options
 * list; the second binds an enterprise to a provider on a separate gateway, checks calls reach it,
 * then disables the provider and checks calls reach ALIPAY.
 */
package com.payment.platform.module.payment.serviceprovider;

import alipay.AlipayGatewayStub;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * 服务商：增删改查、启停（清除客户端缓存）、下拉选项、密钥掩码，以及按企业所属服务商选择支付宝客户端。
 */
class ServiceProviderTest extends IntegrationTestBase {

    /**
     * Returns only the data node of the create response.
     */
    private JsonNode createProvider(String name, String serverUrl) throws Exception {
        return asAdmin(post("/system/service-provider/create").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("name", name, "scope_label", "B2B", "app_id", "2021000000000001",
                        "app_private_key", AlipayGatewayStub.appPrivateKeyBase64(),
                        "alipay_public_key", ALIPAY.publicKeyBase64(), "server_url", serverUrl)))).path("data");
    }

    @Test
    void crudToggleAndOptions() throws Exception {
        String name = "服务商" + System.nanoTime();
        // This provider sends to ALIPAY's own port.
        JsonNode sp = createProvider(name, "http://127.0.0.1:" + ALIPAY.port() + "/gateway.do");
        long id = sp.path("id").asLong();
        assertThat(sp.path("provider_status").asText()).isEqualTo("ACTIVE");

        JsonNode detail = asAdmin(get("/system/service-provider/detail/" + id)).path("data");
        String hint = detail.path("app_private_key_hint").asText();
        // The detail shows a 20-character hint containing "****" instead of the private key.
        assertThat(hint).contains("****").hasSize(20);
        assertThat(detail.has("app_private_key")).isFalse();
        assertThat(detail.path("alipay_public_key_hint").asText()).contains("****");

        JsonNode list = asAdmin(get("/system/service-provider/list").param("name", name)).path("data");
        // The nanoTime name makes the name filter match exactly one provider.
        assertThat(list.path("total").asInt()).isEqualTo(1);

        asAdmin(put("/system/service-provider/update/" + id).contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("name", name + "改"))));
        assertThat(asAdmin(get("/system/service-provider/detail/" + id)).path("data").path("name").asText())
                .isEqualTo(name + "改");

        // Toggling flips ACTIVE to DISABLED; the second toggle below turns it back.
        assertThat(asAdmin(patch("/system/service-provider/toggle/" + id)).path("data").path("provider_status").asText())
                .isEqualTo("DISABLED");
        // The options list leaves out disabled providers.
        assertThat(asAdmin(get("/system/service-provider/options")).path("data").findValuesAsText("name"))
                .doesNotContain(name + "改");
        asAdmin(patch("/system/service-provider/toggle/" + id));
        assertThat(asAdmin(get("/system/service-provider/options")).path("data").findValuesAsText("name"))
                .contains(name + "改");

        // Delete takes a JSON list of ids in the body.
        asAdmin(delete("/system/service-provider/delete").contentType(MediaType.APPLICATION_JSON).content(json(List.of(id))));
        assertThat(asAdmin(get("/system/service-provider/detail/" + id)).path("code").asInt()).isEqualTo(404);
    }

    @Test
    void enterpriseUsesItsProvidersClientUntilTheProviderIsDisabled() throws Exception {
        // Port 0 gives this separate gateway a free port.
        AlipayGatewayStub other = AlipayGatewayStub.start(0);
        try {
            long spId = createProvider("服务商" + System.nanoTime(),
                    "http://127.0.0.1:" + other.port() + "/gateway.do").path("id").asLong();
            // service_provider_id ties the new enterprise to the provider.
            String eid = "2088SP" + System.nanoTime();
            asAdmin(post("/payment/enterprise").contentType(MediaType.APPLICATION_JSON)
                    .content(json(Map.of("enterprise_id", eid, "enterprise_name", "企业" + eid, "service_provider_id", spId))));
            String method = "alipay.commerce.ec.trans.authorize.apply";

            JsonNode r = asAdmin(post("/payment/account/authorize/apply").contentType(MediaType.APPLICATION_JSON)
                    .content(json(Map.of("enterprise_id", eid))));
            assertThat(r.path("code").asInt()).isEqualTo(200);
            // The authorize request reached the provider's gateway.
            assertThat(other.lastBizContent(method)).contains(eid);

            // 停用后缓存的客户端被清除，回退到平台默认客户端
            asAdmin(patch("/system/service-provider/toggle/" + spId));
            asAdmin(post("/payment/account/authorize/apply").contentType(MediaType.APPLICATION_JSON)
                    .content(json(Map.of("enterprise_id", eid))));
            assertThat(ALIPAY.lastBizContent(method)).contains(eid);
        } finally {
            // Stopped in finally so the gateway closes even when an assertion fails.
            other.stop();
        }
    }
}
